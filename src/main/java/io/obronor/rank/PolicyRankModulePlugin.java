/*
 * Wires the policy ranking feature into the host node. createComponents builds one RankPolicyStore
 * from the node client and cluster service, stores it in a field and returns it as the plugin's
 * only component. It also initialises the RankTool factory singleton with the same client.
 * getActions pairs each action type with the transport class that runs it, and getRestHandlers
 * supplies the two REST entry points. A "policy_rank" response processor factory reaches the store
 * through a supplier, a search ext of the same name is parsed by PolicyRankExtBuilder, and one
 * system index is declared for the policies.
 */
package io.obronor.rank;

import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.plugins.SearchPlugin;
import org.opensearch.plugins.SystemIndexPlugin;
import io.obronor.rank.action.DeleteRankPolicyAction;
import io.obronor.rank.action.GetRankPolicyAction;
import io.obronor.rank.action.PutRankPolicyAction;
import io.obronor.rank.action.RankAction;
import io.obronor.rank.action.TransportRankAction;
import io.obronor.rank.action.TransportRankPolicyActions;
import io.obronor.rank.pipeline.PolicyRankExtBuilder;
import io.obronor.rank.pipeline.PolicyRankResponseProcessor;
import io.obronor.rank.rest.RestRankAction;
import io.obronor.rank.rest.RestRankPolicyAction;
import io.obronor.rank.store.RankPolicyStore;
import io.obronor.rank.tool.RankTool;
import org.opensearch.action.ActionRequest;
import org.opensearch.core.action.ActionResponse;
import org.opensearch.watcher.ResourceWatcherService;
import org.opensearch.transport.client.Client;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.indices.SystemIndexDescriptor;
import org.opensearch.plugins.SearchPipelinePlugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.RestHandler;
import org.opensearch.script.ScriptService;
import org.opensearch.search.pipeline.Processor;
import org.opensearch.search.pipeline.SearchResponseProcessor;
import org.opensearch.common.settings.ClusterSettings;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.core.xcontent.NamedXContentRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.opensearch.rest.RestController;

/**
 * Registers the policy-driven ranking subsystem into the host node: the policy
 * and rank transport actions with their REST handlers, the {@code policy_rank}
 * search ext and response processor, and the policy system index.
 */
public class PolicyRankModulePlugin extends Plugin implements ActionPlugin, SearchPipelinePlugin, SearchPlugin, SystemIndexPlugin {

    /**
     * Null until createComponents runs. It is volatile so that the value written there is visible
     * to any thread that later calls the supplier handed out by getResponseProcessors.
     */
    private volatile RankPolicyStore store;

    @Override
    public Collection<Object> createComponents(
            Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            ScriptService scriptService,
            NamedXContentRegistry xContentRegistry,
            Environment environment,
            NodeEnvironment nodeEnvironment,
            NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<RepositoriesService> repositoriesServiceSupplier
    ) {
        // One store is built per plugin instance from the node client and cluster service. It is
        // returned as a node component and also kept in the field for the response processor.
        this.store = new RankPolicyStore(client, clusterService);
        // Initialise the shared tool factory with the node client up front.
        RankTool.Factory.getInstance().init(client);
        return List.of(store);
    }

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Put, get and delete each map to their own nested class of TransportRankPolicyActions.
        // The rank action maps to TransportRankAction, and each name is bound to exactly one
        // handler class.
        return List.of(
                new ActionHandler(PutRankPolicyAction.INSTANCE, TransportRankPolicyActions.Put.class),
                new ActionHandler(GetRankPolicyAction.INSTANCE, TransportRankPolicyActions.Get.class),
                new ActionHandler(DeleteRankPolicyAction.INSTANCE, TransportRankPolicyActions.Delete.class),
                new ActionHandler(RankAction.INSTANCE, TransportRankAction.class));
    }

    @Override
    public List<RestHandler> getRestHandlers(
            Settings settings,
            RestController restController,
            ClusterSettings clusterSettings,
            IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<DiscoveryNodes> nodesInCluster) {
        // Both handlers are built without arguments, so none of the settings, the controller or
        // the node supplier passed here reach them.
        return List.of(new RestRankPolicyAction(), new RestRankAction());
    }

    @Override
    public Map<String, Processor.Factory<SearchResponseProcessor>> getResponseProcessors(Parameters parameters) {
        // The lambda reads the store field each time the supplier is called, not when the factory
        // is built. A factory created before createComponents therefore still sees the store once
        // it exists.
        return Map.of(
                PolicyRankResponseProcessor.TYPE,
                new PolicyRankResponseProcessor.Factory(
                        () -> store,
                        parameters.threadContext,
                        parameters.env.settings()));
    }

    @Override
    public List<SearchExtSpec<?>> getSearchExts() {
        // The ext name matches the response processor name above. The constructor reference serves
        // as the reader, and the lambda hands the parser to PolicyRankExtBuilder.parse.
        return List.of(
                new SearchExtSpec<>(
                        PolicyRankExtBuilder.NAME,
                        PolicyRankExtBuilder::new,
                        parser -> PolicyRankExtBuilder.parse(parser)));
    }

    @Override
    public Collection<SystemIndexDescriptor> getSystemIndexDescriptors(Settings settings) {
        // Reserves this dot-prefixed index name as a system index whose description says it holds
        // the ranking policies.
        return List.of(
                new SystemIndexDescriptor(
                        RankPolicyStore.INDEX,
                        "Versioned, tenant-scoped ranking policies"));
    }
}
