/*
 * Defines the error codes the Solr writer reports: one for an invalid configured value, such as a
 * blank solrUrl or collection, and one for failures while writing, each pairing a code with a
 * description.
 */
package com.alibaba.datax.plugin.writer.solrwriter;

import com.alibaba.datax.common.spi.ErrorCode;

public enum SolrWriterErrorCode implements ErrorCode {
    BAD_CONFIG_VALUE("SolrWriter-00", "您配置的值不合法."),
    WRITE_ERROR("SolrWriter-01", "solr写入数据时异常.");

    private final String code;
    private final String description;

    SolrWriterErrorCode(String code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDescription() {
        return this.description;
    }
}
