package contract;

/**
 * The select-training screen's presenter. Each index is a row of the sorted openings that the view
 * was given; -1 means no opening.
 */
public interface SelectTrainingPresenter {

    void attach(SelectTrainingView view);

    void refresh();

    int selectOpening(int selectedItem);

    void startTraining(int selectedItem);

    void startStudy(int selectedItem);

    void startReview(int selectedItem);

    void confirmReset(int selectedPosition);
}
