package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.google.common.collect.ImmutableList;

import contract.SelectTrainingPresenter;
import contract.SelectTrainingView;
import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.PositionRecord;
import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This is the presenter for the Select Training screen.  It handles loading the repertoire and
 * switching from a Loading message and progress spinner to the main screen,
 * as well as enable/disable and loading the Openings lists box, enabling/disabling the four buttons,
 * and presenting dialogs that correspond to events from the view. It presents the Start Training, Start Review,
 * and Start Study activities when their respective buttons are pressed.  It displays
 * a progress spinner and disables all controls while training is loading, and it hides them again
 * when training is fully loaded.
 */
public class SelectTrainingPresenterImpl implements SelectTrainingPresenter {

    private static OpeningRepository viewModel;
    private SelectTrainingView view;
    private ArrayList<Opening> openings = new ArrayList<>();
    private ArrayList<Opening> sortedOpenings = new ArrayList<>();
    private LongSparseArray<List<PositionRecord>> progressByOpening = new LongSparseArray<>();
    private Boolean openingsLoaded = false;
    private Boolean progressLoaded = false;
    private LongSparseArray<List<PositionRecord>> cachedProgress = new LongSparseArray<>();
    private TrainingViewModelFactory factory;
    private Intent reviewIntent;
    private Intent trainIntent;
    private Intent studyIntent;
    private int selectedIndex = -1;
    private boolean trainingLaunched = false;

    /**
     * Constructor which accepts the specific TrainingViewModelFactory which is used for SelectTrainingPresenter
     * and all its child presenters, and accepts intents for the Review, Train, and Study screens.
     *
     * @param factory the view model factory
     * @param reviewIntent the intent for review
     * @param studyIntent the intent for study
     * @param trainIntent the intent for train
     */
    public SelectTrainingPresenterImpl(TrainingViewModelFactory factory, Intent reviewIntent, Intent studyIntent, Intent trainIntent) {
        // The constructor takes review, study, train, while the fields are declared review, train,
        // study; callers must follow the parameter order.
        this.factory = factory;
        this.reviewIntent = reviewIntent;
        this.trainIntent = trainIntent;
        this.studyIntent = studyIntent;
    }

    /**
     * Returns whether any position of the given opening has been answered correctly or wrongly.
     */
    private Boolean hasProgress(String openingName, OpeningColor oc) {
        boolean hasProgress = false;
        long openingId = -1;
        ImmutableList<Opening> localOpenings;
        ImmutableList<PositionRecord> localPositions;
        localOpenings = ImmutableList.copyOf(openings);
        // A null name always reports no progress.
        if (openingName != null) {
            for (Opening o : localOpenings) {
                // When several openings match name and color, the last match wins; with none, the
                // id stays -1.
                if (o.openingName.equals(openingName) && o.openingColor == oc) {
                    openingId = o.id;
                }
            }
            localPositions = ImmutableList.copyOf(progressByOpening.get(openingId));
            for (PositionRecord pr : localPositions) {
                if (pr.passCounter > 0 || pr.failCounter > 0) {
                    hasProgress = true;
                    break;
                }
            }
        }
        return hasProgress;
    }

    /**
     * Sorts the openings by name and populates the view's Openings list box.
     */
    private void sortAndShow() {
        sortedOpenings.clear();
        sortedOpenings.addAll(openings);
        // String.compareTo is case-sensitive, so "Zukertort" sorts before "english";
        // Collections.sort is stable, so openings sharing a name keep their order in openings.
        Collections.sort(sortedOpenings, new Comparator<Opening>() {
            @Override
            public int compare(Opening opening1, Opening opening2) {
                return opening1.openingName.compareTo(opening2.openingName);
            }
        });
        // List indices from the view refer to sortedOpenings, not openings.
        view.loadOpenings(ImmutableList.copyOf(sortedOpenings), progressByOpening);
    }

    /**
     * A custom AlertDialog to allow the user to select whether to reset their progress for the
     * selected opening.  If accepted, the user's progress is reset.
     *
     * @param openingId  the opening via id
     */
    private void showResetDialog(final long openingId) {
        AlertDialog.Builder builder = new AlertDialog.Builder((SelectTrainingActivity) view, R.style.AlertDialogTheme);
        builder.setTitle(R.string.reset_dialog_instructions);

        // Set the confirm button
        builder.setPositiveButton(R.string.confirm_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PositionRecord[] updatePositions;
                List<PositionRecord> localUpdatePositions = new ArrayList<>();
                int counter;
                localUpdatePositions.clear();
                for (PositionRecord pos : ImmutableList.copyOf(progressByOpening.get(openingId))) {
                    pos.passCounter = 0;
                    pos.failCounter = 0;
                    localUpdatePositions.add(pos);
                    // Positions are written back in batches of 100
                    if (localUpdatePositions.size() == 100) {
                        updatePositions = new PositionRecord[100];
                        for (counter = 0; counter < localUpdatePositions.size(); counter++) {
                            // Each update gets fresh PositionRecord objects carrying every stored
                            // field, with only the two counts zeroed.
                            updatePositions[counter] = new PositionRecord();
                            updatePositions[counter].id = localUpdatePositions.get(counter).id;
                            updatePositions[counter].fenNotation = localUpdatePositions.get(counter).fenNotation;
                            updatePositions[counter].openingId = localUpdatePositions.get(counter).openingId;
                            updatePositions[counter].failCounter = localUpdatePositions.get(counter).failCounter;
                            updatePositions[counter].passCounter = localUpdatePositions.get(counter).passCounter;
                            updatePositions[counter].tag = localUpdatePositions.get(counter).tag;
                            updatePositions[counter].favorite = localUpdatePositions.get(counter).favorite;
                            updatePositions[counter].positionDepth = localUpdatePositions.get(counter).positionDepth;
                            updatePositions[counter].fensLeadingToCurrentFen = localUpdatePositions.get(counter).fensLeadingToCurrentFen;
                            updatePositions[counter].lastResults = localUpdatePositions.get(counter).lastResults;
                            updatePositions[counter].lastResultTimestampInHours = localUpdatePositions.get(counter).lastResultTimestampInHours;
                        }
                        viewModel.updatePositions(updatePositions);
                        localUpdatePositions.clear();
                    }
                }
                // Writes the remaining positions; when the count is an exact multiple of 100, e.g.
                // 200, this array is empty.
                updatePositions = new PositionRecord[localUpdatePositions.size()];
                for (counter = 0; counter < localUpdatePositions.size(); counter++) {
                    updatePositions[counter] = new PositionRecord();
                    updatePositions[counter].id = localUpdatePositions.get(counter).id;
                    updatePositions[counter].fenNotation = localUpdatePositions.get(counter).fenNotation;
                    updatePositions[counter].openingId = localUpdatePositions.get(counter).openingId;
                    updatePositions[counter].failCounter = localUpdatePositions.get(counter).failCounter;
                    updatePositions[counter].passCounter = localUpdatePositions.get(counter).passCounter;
                    updatePositions[counter].tag = localUpdatePositions.get(counter).tag;
                    updatePositions[counter].favorite = localUpdatePositions.get(counter).favorite;
                    updatePositions[counter].positionDepth = localUpdatePositions.get(counter).positionDepth;
                    updatePositions[counter].fensLeadingToCurrentFen = localUpdatePositions.get(counter).fensLeadingToCurrentFen;
                    updatePositions[counter].lastResults = localUpdatePositions.get(counter).lastResults;
                    updatePositions[counter].lastResultTimestampInHours = localUpdatePositions.get(counter).lastResultTimestampInHours;
                }
                viewModel.updatePositions(updatePositions);
                localUpdatePositions.clear();

                // The selection is dropped in the presenter, the activity and the adapter, because
                // the list is rebuilt after the reset.
                selectedIndex = -1;
                ((SelectTrainingActivity) view).selectedRow = -1;
                ((SelectTrainingActivity) view).selectedOpening = -1;
                ((SelectTrainingActivity) view).adapter.setSelectedChildPosition(-1);
                (new ReloadDelayTask()).execute(1000);
                dialog.dismiss();
            }
        });

        // Set the deny button
        builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create the dialog
        builder.setCancelable(false);
        final Dialog dialog = builder.create();

        // Start the confirm dialog if the application is not finishing or destroyed
        if (!((SelectTrainingActivity) view).isFinishing() && !((SelectTrainingActivity) view).isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Reloads the openings and their positions from the view model and shows them once both are loaded.
     */
    private synchronized void loadOpenings() {
        // After a training, study or review screen was started, the activity is recreated rather
        // than only reloaded.
        if (trainingLaunched) {
            ((SelectTrainingActivity) view).recreate();
        }
        // The previous load's observers go first, so that none of its late results mixes into this one.
        viewModel.getOpenings().removeObservers((SelectTrainingActivity) view);
        for (Opening opening : openings) {
            viewModel.getPositions(opening.id).removeObservers((SelectTrainingActivity) view);
        }
        // Flags and caches are reset before observing, so a stale result from an earlier load
        // cannot satisfy the loaded check.
        viewModel.reset();
        openingsLoaded = false;
        progressLoaded = false;
        cachedProgress.clear();
        if(openings != null) {
            openings.clear();
        }
        viewModel.getOpenings().observe((SelectTrainingActivity) view, new Observer<List<Opening>>() {
            @Override
            public void onChanged(List<Opening> newOpenings) {
                openings.clear();
                if (newOpenings != null) {
                    openings.addAll(newOpenings);
                    openingsLoaded = true;
                    progressLoaded = false;
                    cachedProgress.clear();
                    progressByOpening.clear();
                    if (openings.size() > 0) {
                        final ImmutableList<Opening> openingList =
                                ImmutableList.copyOf(openings);

                        for (final Opening opening : openingList) {
                            viewModel.getPositions(opening.id).observe((SelectTrainingActivity) view, new Observer<List<PositionRecord>>() {
                                @Override
                                public void onChanged(List<PositionRecord> newPositions) {
                                    if (newPositions != null) {
                                        // Each positions observer detaches after its first
                                        // non-null result, so later database changes do not
                                        // rebuild the list until the next reload.
                                        viewModel.getPositions(opening.id).removeObservers
                                                ((SelectTrainingActivity) view);
                                        progressByOpening.put(opening.id, new ArrayList<>(newPositions));
                                        // Progress counts as loaded only once every opening in
                                        // this snapshot has stored its positions under its own id;
                                        // with 3 openings the third arrival makes the sizes 3 ==
                                        // 3.
                                        progressLoaded =
                                                progressByOpening.size() ==
                                                        openingList.size();
                                        (((SelectTrainingActivity) view)).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Both flags are checked on the UI thread, and only
                                                // the last arrival finds them both true, so the list
                                                // is shown and the overlay hidden once per load.
                                                if (openingsLoaded && progressLoaded) {
                                                    sortAndShow();
                                                    view.hideBusyOverlay();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // With no openings there are no positions to wait for, so the empty list
                        // is shown right away.
                        progressLoaded = true;
                        (((SelectTrainingActivity) view)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (openingsLoaded && progressLoaded) {
                                    sortAndShow();
                                    view.hideBusyOverlay();
                                }
                            }
                        });
                    }
                } else {
                    // A null result leaves the busy overlay up until a later non-null list
                    // arrives.
                    openingsLoaded = false;
                }
            }
        });
    }

    /**
     * Starts training for the selected repertoire and color.
     *
     * @param selectedItem  the position of the selected item in the list
     */
    @Override
    public void startTraining(int selectedItem) {
        if (selectedItem >= 0) {
            Bundle bundle = new Bundle();
            // The index is taken from sortedOpenings, matching the order shown in the list box.
            bundle.putString("opening_name", sortedOpenings.get(selectedItem).openingName);
            bundle.putInt("opening_color", ColorCode.toCode(sortedOpenings.get(selectedItem).openingColor));
            trainIntent.putExtras(bundle);
            // Start the training activity
            trainingLaunched = true;
            ((SelectTrainingActivity) view).startActivity(trainIntent);
        } else {
            view.showToast();
        }
    }

    @Override
    public void refresh() {
        // Selection state and buttons are reset after the reload starts; loading completes later
        // through the observers.
        loadOpenings();
        selectedIndex = -1;
        view.disableResetButton();
        view.disableScoreDetailsButton();
        view.disableStartTrainingButton();
        view.disableStartFlashCardsButton();
    }

    /**
     * Confirm reset of the progress of the openings training for the selected position if the player selects the reset button.
     *
     * @param selectedPosition  the position of the selected item in the list
     */
    @Override
    public void confirmReset(int selectedPosition) {
        if (selectedPosition >= 0) {
            // The id is looked up by name and color; if no opening matches, -1 is passed on to the
            // reset dialog.
            String selOpeningName = sortedOpenings.get(selectedPosition).openingName;
            OpeningColor selColor = sortedOpenings.get(selectedPosition).openingColor;

            long selId = -1;
            for (Opening o : ImmutableList.copyOf(openings)) {
                if (o.openingName.equals(selOpeningName) && o.openingColor == selColor) {
                    selId = o.id;
                }
            }

            showResetDialog(selId);
        } else
            view.showToast();
    }

    @Override
    public void attach(SelectTrainingView view) {
        this.view = view;
        // viewModel is static, so every presenter instance shares the one most recently attached.
        viewModel = new ViewModelProvider((SelectTrainingActivity) this.view, factory).get(OpeningRepository.class);
        // Set the theme
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences((SelectTrainingActivity) this.view);
        int currentNightMode = (((SelectTrainingActivity) this.view).getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        // The dark mode preference is applied only when the system is not already in night mode.
        boolean darkModeOn = (currentNightMode== android.content.res.Configuration.UI_MODE_NIGHT_NO)&sharedPref.getBoolean("dark_mode_on",false);
        if(darkModeOn) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        // A missing preference defaults to "1", and any unknown value also falls back to the green
        // theme.
        String selTheme = sharedPref.getString("theme_color","1");
        switch (selTheme) {
            case "1":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Green);
                break;
            case "2":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Brown);
                break;
            case "3":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Grey);
                break;
            case "4":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Indigo);
                break;
            case "5":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Orange);
                break;
            case "6":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Red);
                break;
            case "7":
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Purple);
                break;
            default:
                ((SelectTrainingActivity) this.view).setTheme(R.style.MyAppTheme_Base_Green);
                break;
        }
    }

    /**
     * Starts study for the selected repertoire and color.
     *
     * @param selectedItem  the position of the selected item in the list
     */
    @Override
    public void startStudy(int selectedItem) {
        if (selectedItem >= 0) {
            Bundle bundle = new Bundle();
            bundle.putString("opening_name", sortedOpenings.get(selectedItem).openingName);
            // The color is passed as a ColorCode int next to the opening name.
            bundle.putInt("opening_color", ColorCode.toCode(sortedOpenings.get(selectedItem).openingColor));
            studyIntent.putExtras(bundle);
            // Start the study activity
            trainingLaunched = true;
            ((SelectTrainingActivity) view).startActivity(studyIntent);
        } else {
            view.showToast();
        }
    }

    /**
     * Starts review for the selected repertoire and color.
     *
     * @param selectedItem  the position of the selected item in the list
     */
    @Override
    public void startReview(int selectedItem) {
        if (selectedItem >= 0) {
            Bundle bundle = new Bundle();
            bundle.putString("opening_name", sortedOpenings.get(selectedItem).openingName);
            // Review receives the same name and color extras as training and study.
            bundle.putInt("opening_color", ColorCode.toCode(sortedOpenings.get(selectedItem).openingColor));
            reviewIntent.putExtras(bundle);
            // Start the review activity
            trainingLaunched = true;
            ((SelectTrainingActivity) view).startActivity(reviewIntent);
        } else {
            view.showToast();
        }
    }

    /**
     * Selects an opening.  If the opening already has recorded progress, the score details and
     * reset buttons are enabled, otherwise they are disabled.  Selecting the selected opening again
     * clears the selection.
     *
     * @param selectedItem  the position of the selected item in the list
     */
    @Override
    public int selectOpening(int selectedItem) {
        // && binds tighter than ||, so the selection is cleared when the already selected row is
        // picked again or when -1 is passed; any other index selects that row.
        if (selectedIndex == selectedItem && selectedIndex != -1 || selectedItem == -1) {
            view.clearSelection();
            selectedIndex = -1;
            view.disableStartTrainingButton();
            view.disableStartFlashCardsButton();
            view.disableScoreDetailsButton();
            view.disableResetButton();
        } else {
            String openingName = sortedOpenings.get(selectedItem).openingName;
            OpeningColor oc = sortedOpenings.get(selectedItem).openingColor;
            selectedIndex = selectedItem;
            view.enableStartTrainingButton();
            view.enableStartFlashCardsButton();
            // Score details and reset are only offered for an opening with at least one position
            // answered right or wrong.
            if (hasProgress(openingName, oc)) {
                view.enableScoreDetailsButton();
                view.enableResetButton();
            } else {
                view.disableScoreDetailsButton();
                view.disableResetButton();
            }
        }
        // Returns the new selection, -1 when nothing is selected.
        return selectedIndex;
    }

    /**
     * This task is responsible for reloading the repository after a delay
     */
    private class ReloadDelayTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... integers) {
            // Sleeps for the given number of milliseconds off the UI thread; onPostExecute then
            // reloads on the UI thread.
            android.os.SystemClock.sleep(integers[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadOpenings();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Controls stay disabled until the reload finishes and the overlay is hidden again.
            view.showBusyOverlay();
            view.disableStartTrainingButton();
            view.disableStartFlashCardsButton();
            view.disableScoreDetailsButton();
            view.disableResetButton();
        }
    }
}
