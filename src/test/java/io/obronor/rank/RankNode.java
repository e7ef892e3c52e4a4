/*
 * The host's part: starts one OpenSearch node in this JVM with the netty4 HTTP module and the
 * plug-in, as a node loads it. HTTP listens on 127.0.0.1 at -Dhttp.port (9200), and the node keeps
 * its data under -Drank.home (target/rank-node) until SIGTERM closes it. With "tool key=value ..."
 * it does ML Commons' part instead: finds RankTool through the extension's service file, runs it
 * once on the same data, prints its answer and exits.
 */
package io.obronor.rank;

import io.obronor.rank.tool.RankTool;
import org.opensearch.action.support.PlainActionFuture;
import org.opensearch.common.settings.Settings;
import org.opensearch.ml.common.spi.MLCommonsExtension;
import org.opensearch.ml.common.spi.tools.Tool;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4ModulePlugin;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;

public class RankNode extends Node {

    RankNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "rank-node"),
                List.of(Netty4ModulePlugin.class, PolicyRankModulePlugin.class), true);
    }

    public static void main(String[] args) throws Exception {
        Path home = Path.of(System.getProperty("rank.home", "target/rank-node")).toAbsolutePath();
        Node node = new RankNode(Settings.builder()
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", System.getProperty("http.port", "9200"))
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .build()).start();
        if (args.length > 0 && args[0].equals("tool")) {
            int status = runTool(node, args);
            node.close();
            System.exit(status);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        new CountDownLatch(1).await();
    }

    /** ML Commons' part: load the extension, create the tool, validate and run the parameters. */
    static int runTool(Node node, String[] args) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            parameters.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
        Tool tool = null;
        for (MLCommonsExtension extension : ServiceLoader.load(MLCommonsExtension.class)) {
            for (Tool.Factory<? extends Tool> factory : extension.getToolFactories()) {
                if (factory.getDefaultType().equals(RankTool.TYPE)) {
                    tool = factory.create(Map.of());
                }
            }
        }
        if (tool == null || !tool.validate(parameters)) {
            System.err.println(tool == null ? "no RankTool extension found" : "RankTool needs policy_id and index");
            return 2;
        }
        PlainActionFuture<String> answer = PlainActionFuture.newFuture();
        tool.run(parameters, answer);
        try {
            System.out.println(answer.actionGet());
            return 0;
        } catch (Exception e) {
            System.err.println(e);
            return 1;
        }
    }
}
