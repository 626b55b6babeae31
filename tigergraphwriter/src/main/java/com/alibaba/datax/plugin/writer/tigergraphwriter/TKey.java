/*
 * Configuration key names for the writer's settings: connection, target graph and table, columns,
 * and output formatting options.
 */
package com.alibaba.datax.plugin.writer.tigergraphwriter;

public final class TKey {
    public final static String DATE_FORMAT = "date_format";
    public final static String GRAPH = "graph";
    public final static String FILE_NAME = "filename";
    /**
     * DELIMITER and SEP both hold "sep", so both constants look up the same setting; changing only
     * one would split them into two keys.
     */
    public final static String DELIMITER = "sep";
    public final static String JDBC_URL = "jdbcUrl";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String TOKEN = "token";
    public final static String TABLE = "table";
    public final static String SEP = "sep";
    public final static String DEBUG = "debug";
    public final static String EOL = "eol";
    public final static String COLUMN = "column";

}
