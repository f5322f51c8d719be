/*
 * Opens the preference screen and drives it through its list rows, dialogs and pickers, then reads
 * what lands in the default shared preferences. Theme colour and dark mode are also checked by
 * their effect on a screen opened afterwards, and dark mode by the process-wide AppCompat night
 * mode, which `followSystemAgain` resets after each test.
 */
package com.talvazo.chessrepertoiretrainer.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NavUtils;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.info.InfoActivity;
import com.talvazo.chessrepertoiretrainer.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Each tap flips one of these from its starting state to off.
     */
    private static final String[] SWITCHES = {"fan_on", "sound_on", "read_comments_on", "crosshair_on", "layout_eco_on",
            "layout_coverage_on", "layout_score_on", "occurence_off", "training_show_arrows", "training_show_legal_moves",
            "training_show_tags"};
    /** Key, largest value, and the number its summary shows for it. */
    private static final Object[][] PICKERS = {{"moves_to_import2", 8, 8}, {"lines_to_import", 600, 600000},
            {"comment_posting_delay", 30, 30}, {"engine_max_depth", 25, 25}, {"engine_max_time", 60, 60},
            {"repeat_count", 99, 99}, {"engine_search_time", 10, 10}, {"search_depth", 10, 10}};

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void followSystemAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static PreferenceFragment open() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Draining the looper lets the fragment be attached before it is looked up at
        // android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of a preference, as a user does. */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity against the flat adapter of preference rows; an unknown or
            // unlisted key fails the test, naming the key.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /**
     * Returns the first NumberPicker found depth-first, or null if there is none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker picker = findPicker(((ViewGroup) view).getChildAt(i));
                if (picker != null) return picker;
            }
        }
        return null;
    }

    @Test
    public void opensWithEveryPreference() {
        PreferenceFragment fragment = open();
        String[] others = {"theme_color", "dark_mode_on", "board_color", "chess_pieces_set"};
        for (String key : others) assertNotNull(key, fragment.findPreference(key));
        for (String key : SWITCHES) assertNotNull(key, fragment.findPreference(key));
        for (Object[] picker : PICKERS) assertNotNull((String) picker[0], fragment.findPreference((String) picker[0]));
        // 4 + 11 + 8 = 23 direct children, so any preference added to the screen fails this check
        // until it is listed here.
        assertEquals(others.length + SWITCHES.length + PICKERS.length, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void themeColourAndDarkModeAreStoredAndShownOnTheNextScreen() {
        PreferenceFragment fragment = open();
        tap(fragment, "theme_color");
        AlertDialog dialog = (AlertDialog) ((DialogPreference) fragment.findPreference("theme_color")).getDialog();
        // The fourth entry (index 3) stores the value "4".
        dialog.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", prefs.getString("theme_color", "1"));

        // A fresh screen, to show that the choice survives reopening.
        tap(open(), "dark_mode_on");
        assertTrue(prefs.getBoolean("dark_mode_on", false));

        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        TypedValue primary = new TypedValue();
        // The screen opened next must resolve colorPrimary to primary_4 and run in night mode.
        info.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(info.getResources().getColor(R.color.primary_4), primary.data);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, info.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    /** With the system at night no toggle recreates the screen, so the listeners must act on the switch as it stands. */
    @Test
    @Config(qualifiers = "night")
    public void darkModeFollowsEachToggleOfTheSwitchOnTheSameScreen() {
        PreferenceFragment fragment = open();
        tap(fragment, "dark_mode_on");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        tap(fragment, "dark_mode_on");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        tap(fragment, "dark_mode_on");
        // Switched back on, then a theme change; night mode must stay on through it.
        tap(fragment, "theme_color");
        ((AlertDialog) ((DialogPreference) fragment.findPreference("theme_color")).getDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void eachNumberPickerStoresItsValueWithinItsRangeAndShowsItInItsSummary() {
        PreferenceFragment fragment = open();
        for (Object[] row : PICKERS) {
            String key = (String) row[0];
            DialogPreference preference = (DialogPreference) fragment.findPreference(key);
            tap(fragment, key);
            AlertDialog dialog = (AlertDialog) preference.getDialog();
            // 1000 is above every largest value here; the stored value must come out as the row's
            // largest value.
            findPicker(dialog.getWindow().getDecorView()).setValue(1000);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(key, row[1], prefs.getInt(key, -1));
            assertTrue(key, preference.getSummary().toString().contains(String.valueOf(row[2])));
        }
    }

    @Test
    public void eachSwitchIsStored() {
        PreferenceFragment fragment = open();
        for (String key : SWITCHES) {
            tap(fragment, key);
            // Reading false with a default of true means the switch started on and the tap wrote
            // off.
            assertFalse(key, prefs.getBoolean(key, true));
        }
    }

    @Test
    public void backGoesUpToTheMainScreen() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        activity.onBackPressed();
        // onBackPressed finishes the screen.
        assertTrue(activity.isFinishing());
        // The up intent that back hands to the system: the parent that the manifest names.
        Intent up = NavUtils.getParentActivityIntent(activity);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
    }
}
