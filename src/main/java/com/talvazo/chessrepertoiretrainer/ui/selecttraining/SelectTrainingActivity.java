/*
 * Shows the user's openings as an expandable tree of colour label, folder and opening, with a
 * score row per opening, and forwards the user's choices to the presenter. onCreate attaches the
 * presenter, loads the eco/eco.json table into ecoOpenings, creates the adapter over four shared
 * collections, loads the banner ad and, past the ten-minute mark, two interstitial ads.
 * loadOpenings refills those same collections from the openings and their position records, using
 * buildStats and mergeEcoNames for each score row. Row taps reach onChildSelected and
 * selectChildByKey through the adapter listener; the second turns the tapped key into an index
 * into openings, which the buttons later pass to the presenter. Group and folder positions are
 * kept in the "RatingPref" preferences across recreation rather than in the saved Bundle.
 */
package com.talvazo.chessrepertoiretrainer.ui.selecttraining;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.R2;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.common.collect.ImmutableList;

import adapter.OpeningsAdapter;
import contract.SelectTrainingPresenter;
import contract.SelectTrainingView;
import model.Opening;
import model.OpeningColor;
import model.PositionRecord;
import app.pgn.FenUtils;
import app.opening.ui.DisplayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the openings as a tree of colour group, folder and opening, and shows each opening's
 * score summary. It starts training, flash cards, score details or a progress reset for the
 * selected opening.
 */
public class SelectTrainingActivity extends dagger.android.support.DaggerAppCompatActivity
        implements SelectTrainingView, OpeningsAdapter.Listener {

    /**
     * openingGroups holds the localized colour labels. groupChildren maps a label to its sorted
     * folder keys. childKeys maps a folder key to its sorted opening keys. openingStats
     * maps an opening key to its buildStats list. The adapter is built with these instances, and
     * loadOpenings clears and refills them in place.
     */
    List openingGroups;
    HashMap groupChildren;
    HashMap childKeys;
    HashMap openingStats;
    OpeningsAdapter adapter;
    /**
     * Maps the "fen" string of each eco/eco.json entry to a list of its eco code, name and moves,
     * in that order. mergeEcoNames reads only index 0.
     */
    private HashMap ecoOpenings;

    /**
     * Row view last highlighted by onChildSelected. Both selection methods reset its background to
     * the theme's list colour before applying a new selection.
     */
    View selectedView;
    /**
     * Position of the selected colour group in the list, or -1 for none. It is saved to
     * preferences and reopened by loadOpenings.
     */
    int selectedGroup = -1;
    /**
     * Position of the selected folder inside the group, or -1.
     */
    int selectedChild = -1;
    /**
     * Row of the selected opening inside the folder, or -1. It drives the highlight that
     * onChildSelected toggles.
     */
    int selectedRow = -1;
    /**
     * Index into openings of the chosen opening, set by selectChildByKey and passed to the
     * presenter by every button. It stays -1 until a key has been matched.
     */
    int selectedOpening = -1;

    /**
     * Minutes since the epoch at first launch, read from "first_open_in_minutes" with -1 as the
     * default when the key is absent.
     */
    private long firstOpenMinutes;
    /**
     * Computed once in onCreate, so the ten-minute ad check compares against the moment the
     * activity was created, not the moment of the click.
     */
    private long nowMinutes;

    /**
     * Loaded interstitial ad, or null when loading failed, has not finished, or the ad was already
     * dismissed. A null value makes the button start training without an ad.
     */
    private InterstitialAd trainingAd;
    private InterstitialAd flashCardsAd;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Latest list passed to loadOpenings. Positions computed in selectChildByKey are indexes into
     * this list.
     */
    ImmutableList openings;

    /**
     * Set in onCreate from the night-mode configuration and preference. The disable methods use it
     * to choose how faded a disabled button looks.
     */
    private boolean darkMode;

    private String language = Locale.getDefault().getLanguage();

    @BindView(R2.id.openingsListView)
    ExpandableListView openingsListView;
    @BindView(R2.id.startTrainingButton)
    ImageButton startTrainingButton;
    @BindView(R2.id.startFlashCardsButton)
    ImageButton startFlashCardsButton;
    @BindView(R2.id.scoreDetailsButton)
    ImageButton scoreDetailsButton;
    @BindView(R2.id.resetButton)
    ImageButton resetButton;
    @BindView(R2.id.adViewContainerSelectTraining)
    LinearLayout adViewContainerSelectTraining;

    /**
     * Set by PresenterInjector.injectPresenter; onCreate calls attach on it right after
     * super.onCreate, so injection has to happen first.
     */
    SelectTrainingPresenter presenter;

    @OnClick(R2.id.resetButton)
    public void onResetButtonClick() {
        // Passes selectedOpening as it stands, which is -1 when no opening key has been matched
        // yet.
        presenter.confirmReset(selectedOpening);
    }

    @Override
    public void clearSelection() {
        // Clears only the list view's checked state; the adapter's selected group, child and row,
        // and this activity's selection fields, keep their values.
        this.openingsListView.clearChoices();
        this.openingsListView.requestLayout();
    }

    @Override
    public void enableResetButton() {
        resetButton.setEnabled(true);
        resetButton.setImageAlpha(255);
    }

    /**
     * Enabled buttons use alpha 255. Disabled ones use 205 in dark mode and 50 otherwise, so the
     * faded icon stays visible on a dark background. The other disable methods follow the same
     * rule.
     */
    @Override
    public void disableResetButton() {
        resetButton.setEnabled(false);
        if (this.darkMode) {
            resetButton.setImageAlpha(205);
        } else {
            resetButton.setImageAlpha(50);
        }
    }

    @Override
    public void enableScoreDetailsButton() {
        scoreDetailsButton.setEnabled(true);
        scoreDetailsButton.setImageAlpha(255);
    }

    @Override
    public void disableScoreDetailsButton() {
        scoreDetailsButton.setEnabled(false);
        if (this.darkMode) {
            scoreDetailsButton.setImageAlpha(205);
        } else {
            scoreDetailsButton.setImageAlpha(50);
        }
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. Returns
     * null on an IOException; onCreate passes the result straight to the JSONObject constructor.
     */
    public String readEcoJson() {
        String json = null;
        try {
            InputStream is = getApplicationContext().getAssets().open("eco/eco.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    // Score summary of an opening: success rate, successes, total, position rate,
    // positions with a success, position count, ECO names and the opening's extra value.
    private List buildStats(Opening opening, LongSparseArray positionsByOpening) {
        // Builds an eight-entry list in a fixed order: success rate, successes, failures, position
        // rate, positions with a pass, position count, ECO names, version. The adapter reads these
        // entries from openingStats by opening key.
        List stats = new ArrayList();
        ImmutableList openingRecords;
        int w = 0;
        int t = 0;
        int positionCount = 0;
        int positionSuccess = 0;
        int failures = 0;
        int success = 0;
        String eco = "";
        // A missing start FEN is treated like an empty one, so the equals checks below cannot meet
        // null.
        if (opening.initialPositionFen == null) {
            opening.initialPositionFen = "";
        }
        // The starting position count depends on where the opening begins. An empty start FEN or
        // the standard starting position begins at -1, any other start at 0, and a black opening
        // always at 0. For example, a white opening from the standard position with 5
        // white-to-move records ends with positionCount 4.
        if (opening.initialPositionFen.equals("") ||
                opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening))) {
            positionCount = -1;
        }
        if (opening.openingColor == OpeningColor.BLACK) {
            positionCount = 0;
        }
        // With no record map, the counters stay 0. The success rate comes out -1, and the position
        // rate is also -1 because positionCount is at most 0.
        if (positionsByOpening != null) {
            try {
                // When an opening has no entry, get returns null and Guava's copyOf throws. The
                // catch then returns placeholder stats: both rates -1, the counts 0, an empty ECO
                // string and the version.
                openingRecords = ImmutableList.copyOf((Collection) positionsByOpening.get(opening.id));
            }
            catch (Exception e) {
                stats.add(-1);
                stats.add(0);
                stats.add(0);
                stats.add(-1);
                stats.add(0);
                stats.add(0);
                stats.add("");
                stats.add(opening.version);
                return stats;
            }
            for (Object record : openingRecords) {
                PositionRecord positionRecord = (PositionRecord) record;
                failures += positionRecord.failCounter;
                success += positionRecord.passCounter;
                // The second FEN field is the side to move. Only positions where the opening's own
                // colour is to move count towards positionCount and positionSuccess. Failures and
                // successes add up every record.
                String[] s = positionRecord.fenNotation.split("\\s+");
                OpeningColor openingColor = OpeningColor.BLACK;
                if (s[1].toLowerCase().equals("w")) {
                    openingColor = OpeningColor.WHITE;
                }
                if (openingColor == opening.openingColor) {
                    positionCount++;
                    if (positionRecord.passCounter > 0) {
                        positionSuccess++;
                    }
                }
                // Each record's position may add one ECO code to the running list, whatever side
                // is to move.
                eco = this.mergeEcoNames(eco, positionRecord);
            }
            t = failures;
            w = success;
        }
        // Integer percentage from w, the summed successes, and t, the summed failures. For example,
        // w = 3 and t = 9 give 300 / 12 = 25. With no data the rate is -1.
        if (w + t > 0) {
            stats.add((w * 100) / (t + w));
        } else {
            stats.add(-1);
        }
        stats.add(w);
        stats.add(t);
        // Same integer percentage over positions. For example, positionSuccess 3 and positionCount
        // 4 give 300 / 4 = 75. A count of 0 or -1 gives -1, which also avoids dividing by zero.
        if (positionCount > 0)
            stats.add((positionSuccess * 100) / positionCount);
        else
            stats.add(-1);
        stats.add(positionSuccess);
        stats.add(positionCount);
        stats.add(eco);
        // The version is always the last entry, including on the placeholder path.
        stats.add(opening.version);
        return stats;
    }

    // Adds the ECO code of the record's position to the sorted, comma separated list.
    private String mergeEcoNames(String eco, PositionRecord positionRecord) {
        // Looks the record up in ecoOpenings by its first three FEN fields (piece placement, side
        // to move, castling), dropping the en passant and move counters, so different move numbers
        // share one entry.
        String ret;
        String nextEco = positionRecord.fenNotation;
        String[] s = nextEco.split("\\s+");
        nextEco = s[0] + " " + s[1] + " " + s[2];
        ArrayList data = (ArrayList) ecoOpenings.get(nextEco);
        if (data != null)
            nextEco = ((String)data.get(0)).trim();
        else
            nextEco = "";

        // The test is a substring check. A miss gives an empty nextEco, which every string
        // contains, so eco is returned unchanged. A code already in the list is not added twice.
        if (eco.contains(nextEco)) {
            ret = eco;
        } else {
            if (eco.equals("")) {
                ret = nextEco;
            } else {
                if (!nextEco.equals("")) {
                    // Joins the new code, splits on ", " and sorts, so the list stays
                    // alphabetical. For example, "C50" plus "B20" becomes "B20, C50".
                    eco = (eco.trim() + ", " + nextEco.trim()).trim();
                    String[] ecoCodes = eco.split(", ");
                    Arrays.sort(ecoCodes);
                    StringBuilder sb = new StringBuilder();
                    if (ecoCodes.length > 1) {
                        int pos = 0;
                        for(int i = 0; i < ecoCodes.length; i++) {
                            String text = ecoCodes[i];
                            if (pos == 0) {
                                sb.append(text);
                            } else {
                                sb.append(", ").append(text);
                            }
                            pos++;
                        }
                    }
                    ret = sb.toString();
                } else {
                    ret = eco;
                }
            }
        }
        return ret;
    }

    @Override
    public void showBusyOverlay() {
        // With FLAG_NOT_TOUCHABLE the window ignores touches while the overlay shows.
        // hideBusyOverlay must clear it, or the screen stays unresponsive.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBusyOverlay() {
        findViewById(R.id.progressLayout).setVisibility(View.INVISIBLE);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @OnClick(R2.id.startTrainingButton)
    public void onStartTrainingButtonClick() {
        // Past ten minutes since first launch, an interstitial is shown if one is loaded, and its
        // dismiss callback starts training. Otherwise training starts at once. For example,
        // firstOpenMinutes 100 and nowMinutes 111 give 11 > 10, so the ad path is taken.
        if (nowMinutes - firstOpenMinutes > 10L) {
            if (trainingAd != null) {
                trainingAd.show(this);
            } else {
                presenter.startTraining(this.selectedOpening);
            }
        } else {
            presenter.startTraining(this.selectedOpening);
        }
    }

    @Override
    public void enableStartTrainingButton() {
        startTrainingButton.setEnabled(true);
        startTrainingButton.setImageAlpha(255);
    }

    @Override
    public void disableStartTrainingButton() {
        startTrainingButton.setEnabled(false);
        if (this.darkMode) {
            startTrainingButton.setImageAlpha(205);
        } else {
            startTrainingButton.setImageAlpha(50);
        }
    }

    @Override
    public void enableStartFlashCardsButton() {
        startFlashCardsButton.setEnabled(true);
        startFlashCardsButton.setImageAlpha(255);
    }

    @Override
    public void disableStartFlashCardsButton() {
        startFlashCardsButton.setEnabled(false);
        if (this.darkMode) {
            startFlashCardsButton.setImageAlpha(205);
        } else {
            startFlashCardsButton.setImageAlpha(50);
        }
    }

    @OnClick(R2.id.startFlashCardsButton)
    public void onStartFlashCardsButtonClick() {
        // Same ad rule as training, with flashCardsAd and startStudy.
        if (nowMinutes - firstOpenMinutes > 10L) {
            if (flashCardsAd != null) {
                flashCardsAd.show(this);
            } else {
                presenter.startStudy(this.selectedOpening);
            }
        } else {
            presenter.startStudy(this.selectedOpening);
        }
    }

    @OnClick(R2.id.scoreDetailsButton)
    public void onScoreDetailsButtonClick() {
        // Score details go to the presenter's startReview with the current opening index.
        presenter.startReview(this.selectedOpening);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The selection goes to the "RatingPref" preferences rather than the Bundle.
        // "selected_parent" holds the group position and "selected_group" holds the folder
        // position, so it survives even when the saved state is dropped.
        prefsEditor.putInt("selected_parent", this.selectedGroup);
        prefsEditor.putInt("selected_group", this.selectedChild);
        prefsEditor.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and before onResume, so the restored positions take effect at the
        // next loadOpenings, which expands the group and reselects the folder.
        selectedGroup = prefs.getInt("selected_parent", -1);
        selectedChild = prefs.getInt("selected_group", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The overlay blocks touches while the presenter refreshes. hideBusyOverlay has to be
        // called later to make the screen usable again.
        this.showBusyOverlay();
        presenter.refresh();
        // Clears the row highlight state so that a stale row is not reselected after returning to
        // this screen.
        selectedRow = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attach comes before any view setup, so the presenter is registered before the other view
        // methods below are called.
        this.presenter.attach(this);
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection. The dialog that follows cannot be cancelled,
        // and its button ends the app.
        boolean isConnected = activeNetwork != null;
        if (!isConnected) {
            showNoInternetDialog(getResources().getString(R.string.error),
                    getResources().getString(R.string.one_time_internet_required));
        }
        // This local variable hides the prefs field. It reads the default preferences, where
        // "dark_mode_on" lives, while the field is filled from "RatingPref" further down.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkModeOn = prefs.getBoolean("dark_mode_on", false);

        int nightModeFlags =
                this.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // System night mode forces dark mode. In day mode, the "dark_mode_on" preference switches
        // the app's default night mode and marks it dark. Any other mode value leaves darkMode at
        // false.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                darkMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                if (darkModeOn) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    darkMode = true;
                } else {
                    darkMode = false;
                }
                break;
        }

        // Chinese locales get their own layout. The view must be set before ButterKnife.bind,
        // which looks up the bound views in it.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            setContentView(R.layout.activity_select_training_zh);
        } else {
            setContentView(R.layout.activity_select_training);
        }
        ButterKnife.bind(this);

        try {
            // Each entry of "eco_openings" is stored under its "fen" value, and a later entry with
            // the same fen replaces an earlier one. A JSONException keeps any entries added before
            // it.
            JSONObject obj = new JSONObject(readEcoJson());
            JSONArray openings = obj.getJSONArray("eco_openings");
            ecoOpenings = new HashMap();
            for(int i = 0; i < openings.length(); i++){
                JSONObject chapter = openings.getJSONObject(i);
                String fen = chapter.getString("fen");
                String name = chapter.getString("name");
                String eco = chapter.getString("eco");
                String moves = chapter.getString("moves");
                ArrayList innerList = new ArrayList();
                innerList.add(eco);
                innerList.add(name);
                innerList.add(moves);
                ecoOpenings.put(fen, innerList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.prefs = this.getApplication().getApplicationContext().getSharedPreferences(
                "RatingPref", Context.MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        firstOpenMinutes = this.prefs.getLong("first_open_in_minutes", -1);
        // Milliseconds divided by 60000. For example, 120000 ms gives 2 minutes.
        nowMinutes = System.currentTimeMillis() / (60 * 1000);


        // The child-directed tag and the "PG" rating cap are applied globally before
        // initialization and before the banner request. They are set again before each
        // interstitial load.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating("PG").build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) { }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads the banner in the layout. Load failures are ignored by the empty listener.
        BaseAdView adSelectTrainingView = (AdView) findViewById(R.id.adSelectTrainingView);
        adSelectTrainingView.loadAd(adRequest);
        adSelectTrainingView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });

        // These four collections are handed to the adapter here, and loadOpenings clears and
        // refills the same instances, so they must not be replaced with new ones.
        this.openingGroups = new ArrayList();
        this.groupChildren = new HashMap();
        this.childKeys = new HashMap();
        this.openingStats = new HashMap();
        if (openingsListView != null) {
            adapter = new OpeningsAdapter(this, openingGroups, groupChildren, childKeys,
                    this, openingStats);
            if (selectedRow != -1) {
                this.adapter.setSelectedChildPosition(selectedRow);
            }
            if (selectedChild != -1) {
                this.adapter.setSelectedChild(selectedChild);
            }
            openingsListView.setAdapter(adapter);
        }
        // Drops the default expand arrow. The indicator bounds are still set to 0 to 36 dp
        // converted to pixels.
        openingsListView.setGroupIndicator(null);
        openingsListView.setIndicatorBoundsRelative(
                (int)DisplayUtils.dpToPx(0, SelectTrainingActivity.this),
                (int)DisplayUtils.dpToPx(36, SelectTrainingActivity.this));

        // Keeps one group open at a time. Expanding a new group collapses the previously expanded
        // one, which this listener tracks.
        this.openingsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if(groupPosition != previousGroup)
                    openingsListView.collapseGroup(previousGroup);
                previousGroup = groupPosition;
            }
        });

        this.openingsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view,
                                        int groupPosition, long id) {
                // A tap on the selected group deselects it, and a tap on another group selects it.
                // Both cases clear the folder and row selection and tell the presenter with -1
                // that no opening is chosen.
                if (adapter.getSelectedGroup() == groupPosition) {
                    adapter.setSelectedGroup(-1);
                    selectedGroup = -1;
                } else {
                    adapter.setSelectedGroup(groupPosition);
                    selectedGroup = groupPosition;
                }
                adapter.setSelectedGroup(selectedGroup);
                adapter.setSelectedChild(-1);
                adapter.setSelectedChildPosition(-1);
                presenter.selectOpening(-1);
                // Returning false lets the list view carry out its normal expand or collapse.
                return false;
            }
        });

        // The training, score and reset buttons start disabled until the presenter enables them
        // for a chosen opening.
        disableStartTrainingButton();
        disableScoreDetailsButton();
        disableResetButton();

        // Interstitial ads are only loaded once more than ten minutes have passed since the first launch.
        if (nowMinutes - firstOpenMinutes > 10L) {

            RequestConfiguration trainingRequestConfiguration = new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating("PG").build();
            MobileAds.setRequestConfiguration(trainingRequestConfiguration);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });
            AdRequest trainingAdRequest = new AdRequest.Builder().build();
            // Chinese locales use separate ad unit ids for both interstitials.
            String localizedAdUnitId = getString(R.string.training_ad_unit_id);
            if (Locale.getDefault().getLanguage().equals("zh")) {
                localizedAdUnitId = getString(R.string.training_ad_unit_id_zh);
            }
            InterstitialAd.load(this, localizedAdUnitId,
                    trainingAdRequest,
                    new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // With the field null, a tap on the training button starts training directly.
                trainingAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Each loaded ad can be shown only once. Dismissal clears the field and starts
                // training with selectedOpening as it is at that moment.
                trainingAd = interstitialAd;
                trainingAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Training still starts, as after a dismissed ad.
                        onAdDismissedFullScreenContent();
                    }
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        trainingAd = null;
                        presenter.startTraining(selectedOpening);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
            }
        });

            RequestConfiguration flashCardsRequestConfiguration = new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating("PG").build();
            MobileAds.setRequestConfiguration(flashCardsRequestConfiguration);
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) { }
            });
            AdRequest flashCardsAdRequest = new AdRequest.Builder().build();
            String localizedAdUnitIdFlashCards = getString(R.string.flash_cards_ad_unit_id);
            if (Locale.getDefault().getLanguage().equals("zh")) {
                localizedAdUnitIdFlashCards = getString(R.string.flash_cards_ad_unit_id_zh);
            }
            InterstitialAd.load(this, localizedAdUnitIdFlashCards,
                    flashCardsAdRequest,
                    new InterstitialAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // On a failed load, flash cards also start without an ad.
                    flashCardsAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The field is cleared on dismissal, so the flash cards ad is shown at most
                    // once per load before study starts.
                    flashCardsAd = interstitialAd;
                    flashCardsAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            onAdDismissedFullScreenContent();
                        }
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            flashCardsAd = null;
                            presenter.startStudy(selectedOpening);
                        }
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }
                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                        }
                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a non-cancellable dialog with a 24 dp margin around the message. For example, density
     * 2.0 gives 48 px.
     */
    private void showNoInternetDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle(title);
        TextView textView = new TextView(this);
        textView.setText(message);
        LinearLayout layoutName = new LinearLayout(this);
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        final float scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) (24 * scale); // 24 dp to px
        layoutParams.setMargins(pixels, pixels, pixels, pixels);
        layoutName.addView(textView);
        textView.setLayoutParams(layoutParams);
        alertDialogBuilder.setView(layoutName);
        alertDialogBuilder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    dialog.dismiss();
                    finishAndRemoveTask();
                    System.exit(0);
                });
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.create();
        // The dialog is shown only while the activity is alive, because showing it on a finishing
        // or destroyed activity would fail.
        if(!this.isFinishing() && !this.isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Holds the last dialog built by showNoInternetDialog.
     */
    AlertDialog dialog;


    @Override
    public void loadOpenings(ImmutableList openings, LongSparseArray positionsByOpening) {
        // Rebuilds the tree in place: colour label, then folder keys prefixed "w_" or "b_",
        // then opening keys with the same prefix. For example, a white opening "Italian" with no
        // folder is placed under "w_" plus the default folder label, as "w_Italian".
        this.openings = openings;
        this.openingGroups.clear();
        this.groupChildren.clear();
        this.childKeys.clear();
        this.openingStats.clear();
        for (Object item : openings) {
            Opening o = (Opening) item;
            String key;
            StringBuffer groupKey = new StringBuffer();
            StringBuffer childKey = new StringBuffer();
            if (o.openingColor == OpeningColor.WHITE) {
                key = getResources().getString(R.string.white);
                groupKey.append("w_");
                childKey.append("w_");
            } else {
                key = getResources().getString(R.string.black);
                groupKey.append("b_");
                childKey.append("b_");
            }
            boolean found = false;
            // Adds the colour label once. There are only the two labels, white and black.
            for (Object groupKeyName : this.openingGroups) {
                if (groupKeyName.equals(key)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.openingGroups.add(key);
            }

            String folderName = o.openingFolder;
            // Null or whitespace-only folders all fall under one default label.
            if (folderName == null) {
                folderName = getResources().getString(R.string.untitled);
            } else {
                if (folderName.replaceAll("\\s+", "").equals("")) {
                    folderName = getResources().getString(R.string.untitled);
                }
            }
            groupKey.append(folderName);
            childKey.append(o.openingName);

            // The folder list for the colour is copied, extended only with a new key, sorted, and
            // written back. For example, "w_Main" sorts before "w_Untitled".
            ArrayList folderKeys = new ArrayList();
            if (groupChildren.containsKey(key)) {
                folderKeys.addAll((Collection) groupChildren.get(key));
                boolean alreadyExists = false;
                for (Object folderKey: folderKeys
                ) {
                    if (groupKey.toString().equals(folderKey)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    folderKeys.add(groupKey.toString());
                }
            } else {
                folderKeys.add(groupKey.toString());
            }

            Collections.sort(folderKeys);

            groupChildren.put(key, folderKeys);

            ArrayList treeNodeList = new ArrayList();
            if (childKeys.containsKey(groupKey.toString())) {
                treeNodeList.addAll((Collection) childKeys.get(groupKey.toString()));
                boolean alreadyExists = false;
                for (Object s : treeNodeList) {
                    if (s.equals(childKey.toString())) {
                        alreadyExists = true;
                        break;
                    }
                }
                // A repeated colour and name within one folder keeps the stats of its first
                // occurrence. openingStats is keyed by opening key alone, so the same name under
                // two folders of one colour shares one entry, and the later one wins.
                if (!alreadyExists) {
                    treeNodeList.add(childKey.toString());
                    openingStats.put(childKey.toString(), buildStats(o, positionsByOpening));
                }
            } else {
                treeNodeList.add(childKey.toString());
                openingStats.put(childKey.toString(), buildStats(o, positionsByOpening));
            }

            Collections.sort(treeNodeList);

            childKeys.put(groupKey.toString(), treeNodeList);
        }

        // The localized labels are sorted alphabetically, so which colour comes first depends on
        // the language.
        Collections.sort(openingGroups);

        // The remembered row and folder are pushed to the adapter before its data is swapped.
        if (selectedRow != -1) {
            this.adapter.setSelectedChildPosition(selectedRow);
        }

        if (selectedChild != -1) {
            this.adapter.setSelectedChild(selectedChild);
        }

        adapter.updateData(this.openingGroups, this.groupChildren, this.childKeys,
                this.openingStats);
        // Setting the adapter again rebuilds the list, which collapses all groups. That is why the
        // remembered group is expanded again afterwards.
        this.openingsListView.setAdapter(adapter);
        if (selectedGroup != -1) {
            this.openingsListView.expandGroup(selectedGroup);
            adapter.setSelectedGroup(selectedGroup);
        }
    }

    /**
     * Resets the old row highlight. Selecting the same group and folder again clears the folder
     * selection, and the row selection is always cleared.
     */
    @Override
    public void selectOpening(int groupPosition, int childPosition) {
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.listViewBackgroundColor,
                typedValue, true);
        int color = typedValue.data;


        if (selectedView != null) {
            selectedView.setBackgroundColor(color);
        }

        if (adapter.getSelectedGroup() == groupPosition &&
                adapter.getSelectedChild() == childPosition) {
            adapter.setSelectedGroup(groupPosition);
            adapter.setSelectedChild(-1);
            selectedGroup = groupPosition;
            selectedChild = -1;
        } else {
            adapter.setSelectedGroup(groupPosition);
            adapter.setSelectedChild(childPosition);
            selectedGroup = groupPosition;
            selectedChild = childPosition;
        }
        selectedRow = -1;
        adapter.setSelectedChildPosition(-1);
    }

    @Override
    public void onChildSelected(ExpandableListView parent, View v, int groupPosition, int childPosition,
                            int row) {
        TypedValue typedValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.listViewBackgroundColor,
                typedValue, true);
        int color = typedValue.data;
        if (selectedView != null) {
            selectedView.setBackgroundColor(color);
        }
        this.selectedView = v;

        // A second tap on the same highlighted row removes its highlight and clears the row. Any
        // other tap highlights the tapped row. The group and folder fields are updated in both
        // cases.
        if (adapter.getSelectedGroup() == groupPosition &&
                adapter.getSelectedChild() == childPosition &&
                adapter.getSelectedChildPosition() == row &&
                selectedRow != -1) {
            adapter.setSelectedGroup(groupPosition);
            adapter.setSelectedChild(childPosition);
            adapter.setSelectedChildPosition(-1);
            this.selectedView.setBackgroundColor(color);
            selectedRow = -1;
        } else {
            adapter.setSelectedGroup(groupPosition);
            adapter.setSelectedChild(childPosition);
            adapter.setSelectedChildPosition(row);
            this.selectedView.setBackgroundColor(this.getResources().getColor(
                    R.color.colorSelectedBackground));
            selectedRow = row;
        }
        selectedGroup = groupPosition;
        selectedChild = childPosition;

    }

    @Override
    public void clearSelectedOpening(String folderKey, String colorLabel) {
        // Both arguments are ignored; the presenter is told with -1 that no opening is chosen.
        presenter.selectOpening(-1);
    }

    @Override
    public void selectChildByKey(ExpandableListView parent, View v, String colorLabel, String folderKey,
                             String key) {
        // Keys start with "w_" for white openings and "b_" for black ones.
        OpeningColor openingColor = OpeningColor.BLACK;
        if (key.substring(0, 2).equals("w_")) {
            openingColor = OpeningColor.WHITE;
        }

        // The name is the key with its two-character colour prefix removed.
        String openingName = key.substring(2);

        // position only advances past openings that do not match. For the first match it therefore
        // equals that opening's index in openings; a match at the third item gives 2.
        Iterator i = openings.iterator();
        int position = 0;
        while (i.hasNext()) {
            Opening opening = (Opening) i.next();
            if (opening.openingColor == openingColor && opening.openingName.equals(openingName)) {
                presenter.selectOpening(position);
                this.selectedOpening = position;
            } else {
                position++;
            }
        }
    }

    @Override
    public void showToast() {
        Toast toast = Toast.makeText(SelectTrainingActivity.this, R.string.no_opening_selected, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        View v = this.getWindow().getDecorView().getRootView();
        // The toast is shown only while the window's root view is on screen.
        if(v.isShown()) {
            toast.show();
        }
    }

}
