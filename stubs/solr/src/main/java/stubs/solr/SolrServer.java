package stubs.solr;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;

/**
 * Launcher of a real one-node SolrCloud 8.11 with its own ZooKeeper, run in-process on 127.0.0.1
 * with the plain configset beside this class: the server that the solrwriter writes to in tests
 * and tries.
 */
public class SolrServer {

    private final MiniSolrCloudCluster cluster;

    private SolrServer(MiniSolrCloudCluster cluster) {
        this.cluster = cluster;
    }

    /** Starts the cluster with its Solr node on the given port, 0 for a free one, and creates the collection. */
    public static SolrServer start(int port, String collection) throws Exception {
        Path conf = Files.createTempDirectory("configset");
        for (String file : new String[] {"solrconfig.xml", "schema.xml"}) {
            try (InputStream in = SolrServer.class.getResourceAsStream("/configset/conf/" + file)) {
                Files.copy(in, conf.resolve(file));
            }
        }
        JettyConfig jetty = JettyConfig.builder().setContext("/solr").setPort(port).build();
        MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solr"), jetty);
        cluster.uploadConfigSet(conf, "plain");
        CollectionAdminRequest.createCollection(collection, "plain", 1, 1).process(cluster.getSolrClient());
        cluster.waitForActiveCollection(collection, 1, 1);
        return new SolrServer(cluster);
    }

    /** solrUrl for connectDataType 0 and 2. */
    public String baseUrl() {
        return cluster.getJettySolrRunner(0).getBaseUrl().toString();
    }

    /** solrUrl for connectDataType 1: the ZooKeeper address with its chroot. */
    public String zkAddress() {
        return cluster.getZkServer().getZkAddress();
    }

    public void shutdown() throws Exception {
        cluster.shutdown();
    }

    public static void main(String[] args) throws Exception {
        SolrServer solr = start(8983, args.length > 0 ? args[0] : "demo");
        System.out.println("connectDataType 0 and 2, solrUrl: " + solr.baseUrl());
        System.out.println("connectDataType 1, solrUrl: " + solr.zkAddress());
        Thread.currentThread().join();
    }
}
