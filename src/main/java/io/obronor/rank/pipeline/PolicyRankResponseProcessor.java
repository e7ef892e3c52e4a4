/*
 * Reranks a search response's hits under a stored policy, as the policy_rank search-pipeline
 * response processor. The policy is read from the store in the caller's scope, the hits become
 * candidates, and the engine's order, scores and filters replace the hits' own; the rest of the
 * response stays as it was. The store answers through listeners, so only the async path works.
 */
package io.obronor.rank.pipeline;

import io.obronor.rank.engine.RankCandidate;
import io.obronor.rank.engine.RankEngine;
import io.obronor.rank.engine.RankOutcome;
import io.obronor.rank.engine.RankPolicy;
import io.obronor.rank.store.RankPolicyStore;
import io.obronor.rank.store.RankScope;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchResponseSections;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.util.concurrent.ThreadContext;
import org.opensearch.core.action.ActionListener;
import org.opensearch.ingest.ConfigurationUtils;
import org.opensearch.search.SearchExtBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.search.SearchHits;
import org.opensearch.search.pipeline.AbstractProcessor;
import org.opensearch.search.pipeline.PipelineProcessingContext;
import org.opensearch.search.pipeline.Processor;
import org.opensearch.search.pipeline.SearchResponseProcessor;
import org.opensearch.search.profile.SearchProfileShardResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Orders a search's hits by a stored ranking policy, with the params of the {@code policy_rank} ext. */
public class PolicyRankResponseProcessor extends AbstractProcessor implements SearchResponseProcessor {

    public static final String TYPE = "policy_rank";

    /**
     * Called on each response, not at construction, so every rerank uses the store the supplier
     * gives at that moment.
     */
    private final Supplier<RankPolicyStore> store;
    private final ThreadContext threadContext;
    private final Settings settings;
    private final String policyId;
    /**
     * Null when the config has no policy_version, otherwise at least 1; passed to the store lookup
     * as is.
     */
    private final Long policyVersion;

    /**
     * Package-private: code outside this package gets processors from the Factory, which checks
     * the id and version first.
     */
    PolicyRankResponseProcessor(String tag, String description, boolean ignoreFailure, Supplier<RankPolicyStore> store,
                                ThreadContext threadContext, Settings settings, String policyId, Long policyVersion) {
        super(tag, description, ignoreFailure);
        this.store = store;
        this.threadContext = threadContext;
        this.settings = settings;
        this.policyId = policyId;
        this.policyVersion = policyVersion;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchResponse processResponse(SearchRequest request, SearchResponse response) {
        // A synchronous call fails outright instead of passing the hits through unranked.
        throw new UnsupportedOperationException("[" + TYPE + "] runs only asynchronously");
    }

    @Override
    public void processResponseAsync(SearchRequest request, SearchResponse response, PipelineProcessingContext context,
                                     ActionListener<SearchResponse> listener) {
        // Scope and params are read on the thread running the processor, so the scope comes from
        // the caller's thread context; anything thrown before the store takes the listener reaches
        // it through the catch.
        try {
            String scope = RankScope.resolve(threadContext, settings);
            Map<String, Object> params = params(request);
            // ActionListener.wrap routes an exception thrown by rerank, such as a rule finding a
            // param missing, to onFailure, so the search fails with that message.
            store.get().get(scope, policyId, policyVersion, ActionListener.wrap(
                    stored -> listener.onResponse(rerank(stored.parsed(), response, params)),
                    listener::onFailure));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * Returns the params of the first policy_rank ext; with no source, no ext list or no such ext
     * the rules get an empty map. The ext {"policy_rank": {"params": {"party": 4}}} gives
     * {party=4}.
     */
    private static Map<String, Object> params(SearchRequest request) {
        if (request.source() != null && request.source().ext() != null) {
            for (SearchExtBuilder ext : request.source().ext()) {
                if (ext instanceof PolicyRankExtBuilder rank) {
                    return rank.params();
                }
            }
        }
        return Map.of();
    }

    private static SearchResponse rerank(RankPolicy policy, SearchResponse response, Map<String, Object> params) {
        // Maps each candidate's key back to its hit, so the engine's order is rebuilt from the
        // response's own SearchHit objects.
        Map<String, SearchHit> byKey = new HashMap<>();
        List<RankCandidate> candidates = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            // A NaN score means the hit has none, and the engine gets null instead.
            float score = hit.getScore();
            RankCandidate candidate = new RankCandidate(hit.getIndex(), hit.getId(), hit.getSourceAsMap(),
                    Float.isNaN(score) ? null : (double) score, null);
            candidates.add(candidate);
            byKey.put(candidate.key(), hit);
        }
        RankOutcome outcome = RankEngine.rank(policy, candidates, false, params);
        // Sized from the ranked list, not the input, so hits a filter drops leave the response: in
        // the node test five hits go in and four come out.
        SearchHit[] hits = new SearchHit[outcome.ranked().size()];
        for (int i = 0; i < hits.length; i++) {
            hits[i] = byKey.get(outcome.ranked().get(i).candidate().key());
            // The engine's score, narrowed to float, overwrites the hit's own score on the same
            // object.
            hits[i].score((float) outcome.ranked().get(i).score());
        }
        SearchHits old = response.getHits();
        // Total hits keep the old count, so the node test sees 5 while 4 are returned; max score
        // becomes the first ranked hit's new score, NaN when none is left, and sort fields and
        // collapse data are kept.
        SearchHits ranked = new SearchHits(hits, old.getTotalHits(), hits.length == 0 ? Float.NaN : hits[0].getScore(),
                old.getSortFields(), old.getCollapseField(), old.getCollapseValues());
        // Profile results are wrapped again only when present and passed as null otherwise;
        // aggregations, suggest, flags and the incoming ext builders carry over.
        SearchResponseSections sections = new SearchResponseSections(ranked, response.getAggregations(),
                response.getSuggest(), response.isTimedOut(), response.isTerminatedEarly(),
                response.getProfileResults().isEmpty() ? null : new SearchProfileShardResults(response.getProfileResults()),
                response.getNumReducePhases(),
                response.getInternalResponse().getSearchExtBuilders());
        // Scroll id, shard counts, took time, shard failures, clusters and point-in-time id are
        // copied, so only the hits differ from the incoming response.
        return new SearchResponse(sections, response.getScrollId(), response.getTotalShards(),
                response.getSuccessfulShards(), response.getSkippedShards(), response.getTook().millis(),
                response.getShardFailures(), response.getClusters(), response.pointInTimeId());
    }

    /** Builds the processor from its pipeline config: {@code policy_id} and an optional {@code policy_version}. */
    public static final class Factory implements Processor.Factory<SearchResponseProcessor> {
        private final Supplier<RankPolicyStore> store;
        private final ThreadContext threadContext;
        private final Settings settings;

        public Factory(Supplier<RankPolicyStore> store, ThreadContext threadContext, Settings settings) {
            this.store = store;
            this.threadContext = threadContext;
            this.settings = settings;
        }

        @Override
        public PolicyRankResponseProcessor create(Map<String, Processor.Factory<SearchResponseProcessor>> factories,
                                                  String tag, String description, boolean ignoreFailure,
                                                  Map<String, Object> config, PipelineContext pipelineContext) {
            // policy_id is required and passes through the store's checkId, so whatever that check
            // refuses is refused when the pipeline is created.
            String id = RankPolicyStore.checkId(ConfigurationUtils.readStringProperty(TYPE, tag, config, "policy_id"));
            // Optional; a value below 1 fails pipeline creation with "must be at least 1", and a
            // valid one is widened to the long the store takes.
            Integer version = ConfigurationUtils.readIntProperty(TYPE, tag, config, "policy_version", null);
            if (version != null && version < 1) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, "policy_version", "must be at least 1");
            }
            return new PolicyRankResponseProcessor(tag, description, ignoreFailure, store, threadContext, settings, id,
                    version == null ? null : version.longValue());
        }
    }
}
