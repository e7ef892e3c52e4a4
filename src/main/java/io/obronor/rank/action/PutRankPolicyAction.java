/*
 * Declares the action type for storing a rank policy, registered under NAME, with MapResponse as
 * the reader for its response.
 */
package io.obronor.rank.action;

import org.opensearch.action.ActionType;

/** Action type for storing a rank policy. */
public class PutRankPolicyAction extends ActionType<MapResponse> {

    public static final String NAME = "cluster:admin/obronor/rank/policy/put";
    public static final PutRankPolicyAction INSTANCE = new PutRankPolicyAction();

    private PutRankPolicyAction() {
        super(NAME, MapResponse::new);
    }
}
