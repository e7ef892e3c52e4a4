/*
 * Keeps every ranking policy version as its own document in one system index and serves put,
 * delete, get and list over it, all asynchronously through listeners. Writes first make sure the
 * index exists with an active primary, then read the newest version for the scope and id, then
 * create the next one. Reads never create the index and only wait for the primary when the index
 * already exists. Each public entry wraps its listener so callbacks run in the caller's thread
 * context, while every client call runs with that context stashed; writes and reads share the
 * readiness wait through awaitPrimary.
 */
package io.obronor.rank.store;

import io.obronor.rank.engine.Canonical;
import io.obronor.rank.engine.RankPolicy;
import org.opensearch.ResourceAlreadyExistsException;
import org.opensearch.ExceptionsHelper;
import org.opensearch.OpenSearchStatusException;
import org.opensearch.core.action.ActionListener;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.action.DocWriteRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.action.admin.cluster.health.ClusterHealthRequest;
import org.opensearch.action.admin.indices.create.CreateIndexRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.ContextPreservingActionListener;
import org.opensearch.transport.client.Client;
import org.opensearch.cluster.routing.IndexRoutingTable;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.cluster.ClusterState;
import org.opensearch.cluster.ClusterStateObserver;
import org.opensearch.common.util.concurrent.ThreadContext;
import org.opensearch.index.engine.VersionConflictEngineException;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.search.SearchHit;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.collapse.CollapseBuilder;
import org.opensearch.search.sort.SortOrder;
import org.opensearch.common.settings.Settings;
import org.opensearch.core.xcontent.MediaTypeRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensearch.index.query.QueryBuilders;

/**
 * Versioned ranking policies as documents in a hidden system index. Every write is a new
 * version (never an overwrite); deletes are tombstones, so versions are never reused.
 * Document ids are {@code <scope>#<id>#<version>} and reads filter by the tenant scope.
 * Version allocation is a read-then-create — the id encodes the version and
 * {@code OpType.CREATE} rejects a concurrent write to the same version, which surfaces
 * as a conflict.
 */
public final class RankPolicyStore {
    /**
     * A single index holds all scopes; each document carries its scope, and every query filters on
     * it.
     */
    public static final String INDEX = ".plugins-rank-policies";
    /**
     * The id is one leading letter or digit followed by up to 127 letters, digits, underscores,
     * dots or hyphens, so at most 128 characters; "my.policy-1" passes, while "_p" and "a b" fail.
     */
    public static final Pattern POLICY_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,127}");

    /**
     * The strict dynamic mapping makes any unexpected top-level field fail the index request; the
     * policy object is disabled, so its contents are kept in the source but never indexed or
     * searchable.
     */
    private static final String MAPPING =
            "{\"dynamic\":\"strict\",\"properties\":{"
                    + "\"scope\":{\"type\":\"keyword\"},"
                    + "\"policy_id\":{\"type\":\"keyword\"},"
                    + "\"version\":{\"type\":\"long\"},"
                    + "\"policy_hash\":{\"type\":\"keyword\"},"
                    + "\"created_at\":{\"type\":\"date\",\"format\":\"epoch_millis\"},"
                    + "\"created_by\":{\"type\":\"keyword\"},"
                    + "\"deleted\":{\"type\":\"boolean\"},"
                    + "\"policy\":{\"type\":\"object\",\"enabled\":false}}}";
    /** The most policies a list returns. */
    private static final int MAX_LIST = 1000;
    /**
     * This bounds both the cluster-health wait and the later cluster-state wait, so one readiness
     * check can take up to roughly twice this long before it reports unavailable.
     */
    private static final TimeValue READY_TIMEOUT = TimeValue.timeValueSeconds(30);
    private static final Logger LOGGER = LogManager.getLogger(RankPolicyStore.class);

    private final Client client;
    private final ClusterService clusterService;

    public RankPolicyStore(Client client, ClusterService clusterService) {
        this.client = client;
        this.clusterService = clusterService;
    }

    /**
     * Rejects null and anything outside POLICY_ID with an illegal-argument error, and returns the
     * id unchanged so callers can validate inline.
     */
    public static String checkId(String id) {
        if (id == null || POLICY_ID.matcher(id).matches() == false) {
            throw new IllegalArgumentException("policy id must match " + POLICY_ID.pattern() + ", got [" + id + "]");
        }
        return id;
    }

    /**
     * Joins scope, id and version with '#': scope default, id p1 and version 3 give
     * "default#p1#3". Putting the version in the id is what lets CREATE detect a duplicate
     * version.
     */
    private static String docId(String scope, String id, long version) {
        return scope + "#" + id + "#" + version;
    }

    /**
     * Stores {@code policy} as a new version of {@code id} and returns the stored record with
     * its allocated version number.
     */
    public void put(String scope, String id, RankPolicy policy, String user, ActionListener<StoredPolicy> listener) {
        // The stored body and hash come from the parsed policy, and the write is never a
        // tombstone.
        writeVersion(scope, id, policy.source(), policy.hash(), user, false, listener);
    }

    /**
     * Marks {@code id} deleted (a tombstone version with an empty policy body) and returns it.
     * Fails with not-found when there is no live version.
     */
    public void delete(String scope, String id, String user, ActionListener<StoredPolicy> listener) {
        ActionListener<StoredPolicy> caller = preserving(listener);
        latest(scope, id, ActionListener.wrap(current -> {
            // A missing id and an id whose newest version is already a tombstone both report
            // not-found, so a second delete of the same id fails.
            if (current == null || current.deleted()) {
                caller.onFailure(notFound(id, null));
                return;
            }
            // The tombstone carries an empty policy and the hash of that empty map, and it takes
            // the next version number like any other write.
            writeVersion(scope, id, Map.of(), Canonical.sha256(Map.of()), user, true, caller);
        }, caller::onFailure));
    }

    private void writeVersion(
        String scope,
        String id,
        Map<String, Object> policy,
        String hash,
        String user,
        boolean tombstone,
        ActionListener<StoredPolicy> listener
    ) {
        ActionListener<StoredPolicy> caller = preserving(listener);
        // The stages run strictly in sequence: ensure the index, read the newest version, then
        // create the next one. A failure at any stage goes straight to the caller and ends the
        // chain.
        ensureIndex(ActionListener.wrap(unused -> latest(scope, id, ActionListener.<StoredPolicy>wrap(current -> {
            // The next version is the newest plus one, tombstones included, so versions never
            // repeat: after a live v1 and a tombstone v2, the next put gets v3.
            long version = current == null ? 1 : current.version() + 1;
            long now = System.currentTimeMillis();
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("scope", scope);
            doc.put("policy_id", id);
            doc.put("version", version);
            doc.put("policy_hash", hash);
            doc.put("created_at", now);
            // The field is left out, not stored as null, when there is no user; fromSource then
            // reads it back as null.
            if (user != null) {
                doc.put("created_by", user);
            }
            doc.put("deleted", tombstone);
            doc.put("policy", policy);
            // CREATE makes the version immutable: a concurrent writer losing the race gets a
            // version conflict.
            IndexRequest request = new IndexRequest(INDEX).id(docId(scope, id, version))
                    .opType(DocWriteRequest.OpType.CREATE)
                    .source(doc)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            // The listener builds the returned record from the local values instead of re-reading
            // the stored document.
            stashed(() -> client.index(request, ActionListener.wrap(response -> caller.onResponse(new StoredPolicy(id, version, hash, now, user,
                tombstone,
                policy)), e -> {
                    // Only a version conflict, meaning another writer created the same docId
                    // first, becomes a 409 that asks for a retry; all other errors pass through
                    // unchanged.
                    if (ExceptionsHelper.unwrapCause(e) instanceof VersionConflictEngineException) {
                        caller.onFailure(
                            new OpenSearchStatusException(
                                "policy [" + id + "] version [" + version + "] was written concurrently; retry the write",
                                RestStatus.CONFLICT
                            )
                        );
                    } else {
                        caller.onFailure(e);
                    }
                })));
        }, caller::onFailure)), caller::onFailure));
    }

    /** The latest live version, or the given version if it is live. */
    public void get(String scope, String id, Long version, ActionListener<StoredPolicy> listener) {
        ActionListener<StoredPolicy> caller = preserving(listener);
        // Without a version, the newest document decides: if it is a tombstone, the policy is not
        // found even when older live versions exist.
        if (version == null) {
            latest(scope, id, ActionListener.wrap(policy -> {
                if (policy == null || policy.deleted()) {
                    caller.onFailure(notFound(id, null));
                } else {
                    caller.onResponse(policy);
                }
            }, caller::onFailure));
            return;
        }
        // A missing index means nothing was ever stored, so this reports not-found without
        // creating the index or waiting.
        if (indexExists() == false) {
            caller.onFailure(notFound(id, version));
            return;
        }
        // Point lookups wait for an active primary too.
        Runnable read = () -> stashed(() -> client.get(
                new GetRequest(INDEX, docId(scope, id, version)),
                ActionListener.wrap(response -> {
                    Map<String, Object> src = response.isExists() ? response.getSourceAsMap() : null;
                    // A missing document, a scope field that differs from the caller's, and a
                    // tombstone all give the same not-found. An older live version is still
                    // returned after a later delete, because only that version's own deleted flag
                    // is checked.
                    if (src == null || scope.equals(src.get("scope")) == false || Boolean.TRUE.equals(src.get("deleted"))) {
                        caller.onFailure(notFound(id, version));
                    } else {
                        caller.onResponse(fromSource(src));
                    }
                }, caller::onFailure)
        ));
        // The point read runs now if the primary is active, otherwise after awaitPrimary; a
        // readiness failure goes to the caller.
        whenReady(read, caller);
    }

    /** Latest version of every live policy in the tenant, ordered by id, at most {@link #MAX_LIST}. */
    public void list(String scope, ActionListener<List<StoredPolicy>> listener) {
        ActionListener<List<StoredPolicy>> caller = preserving(listener);
        // If the index does not exist yet, the result is an empty list, not an error.
        if (indexExists() == false) {
            caller.onResponse(List.of());
            return;
        }
        // Per id, the highest version wins (tombstones included) — the search collapses on
        // policy_id, so the size counts ids, not stored versions.
        SearchSourceBuilder source = new SearchSourceBuilder().query(QueryBuilders.termQuery("scope", scope))
                .sort("policy_id", SortOrder.ASC)
                .sort("version", SortOrder.DESC)
                .collapse(new CollapseBuilder("policy_id"))
                .size(10_000);
        whenReady(
            () -> stashed(
                () -> client.search(
                    new SearchRequest(INDEX).source(source),
                    ActionListener.wrap(response -> {
                        // Insertion order keeps the hits' ascending policy_id order, which becomes
                        // the output order.
                        Map<String, StoredPolicy> latest = new LinkedHashMap<>();
                        for (SearchHit hit : response.getHits().getHits()) {
                            StoredPolicy p = fromSource(hit.getSourceAsMap());
                            latest.putIfAbsent(p.id(), p); // first seen per id = highest version
                        }
                        List<StoredPolicy> out = new ArrayList<>();
                        for (StoredPolicy p : latest.values()) {
                            // A tombstone that is the newest version of its id hides the whole id:
                            // with hits a#2 (tombstone), a#1 and b#1, the result is just b#1. The
                            // cap keeps only the first MAX_LIST live ids in id order.
                            if (p.deleted() == false && out.size() < MAX_LIST) {
                                out.add(p);
                            }
                        }
                        caller.onResponse(out);
                    }, caller::onFailure)
                )
            ),
            caller
        );
    }

    /** The newest stored version of {@code id} in {@code scope}, tombstones included, or {@code null}. */
    private void latest(String scope, String id, ActionListener<StoredPolicy> listener) {
        // This never creates the index; writeVersion calls ensureIndex before it gets here.
        if (indexExists() == false) {
            listener.onResponse(null);
            return;
        }
        // Both filters are non-scoring, and sorting by version descending with size 1 leaves only
        // the newest document, whether tombstone or live.
        SearchSourceBuilder source = new SearchSourceBuilder().query(
            QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("scope", scope)).filter(QueryBuilders.termQuery("policy_id", id))
        ).sort("version", SortOrder.DESC).size(1);
        whenReady(
            () -> stashed(
                () -> client.search(
                    new SearchRequest(INDEX).source(source),
                    ActionListener.wrap(response -> {
                        SearchHit[] hits = response.getHits().getHits();
                        // The listener is used as given, because every caller has already wrapped
                        // it with preserving.
                        listener.onResponse(hits.length == 0 ? null : fromSource(hits[0].getSourceAsMap()));
                    }, listener::onFailure)
                )
            ),
            listener
        );
    }

    /**
     * Version and created_at are read through Number because parsed JSON may give Integer or Long.
     * A policy value that is absent or not a map becomes an empty HashMap.
     */
    @SuppressWarnings("unchecked")
    private static StoredPolicy fromSource(Map<String, Object> src) {
        Object policy = src.get("policy");
        return new StoredPolicy(
            (String) src.get("policy_id"),
            ((Number) src.get("version")).longValue(),
            (String) src.get("policy_hash"),
            ((Number) src.get("created_at")).longValue(),
            (String) src.get("created_by"),
            Boolean.TRUE.equals(src.get("deleted")),
            policy instanceof Map ? Canonical.deepCopy((Map<String, Object>) policy) : new HashMap<>()
        );
    }

    /**
     * This reads only the local cluster-state metadata, so it reflects what this node has seen and
     * says nothing about whether the shard is ready.
     */
    private boolean indexExists() {
        return clusterService.state().metadata().hasIndex(INDEX);
    }

    /**
     * There are three cases: if the index is ready this returns at once, if it exists but is not
     * ready it waits for the primary, and if it is missing it creates the index and then waits.
     */
    private void ensureIndex(ActionListener<Void> listener) {
        // Fast path: the index exists AND its primary is active.
        if (indexReady()) {
            listener.onResponse(null);
            return;
        }
        if (indexExists()) {
            // Exists but not ready: wait for the primary.
            awaitPrimary(listener);
            return;
        }
        CreateIndexRequest request = new CreateIndexRequest(INDEX).mapping(MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.builder().put("index.number_of_shards", 1).put("index.auto_expand_replicas", "0-1").put("index.hidden", true));
        stashed(
                () -> client.admin()
                        .indices()
                        .create(
                                request,
                                ActionListener.wrap(
                                        // Wait for the new index's primary before writing into it.
                                        created -> awaitPrimary(listener),
                                        e -> {
                                            // Lost the creation race to a concurrent first write.
                                            if (ExceptionsHelper.unwrapCause(e) instanceof ResourceAlreadyExistsException) {
                                                awaitPrimary(listener);
                                            } else {
                                                listener.onFailure(e);
                                            }
                                        }
                                )
                        )
        );
    }

    /** True when the policy index exists AND its primary shard is active — safe to index into. */
    private boolean indexReady() {
        return ready(clusterService.state());
    }

    /**
     * A null routing entry covers an index this state has not seen yet. This is also the predicate
     * the cluster-state observer waits on.
     */
    private static boolean ready(ClusterState state) {
        IndexRoutingTable routing = state.routingTable().index(INDEX);
        return routing != null && routing.allPrimaryShardsActive();
    }

    /**
     * Runs {@code action} once {@link #INDEX} has an active primary, waiting (bounded) for it
     * otherwise; failures go to {@code onFailure}.
     */
    private void whenReady(Runnable action, ActionListener<?> onFailure) {
        // Reads reuse this wait but never create the index; their callers check indexExists first.
        if (indexReady()) {
            action.run();
        } else {
            awaitPrimary(ActionListener.wrap(ready -> action.run(), onFailure::onFailure));
        }
    }

    private void awaitPrimary(ActionListener<Void> listener) {
        // The first stage is a cluster-health wait for yellow status on this index only, bounded
        // by READY_TIMEOUT.
        ClusterHealthRequest health = new ClusterHealthRequest(new String[] { INDEX }).waitForYellowStatus().timeout(READY_TIMEOUT);
        stashed(
                () -> client.admin()
                        .cluster()
                        .health(
                                health,
                                ActionListener.wrap(
                                        response -> {
                                            // A timed-out health response becomes a 503 that asks
                                            // the caller to retry, rather than passing an error
                                            // through.
                                            if (response.isTimedOut()) {
                                                listener.onFailure(unavailable());
                                                return;
                                            }
                                            // Yellow status alone does not guarantee the primary is
                                            // active: check the observed state, otherwise wait for the
                                            // next cluster change in which it is.
                                            ThreadContext threadContext = client.threadPool().getThreadContext();
                                            ClusterStateObserver observer = new ClusterStateObserver(
                                                clusterService,
                                                READY_TIMEOUT,
                                                LOGGER,
                                                threadContext
                                            );
                                            // This checks the state the observer has just
                                            // recorded; if the primary is already active, success
                                            // is delivered without waiting.
                                            if (ready(observer.setAndGetObservedState())) {
                                                forkResponse(listener);
                                                return;
                                            }
                                            // This waits only for a state in which ready holds,
                                            // again bounded by READY_TIMEOUT; a timeout and a
                                            // cluster service shutdown both surface as the same
                                            // 503.
                                            observer.waitForNextChange(new ClusterStateObserver.Listener() {
                                                @Override
                                                public void onNewClusterState(ClusterState state) {
                                                    forkResponse(listener);
                                                }

                                                @Override
                                                public void onClusterServiceClose() {
                                                    listener.onFailure(unavailable());
                                                }

                                                @Override
                                                public void onTimeout(TimeValue timeout) {
                                                    listener.onFailure(unavailable());
                                                }
                                            }, RankPolicyStore::ready);
                                        },
                                        listener::onFailure
                                )
                        )
        );
    }

    /** Delivers {@link #awaitPrimary}'s success on the generic thread pool. */
    private void forkResponse(ActionListener<Void> listener) {
        // Forking moves the caller's follow-up index, get or search work off whichever thread
        // delivered the health response or the cluster-state change.
        client.threadPool().generic().execute(() -> listener.onResponse(null));
    }

    private static OpenSearchStatusException unavailable() {
        return new OpenSearchStatusException("the ranking policy store is not available yet; retry", RestStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * The version appears only when one is given, as in "ranking policy [p1] version [2] not
     * found".
     */
    private static OpenSearchStatusException notFound(String id, Long version) {
        return new OpenSearchStatusException(
            "ranking policy [" + id + "]" + (version == null ? "" : " version [" + version + "]") + " not found",
            RestStatus.NOT_FOUND
        );
    }

    /** Wraps a listener so it runs with the caller's thread context restored; already-wrapped listeners pass through. */
    private <T> ActionListener<T> preserving(ActionListener<T> listener) {
        // Already-wrapped listeners pass through, so when delete hands its caller on to
        // writeVersion from inside a response callback, the listener keeps the context captured at
        // the original entry rather than the context that callback runs in.
        if (listener instanceof ContextPreservingActionListener) {
            return listener;
        }
        ThreadContext threadContext = client.threadPool().getThreadContext();
        return new ContextPreservingActionListener<>(threadContext.newRestorableContext(false), listener);
    }

    /** Runs {@code action} with the thread context stashed, restoring it afterwards. */
    private void stashed(Runnable action) {
        // Client calls go out with a fresh context instead of the caller's headers.
        // Try-with-resources restores the caller's context as soon as the call has been issued,
        // not when its response arrives.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
