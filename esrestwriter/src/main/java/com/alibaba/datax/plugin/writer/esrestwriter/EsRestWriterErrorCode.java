/*
 * Defines the error codes the Elasticsearch REST writer reports: one for an invalid configured
 * value and one for failures while writing or clearing data, each pairing a fixed code with a
 * description.
 */
package com.alibaba.datax.plugin.writer.esrestwriter;

import com.alibaba.datax.common.spi.ErrorCode;

public enum EsRestWriterErrorCode implements ErrorCode {
    BAD_CONFIG_VALUE("EsRestWriter-00", "您配置的值不合法."),
    PATH_NOT_FIND_ERROR("EsRestWriter-01", "es写入或清空数据时异常.");

    private final String code;
    private final String description;

    EsRestWriterErrorCode(String code, String description) {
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
