/*
 * Declares the action type that runs a ranked query, registered under NAME, with MapResponse as
 * its response reader.
 */
package io.obronor.rank.action;

import org.opensearch.action.ActionType;

/** Action type for executing a ranked query. */
public class RankAction extends ActionType<MapResponse> {

    public static final String NAME = "cluster:admin/obronor/rank/execute";
    public static final RankAction INSTANCE = new RankAction();

    private RankAction() {
        super(NAME, MapResponse::new);
    }
}
