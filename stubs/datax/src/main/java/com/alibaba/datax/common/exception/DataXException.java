package com.alibaba.datax.common.exception;

import com.alibaba.datax.common.spi.ErrorCode;

/**
 * Stand-in for the host's API: the failure a plug-in reports, with its error code.
 */
public class DataXException extends RuntimeException {

    private final ErrorCode errorCode;

    private DataXException(ErrorCode errorCode, String message, Throwable cause) {
        super(String.format("Code:[%s], Description:[%s]. - %s", errorCode.getCode(), errorCode.getDescription(), message), cause);
        this.errorCode = errorCode;
    }

    public static DataXException asDataXException(ErrorCode errorCode, String message) {
        return new DataXException(errorCode, message, null);
    }

    /**
     * DataX hands back a cause that already is a DataXException as it is; this stub always wraps
     * it in a new one.
     */
    public static DataXException asDataXException(ErrorCode errorCode, Throwable cause) {
        return new DataXException(errorCode, String.valueOf(cause), cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
