/*
 * Exposes three transport actions over a rank policy store: store a policy, read one or list all,
 * and delete one. Each action first resolves a scope from the thread context and settings, and
 * every store call is confined to that scope. Put and Delete also pass the caller's username from
 * the thread context so the store can record who made the change. Store results arrive
 * asynchronously and are turned into a map-bodied response. Any exception thrown before the store
 * call, such as a missing id or a parse error, goes to the listener's onFailure instead of
 * propagating to the caller.
 */
package io.obronor.rank.action;

import io.obronor.rank.engine.RankPolicy;
import io.obronor.rank.store.RankPolicyStore;
import io.obronor.rank.store.RankScope;
import io.obronor.rank.store.StoredPolicy;
import org.opensearch.core.action.ActionListener;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.support.HandledTransportAction;
import org.opensearch.common.util.concurrent.ThreadContext;
import org.opensearch.common.inject.Inject;
import io.skylite.core.security.auth.VerifiedOrg;
import org.opensearch.common.settings.Settings;
import org.opensearch.tasks.Task;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Transport actions for the policy store API. Caller identity for every mutation is resolved from the
 * {@code attr.jwt.org} thread-context attribute.
 */
public final class TransportRankPolicyActions {
    /**
     * The private constructor keeps this holder from being instantiated outside the class; only
     * its nested action classes are used.
     */
    private TransportRankPolicyActions() {}

    /**
     * Resolves the caller from the "attr.jwt.org" thread-context attribute and keeps only its
     * username, which Put and Delete hand to the store alongside each change.
     */
    private static String user(ThreadContext threadContext) {
        return VerifiedOrg.resolveCaller(threadContext, "attr.jwt.org", "").username();
    }

    /**
     * Creates or replaces the policy under a given id, registered as the "policy/put" transport
     * action.
     */
    public static class Put extends HandledTransportAction<RankPolicyRequest, MapResponse> {
        private final RankPolicyStore store;
        private final ThreadPool threadPool;
        private final Settings settings;

        @Inject
        public Put(TransportService transportService, ActionFilters actionFilters,
                   RankPolicyStore store, ThreadPool threadPool, Settings settings) {
            super(PutRankPolicyAction.NAME, transportService, actionFilters,
                    RankPolicyRequest::new);
            this.store = store;
            this.threadPool = threadPool;
            this.settings = settings;
        }

        @Override
        protected void doExecute(Task task, RankPolicyRequest request,
                                 ActionListener<MapResponse> listener) {
            try {
                // This check runs before scope resolution and parsing, so a request without an id
                // fails fast and never reaches the store.
                if (request.id() == null) {
                    throw new IllegalArgumentException("a policy id is required");
                }
                String scope = RankScope.resolve(threadPool.getThreadContext(), settings);
                // The policy is parsed here, synchronously, so a malformed body is reported
                // through the catch block and nothing is written.
                RankPolicy policy = RankPolicy.parse(request.policy());
                store.put(scope, request.id(), policy, user(threadPool.getThreadContext()),
                        ActionListener.wrap(stored -> {
                            Map<String, Object> body = stored.toMap(false);
                            // A stored version of 1 means this put created the policy. Any later
                            // version reports "updated"; for example, a second put under the same
                            // id comes back as version 2.
                            body.put("result", stored.version() == 1 ? "created" : "updated");
                            listener.onResponse(new MapResponse(body));
                        }, listener::onFailure));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }
    }

    /**
     * Serves two reads from one action: a null id lists every policy in the scope, otherwise one
     * policy is fetched by id and version.
     */
    public static class Get extends HandledTransportAction<RankPolicyRequest, MapResponse> {
        private final RankPolicyStore store;
        private final ThreadPool threadPool;
        private final Settings settings;

        @Inject
        public Get(TransportService transportService, ActionFilters actionFilters,
                   RankPolicyStore store, ThreadPool threadPool, Settings settings) {
            super(GetRankPolicyAction.NAME, transportService, actionFilters,
                    RankPolicyRequest::new);
            this.store = store;
            this.threadPool = threadPool;
            this.settings = settings;
        }

        @Override
        protected void doExecute(Task task, RankPolicyRequest request,
                                 ActionListener<MapResponse> listener) {
            try {
                String scope = RankScope.resolve(threadPool.getThreadContext(), settings);
                if (request.id() == null) {
                    // Each listed policy is rendered with toMap(false), the same form Put and
                    // Delete return, and the results are wrapped under "policies".
                    store.list(scope, ActionListener.wrap(policies -> {
                        List<Object> out = new ArrayList<>();
                        for (StoredPolicy p : policies) {
                            out.add(p.toMap(false));
                        }
                        Map<String, Object> body = new LinkedHashMap<>();
                        body.put("policies", out);
                        listener.onResponse(new MapResponse(body));
                    }, listener::onFailure));
                } else {
                    // A single fetch renders with toMap(true), unlike the list branch, and passes
                    // the requested version through to the store.
                    store.get(scope, request.id(), request.version(),
                            ActionListener.wrap(
                                    p -> listener.onResponse(new MapResponse(p.toMap(true))),
                                    listener::onFailure));
                }
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }
    }

    /**
     * Removes a policy by id and records the caller, answering with the record the store returns
     * plus a "deleted" result.
     */
    public static class Delete extends HandledTransportAction<RankPolicyRequest, MapResponse> {
        private final RankPolicyStore store;
        private final ThreadPool threadPool;
        private final Settings settings;

        @Inject
        public Delete(TransportService transportService, ActionFilters actionFilters,
                      RankPolicyStore store, ThreadPool threadPool, Settings settings) {
            super(DeleteRankPolicyAction.NAME, transportService, actionFilters,
                    RankPolicyRequest::new);
            this.store = store;
            this.threadPool = threadPool;
            this.settings = settings;
        }

        @Override
        protected void doExecute(Task task, RankPolicyRequest request,
                                 ActionListener<MapResponse> listener) {
            try {
                // As in Put, a missing id is rejected before any scope lookup or store call.
                if (request.id() == null) {
                    throw new IllegalArgumentException("a policy id is required");
                }
                String scope = RankScope.resolve(threadPool.getThreadContext(), settings);
                store.delete(scope, request.id(), user(threadPool.getThreadContext()),
                        ActionListener.wrap(stored -> {
                            Map<String, Object> body = stored.toMap(false);
                            body.put("result", "deleted");
                            listener.onResponse(new MapResponse(body));
                        }, listener::onFailure));
            } catch (Exception e) {
                listener.onFailure(e);
            }
        }
    }
}
