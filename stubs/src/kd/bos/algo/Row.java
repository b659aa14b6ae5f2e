// Stand-in for the kd.bos platform class, which can't be had here: one query row, fields by case-insensitive name.
package kd.bos.algo;

import java.util.TreeMap;

public class Row extends TreeMap<String, Object> {
    public Row() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null || value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
    }
}
