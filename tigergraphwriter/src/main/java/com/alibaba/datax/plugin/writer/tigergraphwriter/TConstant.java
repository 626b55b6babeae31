/*
 * Fallback values for several of the writer's settings, covering output file name, debug flag,
 * token, field and line separators, and date format.
 */
package com.alibaba.datax.plugin.writer.tigergraphwriter;

public final class TConstant {
    public static final String DEFAULT_FILE_NAME = "f";
    public static final String DEFAULT_DEBUG = "0";
    public static final String DEFAULT_TOKEN = "";
    /**
     * The same comma is given as a char here and as a String on the next line, so keep the two
     * equal if either changes.
     */
    public static final char DEFAULT_DELIMITER = ',';
    public static final String DEFAULT_SEP = ",";
    public static final String DEFAULT_EOL = "\n";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

}
