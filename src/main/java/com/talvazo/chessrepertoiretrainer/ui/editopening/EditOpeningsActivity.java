/*
 * Lists the user's stored openings in a two-level expandable list, grouped by colour and then by
 * folder, and routes copy, delete, rename, edit and new actions to the injected presenter. The
 * presenter pushes data back through showOpenings, which rebuilds the shared group, child, key and
 * stats maps in place and hands them to the adapter. computeStats and mergeEcoCodes fill each
 * opening's stats row, using the ECO table that onCreate reads from assets. Selection is tracked
 * both here and in the adapter as group, child and row indices, with -1 meaning none, and the
 * buttons send the selected opening's list index. Banner and interstitial ads are loaded, and the
 * edit and new actions can wait until a shown interstitial closes.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvazo.chessrepertoiretrainer.R;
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

import app.opening.ui.DisplayUtils;
import adapter.OpeningsAdapter;
import base.BaseActivity;
import app.pgn.FenUtils;
import model.Opening;
import model.OpeningColor;
import model.PositionRecord;
import presenter.EditOpeningsView;
import presenter.OpeningsPresenter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the presenter's view and as the adapter's listener: the presenter calls the
 * enable/disable, toast, progress and showOpenings methods, while row taps come in through the
 * selection callbacks.
 */
public class EditOpeningsActivity extends BaseActivity implements EditOpeningsView, OpeningsAdapter.Listener
{

    /**
     * Must already be injected when onCreate runs, since attachView is called on it straight after
     * super.onCreate.
     */
    @Inject OpeningsPresenter presenter;

    @BindView(R.id.ad_view_container_editopening)
    LinearLayout adViewContainerEditOpening;
    /**
     * Null until a load succeeds, and set back to null once a shown ad is dismissed or fails to
     * show; the edit and new buttons treat null as a signal to run their action without an ad.
     */
    private InterstitialAd interstitialAd;

    @BindView(R.id.copy_opening_button)
    ImageButton copyOpeningButton;
    @BindView(R.id.delete_opening_button)
    ImageButton deleteOpeningButton;
    @BindView(R.id.edit_opening_button)
    ImageButton editOpeningButton;
    @BindView(R.id.new_opening_button)
    ImageButton newOpeningButton;
    @BindView(R.id.rename_opening_button)
    ImageButton renameOpeningButton;
    /**
     * Opened on the "RatingPref" file in onCreate; it supplies first_open_in_minutes and stores
     * the selected parent and child across instance saves.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @BindView(R.id.openings_list_view)
    ExpandableListView openingsListView;

    /**
     * groupNames holds the localized colour labels. childNamesByGroup maps a label to its sorted
     * "w_"/"b_"-prefixed folder names. childKeysByGroup maps each prefixed folder, not the label,
     * to its sorted prefix+opening-name keys. The adapter gets these same instances, so showOpenings clears
     * and refills them rather than replacing them.
     */
    List groupNames;
    HashMap childNamesByGroup;
    HashMap childKeysByGroup;

    /**
     * Maps each prefix+opening-name key to the eight-item list built by computeStats.
     */
    HashMap statsByOpening;
    /**
     * Selected group index, -1 for none; it is saved to prefs, and showOpenings uses it to expand
     * that group again.
     */
    int selectedParent = -1;
    /**
     * Selected folder row within the group, -1 for none; it is saved under the "selected_group"
     * key.
     */
    int selectedChild = -1;
    /**
     * Position of the highlighted row as reported by the adapter, -1 for none; selectOpening and
     * onResume reset it.
     */
    int selectedChildPosition = -1;
    OpeningsAdapter openingsAdapter;
    /**
     * Minutes since the epoch read from prefs, or -1 when none was stored, which makes the gate's
     * difference larger than 10 at once.
     */
    private long firstOpenInMinutes;
    /**
     * Read once in onCreate, so the ten-minute ad gate stays fixed for the life of this activity
     * instance.
     */
    private long currentMinutes;
    AlertDialog errorDialog;
    /**
     * Latest list from showOpenings; selectChildByKey searches it, so that method needs
     * showOpenings to have run first.
     */
    ImmutableList openings;
    /**
     * Keyed by the "fen" field of eco.json, with values [eco, name, moves] in that order.
     * mergeEcoCodes looks entries up by the first three FEN fields only.
     */
    private HashMap ecoOpenings;
    /**
     * Index into openings of the chosen opening, -1 until selectChildByKey finds a match; every
     * action button sends this value to the presenter.
     */
    int selectedOpeningIndex = -1;
    /**
     * Set just before an interstitial is shown, so the dismissal callback knows whether to add a
     * new opening (true) or open the selected one (false).
     */
    Boolean newOpeningPending = false;
    /**
     * Chooses the alpha of disabled buttons: 205 in dark mode, 50 otherwise. Enabled buttons
     * always use 255.
     */
    boolean darkMode;

    /**
     * Builds a dialog that can't be cancelled and whose only button ends the task and the process,
     * so the user can't continue past the error.
     */
    private void showErrorDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(title);

        TextView text = new TextView(this);
        text.setText(message);

        LinearLayout linLayout = new LinearLayout(this);
        text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 24dp converted to pixels; at density 2.0 this gives a 48 px margin on every side.
        float marginPixels = (24 * metrics.density);
        int margin = (int)marginPixels;

        params.setMargins(margin, margin, margin, margin);
        linLayout.addView(text);
        text.setLayoutParams(params);

        builder.setView(linLayout);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        // Removing the task and then calling System.exit ends the whole app, not
                        // just this screen.
                        finishAndRemoveTask();
                        System.exit(0);
                    }
                });
        // Back presses and outside taps can't dismiss it, which leaves OK as the only way out.
        builder.setCancelable(false);
        errorDialog = builder.create();

        // Show dialog
        if (!isFinishing() && !isDestroyed())
            errorDialog.show();

    }

    /**
     * Reads the whole eco/eco.json asset as one UTF-8 string. It returns null if the asset can't
     * be opened or read; onCreate parses the result into ecoOpenings.
     */
    public String readEcoJson()
    {
        String json = null;
        try
        {
            Context appContext = getApplicationContext();
            AssetManager assets = appContext.getAssets();
            InputStream input = assets.open("eco/eco.json");
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();

            json = new String(buffer, "UTF-8");

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Disabling also dims the icon so the state can be seen; enableEditButton restores full alpha.
     */
    @Override
    public void disableEditButton()
    {
        editOpeningButton.setEnabled(false);
        if (darkMode == true)
            editOpeningButton.setImageAlpha(205);
        else
            editOpeningButton.setImageAlpha(50);
    }

    @Override
    public void enableRenameButton()
    {
        renameOpeningButton.setEnabled(true);
        renameOpeningButton.setImageAlpha(255);
    }

    /**
     * Follows the same dimming rule as the other disable methods, so all disabled buttons look
     * alike in each theme.
     */
    @Override
    public void disableDeleteButton()
    {
        deleteOpeningButton.setEnabled(false);
        if (darkMode == true)
            deleteOpeningButton.setImageAlpha(205);
        else
            deleteOpeningButton.setImageAlpha(50);
    }

    @Override
    public void disableRenameButton()
    {
        renameOpeningButton.setEnabled(false);
        if (darkMode == true)
            renameOpeningButton.setImageAlpha(205);
        else
            renameOpeningButton.setImageAlpha(50);
    }

    @Override
    public void showDeleteFailedToast()
    {
        Toast toast = Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Check that there's a window available
        if(getWindow().getDecorView().getRootView().isShown())
            toast.show();
    }

    /**
     * Changes the selection from the presenter's side. Picking the group and child that the
     * adapter already holds clears the child selection; any other pair becomes the selection. The
     * highlighted row position is cleared in both cases.
     */
    @Override
    public void selectOpening(int groupPosition, int childPosition)
    {
        TypedValue value = new TypedValue();
        // The unselected row colour comes from the theme attribute listViewBackgroundColor.
        getTheme().resolveAttribute(R.attr.listViewBackgroundColor, value, true);
        int defaultColor = value.data;
        // Resets the background of the last highlighted row before the selection changes, so no
        // stale highlight is left behind.
        if (selectedView != null)
            selectedView.setBackgroundColor(defaultColor);
        // Example: the adapter holds group 0, child 2. selectOpening(0, 2) leaves group 0 with
        // child -1, while selectOpening(0, 1) selects child 1.
        if ((openingsAdapter.getSelectedGroup() == groupPosition) && (openingsAdapter.getSelectedChild() == childPosition))
        {
            openingsAdapter.setSelectedGroup(groupPosition);
            openingsAdapter.setSelectedChild(-1);
            selectedParent = groupPosition;
            selectedChild = -1;
        }
        else
        {
            openingsAdapter.setSelectedGroup(groupPosition);
            openingsAdapter.setSelectedChild(childPosition);
            selectedParent = groupPosition;
            selectedChild = childPosition;
        }
        selectedChildPosition = -1;
        openingsAdapter.setSelectedChildPosition(selectedChildPosition);
    }

    @Override
    public void enableCopyButton()
    {
        copyOpeningButton.setEnabled(true);
        copyOpeningButton.setImageAlpha(255);
    }

    @Override
    public void disableCopyButton()
    {
        copyOpeningButton.setEnabled(false);
        if (darkMode == true)
            copyOpeningButton.setImageAlpha(205);
        else
            copyOpeningButton.setImageAlpha(50);
    }

    /**
     * Highlights the tapped row, or removes the highlight when the same group, child and position
     * is tapped again while a row is highlighted. The previous row's background is reset first,
     * and v becomes the new selectedView.
     */
    @Override
    public void onChildSelected(ExpandableListView parent, View v, int groupPosition, int childPosition, int position)
    {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.listViewBackgroundColor, value, true);
        int defaultColor = value.data;
        if (selectedView != null)
            selectedView.setBackgroundColor(defaultColor);
        selectedView = v;
        // selectedChildPosition != -1 means a row is highlighted now, so a second tap on that same
        // row turns the highlight off instead of selecting it again.
        if ((openingsAdapter.getSelectedGroup() == groupPosition) && (openingsAdapter.getSelectedChild() == childPosition) && (openingsAdapter.getSelectedChildPosition() == position) && (selectedChildPosition != -1))
        {
            openingsAdapter.setSelectedGroup(groupPosition);
            openingsAdapter.setSelectedChild(childPosition);
            openingsAdapter.setSelectedChildPosition(-1);
            v.setBackgroundColor(defaultColor);
            selectedChildPosition = -1;
        }
        else
        {
            openingsAdapter.setSelectedGroup(groupPosition);
            openingsAdapter.setSelectedChild(childPosition);
            openingsAdapter.setSelectedChildPosition(position);
            v.setBackgroundColor(getResources().getColor(R.color.colorSelectedBackground));
            selectedChildPosition = position;
        }
        // Group and child are recorded in both branches; only the row position and its highlight
        // toggle.
        selectedParent = groupPosition;
        selectedChild = childPosition;
    }

    @Override
    public void showEditFailedToast()
    {
        Toast toast = Toast.makeText(this, R.string.edit_failed, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Check that there's a window available
        if(getWindow().getDecorView().getRootView().isShown())
            toast.show();
    }

    @Override
    public void showRenameFailedToast()
    {
        Toast toast = Toast.makeText(this, R.string.rename_failed, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Check that there's a window available
        if(getWindow().getDecorView().getRootView().isShown())
            toast.show();
    }

    @Override
    public void enableEditButton()
    {
        editOpeningButton.setEnabled(true);
        editOpeningButton.setImageAlpha(255);
    }

    /**
     * Calls the framework's back handling directly and skips this class's onBackPressed, which
     * would only hand control back to the presenter.
     */
    @Override
    public void exitScreen()
    {
        super.onBackPressed();
    }

    /**
     * Row view highlighted last; it is kept so its background can be reset when another row is
     * chosen.
     */
    View selectedView;
    @Override
    public void clearSelection()
    {
        // requestLayout makes the list redraw after its choices are cleared.
        openingsListView.clearChoices();
        openingsListView.requestLayout();
    }

    @Override
    public void enableDeleteButton()
    {
        deleteOpeningButton.setEnabled(true);
        deleteOpeningButton.setImageAlpha(255);
    }



    /**
     * Hides the overlay shown by showProgress and lets touches reach the window again.
     */
    @Override
    public void hideProgress()
    {
        findViewById(R.id.parent_layout).setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Maps a "w_"/"b_" prefixed key back to its opening: the prefix gives the colour and the rest
     * must equal openingName. Each match is passed to presenter.toggleSelection and stored in
     * selectedOpeningIndex. A key shorter than two characters makes substring throw.
     */
    @Override
    public void selectChildByKey(ExpandableListView parent, View v, String colorLabel, String folderKey, String key)
    {
        OpeningColor color = OpeningColor.BLACK;
        // Any prefix other than "w_" is treated as black.
        String prefix = key.substring(0, 2);
        if (prefix.equals("w_"))
            color = OpeningColor.WHITE;
        String openingName;
        openingName = key.substring(2);

        int index = 0;

        //Check if position exists internally
        for (Object item : openings)
        {
            Opening opening = (Opening) item;
            // Both colour and name must match, so a white and a black opening with the same name
            // stay distinct.
            if ((opening.openingColor == color) && (opening.openingName.equals(openingName)))
            {
                // Found a match; the index is not advanced past it
                presenter.toggleSelection(index);
                selectedOpeningIndex = index;
                continue;
            }
            index++;
        }
    }

    /**
     * Back presses go to the presenter, which can call exitScreen when the screen should really
     * close.
     */
    @Override
    public void onBackPressed()
    {
        presenter.onBackPressed();
    }

    /**
     * Copy, delete and rename send selectedOpeningIndex as it is, so -1 reaches the presenter when
     * no opening has been matched.
     */
    @OnClick(R.id.copy_opening_button)
    public void onCopyOpeningButtonClick()
    {
        presenter.onCopyClicked(selectedOpeningIndex);
    }

    /**
     * Sets up in a fixed order: presenter attach, connectivity check, theme mode, ECO table,
     * layout and view binding, prefs, ads, list adapter and listeners, initial button state, and
     * finally an interstitial load once the ten-minute gate passes. ButterKnife.bind must follow
     * setContentView, and every use of the bound views comes after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        presenter.attachView(this);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dialog that ends the app is shown; the rest of onCreate
        // still runs behind it.
        if (cm.getActiveNetworkInfo() == null)
        {
            String title = getResources().getString(R.string.no_internet);
            String message = getResources().getString(R.string.one_time_internet_required);
            showErrorDialog(title, message);
        }

        // Check whether night mode is activated
        boolean isNightModeEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_mode_on", false);
        // When the system is in light mode and the preference is on, the app default switches to
        // night mode. When the system is already in night mode, darkMode is set whatever the
        // preference says. Any other uiMode value leaves darkMode false.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        {
            case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
                if (isNightModeEnabled == true)
                {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    darkMode = true;
                }
                else
                    darkMode = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES: // Night mode is active, we're using dark theme
                darkMode = true;
                break;
        }



        // Read EcoJson
        String json = readEcoJson();
        JSONObject root;
        try
        {
            root = new JSONObject(json);
            JSONArray ecoArray = root.getJSONArray("eco_openings");
            // Each fen holds one entry, so a later array element with the same fen replaces an
            // earlier one.
            ecoOpenings = new HashMap();
            for (int i = 0; i < ecoArray.length(); i++)
            {
                JSONObject ecoEntry = ecoArray.getJSONObject(i);

                String fen = ecoEntry.getString("fen");
                String name = ecoEntry.getString("name");
                String eco = ecoEntry.getString("eco");
                String moves = ecoEntry.getString("moves");

                // Kept in the order eco, name, moves, because mergeEcoCodes reads index 0 as
                // the ECO code.
                ArrayList<String> ecoDetails = new ArrayList<>();
                ecoDetails.add(eco);
                ecoDetails.add(name);
                ecoDetails.add(moves);
                ecoOpenings.put(fen, ecoDetails);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


        // Chinese locales get their own layout; both layouts must contain the views bound below,
        // because binding requires them.
        if (Locale.getDefault().getLanguage().equals("zh"))
        {
            setContentView(R.layout.activity_edit_openings_chi);
        }
        else
        {
            setContentView(R.layout.activity_edit_openings);
        }
        ButterKnife.bind(this);

        // Mode 0 is MODE_PRIVATE.
        prefs = getApplication().getApplicationContext().getSharedPreferences("RatingPref", 0);
        prefsEditor = prefs.edit();
        firstOpenInMinutes = prefs.getLong("first_open_in_minutes", -1);
        // Whole minutes since the epoch, in the same unit as first_open_in_minutes.
        currentMinutes = System.currentTimeMillis() / 60000;

        // Requests are tagged for child-directed treatment and capped at PG content before any ad
        // is loaded.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                .setMaxAdContentRating("PG")
                .build());
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        // Banner ad from the layout; the listener ignores load failures.
        BaseAdView adEditOpening = (AdView) findViewById(R.id.adEditOpening);
        adEditOpening.loadAd(adRequest);
        adEditOpening.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {}

        });

        // Created empty here; the list stays blank until the presenter calls showOpenings.
        groupNames = new ArrayList<>();
        childNamesByGroup = new HashMap<String, List<String>>();
        childKeysByGroup = new HashMap<String, List<String>>();
        statsByOpening = new HashMap<String, List<String>>();

        if (openingsListView != null)
        {
            openingsAdapter = new OpeningsAdapter(this, groupNames, childNamesByGroup, childKeysByGroup, this, statsByOpening);
            if (selectedChildPosition != -1)
                openingsAdapter.setSelectedChildPosition(selectedChildPosition);
            if (selectedChild != -1)
                openingsAdapter.setSelectedChild(selectedChild);
            openingsListView.setAdapter(openingsAdapter);
        }

        // Removes the default expand arrow from group rows.
        openingsListView.setGroupIndicator(null);
        // Indicator bounds run from 0 dp to 36 dp, converted to pixels for this display.
        openingsListView.setIndicatorBoundsRelative(((int) DisplayUtils.dpToPx(0, this)), ((int) DisplayUtils.dpToPx(36, this)));

        // Keeps at most one group open: expanding a different group collapses the one expanded
        // before it.
        openingsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {

            // Stays -1 until the first group is expanded.
            int lastExpandedGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition)
            {
                if (groupPosition != lastExpandedGroup)
                {
                    openingsListView.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });

        // Tapping the group that is already selected clears selectedParent to -1; tapping any
        // other group records it. Either way the adapter ends with this group selected and no
        // child or row, and the presenter's selection is cleared.
        openingsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                if (openingsAdapter.getSelectedGroup() == groupPosition)
                {
                    openingsAdapter.setSelectedGroup(-1);
                    selectedParent = -1;
                }
                else
                {
                    openingsAdapter.setSelectedGroup(groupPosition);
                    selectedParent = groupPosition;
                }
                openingsAdapter.setSelectedGroup(groupPosition);
                openingsAdapter.setSelectedChild(-1);
                openingsAdapter.setSelectedChildPosition(-1);
                presenter.toggleSelection(-1);
                // Returning false lets the list still expand or collapse the group as usual.
                return false;
            }
        });

        // Delete and edit start disabled because nothing is selected yet.
        disableDeleteButton();
        disableEditButton();
        // Example: a first open stored at minute 1,000 with the current minute at 1,015 gives 15 >
        // 10, so an interstitial is loaded; at minute 1,008 none is loaded. A missing stored value
        // of -1 passes the gate as well.
        if ((currentMinutes - firstOpenInMinutes) > 10)
        {
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                    .setMaxAdContentRating("PG")
                    .build());
            MobileAds.initialize(this, new OnInitializationCompleteListener()
            {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                }
            });
            // Load an ad.
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            // Chinese locales use a different ad unit string resource.
            String adUnitId = getString(R.string.open_db);
            if (Locale.getDefault().getLanguage().equals("zh"))
                adUnitId = getString(R.string.open_db_zh);

           InterstitialAd.load(this, adUnitId, interstitialRequest, new InterstitialAdLoadCallback()
           {
               @Override
               public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
               {
                   // Handle the error
                   interstitialAd = null;
               }

               @Override
               public void onAdLoaded(@NonNull InterstitialAd ad)
               {
                   // Callbacks are attached when the ad loads, so they are in place before any
                   // button calls show.
                   interstitialAd = ad;
                   interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                   {
                       @Override
                       public void onAdClicked()
                       {
                           // Called when a click is recorded for an ad.
                           super.onAdClicked();
                       }

                       @Override
                       public void onAdDismissedFullScreenContent()
                       {
                           // A shown ad can't be shown again; the next tap runs its action at once.
                           interstitialAd = null;
                           //Now complete the original action
                           if (newOpeningPending)
                           {
                               presenter.onAddClicked();
                           }
                           else
                           {
                               presenter.onOpenClicked(selectedOpeningIndex);
                           }
                       }

                       @Override
                       public void onAdFailedToShowFullScreenContent(AdError adError)
                       {
                           // Called when ad fails to show.
                           // The requested action still runs, as after a dismissed ad.
                           onAdDismissedFullScreenContent();
                       }

                       @Override
                       public void onAdImpression()
                       {
                           // Called when an impression is recorded for an ad.
                           super.onAdImpression();
                       }

                       @Override
                       public void onAdShowedFullScreenContent()
                       {
                           // Called when ad is shown.
                           super.onAdShowedFullScreenContent();
                       }
                   });
               }
           });
        }

    }

    /**
     * Like copy and rename, this sends selectedOpeningIndex without any ad gating.
     */
    @OnClick(R.id.delete_opening_button)
    public void onDeleteOpeningButtonClick()
    {
        presenter.onDeleteClicked(selectedOpeningIndex);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * When the gate passes and an ad is loaded, shows the interstitial and leaves the open action
     * to the ad's dismissal. In every other case it opens selectedOpeningIndex at once.
     */
    @OnClick(R.id.edit_opening_button)
    public void onEditOpeningButtonClick()
    {
        if ((currentMinutes - firstOpenInMinutes) > 10)
        {
            if (interstitialAd != null)
            {
                // Must be set before show, so the dismissal callback opens the selected opening
                // rather than adding a new one.
                newOpeningPending = false;
                interstitialAd.show(this);
            }
            else
            {
                presenter.onOpenClicked(selectedOpeningIndex);
            }
        }
        else
        {
            presenter.onOpenClicked(selectedOpeningIndex);
        }
    }

    /**
     * Uses the same gating as the edit button, but the action it puts off is
     * presenter.onAddClicked.
     */
    @OnClick(R.id.new_opening_button)
    public void onNewOpeningButtonClick()
    {
        if ((currentMinutes - firstOpenInMinutes) > 10)
        {
            if (interstitialAd != null)
            {
                newOpeningPending = true;
                interstitialAd.show(this);
            }
            else
            {
                presenter.onAddClicked();
            }
        }
        else
        {
            presenter.onAddClicked();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @OnClick(R.id.rename_opening_button)
    public void onRenameOpeningButtonClick()
    {
        presenter.onRenameClicked(selectedOpeningIndex);
    }

    /**
     * Reads the selection from SharedPreferences, not from the bundle, because that is where
     * onSaveInstanceState wrote it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        selectedParent = prefs.getInt("selected_parent", -1);
        // The "selected_group" key holds the child index, as written by onSaveInstanceState.
        selectedChild = prefs.getInt("selected_group", -1);
    }

    /**
     * Each return to the screen blocks input with the progress overlay and asks the presenter to
     * reload; the highlighted row position is dropped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        showProgress();
        presenter.reloadOpenings();
        selectedChildPosition = -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        // The values persist in the "RatingPref" file, so they outlive the saved-state bundle;
        // apply writes them in the background.
        prefsEditor.putInt("selected_parent", selectedParent);
        prefsEditor.putInt("selected_group", selectedChild);
        prefsEditor.apply();
    }

    /**
     * Rebuilds the adapter data from scratch on every call. It clears all four maps, then for each
     * opening adds its colour label as a group, its prefixed folder as a child of that group and
     * its prefixed name as a key of that folder. Stats are computed once for each new key.
     */
    @Override
    public void showOpenings(ImmutableList openings, LongSparseArray positionsByOpeningId)
    {
        this.openings = openings;
        groupNames.clear();
        childNamesByGroup.clear();
        childKeysByGroup.clear();
        statsByOpening.clear();

        //Get openings
        for (Object item : openings)
        {
            // Example: white openings Italian and Ruy in folder Main, plus a black Sicilian with
            // no folder, give groups for the black and white labels in sorted order,
            // white→[w_Main], black→[b_ plus the untitled string], and w_Main→[w_Italian, w_Ruy].
            Opening opening = (Opening) item;
            StringBuffer childOpeningName = new StringBuffer("");
            StringBuffer key = new StringBuffer("");
            String colorString;
            if (opening.openingColor == OpeningColor.WHITE)
            {
                //Group
                colorString = getResources().getString(R.string.white);
                // The same prefix starts both the folder child name and the key, so equal folder
                // or opening names in the two colours stay apart.
                childOpeningName.append("w_");
                key.append("w_");

            }
            else
            {
                //Group
                colorString = getResources().getString(R.string.black);
                childOpeningName.append("b_");
                key.append("b_");

            }
            boolean keyExists = false;
            // Adds the colour label only the first time it appears, giving one group per distinct
            // label.
            for (Object color : groupNames)
            {
                if (color.equals(colorString))
                {
                    keyExists = true;
                    break;
                }
            }
            if (keyExists == false)
                groupNames.add(colorString);
            // Now deal with names
            String openingName = opening.openingFolder;
            // A null or whitespace-only folder is shown as untitled.
            if (openingName == null)
            {
                openingName = getResources().getString(R.string.untitled);
            } else if (openingName.replaceAll("\\s+", "").equals(""))
            {
                openingName = getResources().getString(R.string.untitled);
            }
            // The child name is prefix plus folder, while the key is prefix plus opening name.
            childOpeningName.append(openingName);
            key.append(opening.openingName);
            // Now add to children array
            List<String> nameChildren = new ArrayList<>();
            // Openings of the same colour and folder share one child row. Each distinct name goes
            // into that row's key list.
            if (childNamesByGroup.containsKey(colorString) == true)
            {
                // Already contains this key
                nameChildren.addAll((Collection) childNamesByGroup.get(colorString));
                boolean childExists = false;
                for (String name : nameChildren)
                {
                    if (childOpeningName.toString().equals(name))
                    {
                        childExists = true;
                        break;
                    }
                }
                if (childExists == false)
                    nameChildren.add(childOpeningName.toString());
            }
            else
                // Need to add a new key
                nameChildren.add(childOpeningName.toString());
            // The folder list is copied, extended if needed, sorted and put back, so each group's
            // children stay sorted and unique.
            Collections.sort(nameChildren);
            childNamesByGroup.put(colorString, nameChildren);

                // Now add the keys to the map
            List<String> keyChildren = new ArrayList<>();
            // Keys are grouped under the prefixed folder name, not under the colour label, so
            // folders with equal names in white and black keep separate key lists.
            if (childKeysByGroup.containsKey(childOpeningName.toString()) == true)
                // Already contains this key
            {
                keyChildren.addAll((Collection) childKeysByGroup.get(childOpeningName.toString()));
                keyExists = false;
                for (String singleKey : keyChildren)
                {
                    if ((singleKey.equals(key.toString())))
                    {
                        keyExists = true;
                        break;
                    }
                }
                // A repeated key keeps the stats of the first opening that produced it.
                if (keyExists == false)
                    {
                        keyChildren.add(key.toString());
                        statsByOpening.put(key.toString(), computeStats(opening, positionsByOpeningId));
                    }
            }
            else
            {
                // Need to add a new key
                keyChildren.add(key.toString());
                statsByOpening.put(key.toString(), computeStats(opening, positionsByOpeningId));

            }
            // Keys sort by their opening names.
            Collections.sort(keyChildren);
            childKeysByGroup.put(childOpeningName.toString(), keyChildren);



        }
        // Openings are now loaded, now load the adapter

        Collections.sort(groupNames);
        // Pending selections are pushed into the adapter before its data is swapped.
        if (selectedChildPosition != -1)
            openingsAdapter.setSelectedChildPosition(selectedChildPosition);
        if (selectedChild != -1)
            openingsAdapter.setSelectedChild(selectedChild);
        openingsAdapter.updateData(groupNames, childNamesByGroup, childKeysByGroup, statsByOpening);
        // After the adapter is set again, the saved parent group is expanded and marked selected.
        openingsListView.setAdapter(openingsAdapter);
        // Restore groups
        if (selectedParent != -1)
        {
            openingsListView.expandGroup(selectedParent);
            openingsAdapter.setSelectedGroup(selectedParent);
        }

    }

    /**
     * Returns eight items in a fixed order: win percentage (-1 with no scored moves), wins,
     * losses, side percentage (-1 with no counted positions), counted positions with wins, counted
     * positions, ECO code list, and opening.version.
     */
    private List computeStats(Opening opening, LongSparseArray positionsByOpeningId)
    {
        List<Object> stat = new ArrayList<>();

        // Counts positions whose side to move is the opening's colour, starting from the offset
        // set below.
        int nodeVisits = 0;
        // Counts how many of those same-colour positions have a passCounter above 0.
        int countVisitedSideMoves = 0;

        // A null start FEN is replaced with "" on the opening itself.
        if (opening.initialPositionFen == null)
            opening.initialPositionFen = "";
        // For a white opening whose start FEN is empty or equals the start-board FEN, counting
        // starts at -1, so the first same-colour position is not counted. With 3 white-to-move
        // records the count is 2. Black always starts at 0.
        if ((opening.initialPositionFen.equals("")) || (opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening))))
        {
            nodeVisits = -1;
        }
        if (opening.openingColor == OpeningColor.BLACK)
            nodeVisits = 0;

        // Need to get number of scored moves that are same colour
        int winningMoves = 0;
        // Wins and losses sum passCounter and failCounter over every position, whichever side is
        // to move.
        int losingMoves = 0;
        String ecoCodes = "";
        if (positionsByOpeningId != null)
        {
            ImmutableList openingPositions;
            try
            {
                // copyOf throws when no list is stored for opening.id, which leads to the fallback
                // row below, with no scores and an empty ECO field.
                openingPositions = ImmutableList.copyOf((Collection) positionsByOpeningId.get(opening.id));
            }
            catch (Exception e)
            {
                stat.add(-1);       //percentageWins
                stat.add(0);        //winningMoves
                stat.add(0);        //losingMoves
                stat.add(-1);       //percentageSideScore
                stat.add(0);        //visitedSideMoves
                stat.add(0);        //sideMoves
                stat.add("");    //opening name
                stat.add(opening.version);
                return stat;
            }
            // Example: a white opening with an empty start FEN, white-to-move records with
            // pass/fail 0/1, 0/2 and 1/0, and a black-to-move record with 1/0 gives wins 2, losses
            // 3, win percentage 2*100/5 = 40, nodeVisits -1+3 = 2, positions with wins 1, and side
            // percentage 1*100/2 = 50.
            for (Object item : openingPositions)
            {
                PositionRecord position = (PositionRecord) item;
                losingMoves = losingMoves + position.failCounter;
                winningMoves = winningMoves + position.passCounter;
                // The second FEN field is the side to move; lowercasing lets "W" count as white
                // too.
                String sideToMove = position.fenNotation.split("\\s+")[1].toLowerCase();
                //Check again that it's the correct colour

                OpeningColor color = OpeningColor.BLACK;
                if (sideToMove.equals("w"))
                    color = OpeningColor.WHITE;
                if (color == opening.openingColor)
                {
                    nodeVisits++;
                    if (position.passCounter > 0)
                        countVisitedSideMoves++;
                }
                // Now set the name of the opening from ECO opening if not already set, need the three key elements of FEN
                ecoCodes = mergeEcoCodes(ecoCodes, position);
            }
        }

        // Calculate % of wins
        int totalNodeMoves = winningMoves + losingMoves;
        // Now compute percentage score
        if (totalNodeMoves > 0)
        {
            // Calculate the percentage
            stat.add(winningMoves * 100 / totalNodeMoves);
        }
        else
        {
            // -1 marks that there are no scored moves, so a real 0% can still be told apart.
            stat.add(-1);
        }
        stat.add(winningMoves);
        stat.add(losingMoves);
        // Now compute side score
        if (nodeVisits > 0)
        {
            // Calculate the percentage
            int percentageSideScore = countVisitedSideMoves * 100 / nodeVisits;
            stat.add(percentageSideScore);
        }
        else
        {
            // -1 likewise marks that no positions were counted.
            stat.add(-1);
        }
        stat.add(countVisitedSideMoves);
        stat.add(nodeVisits);
        stat.add(ecoCodes);

        stat.add(opening.version);

        return stat;
    }

    /**
     * Looks up the position's ECO code by the first three FEN fields and merges it into the
     * comma-separated, alphabetically sorted list built so far. Codes already present and
     * positions with no entry leave the list unchanged. Examples: "" plus C50 gives "C50"; "C50"
     * plus B20 gives "B20, C50"; "B20, C50" plus C50 stays "B20, C50".
     */
    private String mergeEcoCodes(String ecoCodes, PositionRecord position)
    {
        String[] fenFields = position.fenNotation.split("\\s+");
        String ecoKey = fenFields[0] + " " + fenFields[1] + " " + fenFields[2];
        String ecoCode;
        ArrayList<String> details = (ArrayList<String>) ecoOpenings.get(ecoKey);
        if (details != null)
            ecoCode = details.get(0).trim();
        else
            ecoCode = "";
        // Need to check previous strings to avoid duplicates
        if (ecoCodes.contains(ecoCode) == true)
            return ecoCodes;
        else
        if (ecoCodes.equals("") == false)
        {
            if (ecoCode.equals("") == true)
            {
                return ecoCodes;
            }
            else // Need to reorder it
            {
                // Appending and then splitting on ", " re-sorts the whole list, so it stays in
                // order after every merge.
                ecoCodes = ecoCodes.trim() + ", " + ecoCode.trim();
                // Re-shuffle alphabetically
                String[] codes = ecoCodes.split(", ");
                // Uses plain string order, so A00 sorts before B20 and B20 before C50.
                Arrays.sort(codes);
                // Rejoin in correct order
                StringBuilder builder = new StringBuilder();
                int countCommas = 0;
                if (codes.length > 1)
                {
                    for (String code : codes)
                    {
                        if (countCommas == 0)
                            builder.append(code);
                        else
                            builder.append(", ").append(code);
                        countCommas++;
                    }
                }
                return builder.toString();
            }
        }
        else
            // Return the code we have
            return ecoCode;
    }

    /**
     * Blocks touches on the whole window and shows the parent_layout overlay until hideProgress
     * reverses both.
     */
    @Override
    public void showProgress()
    {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        findViewById(R.id.parent_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void showNewOpeningToast()
    {
        Toast toast = Toast.makeText(this, R.string.new_opening_added, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Check that there's a window available
        if(getWindow().getDecorView().getRootView().isShown())
            toast.show();
    }

    /**
     * Uses LENGTH_LONG, unlike the toasts with fixed messages, which use LENGTH_SHORT.
     */
    @Override
    public void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Check that there's a window available
        if(getWindow().getDecorView().getRootView().isShown())
            toast.show();
    }

    /**
     * Both arguments are ignored; any call clears the presenter's selection by passing -1.
     */
    @Override
    public void clearSelectedOpening(String folderKey, String colorLabel)
    {
        presenter.toggleSelection(-1);
    }
}
