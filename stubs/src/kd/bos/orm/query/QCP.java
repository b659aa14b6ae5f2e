// Stand-in for the kd.bos platform class, which can't be had here: the compare operators of a filter.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
}
