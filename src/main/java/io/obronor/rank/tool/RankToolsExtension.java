/*
 * Registers the RankTool factory singleton as this extension's only agent tool factory, returning
 * the same instance on every call.
 */
package io.obronor.rank.tool;

import org.opensearch.ml.common.spi.MLCommonsExtension;
import org.opensearch.ml.common.spi.tools.Tool;

import java.util.List;

/**
 * {@link MLCommonsExtension} that registers obronor-rank's agent tools.
 */
public class RankToolsExtension implements MLCommonsExtension {

    @Override
    public List<Tool.Factory<? extends Tool>> getToolFactories() {
        return List.of(RankTool.Factory.getInstance());
    }
}
