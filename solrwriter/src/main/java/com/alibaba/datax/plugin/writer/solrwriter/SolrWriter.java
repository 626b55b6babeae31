/*
 * Writes DataX records into a Solr collection. The Job side only gives each task a copy of the
 * plugin configuration. Each Task reads the collection, connection mode, batch size and column
 * list in init, builds one SolrJ client there, and keeps it until destroy closes it, so init must
 * run before startWrite. startWrite pulls records from the reader into a buffer. It passes each
 * full buffer, and then any remainder, to batchInsert, which maps every record to a
 * SolrInputDocument by column position, then adds and commits the batch.
 */
package com.alibaba.datax.plugin.writer.solrwriter;

import com.alibaba.datax.common.element.Column;
import com.alibaba.datax.common.element.Record;
import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.common.plugin.RecordReceiver;
import com.alibaba.datax.common.spi.Writer;
import com.alibaba.datax.common.util.Configuration;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrWriter extends Writer {
    /**
     * Timeouts are in milliseconds and are read in buildSolrClient; the defaults apply when a key
     * is absent from the task configuration.
     */
    public static final String SOLR_CONNECTION_TIME_OUT_KEY = "solr.connectionTimeout";
    public static final int SOLR_CONNECTION_TIME_OUT_DEFAULT_VALUE = 10000;
    public static final String SOLR_SOCKET_TIME_OUT_KEY = "solr.socketTimeout";
    public static final int SOLR_SOCKET_TIME_OUT_DEFAULT_VALUE = 60000;

    /**
     * Values of connectDataType that choose the branch in buildSolrClient; any value other than 1
     * or 2 falls through to the single-node HttpSolrClient.
     */
    public static final int CONNECT_DATA_TYPE_CLUSTER_ZK = 1;
    public static final int CONNECT_DATA_TYPE_CLUSTER_URL = 2;
    public static final int CONNECT_DATA_TYPE_SINGLETON = 0;


    public static final String SOLR_URL = "solrUrl";
    public static final String COLLECTION = "collection";

    /**
     * 连接方式 0: 单机
     * 1:集群zkurl
     * 2: 集群url
     */
    public static final String CONNECTION_DATA_TYPE = "connectDataType";
    public static final String COLUMN_TYPE = "type";
    /**
     * Key read from each entry of the column array to name the Solr field; field types come from
     * the record's columns at write time.
     */
    public static final String COLUMN_NAME = "name";

    public static class Job extends Writer.Job {
        private Configuration originalConfig = null;

        @Override
        public void preCheck() {
            super.preCheck();
        }

        @Override
        public void prepare() {
            super.prepare();
        }

        @Override
        public void init() {
            this.originalConfig = super.getPluginJobConf();
        }

        @Override
        public void destroy() {

        }

        @Override
        public List<Configuration> split(int mandatoryNumber) {
            // Every task gets an identical clone of the job configuration, so all of them write to
            // the same collection with the same settings; a mandatoryNumber of zero yields an
            // empty list.
            List<Configuration> configList = new ArrayList<Configuration>();
            for (int i = 0; i < mandatoryNumber; i++) {
                configList.add(this.originalConfig.clone());
            }
            return configList;
        }
    }

    public static class Task extends Writer.Task {
        private static final Logger logger = LoggerFactory.getLogger(Task.class);
        /**
         * Pattern that turns DATE columns into text with second precision before they are sent to
         * Solr.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String collection = "";
        Integer connectDataType = CONNECT_DATA_TYPE_SINGLETON;
        /**
         * Static, so a value set by any task's init applies to every Task in the same JVM; the
         * default is 2000 records per add and commit.
         */
        static int BATCH_SIZE = 2000;
        Configuration writerSliceConfig;

        SolrClient solrClient=null;

        /**
         * Parsed column array; entry i supplies the field name for column i of every record.
         */
        private JSONArray columnMeta = null;

        @Override
        public void prepare() {
            super.prepare();
        }

        @Override
        public void init() {

            writerSliceConfig = this.getPluginJobConf();
            this.collection = writerSliceConfig.getString(COLLECTION);
            this.connectDataType = writerSliceConfig.getInt(CONNECTION_DATA_TYPE);
            // A missing, zero or negative batchSize leaves the current BATCH_SIZE unchanged.
            Integer batchSize = writerSliceConfig.getInt("batchSize");
            if (batchSize != null && batchSize > 0) {
                BATCH_SIZE = batchSize;
            }

            String solrUrl = writerSliceConfig.getString(SOLR_URL);
            columnMeta = JSON.parseArray(writerSliceConfig.getString("column"));

            try {
                // A blank url or collection is raised inside the try, so it is reported through
                // the same BAD_CONFIG_VALUE path as a failure to build the client.
                if(StringUtils.isBlank(solrUrl)||StringUtils.isBlank(collection)){
                    throw new UnknownHostException("solr url config error");
                }
                solrClient=buildSolrClient(writerSliceConfig,solrUrl, connectDataType, collection);

            } catch (Exception e) {
                logger.error("solr link error", e);
                // 直接将这个异常抛给 DataX，让系统识别到这个任务是失败的
                throw DataXException
                        .asDataXException(SolrWriterErrorCode.BAD_CONFIG_VALUE, e);
            }
        }

        @Override
        public void destroy() {
            // The client is still null when init failed before building it; a close failure is
            // only logged, so destroy does not throw.
            if (solrClient != null) {
                try {
                    solrClient.close();
                } catch (IOException e) {
                    logger.error("关闭solr client失败", e);
                }
            }
        }

        @Override
        public void startWrite(RecordReceiver lineReceiver) {
            try {
                logger.info("solr 开始写入");

                List<Record> writerBuffer = new ArrayList<Record>(BATCH_SIZE);
                Record record = null;
                while ((record = lineReceiver.getFromReader()) != null) {
                    writerBuffer.add(record);
                    // Flushes exactly at BATCH_SIZE: with 2000 and 4500 incoming records, two
                    // batches of 2000 are written inside the loop and the remaining 500 after it.
                    if (writerBuffer.size() >= BATCH_SIZE) {
                        // 写入逻辑
                        batchInsert(writerBuffer, this.columnMeta);
                        writerBuffer.clear();
                    }
                }

                if (!writerBuffer.isEmpty()) {
                    // 写入剩余数据
                    batchInsert(writerBuffer, this.columnMeta);
                    writerBuffer.clear();
                }
                logger.info("solr 写入完成");
            } catch (Exception e) {
                // Any failure from a batch, Solr errors included, stops the task as WRITE_ERROR;
                // batches committed earlier stay in Solr.
                logger.error("solrwriter error", e);
                throw DataXException.asDataXException(
                        SolrWriterErrorCode.WRITE_ERROR, e);
            }
        }

        /**
         * 写入solr 逻辑
         *
         * @param writerBuffer
         * @param columnMeta
         */
        private void batchInsert(List<Record> writerBuffer, JSONArray columnMeta)
                throws IOException, SolrServerException {
            // One document is built per buffered record, and the whole list is sent in a single
            // add call.
            Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
            for (int k = 0; k < writerBuffer.size(); k++) {
                // datax 记录
                Record record = writerBuffer.get(k);
                SolrInputDocument doc = new SolrInputDocument();
                // Columns are matched by position, so the column config needs at least as many
                // entries as each record has columns, in the same order.
                for (int i = 0; i < record.getColumnNumber(); i++) {
                    // 字段类型 ，判断是字符串 还是 字段等类型
                    String type = record.getColumn(i).getType().name();

                    // 字段名称
                    String columnName = columnMeta.getJSONObject(i).getString(
                            COLUMN_NAME);

                    // 日期类型 进行日期转换
                    if (Column.Type.DATE.name().equalsIgnoreCase(type)) {
                        // A DATE value is formatted to text with dateFormat; a null date still
                        // adds the field, with a null value.
                        Column col = record.getColumn(i);
                        if (null == col.asDate()) {
                            doc.addField(columnName, null);
                        } else {
                            doc.addField(columnName,
                                    dateFormat.format(record.getColumn(i)
                                            .asDate()));
                        }
                        // 数字类型
                    } else if (Column.Type.DOUBLE.name().equalsIgnoreCase(type)) {
                        // DOUBLE, LONG and BOOL values keep their Java numeric or boolean type; a
                        // null value is added as a null field value.
                        Column col = record.getColumn(i);
                        if (null == col || null == col.asDouble()) {
                            doc.addField(columnName, null);
                        } else {
                            doc.addField(columnName, col.asDouble());
                        }
                        // bigInteger 类型
                    } else if (Column.Type.LONG.name().equalsIgnoreCase(type)) {
                        Column col = record.getColumn(i);
                        if (null == col || null == col.asLong()) {
                            doc.addField(columnName, null);
                        } else {
                            doc.addField(columnName, col.asLong());
                        }
                        // bool 类型
                    } else if (Column.Type.BOOL.name().equalsIgnoreCase(type)) {
                        Column col = record.getColumn(i);
                        if (null == col || null == col.asBoolean()) {
                            doc.addField(columnName, null);
                        } else {
                            doc.addField(columnName, col.asBoolean());
                        }
                        // 其他类型 全部按照字符串类型处理
                    } else {
                        // Strings, bytes and any other type are sent as the column's raw object
                        // without conversion.
                        doc.addField(columnName, record.getColumn(i)
                                .getRawData());
                    }

                }
                docs.add(doc);
            }

            // 写入
            UpdateResponse updateResponse=solrClient.add(collection, docs);
            // Logs the elapsed time that Solr reports for the add request.
            logger.info("solr写入耗费时间："+updateResponse.getElapsedTime());
            // Commits after every batch so that each batch becomes visible on its own; 4500
            // records with a batch size of 2000 lead to three commits.
            solrClient.commit(collection);

        }

        /**
         * Builds the client for the chosen connection mode and applies the same connection and
         * socket timeouts in every branch.
         */
        private SolrClient buildSolrClient(Configuration writerSliceConfig, String solrUrl, Integer connectDataType, String collection) {
            int connectionTimeoutMillis = writerSliceConfig.getInt(SOLR_CONNECTION_TIME_OUT_KEY, SOLR_CONNECTION_TIME_OUT_DEFAULT_VALUE);
            int socketTimeoutMillis = writerSliceConfig.getInt(SOLR_SOCKET_TIME_OUT_KEY, SOLR_SOCKET_TIME_OUT_DEFAULT_VALUE);
            if (connectDataType == CONNECT_DATA_TYPE_CLUSTER_ZK) {
                logger.info("solr connect mode is cluster,zk urls is:{}",solrUrl);
                // In mode 1, solrUrl is a comma-separated list of ZooKeeper hosts, so
                // "zk1:2181,zk2:2181" gives two entries; Optional.empty() passes no chroot path.
                CloudSolrClient cloudSolrClient=new CloudSolrClient.Builder(Arrays.asList(solrUrl.split(",")),Optional.empty())
                        .withConnectionTimeout(connectionTimeoutMillis)
                        .withSocketTimeout(socketTimeoutMillis)
                        .build();
                // Sets the default collection, although add and commit also pass the collection
                // explicitly.
                cloudSolrClient.setDefaultCollection(collection);
                return cloudSolrClient;

            } else if (connectDataType == CONNECT_DATA_TYPE_CLUSTER_URL) {
                logger.info("solr connect mode is cluster,solr urls is:{}",solrUrl);
                // In mode 2, the comma-separated entries are Solr base URLs that the cloud client
                // uses directly.
                CloudSolrClient cloudSolrClient=new CloudSolrClient.Builder(Arrays.asList(solrUrl.split(",")))
                        .withConnectionTimeout(connectionTimeoutMillis)
                        .withSocketTimeout(socketTimeoutMillis)
                        .build();
                cloudSolrClient.setDefaultCollection(collection);
                return cloudSolrClient;
            } else {
                logger.info("solr url:{}",solrUrl);
                logger.info("solr connect mode is singleton");
                // Any other mode treats solrUrl as a single base URL and returns a plain HTTP
                // client.
                return new HttpSolrClient.Builder(solrUrl)
                        .withConnectionTimeout(connectionTimeoutMillis)
                        .withSocketTimeout(socketTimeoutMillis)
                        .build();
            }
        }
    }
}
