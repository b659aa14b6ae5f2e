// Stand-in for the kd.bos platform class, which can't be had here: an equality filter on a property path.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * property = value, compared as text; a dotted path walks referenced records. Filters added by
 * and() must hold too. Only the "=" operator is known here.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!QCP.equals.equals(cp)) {
            throw new UnsupportedOperationException("不支持的比较符: " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the filter to this one and returns this one. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This filter's property and those of the filters added to it. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter filter : ands) {
            properties.addAll(filter.getProperties());
        }
        return properties;
    }

    public boolean test(DynamicObject record) {
        Object actual = ORM.getValue(record, property);
        if (actual == null ? value != null : value == null || !actual.toString().equals(value.toString())) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(record)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
