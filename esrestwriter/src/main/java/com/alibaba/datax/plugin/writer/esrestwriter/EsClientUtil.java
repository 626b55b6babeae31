/*
 * Builds the Elasticsearch low-level RestClient that the job uses to clear the target before
 * loading. getClient reads a comma-separated host list and an optional shared port from the plugin
 * configuration, and turns each entry into an HttpHost. Every failure is wrapped into a
 * DataXException, so callers only ever see the plugin's error codes.
 */
package com.alibaba.datax.plugin.writer.esrestwriter;

import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.common.util.Configuration;

import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(EsClientUtil.class);

    /**
     * 获取es client
     * 
     * @param config 配置文件
     * @return RestClient
     */
    public static RestClient getClient(Configuration config) {
        String hostArray = config.getString(Key.HOST);
        Integer port = config.getInt(Key.PORT);

        RestClient client = null;
        try {
            // An entry that has a colon after its first character is used as it is; any other
            // entry gets the shared port appended. For example, host "a,b:9300" with port 9200
            // gives a:9200 and b:9300. A null host setting throws NullPointerException here, and
            // the generic catch reports it as BAD_CONFIG_VALUE.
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
                // 配置的host数为0
            } else {
                throw new UnknownHostException("host config error");
            }

            // 最大重试超时时间为1小时
            RestClientBuilder builder = RestClient.builder(httpHosts).setMaxRetryTimeoutMillis(60000 * 60);

            client = builder.build();
        } catch (UnknownHostException e) {
            logger.error("es host error", e);
            throw DataXException.asDataXException(EsRestWriterErrorCode.PATH_NOT_FIND_ERROR, e);
        } catch (Exception e) {
            // Any other failure, such as a host without port or no host at all, is a bad config value.
            logger.error("es error", e);
            throw DataXException.asDataXException(EsRestWriterErrorCode.BAD_CONFIG_VALUE, e);
        }

        return client;
    }
}
