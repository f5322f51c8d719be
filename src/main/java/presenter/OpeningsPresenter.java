package presenter;

/**
 * The edit-openings presenter: selection, the add, open, rename, copy and delete actions, loading
 * and leaving the screen. Positions index the name-sorted list last given to showOpenings.
 */
public interface OpeningsPresenter {
    void attachView(EditOpeningsView view);

    int toggleSelection(int rowNumber);

    void onAddClicked();

    void onOpenClicked(int selectedOpeningPosition);

    void onRenameClicked(int selectedOpeningPosition);

    void onCopyClicked(int selectedOpeningPosition);

    void onDeleteClicked(int selectedOpeningPosition);

    void reloadOpenings();

    void onBackPressed();

    void onReset();
}
