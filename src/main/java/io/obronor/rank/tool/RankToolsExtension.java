/*
 * Registers the RankTool factory singleton as this extension's only agent tool factory, returning
 * the same instance on every call.
 */
package io.obronor.rank.tool;

import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;

import java.util.List;

/**
 * {@link AgentExtension} that registers obronor-rank's agent tools.
 */
public class RankToolsExtension implements AgentExtension {

    @Override
    public List<Tool.Factory<? extends Tool>> getToolFactories() {
        return List.of(RankTool.Factory.getInstance());
    }
}
