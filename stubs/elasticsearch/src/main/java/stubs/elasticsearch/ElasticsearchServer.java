package stubs.elasticsearch;

import java.nio.file.Files;
import java.util.Arrays;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.index.reindex.ReindexPlugin;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Launcher of a real single-node Elasticsearch 6.8 server, run in-process on 127.0.0.1 with its
 * data in a fresh temp folder: the server that the esrestwriter writes to in tests and tries.
 */
public class ElasticsearchServer extends Node {

    private ElasticsearchServer(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
            Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), true);
    }

    /** Starts a node whose HTTP API listens on the given port, 0 for a free one. */
    public static ElasticsearchServer start(int httpPort) throws Exception {
        Settings settings = Settings.builder()
            .put("path.home", Files.createTempDirectory("elasticsearch").toString())
            .put("network.host", "127.0.0.1")
            .put("http.port", httpPort)
            .put("transport.type", "netty4")
            .put("http.type", "netty4")
            .put("discovery.type", "single-node")
            .build();
        ElasticsearchServer node = new ElasticsearchServer(settings);
        node.start();
        return node;
    }

    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }

    public int httpPort() {
        return injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        ElasticsearchServer node = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch 6.8 listens on http://127.0.0.1:" + node.httpPort());
        Thread.currentThread().join();
    }
}
