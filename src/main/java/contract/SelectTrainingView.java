/*
 * Declares what the select-training presenter can do to its screen: give it the openings with
 * their positions in a long-keyed array, show or hide a busy overlay, clear the selection, show a
 * toast, and switch four action buttons on or off.
 */
package contract;

import android.util.LongSparseArray;

import com.google.common.collect.ImmutableList;

/**
 * The select-training screen as its presenter sees it.
 */
public interface SelectTrainingView {

    void loadOpenings(ImmutableList openings, LongSparseArray positionsByOpening);

    void showBusyOverlay();

    void hideBusyOverlay();

    void clearSelection();

    void showToast();

    void enableStartTrainingButton();

    void disableStartTrainingButton();

    void enableStartFlashCardsButton();

    void disableStartFlashCardsButton();

    void enableScoreDetailsButton();

    void disableScoreDetailsButton();

    void enableResetButton();

    void disableResetButton();
}
