package presenter;

import android.util.LongSparseArray;

import com.google.common.collect.ImmutableList;

/**
 * The edit-openings screen as its presenter sees it: the opening tree, the four selection buttons,
 * the progress overlay and the toasts.
 */
public interface EditOpeningsView {
    void showOpenings(ImmutableList openings, LongSparseArray positionsByOpeningId);

    void clearSelection();

    void enableEditButton();

    void disableEditButton();

    void enableDeleteButton();

    void disableDeleteButton();

    void enableRenameButton();

    void disableRenameButton();

    void enableCopyButton();

    void disableCopyButton();

    void showProgress();

    void hideProgress();

    void showToast(String message);

    void showDeleteFailedToast();

    void showEditFailedToast();

    void showRenameFailedToast();

    void showNewOpeningToast();

    void exitScreen();
}
