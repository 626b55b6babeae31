package com.alibaba.datax.common.spi;

/**
 * Stand-in for the host's API: the interface that a plug-in's error-code enum implements.
 */
public interface ErrorCode {

    String getCode();

    String getDescription();
}
