/*
 * Runs a flash-training screen for an opening repertoire as the view side of a presenter contract:
 * board touches, button clicks and lifecycle events go to a FlashTrainingController, which pushes
 * back board state, cue text, result history, position tags, ECO info and arrows to draw. onCreate
 * attaches the presenter, reads preferences, adds the board fragment, and starts a text-to-speech
 * data check whose result builds the TextToSpeech engine. It then loads from the intent or
 * restores saved state, and posts a layout pass that sizes a square board frame and computes
 * square centers. Those centers, boardWidth, boardHeight and squareSize are shared with the inner
 * BoardOverlayView, which showBestMoveHighlights rebuilds to draw hint arrows, marker arrows, a
 * selection circle and crosshair. Position tag text is read aloud when it changes, subject to the
 * read-comments and sound preferences.
 */
package com.talvazo.chessrepertoiretrainer.ui.flashtraining;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.chessboard.ChessBoardFragment;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.R2;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import model.OpeningMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contract.FlashTrainingController;
import contract.FlashTrainingView;

public class FlashTrainingActivity extends BaseActivity implements FlashTrainingView,
        TextToSpeech.OnInitListener {
	
    /**
     * Bound by ButterKnife.bind in onCreate, after setContentView; every one of these is null
     * before that call, so no view method may touch them earlier.
     */
    @BindView(R2.id.training_layout) LinearLayout trainingLayout;
    @BindView(R2.id.chess_board_and_moves_frame) FrameLayout chessBoardAndMovesFrame;
	@BindView(R2.id.move_score_text_view) TextView moveScoreTextView;
	@BindView(R2.id.chess_board_frame) FrameLayout chessBoardFrame;
	@BindView(R2.id.moves_frame) FrameLayout movesFrame;
	@BindView(R2.id.cue_text_view) TextView cueTextView;
    @BindView(R2.id.training_panel_layout) LinearLayout trainingPanelLayout;
    /**
     * The five result slots filled by setResultBackgrounds, with the newest result in slot 1 and
     * older ones to the right.
     */
    @BindView(R2.id.result_1_text_view) TextView result1TextView;
    @BindView(R2.id.result_2_text_view) TextView result2TextView;
    @BindView(R2.id.result_3_text_view) TextView result3TextView;
    @BindView(R2.id.result_4_text_view) TextView result4TextView;
    @BindView(R2.id.result_5_text_view) TextView result5TextView;
    @BindView(R2.id.checkmark_button) ImageButton checkmarkButton;
    @BindView(R2.id.position_tag_text_view) TextView positionTagTextView;
    @BindView(R2.id.scroll_view_tag) ScrollView scrollViewTag;
    @BindView(R2.id.max_depth_button) Button maxDepthButton;
    @BindView(R2.id.favorite_button) ImageButton favoriteButton;
    @BindView(R2.id.help_button) ImageButton helpButton;
    @BindView(R2.id.eco_code) TextView ecoCode;
    @BindView(R2.id.eco_name) TextView ecoName;

    /**
     * Created and placed into movesFragmentFrame in onCreate; updateBoard hands all board drawing
     * to it.
     */
    private ChessBoardFragment movesFragment;
    /**
     * Holds 64 Point centers in pixels relative to the board frame, indexed by tile; it stays null
     * until the posted layout runnable in onCreate runs, which is why showBestMoveHighlights
     * checks it before building an overlay.
     */
    private ArrayList squareCenters;
    private Animation fadeAnimation = new AlphaAnimation(0,1);
    /**
     * Created only in onActivityResult once the voice data check passes, so it can still be null
     * while comments are requested; speakText's catch and onDestroy's null check cover that case.
     */
    private TextToSpeech tts;
    private String systemLanguage = Locale.getDefault().getLanguage();
    private int boardWidth;
    private int boardHeight;
    /**
     * Set to boardWidth / 8 by createSquareCenters and passed to the presenter with each touch, so
     * touches before the layout pass report a size of 0.
     */
    private int squareSize;
    /**
     * Request code given to startActivityForResult for the TTS data check and matched again in
     * onActivityResult.
     */
    private int ttsRequestCode = 0;
    /**
     * Set by the presenter through setCommentLanguage; while null, configureTtsLanguage skips
     * straight to the device locale chain.
     */
    private String commentLanguage = null;
    private boolean darkMode;
    /**
     * Last tag text that was handed to speakText, so redrawing the same position does not read the
     * same comment again.
     */
    private String lastPositionTag = "";
    private boolean soundOn;
    private boolean readCommentsOn;
    /**
     * Read once in onCreate; onDraw of the overlay consults it each time to decide whether the
     * crosshair is painted.
     */
    private boolean crosshairOn;
    /**
     * Only the most recent overlay, replaced on every showBestMoveHighlights call after the frame
     * is emptied.
     */
    private BoardOverlayView boardView;

    FlashTrainingController presenter;
    private FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Maps tile index i to column i % 8 and row i / 8 from the top-left corner. Example:
     * boardWidth 800 gives squareSize 100, and i = 10 becomes file 2, rank 1, centered at (250,
     * 150). Integer division drops any remainder, so an 803 px board still uses 100 px squares.
     */
    private ArrayList createSquareCenters() {
        ArrayList centers = new ArrayList();
        // Refreshes squareSize here so it always matches the boardWidth these centers are built
        // from.
        squareSize = boardWidth/8;
        for (int i = 0; i < 64; i++) {
            int file = i%8;
            int rank = (i - file)/8;

            Point p = new Point();
            p.x = (file * squareSize + squareSize/2);
            p.y = (rank * squareSize + squareSize/2);
            centers.add(p);

        }
        return centers;
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY; checking first
     * keeps startActivityForResult from failing on devices with no TTS check activity.
     */
    private boolean isIntentHandled(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Picks a speech locale by trying candidates in order and setting the first one whose
     * availability equals the exact status tested: comment language with device country, comment
     * language alone, device locale, device language, then English. Without a comment language
     * only the last three are tried. Example: comment language "de" on an en_US device tries
     * de_US, then de, then en_US, then en, then English. When none match the engine's own default
     * stays in place.
     */
    private void configureTtsLanguage() {
        // Language-only locale, dropping the country part of the device default.
        Locale myPhoneLanguage = new Locale(Locale.getDefault().getLanguage());
        Log.v("CRT", "myPhoneLanguage= " + myPhoneLanguage);
        Locale myPhoneLocaleLanguage = Locale.getDefault();
        Log.v("CRT", "myPhoneLocaleLanguage= " + myPhoneLocaleLanguage);

        if (tts != null) {
            if (commentLanguage != null) {
                Locale myCommentLanguage = new Locale(commentLanguage);
                Log.v("CRT", "myCommentLanguage= " + myCommentLanguage);
                // Pairs the comment language with the device country, so this candidate needs a
                // country-level voice.
                Locale myCommentLocaleLanguage = new Locale(commentLanguage, Locale.getDefault().getCountry());
                Log.v("CRT", "myCommentLocaleLanguage= " + myCommentLocaleLanguage);

                if (tts.isLanguageAvailable(myCommentLocaleLanguage) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    tts.setLanguage(myCommentLocaleLanguage);
                    Log.v("CRT", "setting my comment detected locale language");
                }
                else if (tts.isLanguageAvailable(myCommentLanguage) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(myCommentLanguage);
                    Log.v("CRT", "setting my comment detected language");
                }
                else if (tts.isLanguageAvailable(myPhoneLocaleLanguage) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    tts.setLanguage(myPhoneLocaleLanguage);
                    Log.v("CRT", "setting my phone locale language");
                }
                else if (tts.isLanguageAvailable(myPhoneLanguage) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(myPhoneLanguage);
                    Log.v("CRT", "setting my phone language");
                }
                else if (tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    Log.v("CRT", "setting US language");
                }
                else {
                    Log.v("CRT", "nothing available!");
                }
            }
            else {
                if (tts.isLanguageAvailable(myPhoneLocaleLanguage) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    tts.setLanguage(myPhoneLocaleLanguage);
                    Log.v("CRT", "setting my phone locale language");
                }
                else if (tts.isLanguageAvailable(myPhoneLanguage) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(myPhoneLanguage);
                    Log.v("CRT", "setting my phone language");
                }
                else if (tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    Log.v("CRT", "setting US language");
                }
                else {
                    Log.v("CRT", "nothing available!");
                }
            }
        }
        else {
            Log.v("CRT", "myTTS is null! not settign language");
        }
    }

    /**
     * Disabled checkmark is dimmed to image alpha 205 of 255 in dark mode and 50 in light mode.
     */
    public void disableCheckmark() {
        checkmarkButton.setEnabled(false);
        if (darkMode) {
            checkmarkButton.setImageAlpha(205);}
        else {checkmarkButton.setImageAlpha(50);}
    }

    public void enableCheckmark() {
        checkmarkButton.setEnabled(true);
        checkmarkButton.setImageAlpha(255);
    }

    @Override
    public void setResultBackgrounds(String results) {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.whiteTileColor, outValue, true);
        int xmlColor = outValue.data;
        result1TextView.setBackgroundColor(xmlColor);
        result2TextView.setBackgroundColor(xmlColor);
        result3TextView.setBackgroundColor(xmlColor);
        result4TextView.setBackgroundColor(xmlColor);
        result5TextView.setBackgroundColor(xmlColor);

        if (results != null) {
            StringBuilder resultText = new StringBuilder(results);
            int i = 0;
            String lastChar;
            while (resultText.length() > 0) {
                i++;
                switch (i){
                    case 1:
                        lastChar = resultText.substring(resultText.length()-1, resultText.length());
                        if (lastChar.equals("p")) {
                            result1TextView.setBackgroundColor(getResources().getColor(R.color.green_answer));
                        }
                        else {
                            result1TextView.setBackgroundColor(getResources().getColor(R.color.red_answer));
                        }
                        break;
                    case 2:
                        lastChar = resultText.substring(resultText.length()-1, resultText.length());
                        if (lastChar.equals("p")) {
                            result2TextView.setBackgroundColor(getResources().getColor(R.color.green_answer));
                        }
                        else {
                            result2TextView.setBackgroundColor(getResources().getColor(R.color.red_answer));
                        }
                        break;
                    case 3:
                        lastChar = resultText.substring(resultText.length()-1, resultText.length());
                        if (lastChar.equals("p")) {
                            result3TextView.setBackgroundColor(getResources().getColor(R.color.green_answer));
                        }
                        else {
                            result3TextView.setBackgroundColor(getResources().getColor(R.color.red_answer));
                        }
                        break;
                    case 4:
                        lastChar = resultText.substring(resultText.length()-1, resultText.length());
                        if (lastChar.equals("p")) {
                            result4TextView.setBackgroundColor(getResources().getColor(R.color.green_answer));
                        }
                        else {
                            result4TextView.setBackgroundColor(getResources().getColor(R.color.red_answer));
                        }
                        break;
                    case 5:
                        lastChar = resultText.substring(resultText.length()-1, resultText.length());
                        if (lastChar.equals("p")) {
                            result5TextView.setBackgroundColor(getResources().getColor(R.color.green_answer));
                        }
                        else {
                            result5TextView.setBackgroundColor(getResources().getColor(R.color.red_answer));
                        }
                        break;
                }
                // Dropping the last character both moves to the next older result and ends the
                // loop once the string is empty.
                resultText.setLength(resultText.length()-1);//cursor at end always
            }
        }
    }
	
    /**
     * Speaks only when both the read-comments and sound preferences are on. QUEUE_FLUSH discards
     * anything still queued, so passing an empty string, as onPause does, cuts off speech in
     * progress. Any exception, including a call while the engine is still null, is only logged.
     */
    public void speakText(String toSpeak) {
        if (readCommentsOn && soundOn) {
            try {
                tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
            }catch (Exception e) {
                Log.v("CRT", "TextToSpeech not ready...");
            }
        }
    }

    public void setMaxDepthText(String text){
        maxDepthButton.setText(text);
    }

    @Override
    public void updateFavoriteButton() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorControlNormal, typedValue, true);
        int colorSecondary = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorControlNormal}).getColor(0, Color.WHITE);
        favoriteButton.setColorFilter(colorSecondary);
        if (darkMode) {
            favoriteButton.setImageAlpha(255);
        }
        else {
            favoriteButton.setImageAlpha(255);
        }
    }

    @Override
    public void onBoardTouch(int tile, MotionEvent motionEvent) {
        presenter.onTileTouched(tile, squareSize, motionEvent);
    }

    @Override
    public void onSquareSelected(int tile) {
        presenter.onTileClicked(tile);
    }

    @Override
    public void closeActivity() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void setPositionTag(String tag) {
        positionTagTextView.setTypeface(positionTagTextView.getTypeface(), Typeface.BOLD_ITALIC);
        disableCheckmark();
        if (tag != null) {
            String cslTag = "";
            // The lazy .*? stops at the first closing bracket, so only that one annotation is
            // captured.
            Matcher cslMatcher = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]").matcher(tag);
            if (cslMatcher.find()) {
                cslTag = cslMatcher.group();
            }

            String calTag = "";
            Matcher calMatcher = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]").matcher(tag);
            if (calMatcher.find()) {
                calTag = calMatcher.group();
            }

            // replace removes every literal copy of the captured annotation text, not just the
            // first match.
            String newTagText = tag.replace(cslTag, "").replace(calTag, "").trim();
            positionTagTextView.setText(newTagText);
            // Speech is tied to a change in text, not to each call.
            if (!newTagText.equals(lastPositionTag)) {
                lastPositionTag = newTagText;
                speakText(newTagText);
            }
            // A remainder that is only whitespace counts as empty: the tag area takes the theme's
            // tile font background and the checkmark stays disabled.
            if (tag.replace(cslTag, "").replace(calTag, "").trim().replaceAll("\\s", "").equals("")) {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.whiteTileFontBackgroundColor, typedValue, true);
                int colorSecondary = typedValue.data;
                positionTagTextView.setBackgroundColor(colorSecondary);
                scrollViewTag.setBackgroundColor(colorSecondary);
            }
            else {
                enableCheckmark();

            }
             }
        else {
            // A null tag clears the text and background but leaves lastPositionTag as it was, so
            // the same tag coming back after a null is not read again.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.whiteTileFontBackgroundColor, typedValue, true);
            int colorSecondary = typedValue.data;
            positionTagTextView.setBackgroundColor(colorSecondary);
            scrollViewTag.setBackgroundColor(colorSecondary);
            positionTagTextView.setText("");
        }

        positionTagTextView.setSelected(true);
    }

    @Override
    public void updateBoard(Boolean flipped, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkTile, ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles) {
        movesFragment.drawBoard(flipped, board,selectedTiles, legalTiles, checkTile,  greenTiles, yellowTiles, redTiles);
    }

    @Override
    public void setFavoriteActive() {
        favoriteButton.setColorFilter(getResources().getColor(R.color.no_answer));
        favoriteButton.setImageAlpha(255);
    }

    @Override
    public void setEcoInfo(String ecoCodeString, String ecoNameString) {
        ecoCode.setText(ecoCodeString);
        ecoName.setText(ecoNameString);
        ecoName.setSelected(true);
    }

    @Override
    public Context getAppContext(){
        return getApplicationContext();
    }

    @Override
    public void setCommentLanguage(String languageCode) {
        commentLanguage = languageCode;
        Log.v("CRT", "Language Locale: " + commentLanguage);
    }

    @Override
    public void onSquareLongPressed(int tile) {
        presenter.copyFenToClipboard();
    }

    @Override
    public void showBestMoveHighlights(OpeningMove helperMove, OpeningMove secondHelperMove, Boolean showSecondMoveArrow, Boolean blackOnBottom,
                          ArrayList greenArrows, ArrayList yellowArrows,  ArrayList redArrows, int selectedTile) {
        if (!showSecondMoveArrow) {secondHelperMove = null;}
        movesFrame.removeAllViews();

            // Without the squareCenters check, a call arriving before the posted layout pass would
            // fail inside the overlay constructor on a null list.
            if ((helperMove != null || secondHelperMove != null || greenArrows.size() > 0 || yellowArrows.size() > 0 || redArrows.size() > 0 || selectedTile != -1)
                    && squareCenters != null) { //initiation order
                boardView = new BoardOverlayView(movesFrame.getContext(), helperMove, secondHelperMove,
                        blackOnBottom, greenArrows, yellowArrows, redArrows, selectedTile);
                movesFrame.addView(boardView);
            }
    }

    @Override
    public void showFenCopiedToast() {
        // The toast is shown only while the decor view is shown, so a call arriving after the
        // screen has left view shows nothing.
        Toast fenCopiedToast = Toast.makeText(this, R.string.maxDepthNoSmartPhoneAlert, Toast.LENGTH_SHORT);
        fenCopiedToast.setGravity(Gravity.CENTER, 0, 0); //x y coordinates...
        boolean isDisplayed = getWindow().getDecorView().getRootView().isShown();  //make sure activity is showing.
        if (isDisplayed) {fenCopiedToast.show();}
    }
	
    @Override
    public void setCueText(String cueString, int cueTextColor) {
        cueTextView.setText(cueString);
        cueTextView.setTextColor(cueTextColor);
        cueTextView.setSelected(true);
    }

    @Override
    public void disableHelpButton(){
        // Tints the help icon with a color derived from the theme with white as fallback, disables
        // it, and dims it to alpha 125 in dark mode or 50 in light mode.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int colorSecondary = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorControlNormal}).getColor(0, Color.WHITE);
        helpButton.setColorFilter(colorSecondary);
        helpButton.setEnabled(false);
        if (darkMode) {
            helpButton.setImageAlpha(125); }
        else {helpButton.setImageAlpha(50);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ttsRequestCode) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
                Log.v("CRT", "voice data pass");
            }
            else {
                Intent installIntent = new Intent();
                try {
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent); //install Data
                    Log.v("CRT", "oops, no voice data, trying to install it now!");
                }catch (Exception e) {
                    readCommentsOn = false;
                    Log.v("CRT", "oops! The function is not available in your device.");
                }
            }
        }
    }

    @OnClick(R2.id.max_depth_button)
    public void onMaxButtonClick() {
        presenter.onMaxDepthClicked();
    }

    @Override
    public void onBackPressed() {
        presenter.closeTraining();
    }

@OnClick(R2.id.checkmark_button)
public void onCheckmarkButtonClick() {presenter.cancelDelay();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.attachView(this);

        setContentView(R.layout.flash_training_activity);
        ButterKnife.bind(this);

        // Preference defaults: light theme, crosshair on, comment reading on, sound on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FlashTrainingActivity.this);
        boolean themeIsDark = (prefs.getBoolean("dark_mode_on", false));
        crosshairOn = (prefs.getBoolean("crosshair_on", true));
        readCommentsOn = prefs.getBoolean("read_comments_on", true);
        soundOn = prefs.getBoolean("sound_on", true);

        // If the system is not in night mode but the preference asks for dark, night mode is
        // forced as the app default and darkMode is set. System night mode always sets darkMode.
        // Any other night-mode value matches neither case and leaves darkMode false.
        int currentNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                if (themeIsDark) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    darkMode = true;
                }
                else {darkMode = false;}         // Night mode is not active, we're using the light theme
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                darkMode = true;
                break;     // Night mode is active, we're using dark theme
        }
        // On a fresh instance this field is null, so a new ChessBoardFragment replaces whatever
        // occupies movesFragmentFrame.
        if (movesFragment == null) {
            movesFragment = new ChessBoardFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.movesFragmentFrame, movesFragment)
                    .commit();
        }
        // Resolves the theme's colorControlNormal with white as fallback and tints each compound
        // drawable of the max depth button; SRC_ATOP keeps each drawable's shape and transparency
        // while replacing its color.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorControlNormal, typedValue, true);
        int colorSecondary = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorControlNormal}).getColor(0, Color.WHITE);
        for (Drawable drawable : maxDepthButton.getCompoundDrawablesRelative()) {
            if (drawable != null) { drawable.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_ATOP); }
        }

        // When no activity can run the TTS data check, comment reading is switched off and the
        // engine is never created.
        Intent checkIntent = new Intent();//intent to check for TTS data
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

        if (isIntentHandled(checkIntent)) {
            startActivityForResult(checkIntent, ttsRequestCode);
        }
        else {readCommentsOn = false;}

        // A first launch reads its setup from the starting intent; a recreated screen restores the
        // bundle the presenter filled in onSaveInstanceState.
        if (savedInstanceState == null) {
            presenter.loadFromIntent(getIntent());
        }
        else {presenter.restoreState(savedInstanceState);}

        // Posted so it runs after the first layout, when the window's visible frame and the
        // content view's top are known.
        trainingPanelLayout.post(new Runnable() {
            @Override
            public void run() {
                Rect rectangle= new Rect();
                Window window= getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int statusBarHeight= rectangle.top;
                int contentViewTop=
                        window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                float aspectRatio = 1f;

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int displayHeight = metrics.heightPixels;
                int displayWidth = metrics.widthPixels;
                int localBoardHeight = 0;
                // aspectRatio is always long side over short side. In landscape the board fits the
                // height left after the content top and status bar; in portrait it takes the full
                // display width.
                if ( displayHeight <= displayWidth)  {
                    aspectRatio = (((float) displayWidth/ (float) displayHeight));  //aspect ratio
                    localBoardHeight = displayHeight - (contentViewTop + statusBarHeight);
                } else {
                    aspectRatio = (((float) displayHeight/ (float) displayWidth)); //aspect ratio
                    localBoardHeight = displayWidth;
                }

                ViewGroup.LayoutParams params = chessBoardAndMovesFrame.getLayoutParams();
                // Starts at the base size minus 8 dp, then squarer screens shrink it further, each
                // later test overriding the earlier one. Example: a 2048 by 1536 portrait display
                // has ratio 1.33, which passes all three tests, so the side becomes 1536 times
                // 0.79, or 1213 px. A 1920 by 1080 display at density 3 has ratio 1.78, so the
                // side is 1080 minus 24, or 1056 px.
                params.height = (int)(localBoardHeight - (8 * getResources().getDisplayMetrics().density));
                if (aspectRatio < 1.75f) {
                    params.height = (int)(localBoardHeight * .85);}
                if (aspectRatio < 1.66f){
                    params.height = (int)(localBoardHeight * .82);}
                if (aspectRatio < 1.54f){
                    params.height = (int)(localBoardHeight * .79);}
                boardHeight = params.height;
                // Width goes through the same steps as height, so the board frame comes out
                // square.
                params.width = (int)(localBoardHeight - (8 * getResources().getDisplayMetrics().density));
                if (aspectRatio < 1.75f) {
                    params.width = (int)(localBoardHeight * .85);}
                if (aspectRatio < 1.66f){
                    params.width = (int)(localBoardHeight * .82);}
                if (aspectRatio < 1.54f){
                    params.width = (int)(localBoardHeight * .79);}
                boardWidth = params.width;
                chessBoardAndMovesFrame.setLayoutParams(params);
                // Built only after boardWidth is set, since the centers and squareSize derive from
                // it.
                squareCenters = createSquareCenters();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        presenter.destroy();
    }

    @OnClick(R2.id.favorite_button)
    public void onFavoriteButtonClick() {
        presenter.toggleFavorite();
    }

    @OnClick(R2.id.help_button)
    public void onHelpButtonClick() {
        presenter.revealBestMove();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            configureTtsLanguage();
        }
        else if (status == TextToSpeech.ERROR ) {
            Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        speakText("");
        presenter.suppressSound();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        presenter.refreshBoardView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        presenter.allowSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.resumeSound();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    public void setMoveScore(String score, int color) {
        moveScoreTextView.setText(score);
        moveScoreTextView.setBackgroundColor(color);
    }

    @Override
    public void showNoMoreToast() {
        Toast noMoreToast = Toast.makeText(this, R.string.noMoreAlert, Toast.LENGTH_SHORT);
        noMoreToast.setGravity(Gravity.CENTER, 0, 0); //x y coordinates...
        boolean isDisplayed = getWindow().getDecorView().getRootView().isShown();  //make sure activity is showing.
        if (isDisplayed) {noMoreToast.show();}
    }

    @Override
    public void enableHelpButton() {
        helpButton.setEnabled(true);
        helpButton.setImageAlpha(255);
        helpButton.setColorFilter(getResources().getColor(R.color.no_answer));
    }

    /**
     * Transparent layer drawn over the board that shows hint arrows, marker arrows and the
     * selected square. It is built fresh for every showBestMoveHighlights call from the square geometry
     * computed after layout.
     */
    private class BoardOverlayView extends View {

        /**
         * Each marker list holds ShapeDrawables in pairs, the line first and then its arrow head,
         * in the order onDraw paints them.
         */
        private ArrayList greenArrows;
        private ArrayList yellowArrows;
        private ArrayList redArrows;
        private int strokeUnit;
        /**
         * Each single drawable stays null when its feature is absent, and onDraw skips nulls.
         */
        private ShapeDrawable selectionCircle;
        private ShapeDrawable crosshairLines;
        private ShapeDrawable secondMoveArrow;
        private ShapeDrawable secondMoveArrowHead;
        private ShapeDrawable firstMoveArrow;
        private ShapeDrawable firstMoveArrowHead;
        private Paint firstMovePaint;
        private Paint secondMovePaint;
        private Path firstMovePath;
        private Path secondMovePath;

        /**
         * Builds every drawable up front so onDraw only paints. Tile indices go through
         * squareCenters directly, or through 63 minus the index when black is at the bottom, which
         * rotates the board by half a turn. Example: marker [52, 36] runs between centers 52 and
         * 36 normally, and between 11 and 27 when flipped. Marker entries must be Integers from 0
         * to 63, or the casts or list lookups throw.
         */
        public BoardOverlayView(Context context, OpeningMove firstMove, OpeningMove secondMove, Boolean blackOnBottom,
                                ArrayList greenMarkers, ArrayList yellowMarkers,  ArrayList redMarkers, int selectedTile) {
            super(context);
            greenArrows = new ArrayList();
            yellowArrows = new ArrayList();
            redArrows = new ArrayList();
            strokeUnit = boardWidth/64; //units used for arrow sizes
            firstMoveArrow = null;
            firstMoveArrowHead = null;
            secondMoveArrow = null;
            secondMoveArrowHead = null;

            if (greenMarkers.size() > 0) {
                for (Object o : greenMarkers) {
                    ArrayList marker = (ArrayList) o;
                    //create paint to draw arrows
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit * 2);
                    //create path to draw lines with
                    Path  linePath = new Path();
                    int sourceX;
                    int sourceY;
                    int destinationX;
                    int destinationY;
                    if (blackOnBottom) { //start at other end of board
                        sourceX = ((Point)squareCenters.get(63-(int)marker.get(0))).x;
                        sourceY = ((Point)squareCenters.get(63-(int)marker.get(0))).y;
                        destinationX = ((Point)squareCenters.get(63-(int)marker.get(1))).x;
                        destinationY = ((Point)squareCenters.get(63-(int)marker.get(1))).y;
                    }
                    else {
                        sourceX = ((Point)squareCenters.get((int)marker.get(0))).x;
                        sourceY = ((Point)squareCenters.get((int)marker.get(0))).y;
                        destinationX = ((Point)squareCenters.get((int)marker.get(1))).x;
                        destinationY = ((Point)squareCenters.get((int)marker.get(1))).y;
                    }
                    // Each marker group takes its own color resource, drawn at alpha 140 so the
                    // board shows through.
                    paint.setColor(getResources().getColor(R.color.eventTextColor));
                    paint.setAlpha(140);
                    //make the path/line from start to finish points
                    linePath.moveTo(sourceX, sourceY);
                    linePath.lineTo(destinationX, destinationY);

                    // Giving the PathShape a standard size equal to its bounds maps path
                    // coordinates one to one onto overlay pixels.
                    PathShape pathShape = new PathShape(linePath, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);
                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    greenArrows.add(lineShape);

                    //now create drawable path for arrow head
                    Path pathArrowHead = createArrowPath(strokeUnit * 3, paint, sourceX, sourceY, destinationX, destinationY);
                    pathShape = new PathShape(pathArrowHead, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    greenArrows.add(headShape);
                }
            }

            if (yellowMarkers.size() > 0) {
                for (Object o : yellowMarkers) {
                    ArrayList marker = (ArrayList) o;
                    //create paint to draw arrows
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit*2);
                    //create path to draw lines with
                    Path  linePath = new Path();

                    int sourceX;
                    int sourceY;
                    int destinationX;
                    int destinationY;
                    if (blackOnBottom) { //start at other end of board
                        sourceX = ((Point)squareCenters.get(63-(int)marker.get(0))).x;
                        sourceY = ((Point)squareCenters.get(63-(int)marker.get(0))).y;
                        destinationX = ((Point)squareCenters.get(63-(int)marker.get(1))).x;
                        destinationY = ((Point)squareCenters.get(63-(int)marker.get(1))).y;
                    }
                    else {
                        sourceX = ((Point)squareCenters.get((int)marker.get(0))).x;
                        sourceY = ((Point)squareCenters.get((int)marker.get(0))).y;
                        destinationX = ((Point)squareCenters.get((int)marker.get(1))).x;
                        destinationY = ((Point)squareCenters.get((int)marker.get(1))).y;
                    }
                    paint.setColor(getResources().getColor(R.color.blackTileFontBackgroundColor));
                    paint.setAlpha(140);
                    //make the path/line from start to finish points
                    linePath.moveTo(sourceX, sourceY);
                    linePath.lineTo(destinationX, destinationY);

                    PathShape pathShape = new PathShape(linePath, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);
                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    yellowArrows.add(lineShape);

                    //now create drawable path for arrow head
                    Path pathArrowHead = createArrowPath(strokeUnit*3, paint, sourceX, sourceY, destinationX, destinationY);

                    pathShape = new PathShape(pathArrowHead, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    yellowArrows.add(headShape);
                }
            }

            if (redMarkers.size() > 0) {
                for (Object o : redMarkers) {
                    ArrayList marker = (ArrayList) o;

                    //create paint to draw arrows
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit*2);
                    //create path to draw lines with
                    Path  linePath = new Path();

                    int sourceX;
                    int sourceY;
                    int destinationX;
                    int destinationY;
                    if (blackOnBottom){ //start at other end of board
                        sourceX = ((Point)squareCenters.get(63-(int)marker.get(0))).x;
                        sourceY = ((Point)squareCenters.get(63-(int)marker.get(0))).y;
                        destinationX = ((Point)squareCenters.get(63-(int)marker.get(1))).x;
                        destinationY = ((Point)squareCenters.get(63-(int)marker.get(1))).y;
                    }
                    else {
                        sourceX = ((Point) squareCenters.get((int) marker.get(0))).x;
                        sourceY = ((Point) squareCenters.get((int) marker.get(0))).y;
                        destinationX = ((Point) squareCenters.get((int) marker.get(1))).x;
                        destinationY = ((Point) squareCenters.get((int) marker.get(1))).y;
                    }
                    paint.setColor(getResources().getColor(R.color.acceptVariationTextColor));
                    paint.setAlpha(140);
                    //make the path/line from start to finish points
                    linePath.moveTo(sourceX, sourceY);
                    linePath.lineTo(destinationX, destinationY);

                    PathShape pathShape = new PathShape(linePath, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);
                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    redArrows.add(lineShape);

                    //now create drawable path for arrow head
                    Path pathArrowHead = createArrowPath(strokeUnit*3, paint, sourceX, sourceY, destinationX, destinationY);

                    pathShape = new PathShape(pathArrowHead, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    redArrows.add(headShape);
                }
            }

            // The selection circle is centered on the tile with a radius of one full square, so
            // its diameter spans two squares.
            if (selectedTile != -1) {
                //create paint for selection circle
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth( 1);
                //create path to draw lines with
                Path  circlePath = new Path();
                int x;
                int y;
                if (blackOnBottom) { //start at other end of board
                    x = ((Point)squareCenters.get(63-selectedTile)).x;
                    y = ((Point)squareCenters.get(63-selectedTile)).y;
                }
                else {
                    x = ((Point)squareCenters.get(selectedTile)).x;
                    y = ((Point)squareCenters.get(selectedTile)).y;
                }
                int radius = squareSize;
                paint.setColor(getResources().getColor(R.color.illegalMoveTileColor));
                paint.setAlpha(125);
                circlePath.addArc(x-radius, y-radius, x+radius, y+radius, 0.0f, 360.0f);
                circlePath.moveTo(x, y);
                PathShape pathShape = new PathShape(circlePath, boardWidth, boardHeight);
                selectionCircle = new ShapeDrawable(pathShape);
                selectionCircle.getPaint().set(paint);
                selectionCircle.setBounds(0,0, boardWidth, boardHeight);

                // The crosshair has short segments of 1.5 squares each way plus lines reaching two
                // board widths and heights past the center, so they cross the whole overlay
                // wherever the tile is; the canvas clips the excess.
                Paint linesPaint = new Paint();
                linesPaint.setStyle(Paint.Style.STROKE);
                linesPaint.setStrokeWidth(strokeUnit / 2);
                linesPaint.setColor(getResources().getColor(R.color.colorPrimaryLight));
                linesPaint.setAlpha(255);
                Path  linesPath = new Path();
                linesPath.moveTo((float) (x-(1.5*squareSize)), y);
                linesPath.lineTo((float) (x+(1.5*squareSize)), y);
                linesPath.moveTo(x, (float) (y-(1.5 * squareSize)));
                linesPath.lineTo(x, (float) (y+(1.5 * squareSize)));
                //draw other half
                linesPath.moveTo((float) (x-(2*boardWidth)), y);
                linesPath.lineTo((float) (x+(2*boardWidth)), y);
                linesPath.moveTo(x, (float) (y-(2 * boardHeight)));
                linesPath.lineTo(x, (float) (y+(2 * boardHeight)));

                PathShape linesShape = new PathShape(linesPath, boardWidth, boardHeight);
                crosshairLines = new ShapeDrawable(linesShape);
                crosshairLines.getPaint().set(linesPaint);
                crosshairLines.setBounds(0,0, boardWidth, boardHeight);
            }

            //draw the first and second move arrows
            if (firstMove != null) {
                firstMovePaint = new Paint();
                firstMovePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                firstMovePaint.setStrokeWidth(strokeUnit);
                firstMovePath = new Path();

                int sourceX;
                int sourceY;
                int destinationX;
                int destinationY;
                if (blackOnBottom) { //start at other end of board
                    sourceX = ((Point)squareCenters.get(63- firstMove.tileCoordinateSource)).x;
                    sourceY = ((Point)squareCenters.get(63- firstMove.tileCoordinateSource)).y;
                    destinationX = ((Point)squareCenters.get(63- firstMove.tileCoordinateDestination)).x;
                    destinationY = ((Point)squareCenters.get(63- firstMove.tileCoordinateDestination)).y;
                }
                else {
                    sourceX = ((Point) squareCenters.get(firstMove.tileCoordinateSource)).x;
                    sourceY = ((Point) squareCenters.get(firstMove.tileCoordinateSource)).y;
                    destinationX = ((Point) squareCenters.get(firstMove.tileCoordinateDestination)).x;
                    destinationY = ((Point) squareCenters.get(firstMove.tileCoordinateDestination)).y;
                }

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.mainBackgroundColor, typedValue, true);
                firstMovePaint.setColor(typedValue.data);
                firstMovePaint.setAlpha(150);
                //make the path/line from start to finish points
                firstMovePath.moveTo(sourceX, sourceY);
                firstMovePath.lineTo(destinationX, destinationY);

                PathShape linePathShape = new PathShape(firstMovePath, boardWidth, boardHeight);
                firstMoveArrow = new ShapeDrawable(linePathShape);
                firstMoveArrow.getPaint().set(firstMovePaint);
                firstMoveArrow.setBounds(0, 0, boardWidth, boardHeight);

                //now create drawable path for arrow head
                firstMovePath = createArrowPath(strokeUnit*3, firstMovePaint, sourceX, sourceY, destinationX, destinationY);
                PathShape headPathShape = new PathShape(firstMovePath, boardWidth, boardHeight);

                firstMoveArrowHead = new ShapeDrawable(headPathShape);
                firstMoveArrowHead.getPaint().set(firstMovePaint);
                firstMoveArrowHead.setBounds(0, 0, boardWidth, boardHeight);
            }

            // The second hint arrow is built like the first but colored from solidBackgroundColor.
            if (secondMove != null) {
                secondMovePaint = new Paint();
                secondMovePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                secondMovePaint.setStrokeWidth(strokeUnit);
                secondMovePath = new Path();

                int sourceX;
                int sourceY;
                int destinationX;
                int destinationY;
                if (blackOnBottom) { //start at other end of board
                    sourceX = ((Point)squareCenters.get(63- secondMove.tileCoordinateSource)).x;
                    sourceY = ((Point)squareCenters.get(63- secondMove.tileCoordinateSource)).y;
                    destinationX = ((Point)squareCenters.get(63- secondMove.tileCoordinateDestination)).x;
                    destinationY = ((Point)squareCenters.get(63- secondMove.tileCoordinateDestination)).y;
                }
                else {
                    sourceX = ((Point) squareCenters.get(secondMove.tileCoordinateSource)).x;
                    sourceY = ((Point) squareCenters.get(secondMove.tileCoordinateSource)).y;
                    destinationX = ((Point) squareCenters.get(secondMove.tileCoordinateDestination)).x;
                    destinationY = ((Point) squareCenters.get(secondMove.tileCoordinateDestination)).y;
                }

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.solidBackgroundColor, typedValue, true);
                secondMovePaint.setColor(typedValue.data);
                secondMovePaint.setAlpha(150);
                //make the path/line from start to finish points
                secondMovePath.moveTo(sourceX, sourceY);
                secondMovePath.lineTo(destinationX, destinationY);

                PathShape linePathShape = new PathShape(secondMovePath, boardWidth, boardHeight);
                secondMoveArrow = new ShapeDrawable(linePathShape);
                secondMoveArrow.getPaint().set(secondMovePaint);
                secondMoveArrow.setBounds(0, 0, boardWidth, boardHeight);

                //now create drawable path for arrow head
                secondMovePath = createArrowPath(strokeUnit*3, secondMovePaint, sourceX, sourceY, destinationX, destinationY);
                PathShape headPathShape = new PathShape(secondMovePath, boardWidth, boardHeight);

                secondMoveArrowHead = new ShapeDrawable(headPathShape);
                secondMoveArrowHead.getPaint().set(secondMovePaint);
                secondMoveArrowHead.setBounds(0, 0, boardWidth, boardHeight);
            }

        }

        /**
         * Returns a closed triangle with its tip at the end point and two base corners arrowLength
         * back along the shaft, turned 25 degrees each side of it, for a 50 degree opening.
         * Example: from (50, 50) to (250, 50) with length 36, the angle is 0 and the corners land
         * near (217.4, 65.2) and (217.4, 34.8).
         */
        private Path createArrowPath(int arrowLength, Paint paint, float startX, float startY, float endX, float endY) {
            float angle = (float) Math.atan2(endY - startY, endX - startX); // get angle
            Path pathArrowHead = new Path();
            pathArrowHead.setFillType(Path.FillType.EVEN_ODD);
            pathArrowHead.moveTo(endX, endY); //the tip
            int arrowAngle = 50;
            float length = arrowLength;
            float rad = (float) (arrowAngle * Math.PI / 180.0f); //degree to radians
            float halfAngle = rad / 2.0f;

            float arrowX1 = (float) (endX-length*Math.cos((double) angle-halfAngle));
            float arrowY1 = (float) (endY-length*Math.sin((double) angle-halfAngle));
            float arrowX2 = (float) (endX-length*Math.cos((double) angle+halfAngle));
            float arrowY2 = (float) (endY-length*Math.sin((double) angle+halfAngle));

            pathArrowHead.lineTo(arrowX1, arrowY1);
            pathArrowHead.lineTo(arrowX2, arrowY2);

            pathArrowHead.close(); //finish
            return pathArrowHead;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            //draw all arrows and stuff at end

            for (Object arrow: greenArrows) {
                ShapeDrawable a = (ShapeDrawable)arrow;
                a.draw(canvas);
            }

            for (Object arrow: yellowArrows) {
                ShapeDrawable a = (ShapeDrawable)arrow;
                a.draw(canvas);
            }

            for (Object arrow: redArrows) {
                ShapeDrawable a = (ShapeDrawable)arrow;
                a.draw(canvas);
            }

            if (selectionCircle != null) {selectionCircle.draw(canvas);} //always under crosshairs
            if (crosshairOn) {
                if (crosshairLines != null) {crosshairLines.draw(canvas);}
            }
            if (firstMoveArrow != null) {firstMoveArrow.draw(canvas);}
            if (firstMoveArrowHead != null) {firstMoveArrowHead.draw(canvas);}
            if (secondMoveArrow != null) {secondMoveArrow.draw(canvas);}
            if (secondMoveArrowHead != null) {secondMoveArrowHead.draw(canvas);}
        }
    }
}
