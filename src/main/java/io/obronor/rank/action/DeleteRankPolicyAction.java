/*
 * Declares the action type for deleting a rank policy, registered under NAME, with MapResponse as
 * the reader for its response.
 */
package io.obronor.rank.action;

import org.opensearch.action.ActionType;

/** Action type for deleting a rank policy. */
public class DeleteRankPolicyAction extends ActionType<MapResponse> {

    public static final String NAME = "cluster:admin/obronor/rank/policy/delete";
    public static final DeleteRankPolicyAction INSTANCE = new DeleteRankPolicyAction();

    private DeleteRankPolicyAction() {
        super(NAME, MapResponse::new);
    }
}
