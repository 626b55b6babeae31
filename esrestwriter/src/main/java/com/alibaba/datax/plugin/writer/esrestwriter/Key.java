/*
 * Names of the writer's configuration keys, plus the success status and the match-all query body
 * used when clearing the index.
 */
package com.alibaba.datax.plugin.writer.esrestwriter;

public interface Key {
    public final static String INDEX = "esIndex";
    public final static String TYPE = "esType";
    public final static String BATCH_SIZE = "batchSize";
    public final static String HOST = "host";
    public final static String TRANSPORT_URL = "transportUrl";
    public final static String PORT = "port";
    public final static String COLUMN = "column";
    public final static String COLUMN_TYPE = "type";
    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_CHARSET = "charset";
    public final static String ES_ID = "esId";
    public final static String MODE = "mode";
    // 写入模式，replace 时写入前清空数据
    public final static String WRITE_MODE = "writeMode";
    /**
     * Compared ignoring case with writeMode; it is also the default when writeMode is absent.
     */
    public final static String WRITE_MODE_REPLACE = "replace";
    // delete-by-query 切片数 slices
    public final static String ES_SLICE_SIZE = "slices";
    // delete-by-query 批次大小 scroll_size
    public final static String DEL_SCROLL_SIZE = "del_scroll_size";
    /**
     * The only HTTP status accepted for the delete-by-query request.
     */
    int SUCCESS = 200;

    /**
     * Request body for delete-by-query that matches every document.
     */
    String queryAll = "{\"query\":{\"match_all\":{}}}";
}
