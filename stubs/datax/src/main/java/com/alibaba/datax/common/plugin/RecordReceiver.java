package com.alibaba.datax.common.plugin;

import com.alibaba.datax.common.element.Record;

/**
 * Stand-in for the host's API: hands a writer task the reader's records, null once they are done.
 */
public interface RecordReceiver {

    Record getFromReader();
}
