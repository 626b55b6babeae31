/*
 * Writes DataX records into Elasticsearch through the REST _bulk API. The Job validates the mode
 * in init. In prepare, when writeMode is replace (the default), it empties the index and type with
 * an asynchronous delete-by-query and polls the task API until that finishes. split then gives
 * every task an identical copy of the configuration. Each Task opens its own RestClient in init,
 * buffers records in startWrite and sends them in batches through batchInsert, which builds each
 * JSON document from the column list's names and types; destroy closes the client.
 */
package com.alibaba.datax.plugin.writer.esrestwriter;

import com.alibaba.datax.common.element.Column;
import com.alibaba.datax.common.element.Record;
import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.common.plugin.RecordReceiver;
import com.alibaba.datax.common.spi.Writer;
import com.alibaba.datax.common.util.Configuration;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsRestWriter extends Writer {

    public static class Job extends Writer.Job {

        private static final Logger LOG = LoggerFactory.getLogger(Writer.Job.class);

        /**
         * Assigned only in init; prepare and split read it, so init has to run before them.
         */
        private Configuration originalConfig = null;

        /**
         * scroll_size sent with delete-by-query when del_scroll_size is not configured.
         */
        public static final int DEFAULT_SCROLL_SIZE = 3000;

        /**
         * slices count sent with delete-by-query when slices is not configured.
         */
        public static final int DEFAULT_SLICES = 5;

        @Override
        public void preCheck() {
            super.preCheck();
        }

        @Override
        public void prepare() {
            super.prepare();
            // Any writeMode other than replace (compared ignoring case) skips the clearing step
            // entirely, so existing documents are kept.
            String writeMode = this.originalConfig.getString(Key.WRITE_MODE, Key.WRITE_MODE_REPLACE);
            boolean esDel = writeMode.equalsIgnoreCase(Key.WRITE_MODE_REPLACE);
            LOG.info("写入es前是否需要清空数据={}", esDel);
            if (esDel) {
                LOG.info("执行es清空开始");
                String esIndex = this.originalConfig.getString(Key.INDEX);
                String esType = this.originalConfig.getString(Key.TYPE);
                int size = this.originalConfig.getInt(Key.DEL_SCROLL_SIZE, DEFAULT_SCROLL_SIZE);
                int sliceSize = this.originalConfig.getInt(Key.ES_SLICE_SIZE, DEFAULT_SLICES);
                // With index idx, type doc and the defaults, the path is
                // idx/doc/_delete_by_query?conflicts=proceed&wait_for_completion=false&scroll_size=3000&slices=5.
                // conflicts=proceed stops version conflicts from aborting the delete, and
                // wait_for_completion=false makes the server answer at once with a task id instead
                // of the finished result.
                String path =
                    esIndex + "/" + esType + "/_delete_by_query?conflicts=proceed&wait_for_completion=false&scroll_size=" + size + "&slices=" + sliceSize;

                RestClient client = null;
                try {
                    // Throwing here lands in the catch below, so an empty index or type ends
                    // prepare with the same generic error as any other failure.
                    if ("".equals(esIndex) || "".equals(esType)) {
                        throw new Exception("es index and es type can not be empty");
                    }
                    // 异步删除
                    client = EsClientUtil.getClient(this.originalConfig);
                    // 删除索引或type下数据
                    HttpEntity httpEntity = new StringEntity(Key.queryAll, "UTF-8");
                    LOG.info("清空es数据请求路径为 {}", path);
                    // The body is the match_all query from Key, so every document under the index
                    // and type is deleted.
                    Response response = client.performRequest("POST", path, Collections.emptyMap(), httpEntity,
                        new Header[] {new BasicHeader("Content-Type", "application/json")});
                    StatusLine line = response.getStatusLine();
                    LOG.info("清空es数据返回结果 {}", JSON.toJSONString(line));
                    // Only status 200 counts as accepted; any other status, or a missing status
                    // line, fails the job.
                    if (line != null && line.getStatusCode() == Key.SUCCESS) {
                        // 获得response中的taskId，拼出任务查询路径
                        InputStream inputStream = response.getEntity().getContent();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        IOUtils.copy(inputStream, byteArrayOutputStream);
                        // The "task" field of the asynchronous answer names the server-side delete
                        // task, which /_tasks/<id> reports on.
                        String taskId = JSONObject.parseObject(byteArrayOutputStream.toString()).getString("task");
                        LOG.info("清空es请求的taskId {}", taskId);
                        String taskPath = "/_tasks/" + taskId;
                        // 每30秒查看一次删除进度，最多约1小时
                        int count = 1;
                        // count starts at 1 and grows after each 30-second sleep. The count > 120
                        // check therefore first passes after 120 sleeps, about 3600 seconds, and
                        // then the job fails; a completed answer breaks out earlier.
                        while (true) {
                            Response taskResponse = client.performRequest("GET", taskPath, Collections.emptyMap(),
                                new Header[] {new BasicHeader("Content-Type", "application/json")});
                            LOG.info("查询删除任务进度返回 {}", taskResponse);
                            ByteArrayOutputStream taskOutputStream = new ByteArrayOutputStream();
                            IOUtils.copy(taskResponse.getEntity().getContent(), taskOutputStream);
                            boolean success = JSONObject.parseObject(taskOutputStream.toString()).getBoolean("completed");
                            if (success) {
                                LOG.info("清空es调用成功");
                                break;
                            } else if (count > 120) {
                                throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, "删除数据超过1小时未完成,任务置失败.");
                            } else {
                                Thread.sleep(30000L);
                                count++;
                            }
                        }
                    } else {
                        throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, "es清空数据时异常");
                    }
                } catch (Exception e) {
                    // Every failure inside the try is logged here with its real cause and rethrown
                    // with one generic message. This includes the timeout and the non-200 error
                    // above.
                    LOG.error("执行清空es出现异常信息", e);
                    throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, "es清空数据时异常");
                } finally {
                    // The client is closed whether the delete succeeded or not; a failure to close
                    // is only logged.
                    if (client != null) {
                        try {
                            client.close();
                        } catch (IOException e) {
                            LOG.error("关闭Es RestClient失败", e);
                        }
                    }
                }
                LOG.info("执行清空es结束");
            }
        }

        @Override
        public void init() {
            this.originalConfig = super.getPluginJobConf();
            // mode is the bulk action name that the tasks write for each document, with index as
            // the default. Any value other than index, update or create stops the job here.
            String mode = this.originalConfig.getString(Key.MODE, "index");
            if (!Arrays.asList("index", "update", "create").contains(mode)) {
                throw DataXException.asDataXException(EsRestWriterErrorCode.BAD_CONFIG_VALUE, "目前mode参数仅支持index、create、update选项");
            }
        }

        @Override
        public void destroy() {

        }

        @Override
        public List<Configuration> split(int mandatoryNumber) {
            // Each of the mandatoryNumber tasks gets its own clone of the full configuration, so
            // all tasks write to the same index with the same settings; 0 gives an empty list.
            List<Configuration> configList = new ArrayList<Configuration>();
            for (int i = 0; i < mandatoryNumber; i++) {
                configList.add(this.originalConfig.clone());
            }
            return configList;
        }

    }

    /**
     * One writer thread: it holds its own client and settings, and sends the records it receives
     * to _bulk in batches.
     */
    public static class Task extends Writer.Task {

        private static final Logger logger = LoggerFactory.getLogger(Task.class);

        /**
         * Formats DATE columns as yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
         * SimpleDateFormat is not thread-safe, so each task instance keeps its own.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String esIndex = "";

        String esType = "";

        String charset = "";

        /**
         * Name of a document field whose value becomes the _id; an empty or unset name means no
         * _id is sent.
         */
        String esId = "";

        /**
         * This field is static, so a batchSize set by one task's init stays in effect for every
         * Task in the same class loader. It starts at 3000, and init only ever replaces it with a
         * positive value.
         */
        static int BATCH_SIZE = 3000;

        Configuration writerSliceConfig;

        RestClient client = null;

        /**
         * Parsed column list; entry i gives the name and type used for record column i.
         */
        private JSONArray columnMeta = null;

        @Override
        public void prepare() {
            super.prepare();
        }

        @Override
        public void init() {
            this.writerSliceConfig = getPluginJobConf();
            this.esIndex = this.writerSliceConfig.getString(Key.INDEX);
            this.esType = this.writerSliceConfig.getString(Key.TYPE);
            this.esId = this.writerSliceConfig.getString(Key.ES_ID);
            this.charset = this.writerSliceConfig.getString(Key.COLUMN_CHARSET);
            Integer batchSize = this.writerSliceConfig.getInt(Key.BATCH_SIZE);
            // A missing, zero or negative batchSize keeps the current value.
            if (batchSize != null && batchSize > 0) {
                BATCH_SIZE = batchSize;
            }
            String hostArray = this.writerSliceConfig.getString(Key.HOST);
            this.columnMeta = JSON.parseArray(this.writerSliceConfig.getString(Key.COLUMN));
            Integer port = this.writerSliceConfig.getInt(Key.PORT);
            try {
                // Same host/port parsing as EsClientUtil.getClient, but without the one-hour retry
                // timeout; other errors end the task as a bad config value.
                String[] hosts = hostArray.split(",");
                HttpHost[] httpHosts = new HttpHost[hosts.length];
                if (null != hosts && hosts.length > 0) {
                    int i = 0;
                    for (String host : hosts) {
                        if (host.indexOf(":") > 0) {
                            httpHosts[i++] = HttpHost.create(host);
                        } else {
                            if (null != port) {
                                httpHosts[i++] = HttpHost.create(host + ":" + port);
                            } else {
                                throw DataXException.asDataXException(EsRestWriterErrorCode.BAD_CONFIG_VALUE, "参数host+port不符合规则，请检查参数");
                            }
                        }
                    }
                } else {
                    throw new UnknownHostException("host config error");
                }
                RestClientBuilder builder = RestClient.builder(httpHosts);
                this.client = builder.build();
            } catch (UnknownHostException e) {
                logger.error("es host error", e);
                throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, e);
            } catch (Exception e) {
                logger.error("es error", e);
                throw DataXException.asDataXException(EsRestWriterErrorCode.BAD_CONFIG_VALUE, e);
            }
        }

        @Override
        public void destroy() {
            if (this.client != null) {
                try {
                    this.client.close();
                } catch (IOException e) {
                    logger.error("关闭Es RestClient失败", e);
                }
            }
        }

        @Override
        public void startWrite(RecordReceiver lineReceiver) {
            try {
                if ("".equals(this.esIndex) || "".equals(this.esType)) {
                    throw new Exception("es index and es type can not be empty");
                }
                logger.info("es 开始写入");
                // Records are flushed whenever the buffer reaches BATCH_SIZE and once more at the
                // end. For example, 7000 records with a batch size of 3000 go out as 3000, 3000
                // and 1000. Clearing after each send keeps memory bounded by one batch.
                List<Record> writerBuffer = new ArrayList<Record>(BATCH_SIZE);
                Record record = null;
                while ((record = lineReceiver.getFromReader()) != null) {
                    writerBuffer.add(record);
                    if (writerBuffer.size() >= BATCH_SIZE) {
                        batchInsert(writerBuffer, this.columnMeta);
                        writerBuffer.clear();
                    }
                }
                if (!writerBuffer.isEmpty()) {
                    batchInsert(writerBuffer, this.columnMeta);
                    writerBuffer.clear();
                }
                logger.info("es 写入完成");
            } catch (Exception e) {
                logger.error("writer error", e);
                // Any failure ends the task with PATH_NOT_FIND_ERROR, including a batch error that
                // batchInsert has already wrapped.
                throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, e);
            }
        }

        /**
         * 将一批记录以 _bulk 请求写入es
         */
        private void batchInsert(final List<Record> writerBuffer, final JSONArray columnMeta) {
            try {
                // Builds the newline-delimited bulk body: an action line and then a source line
                // for each record.
                StringBuilder batchBuilder = new StringBuilder();
                for (int k = 0; k < writerBuffer.size(); k++) {
                    Record record = writerBuffer.get(k);
                    JSONObject document = new JSONObject();
                    // Columns are matched to columnMeta by position, so the column list needs an
                    // entry for every record column. A shorter list makes the lookup throw and
                    // fails the whole batch.
                    for (int i = 0; i < record.getColumnNumber(); i++) {
                        String type = columnMeta.getJSONObject(i).getString(Key.COLUMN_TYPE);
                        String columnName = columnMeta.getJSONObject(i).getString(Key.COLUMN_NAME);
                        // A decimal 12.345 becomes 1234.5 after scaling, and longValue truncates
                        // that to 1234. A null column or value is stored as JSON null.
                        if ("decimal".equalsIgnoreCase(type)) {
                            Column col = record.getColumn(i);
                            // decimal 放大100倍后以long存储
                            if (col != null && col.asBigDecimal() != null) {
                                document.put(columnName, record.getColumn(i).asBigDecimal().multiply(new BigDecimal(100)).longValue());
                            } else {
                                document.put(columnName, null);
                            }
                        } else if (Column.Type.DATE.name().equalsIgnoreCase(type)) {
                            Column col = record.getColumn(i);
                            // 对日期类型做特殊处理
                            if (null == col.asDate()) {
                                document.put(columnName, null);
                            } else {
                                // 日期类型 转换成string类型
                                document.put(columnName, this.dateFormat.format(record.getColumn(i).asDate()));
                            }
                        } else if (Column.Type.DOUBLE.name().equalsIgnoreCase(type)) {
                            Column col = record.getColumn(i);
                            // 对double类型做特殊处理
                            if (null == col || null == col.asDouble()) {
                                document.put(columnName, null);
                            } else {
                                document.put(columnName, col.asDouble());
                            }
                        } else {
                            // Any other type name is written as the column's raw data object,
                            // unconverted.
                            document.put(columnName, record.getColumn(i).getRawData());
                        }
                    }
                    JSONObject indexAndTypeInfo = new JSONObject();
                    indexAndTypeInfo.put("_index", this.esIndex);
                    indexAndTypeInfo.put("_type", this.esType);
                    // The _id is read from the converted document, so a decimal id field gives the
                    // scaled long. If the field is absent or null, the action carries no _id.
                    if (StringUtils.isNotEmpty(esId)) {
                        Object id = document.get(esId);
                        if (null != id) {
                            indexAndTypeInfo.put("_id", document.get(esId));
                        }
                    }
                    JSONObject indexInfo = new JSONObject();
                    // One action line per document, e.g.
                    // {"index":{"_index":"idx","_type":"doc","_id":"7"}}, then the document on the
                    // next line; for update the document goes under "doc".
                    indexInfo.put(this.writerSliceConfig.getString(Key.MODE, "index"), indexAndTypeInfo);
                    // For update, the source line is {"doc": {...}}, the partial-document form;
                    // index and create send the document itself.
                    Object source = indexInfo.containsKey("update") ? Collections.singletonMap("doc", document) : document;
                    // The first pair has no leading newline and later pairs prepend one, so
                    // consecutive pairs are separated by exactly one line break.
                    if (k == 0) {
                        batchBuilder.append(indexInfo).append("\n");
                        batchBuilder.append(JSON.toJSONString(source));
                    } else {
                        batchBuilder.append("\n").append(indexInfo).append("\n");
                        batchBuilder.append(JSON.toJSONString(source));
                    }
                }
                // The bulk API requires the body to end with a newline, which is added once after
                // the last source line.
                batchBuilder.append("\n");
                HttpEntity httpEntity = null;

                // A missing or empty charset, or utf-8 in any case, sends UTF-8. The few other
                // accepted names are matched ignoring case, and any other value fails the batch.
                if (charset == null || charset.equals("") || charset.equalsIgnoreCase("utf-8")) {
                    httpEntity = new StringEntity(batchBuilder.toString(), "application/json", "UTF-8");
                } else {
                    if (charset.equalsIgnoreCase("utf-16")) {
                        httpEntity = new StringEntity(batchBuilder.toString(), "application/json", "UTF-16");
                    } else if (charset.equalsIgnoreCase("US-ASCII")) {
                        httpEntity = new StringEntity(batchBuilder.toString(), "application/json", "US-ASCII");
                    } else if (charset.equalsIgnoreCase("ASCII")) {
                        httpEntity = new StringEntity(batchBuilder.toString(), "application/json", "ASCII");
                    } else if (charset.equalsIgnoreCase("ISO-8859-1")) {
                        httpEntity = new StringEntity(batchBuilder.toString(), "application/json", "ASCII");
                    } else {
                        throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, charset + ",字符编码不支持");
                    }
                }
                // A failed call throws; documents rejected inside a success response set its
                // "errors" flag, and the batch then fails with the server's answer.
                Response response = client.performRequest("POST", "/_bulk", Collections.emptyMap(), httpEntity, new Header[0]);
                // The response body is read as UTF-8 whatever charset the request used.
                String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
                // getBooleanValue treats a missing errors field as false, so the batch then counts
                // as written.
                if (JSONObject.parseObject(result).getBooleanValue("errors")) {
                    throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, "es文档写入失败: " + result);
                }
            } catch (Exception e) {
                logger.error("batch insert error", e);
                throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, e);
            }

        }
    }

}
