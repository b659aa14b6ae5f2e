// Stand-in for the kd.bos platform class, which can't be had here: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

public class DataSet {
    private final Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    /** Nothing is held open in memory. */
    public void close() {
    }
}
