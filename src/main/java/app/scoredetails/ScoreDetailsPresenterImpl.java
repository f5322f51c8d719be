/*
 * Gathers the training scores of one opening and hands them to a ScoreDetailsView. attach must run
 * before loadData: it stores the view, which is cast to ScoreDetailsActivity for the view-model
 * provider, preferences and theme, and it reads the opening name and color from the intent.
 * loadData, also run by onResume, starts a chain of LiveData observers whose handlers save the
 * opening, its position records and its moves in fields for the next step. updateScores then keeps
 * tried positions of the opening's side that have a move, sorts them by pass rate and shows them.
 */
package app.scoredetails;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;

import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import app.pgn.FenUtils;
import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.ui.scoredetails.ScoreDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class responsible for showing score details in the {@link ScoreDetailsActivity}.
 *
 */
public class ScoreDetailsPresenterImpl implements ScoreDetailsPresenter {

    private String openingName;
    private OpeningColor openingColor;
    private Boolean fanOn;
    private ScoreDetailsView view;
    private OpeningRepository viewModel;
    private TrainingViewModelFactory factory;
    private ArrayList positionRecords;
    private ArrayList openingMoves;
    private Opening opening;
    /**
     * Created once and refilled in place by every updateScores call, so the list handed to the
     * view is the same instance each time.
     */
    private ArrayList filteredRecords = new ArrayList();

    public ScoreDetailsPresenterImpl(TrainingViewModelFactory factory) {
        this.factory = factory;
    }


    /**
     * Match up the records and moves (fens), choose the correct side, sort filtered records
     * by score percentage, and finally display.
     */
    private void updateScores() {

        // updateScores runs again on every delivery of moves, so without clearing, records from
        // earlier runs would be listed twice.
        filteredRecords.clear();

        Alliance chosenSide = Alliance.WHITE;
        if (opening.openingColor == OpeningColor.BLACK) {
            chosenSide = Alliance.BLACK;
        }

        for (PositionRecord position : (ArrayList<PositionRecord>)positionRecords) {
            // Keeps only positions whose FEN has the opening's side to move; a black opening keeps
            // black-to-move positions.
            if (FenUtils.parseFen(position.fenNotation).currentPlayer().getAlliance() != chosenSide)
                continue;
            // Positions with no passes and no fails are skipped. A tried position is added once,
            // on the first move whose positionId matches, however many moves share that id.
            if (position.passCounter > 0 || position.failCounter > 0) {
                for (OpeningMove move : (ArrayList<OpeningMove>)openingMoves) {
                    if (move.positionId == position.id) {
                        filteredRecords.add(position);
                        break;
                    }
                }
            }
        }

        // Ascending by whole-number pass percentage, lowest first. Example: 3 passes and 1 fail
        // give 300 / 4 = 75, while 1 pass and 2 fails give 100 / 3 = 33, so the second sorts
        // first. The -1 default is for zero attempts, which the filter above already excludes.
        Collections.sort(filteredRecords, new Comparator<PositionRecord>() {
            public int compare(PositionRecord s1, PositionRecord s2) {
                Integer percent1 = -1;
                Integer percent2 = -1;
                if ((s1.failCounter + s1.passCounter) > 0) {
                    percent1 = s1.passCounter * 100 / (s1.failCounter + s1.passCounter);
                }
                if ((s2.failCounter + s2.passCounter) > 0) {
                    percent2 = s2.passCounter * 100 / (s2.failCounter + s2.passCounter);
                }

                if (percent1 > percent2) {
                    return 1;
                } else if (percent1 < percent2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // All opening moves are passed, not only those matching the kept records.
        view.showScores(filteredRecords, openingMoves, fanOn);
    }

    @Override
    public void onResume() {
        // Reloading on every resume picks up a changed fan_on setting and new scores.
        loadData();
    }

    @Override
    public void attach(ScoreDetailsView view, Intent intent) {
        this.view = view;

        // Scoped to the activity, so the same OpeningRepository is returned for it across
        // configuration changes.
        viewModel =
                new ViewModelProvider((ScoreDetailsActivity) this.view, factory)
                        .get(OpeningRepository.class);

        openingName = intent.getStringExtra("opening_name");
        // A missing color extra gives code 0 to ColorCode.toColor.
        openingColor = ColorCode.toColor(intent.getIntExtra("opening_color", 0));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences((ScoreDetailsActivity) this.view);

        fanOn = sp.getBoolean("fan_on", true);
        boolean darkModeOn = sp.getBoolean("dark_mode_on", false);
        // Masking keeps only the night bits of uiMode.
        int nightMode = ((ScoreDetailsActivity) this.view).getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // The system is in light mode but dark mode is turned on in the settings: force night mode.
        if (nightMode == Configuration.UI_MODE_NIGHT_NO & darkModeOn) {
            // Only ever forces night mode; when the setting is off, no mode is set here.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // The theme is stored as a string; any value outside "1" to "7" gets the same green theme
        // as "1".
        String selectedTheme = sp.getString("theme_color", "1");
        switch (selectedTheme) {
            case "1":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Green);
                break;
            case "2":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Brown);
                break;
            case "3":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Grey);
                break;
            case "4":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Indigo);
                break;
            case "5":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Orange);
                break;
            case "6":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Red);
                break;
            case "7":
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Purple);
                break;
            default:
                ((ScoreDetailsActivity) this.view).setTheme(R.style.MyAppTheme_Base_Green);
        }
    }

    @Override
    synchronized public void loadData() {
        // fan_on is read again here so a change made while paused takes effect on resume.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences((ScoreDetailsActivity) this.view);
        fanOn = sp.getBoolean("fan_on", true);

        // Observers are chained: opening, then its position records, then its opening moves. Only
        // the last step calls updateScores, so nothing is shown until all three have delivered.
        viewModel.getOpening(openingName, openingColor).removeObservers((ScoreDetailsActivity)this.view);
        // Removing this activity's observers first keeps repeated calls from stacking observers,
        // provided the repository returns the same LiveData for the same arguments.
        viewModel.getOpening(openingName, openingColor).observe((ScoreDetailsActivity)this.view, new Observer<Opening>() {
            @Override
            public void onChanged(Opening opening) {
                handleOpening(opening);
            }
        });
    }

    private void handleOpening(Opening o) {
        // Stored before the next lookups, because handlePositionRecords and updateScores read its id and
        // color.
        opening = o;
        viewModel.getPositions(opening.id).removeObservers((ScoreDetailsActivity)this.view);
        // Re-registered on every opening delivery, after clearing earlier observers on the
        // positions LiveData.
        viewModel.getPositions(opening.id).observe((ScoreDetailsActivity)this.view, new Observer<List>() {
            @Override
            public void onChanged(List records) {
                handlePositionRecords(records);
            }
        });
    }

    private void handlePositionRecords(List records) {
        // The cast requires the repository to deliver an ArrayList. The same applies to moves
        // below.
        positionRecords = (ArrayList)records;
        viewModel.getOpeningMoves(opening.id).removeObservers((ScoreDetailsActivity)this.view);
        // Each new batch of position records re-registers the moves observer the same way.
        viewModel.getOpeningMoves(opening.id).observe((ScoreDetailsActivity)this.view, new Observer<List>() {
            @Override
            public void onChanged(List moves) {
                handleOpeningMoves(moves);
            }
        });
    }

    private void handleOpeningMoves(List moves) {
        openingMoves = (ArrayList)moves;
        // opening and positionRecords hold the latest values delivered by the earlier steps when
        // this runs.
        updateScores();
    }
}
