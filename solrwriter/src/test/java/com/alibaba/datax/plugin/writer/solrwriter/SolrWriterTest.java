/*
 * Writes three rows into a one-node SolrCloud, once for each connectDataType, and reads them back
 * with a plain HTTP client. The cluster is started once for the class. All tests share the goods
 * collection, so each run gives its ids a prefix and the read filters on it. A final test checks
 * that a blank solrUrl or collection fails as BAD_CONFIG_VALUE.
 */
package com.alibaba.datax.plugin.writer.solrwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.core.Engine;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.solr.SolrServer;

public class SolrWriterTest {

    private static SolrServer solr;

    @BeforeClass
    public static void startSolr() throws Exception {
        solr = SolrServer.start(0, "goods");
    }

    @AfterClass
    public static void stopSolr() throws Exception {
        solr.shutdown();
    }

    /**
     * Reader types follow the writer columns by position: id string, stock long, price double,
     * on_sale bool, sold_at date.
     */
    private static void run(String solrUrl, String collection, int connectDataType, String prefix) throws Exception {
        Engine.run("{job:{content:[{reader:{parameter:{"
            + "column:[{type:'string'},{type:'long'},{type:'double'},{type:'bool'},{type:'date'}],"
            + "records:[['" + prefix + "1',10,12.5,true,'2024-01-02 03:04:05'],['" + prefix + "2',20,0.25,false,null],"
            + "['" + prefix + "3',30,3,true,'2024-12-31 23:59:59']]}},"
            + "writer:{name:'solrwriter',parameter:{solrUrl:'" + solrUrl + "',collection:'" + collection + "',"
            + "connectDataType:" + connectDataType + ",batchSize:2,column:[{name:'id'},{name:'stock'},{name:'price'},"
            + "{name:'on_sale'},{name:'sold_at'}]}}}]}}");
    }

    private static void writeAndReadBack(String solrUrl, int connectDataType) throws Exception {
        // For example, connectDataType 1 gives ids mode1-1 to mode1-3 and the filter id:mode1-*,
        // so rows written in the other modes never count toward the three expected.
        String prefix = "mode" + connectDataType + "-";
        run(solrUrl, "goods", connectDataType, prefix);
        try (SolrClient client = new HttpSolrClient.Builder(solr.baseUrl()).build()) {
            // Sorting by id puts prefix1 first, so docs.get(i) holds row i+1.
            SolrQuery query = new SolrQuery("*:*").setFilterQueries("id:" + prefix + "*").setSort("id", SolrQuery.ORDER.asc);
            SolrDocumentList docs = client.query("goods", query).getResults();
            assertEquals(3, docs.size());
            SolrDocument first = docs.get(0);
            // Every field comes back as a string in its text form.
            assertEquals("10", first.getFirstValue("stock"));
            assertEquals("12.5", first.getFirstValue("price"));
            assertEquals("true", first.getFirstValue("on_sale"));
            assertEquals("2024-01-02 03:04:05", first.getFirstValue("sold_at"));
            assertEquals("0.25", docs.get(1).getFirstValue("price"));
            assertEquals("false", docs.get(1).getFirstValue("on_sale"));
            // Row 3's price 3 is read as a double, so its text is 3.0.
            assertEquals("3.0", docs.get(2).getFirstValue("price"));
            assertEquals("2024-12-31 23:59:59", docs.get(2).getFirstValue("sold_at"));
        }
    }

    @Test
    public void writesThroughHttpSolrClient() throws Exception {
        writeAndReadBack(solr.baseUrl(), 0);
    }

    @Test
    public void writesThroughCloudSolrClientOnZooKeeper() throws Exception {
        writeAndReadBack(solr.zkAddress(), 1);
    }

    @Test
    public void writesThroughCloudSolrClientOnSolrUrls() throws Exception {
        writeAndReadBack(solr.baseUrl(), 2);
    }

    @Test
    public void blankUrlOrCollectionIsABadConfigValue() throws Exception {
        // A single space counts as a blank URL, and an empty string as a blank collection.
        String[][] configs = {{" ", "goods"}, {solr.baseUrl(), ""}};
        for (String[] config : configs) {
            try {
                run(config[0], config[1], 0, "bad");
                fail();
            } catch (DataXException e) {
                assertEquals(SolrWriterErrorCode.BAD_CONFIG_VALUE, e.getErrorCode());
            }
        }
    }
}
