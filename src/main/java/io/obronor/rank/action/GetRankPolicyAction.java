/*
 * Declares the action type for fetching a rank policy, registered under NAME, with MapResponse as
 * the reader for its response.
 */
package io.obronor.rank.action;

import org.opensearch.action.ActionType;

/** Action type for fetching a rank policy. */
public class GetRankPolicyAction extends ActionType<MapResponse> {

    public static final String NAME = "cluster:admin/obronor/rank/policy/get";
    public static final GetRankPolicyAction INSTANCE = new GetRankPolicyAction();

    private GetRankPolicyAction() {
        super(NAME, MapResponse::new);
    }
}
