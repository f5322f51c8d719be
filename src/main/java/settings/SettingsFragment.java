/*
 * Builds the settings screen and colors its action bar to match the saved theme and night mode.
 * onCreate first decides whether night mode is in effect from the system configuration and the
 * saved dark_mode_on switch. It then paints the action bar with the day or night variant of the
 * color chosen by theme_color. Only after that does it inflate the preference XML and attach
 * change listeners. The number-picker listeners rewrite their own summaries, the theme color
 * listener recreates the activity so onCreate runs again, and the dark-mode switch only sets the
 * app-wide night mode.
 */
package settings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.ui.CommentPostingDelayNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.EngineDepthNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.EngineSearchTimeNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.EngineTimeNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.PGNImportLinesNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.PGNImportMovesNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.RepeatNumberPickerPreference;
import com.talvazo.chessrepertoiretrainer.ui.SearchDepthNumberPickerPreference;

/**
 * Simple settings main screen.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Set only by the first switch in onCreate; if the masked uiMode is neither NIGHT_YES nor
     * NIGHT_NO, it keeps its field default of false.
     */
    private boolean nightMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Final so the anonymous color listener below can read it later; it is the same default
        // store the preferences on this screen write to.
        final SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once, when this fragment is created; the listeners below read the switch as it
        // stands when they run.
        final boolean darkModeOn = prefs.getBoolean("dark_mode_on",false);
        // The color is stored as a string key; with no saved value, "1" is used and resolves to
        // the first color pair.
        final String themeColor = prefs.getString("theme_color","1");
        // Masking keeps only the night bits of uiMode, so other configuration bits cannot affect
        // which case matches.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                // The system is already dark, so the saved switch is not consulted and night mode
                // counts as on.
                nightMode = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                // The system is light but the user asked for dark, so night mode is forced
                // app-wide and the night color variant is chosen below.
                if(darkModeOn){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    nightMode = true;
                } else {
                    nightMode = false;
                }
                break;
        }
        // Each case picks the day or night variant of one of seven primary colors. The cast
        // requires an AppCompatActivity host, and getSupportActionBar returns null when the
        // activity has no action bar.
        switch (themeColor) {
            case "1":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_1_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_1)));
                }
                break;
            case "2":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_2_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_2)));
                }
                break;
            case "3":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_3_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_3)));
                }
                break;
            case "4":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_4_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_4)));
                }
                break;
            case "5":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_5_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_5)));
                }
                break;
            case "6":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_6_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_6)));
                }
                break;
            case "7":
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_7_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_7)));
                }
                break;
            // Any value outside "1" to "7" falls back to the first pair; for example, "9" gives
            // primary_1, or primary_1_night when nightMode is true.
            default:
                if(nightMode){
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_1_night)));
                } else {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_1)));
                }
                break;
        }
        // The action bar is painted before this call, but addPreferencesFromResource must come
        // after it because PreferenceFragment sets up its preference manager here.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The key and the cast must match the entry in R.xml.preferences: a missing key makes
        // findPreference return null and the next line throw, and a different type throws
        // ClassCastException.
        final PGNImportMovesNumberPickerPreference movesPreference = (PGNImportMovesNumberPickerPreference) findPreference("moves_to_import2");
        movesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                // The picked value is passed to the format string unchanged; for example, a pick
                // of 12 fills the string's placeholder with 12.
                String summary =
                        String.format(getResources().getString(R.string.PGN_moves_import_summary),objectValue);
                movesPreference.setSummary(summary);
                // Returning true accepts the change so the value is stored; returning false would
                // reject it and leave the old value.
                return true;
            }
        });

        final PGNImportLinesNumberPickerPreference linesPreference = (PGNImportLinesNumberPickerPreference) findPreference("lines_to_import");
        linesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                // The picker counts lines in thousands, so a pick of 5 is shown as 5000. The cast
                // assumes the new value arrives as an Integer and throws ClassCastException
                // otherwise.
                int lineCount = ((int) objectValue) * 1000;
                String summary =
                        String.format(getResources().getString(R.string.PGN_lines_import_summary),lineCount);
                linesPreference.setSummary(summary);
                return true;
            }
        });

        // Same pattern as the moves picker: the raw picked value fills the comment delay summary.
        final CommentPostingDelayNumberPickerPreference commentDelayPreference = (CommentPostingDelayNumberPickerPreference) findPreference("comment_posting_delay");
        commentDelayPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.post_comment_delay_summary),objectValue);
                commentDelayPreference.setSummary(summary);
                return true;
            }
        });

        // The maximum engine depth summary shows the picked value as it is, with no scaling.
        final EngineDepthNumberPickerPreference depthPreference = (EngineDepthNumberPickerPreference) findPreference("engine_max_depth");
        depthPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.engine_max_depth_summary),objectValue);
                depthPreference.setSummary(summary);
                return true;
            }
        });

        // The maximum engine time summary likewise takes the picked value unscaled.
        final EngineTimeNumberPickerPreference timePreference = (EngineTimeNumberPickerPreference) findPreference("engine_max_time");
        timePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.engine_max_time_summary),objectValue);
                timePreference.setSummary(summary);
                return true;
            }
        });

        // The repeat count summary takes the picked value unscaled.
        final RepeatNumberPickerPreference repeatPreference = (RepeatNumberPickerPreference) findPreference("repeat_count");
        repeatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.free_search_repeat_summary),objectValue);
                repeatPreference.setSummary(summary);
                return true;
            }
        });

        // The engine search time summary takes the picked value unscaled.
        final EngineSearchTimeNumberPickerPreference searchTimePreference = (EngineSearchTimeNumberPickerPreference) findPreference("engine_search_time");
        searchTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.engine_search_time_summary),objectValue);
                searchTimePreference.setSummary(summary);
                return true;
            }
        });

        // The search depth summary takes the picked value unscaled; like the others, it is
        // rewritten only when the value changes.
        final SearchDepthNumberPickerPreference searchDepthPreference = (SearchDepthNumberPickerPreference) findPreference("search_depth");
        searchDepthPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
            public boolean onPreferenceChange(Preference pref, Object objectValue){
                String summary =
                        String.format(getResources().getString(R.string.free_search_max_depth_summary),objectValue);
                searchDepthPreference.setSummary(summary);
                return true;
            }
        });

        // Changing the color first reapplies the night mode that the dark-mode switch holds now.
        // It then recreates the activity so that onCreate reads theme_color again and repaints the
        // action bar.
        ListPreference themeColorPreference = (ListPreference) findPreference("theme_color");
        themeColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(prefs.getBoolean("dark_mode_on",false)) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    // With FOLLOW_SYSTEM, the recreated fragment takes the NIGHT_YES or NIGHT_NO
                    // branch of onCreate from the system configuration alone.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                getActivity().recreate();
                return true;
            }
        });

        // The key must name a SwitchPreference in the XML, or the cast fails.
        final SwitchPreference darkModePreference = (SwitchPreference) findPreference("dark_mode_on");
        darkModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value requests night mode when switched on and the system's mode when
                // switched off. Unlike the color listener, this one does not recreate the activity.
                if((Boolean) newValue) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
                // Returning true stores the new boolean under dark_mode_on, which the color
                // listener and the next onCreate read.
                return true;
            }
        });
    }
}
