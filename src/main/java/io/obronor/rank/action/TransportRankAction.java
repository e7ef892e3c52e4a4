package io.obronor.rank.action;

import io.obronor.rank.engine.RankCandidate;
import io.obronor.rank.engine.RankEngine;
import io.obronor.rank.engine.RankOutcome;
import io.obronor.rank.engine.RankPolicy;
import io.obronor.rank.engine.RankedItem;
import io.obronor.rank.store.RankPolicyStore;
import io.obronor.rank.store.RankScope;
import io.obronor.rank.store.StoredPolicy;
import org.opensearch.core.action.ActionListener;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.support.HandledTransportAction;
import org.opensearch.transport.client.Client;
import org.opensearch.common.inject.Inject;
import org.opensearch.index.query.AbstractQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.search.SearchHit;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.common.settings.Settings;
import org.opensearch.tasks.Task;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;
import org.opensearch.common.xcontent.LoggingDeprecationHandler;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.index.query.QueryBuilders;

/**
 * Execution: run a candidate search across the requested indices, optionally compute bounded
 * relevance scores, then hand everything to the {@link RankEngine}.
 */
public class TransportRankAction extends HandledTransportAction<RankRequest, MapResponse> {
    private final RankPolicyStore store;
    private final Client client;
    private final ThreadPool threadPool;
    private final Settings settings;
    private final NamedXContentRegistry xContentRegistry;

    @Inject
    public TransportRankAction(
            TransportService transportService, ActionFilters actionFilters,
            RankPolicyStore store, Client client, ThreadPool threadPool,
            Settings settings, NamedXContentRegistry xContentRegistry) {
        super(RankAction.NAME, transportService, actionFilters, RankRequest::new);
        this.store = store;
        this.client = client;
        this.threadPool = threadPool;
        this.settings = settings;
        this.xContentRegistry = xContentRegistry;
    }

    @Override
    protected void doExecute(Task task, RankRequest request, ActionListener<MapResponse> listener) {
        try {
            String scope = RankScope.resolve(threadPool.getThreadContext(), settings);
            QueryBuilder candidateQuery = request.query() == null
                    ? QueryBuilders.matchAllQuery()
                    : parseQuery(request.query());
            QueryBuilder relevanceQuery = request.relevanceQuery() == null
                    ? null : parseQuery(request.relevanceQuery());
            store.get(scope, request.policyId(), request.policyVersion(), ActionListener.wrap(
                    stored -> {
                        RankPolicy policy = stored.parsed();
                        policy.checkParams(request.params());
                        searchCandidates(request, candidateQuery, relevanceQuery, policy, stored, listener);
                    },
                    listener::onFailure));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    private void searchCandidates(RankRequest request, QueryBuilder candidateQuery,
                                  QueryBuilder relevanceQuery, RankPolicy policy, StoredPolicy stored,
                                  ActionListener<MapResponse> listener) {
        SearchRequest search = new SearchRequest(request.indices().toArray(new String[0]))
                .source(new SearchSourceBuilder()
                        .query(candidateQuery)
                        .size(request.candidates())
                        .trackTotalHits(true)
                        .fetchSource(true));
        client.search(search, ActionListener.wrap(candReply -> {
            List<SearchHit> hits = List.of(candReply.getHits().getHits());
            long totalHits = candReply.getHits().getTotalHits() == null
                    ? hits.size() : candReply.getHits().getTotalHits().value();
            if (relevanceQuery == null || hits.isEmpty()) {
                respond(request, policy, stored, hits, null, totalHits, listener);
                return;
            }
            List<String> ids = new ArrayList<>();
            for (SearchHit hit : hits) {
                ids.add(hit.getId());
            }
            SearchRequest relSearch = new SearchRequest(request.indices().toArray(new String[0]))
                    .source(new SearchSourceBuilder()
                            .query(QueryBuilders.boolQuery()
                                    .must(relevanceQuery)
                                    .filter(QueryBuilders.idsQuery().addIds(ids.toArray(new String[0]))))
                            .size(Math.min(10_000, hits.size() * 10))
                            .fetchSource(false));
            client.search(relSearch, ActionListener.wrap(relReply -> {
                Map<String, Double> scores = new HashMap<>();
                for (SearchHit hit : relReply.getHits().getHits()) {
                    scores.put(hit.getIndex() + "\u0000" + hit.getId(), (double) hit.getScore());
                }
                respond(request, policy, stored, hits, scores, totalHits, listener);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    private void respond(RankRequest request, RankPolicy policy, StoredPolicy stored,
                         List<SearchHit> hits, Map<String, Double> relevanceScores, long totalHits,
                         ActionListener<MapResponse> listener) {
        try {
            List<RankCandidate> candidates = new ArrayList<>(hits.size());
            for (SearchHit hit : hits) {
                float luceneScore = hit.getScore();
                candidates.add(new RankCandidate(
                        hit.getIndex(), hit.getId(), hit.getSourceAsMap(),
                        Float.isNaN(luceneScore) ? null : (double) luceneScore,
                        relevanceScores == null ? null
                                : relevanceScores.get(hit.getIndex() + "\u0000" + hit.getId())));
            }
            RankOutcome outcome = RankEngine.rank(policy, candidates, relevanceScores != null, request.params());
            listener.onResponse(new MapResponse(body(stored, policy, request, outcome, totalHits)));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    static Map<String, Object> body(StoredPolicy stored, RankPolicy policy, RankRequest request,
                                    RankOutcome outcome, long totalHits) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("policy_id", stored.id());
        body.put("policy_version", stored.version());
        body.put("policy_hash", stored.hash());
        body.put("decision_fingerprint", outcome.fingerprint(stored.hash(), request.params()));
        Map<String, Object> weights = new LinkedHashMap<>();
        weights.put("relevance", policy.weights().relevance());
        weights.put("nearness", policy.weights().nearness());
        weights.put("fit", policy.weights().fit());
        body.put("weights", weights);
        body.put("params", request.params());
        body.put("total_hits", totalHits);
        body.put("candidates", outcome.ranked().size() + outcome.excluded().size());
        List<Object> results = new ArrayList<>();
        for (RankedItem item : outcome.ranked()) {
            if (results.size() >= request.size()) {
                break;
            }
            results.add(item.toMap(request.includeSource()));
        }
        body.put("results", results);
        List<Object> excluded = new ArrayList<>();
        outcome.excluded().forEach(ex -> excluded.add(ex.toMap()));
        body.put("excluded", excluded);
        return body;
    }

    private QueryBuilder parseQuery(Map<String, Object> query) throws IOException {
        String json = MediaTypeRegistry.JSON.contentBuilder().map(query).toString();
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(
                xContentRegistry, LoggingDeprecationHandler.INSTANCE, json)) {
            return AbstractQueryBuilder.parseInnerQueryBuilder(parser);
        }
    }
}
