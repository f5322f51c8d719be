package app.scoredetails;

import java.util.ArrayList;

/**
 * View for the score details activity.
 */
public interface ScoreDetailsView {

    /**
     * Show positions and position records.
     * @param positionRecords - position records
     * @param openingMoves - opening moves
     * @param fanOn - the "fan_on" preference.
     */
    void showScores(ArrayList positionRecords, ArrayList openingMoves, Boolean fanOn);

}
