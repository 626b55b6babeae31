package com.alibaba.datax.common.element;

import java.util.List;

/**
 * Stand-in for the host's API: one row of columns.
 */
public class Record {

    private final List<Column> columns;

    public Record(List<Column> columns) {
        this.columns = columns;
    }

    public int getColumnNumber() {
        return columns.size();
    }

    public Column getColumn(int i) {
        return columns.get(i);
    }
}
