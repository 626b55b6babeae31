/*
 * Runs whole jobs through the DataX Engine against an in-process Elasticsearch node, then checks
 * the results by fetching documents over plain HTTP. The node is started once for the class, and
 * every test shares it through host. Each job is built as JSON text: run wraps inline reader rows
 * and their types around a writer parameter. That parameter comes from parameter, which adds an
 * extra fragment to a fixed base. The tests use separate index names, so their documents never
 * meet. Failures surface as the DataXException that the writer throws out of Engine.run.
 */
package com.alibaba.datax.plugin.writer.esrestwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.datax.common.exception.DataXException;
import com.alibaba.datax.common.util.Configuration;
import com.alibaba.datax.core.Engine;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.elasticsearch.ElasticsearchServer;

public class EsRestWriterTest {

    /**
     * Reader column types, matched to COLUMNS by position; price is read as a double here but
     * declared decimal on the writer side.
     */
    private static final String TYPES = "[{type:'long'},{type:'string'},{type:'double'},{type:'date'},{type:'double'}]";

    /**
     * Writer columns; the tests expect the decimal price back as a whole number of hundredths, for
     * example 12.345 comes back as 1234, 3 as 300 and 2 as 200.
     */
    private static final String COLUMNS = "[{name:'id',type:'long'},{name:'name',type:'string'},"
        + "{name:'price',type:'decimal'},{name:'sold_at',type:'date'},{name:'weight',type:'double'}]";

    private static ElasticsearchServer server;

    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the node pick a free port, so host is built from the port it actually bound.
        server = ElasticsearchServer.start(0);
        host = "127.0.0.1:" + server.httpPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Engine.run lets whatever the writer throws pass through, so tests catch DataXException from
     * here; no channel is set, so the writer's split is asked for one task.
     */
    private static void run(String parameter, String types, String records) throws Exception {
        Engine.run("{job:{content:[{reader:{parameter:{column:" + types + ",records:" + records + "}},"
            + "writer:{name:'esrestwriter',parameter:" + parameter + "}}]}}");
    }

    /**
     * The extra fragment goes in before the closing brace, so it must be empty or start with a
     * comma; host appears only once in the result, which lets callers swap it with replace.
     */
    private static String parameter(String index, String extra) {
        return "{host:'" + host + "',esIndex:'" + index + "',esType:'doc',esId:'id',batchSize:2,writeMode:'append',column:"
            + COLUMNS + extra + "}";
    }

    private static JSONObject source(String index, int id) throws Exception {
        // A 404 means no document has that id, which the replace test relies on to prove that
        // earlier documents were removed.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/" + index + "/doc/" + id).openConnection();
        if (connection.getResponseCode() == 404) {
            return null;
        }
        return JSON.parseObject(IOUtils.toString(connection.getInputStream(), "UTF-8")).getJSONObject("_source");
    }

    private static void refresh(String index) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/" + index + "/_refresh").openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void badConfigValuesEndTheJob() throws Exception {
        // Both a mode the writer does not accept and a host with no port, with no port setting
        // either, must fail as BAD_CONFIG_VALUE.
        String[] parameters = {parameter("goods", ",mode:'delete'"), parameter("goods", "").replace(host, "127.0.0.1")};
        for (String parameter : parameters) {
            try {
                run(parameter, TYPES, "[[1,'tea',2,null,0.5]]");
                fail();
            } catch (DataXException e) {
                assertEquals(EsRestWriterErrorCode.BAD_CONFIG_VALUE, e.getErrorCode());
            }
        }
        try {
            // Calling getClient on its own applies the same rule to a bare host without a port.
            EsClientUtil.getClient(Configuration.from("{host:'127.0.0.1'}"));
            fail();
        } catch (DataXException e) {
            assertEquals(EsRestWriterErrorCode.BAD_CONFIG_VALUE, e.getErrorCode());
        }
    }

    @Test
    public void writesTypedDocumentsInBatchesWithIndexAndCreate() throws Exception {
        // Row 2 lacks sold_at and row 3 lacks price; the asserts only read fields that were set.
        String rows = "[[1,'tea',12.345,'2024-01-02 03:04:05',0.5],[2,'rice',3,null,1.25],[3,'salt',null,'2024-12-31 23:59:59',2]]";
        run(parameter("indexed", ",mode:'index'"), TYPES, rows);
        // Here the bare address is valid because port is given as its own setting, the counterpart
        // of the failing case in the bad-config test.
        String bareHost = parameter("created", ",mode:'create',port:" + server.httpPort()).replace(host, "127.0.0.1");
        run(bareHost, TYPES, rows);
        for (String index : new String[] {"indexed", "created"}) {
            JSONObject first = source(index, 1);
            assertEquals("tea", first.getString("name"));
            assertEquals(Long.valueOf(1234), first.getLong("price"));
            assertEquals("2024-01-02 03:04:05", first.getString("sold_at"));
            // A delta of 0 demands exact doubles, which 0.5 and 2.0 can be.
            assertEquals(0.5, first.getDoubleValue("weight"), 0);
            assertEquals(Long.valueOf(300), source(index, 2).getLong("price"));
            assertEquals("2024-12-31 23:59:59", source(index, 3).getString("sold_at"));
            assertEquals(2.0, source(index, 3).getDoubleValue("weight"), 0);
        }
    }

    @Test
    public void replaceClearsTheTypeBeforeWritingAndOtherWriteModesKeepIt() throws Exception {
        // This append run seeds ids 1 and 2; the refresh after it makes them searchable, not only
        // fetchable by id, before the next run clears the type.
        run(parameter("cleared", ""), TYPES, "[[1,'a',1,null,1],[2,'b',2,null,2]]");
        refresh("cleared");
        // Dropping writeMode leaves the writer's default, which the asserts show removes the
        // earlier documents before id 3 is written.
        run(parameter("cleared", "").replace(",writeMode:'append'", ""), TYPES, "[[3,'c',3,null,3]]");
        assertNull(source("cleared", 1));
        assertNull(source("cleared", 2));
        // Append then keeps id 3 beside the new id 4.
        run(parameter("cleared", ""), TYPES, "[[4,'d',4,null,4]]");
        assertEquals("c", source("cleared", 3).getString("name"));
        assertEquals("d", source("cleared", 4).getString("name"));
    }

    @Test
    public void updateChangesTheFieldsOfWrittenDocuments() throws Exception {
        run(parameter("updated", ""), TYPES, "[[1,'tea',2,null,0.5],[2,'rice',3,null,1]]");
        // The update job lists only id and name, yet price stays 200, so fields that are not sent
        // keep their stored values.
        run("{host:'" + host + "',esIndex:'updated',esType:'doc',esId:'id',mode:'update',writeMode:'append',"
            + "column:[{name:'id',type:'long'},{name:'name',type:'string'}]}", "[{type:'long'},{type:'string'}]",
            "[[1,'green tea'],[2,'brown rice']]");
        assertEquals("green tea", source("updated", 1).getString("name"));
        assertEquals(Long.valueOf(200), source("updated", 1).getLong("price"));
        assertEquals("brown rice", source("updated", 2).getString("name"));
    }

    @Test
    public void documentsTheServerRejectsEndTheJob() throws Exception {
        run(parameter("rejected", ",mode:'create'"), TYPES, "[[1,'tea',2,null,0.5]]");
        try {
            // Writing id 1 again with mode create must fail, and the message carries the server's
            // version conflict error.
            run(parameter("rejected", ",mode:'create'"), TYPES, "[[1,'tea',2,null,0.5]]");
            fail();
        } catch (DataXException e) {
            assertTrue(e.getMessage().contains("version_conflict_engine_exception"));
        }
    }

    @Test
    public void unsupportedCharsetEndsTheJob() throws Exception {
        try {
            // GBK is rejected with a message naming the charset.
            run(parameter("charset", ",charset:'GBK'"), TYPES, "[[1,'tea',2,null,0.5]]");
            fail();
        } catch (DataXException e) {
            assertTrue(e.getMessage().contains("GBK,字符编码不支持"));
        }
    }
}
