/*
 * Runs the repertoire training screen: it binds the layout, reads display and speech preferences,
 * hosts a chess board fragment, and forwards every click, board event and lifecycle callback to
 * the injected TrainingPresenter. The presenter drives the screen back through the TrainingView
 * methods, which redraw the board, set the buttons' enabled look, show toasts, cues and scores,
 * and read position comments aloud through TextToSpeech. After layout, onCreate posts a sizing
 * pass that fixes the square board frame and computes the 64 square centers. BoardOverlayView uses
 * those centers to draw move arrows, a selection circle and a crosshair on top of the board. Until
 * that pass has run, squareSize is zero and showMoveArrows draws nothing.
 */
package com.talvazo.chessrepertoiretrainer.ui.training;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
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

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import app.chessboard.ChessBoardFragment;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import contract.TrainingPresenter;
import contract.TrainingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import model.OpeningMove;

/**
 * Serves as the View side of the training contract and also as the listener that learns when the
 * TextToSpeech engine has finished starting.
 */
public class TrainingActivity extends BaseActivity
        implements TrainingView, TextToSpeech.OnInitListener {

    /**
     * Receives every click, board event and lifecycle call from this activity. It is attached in
     * onCreate before the layout is bound and is destroyed in onDestroy.
     */
    @Inject
    TrainingPresenter presenter;
    /**
     * Holds one android.graphics.Point per tile index 0..63 in unflipped order, each the pixel
     * center of that square inside the board frame. It stays null until the posted layout pass
     * runs, and showMoveArrows checks for that null.
     */
    private ArrayList squareCenters;
    /**
     * Points at the overlay most recently added to movesFrame. Each call to showMoveArrows
     * replaces it.
     */
    private BoardOverlayView boardOverlay;
    /**
     * Set from the configuration's night flag or the dark_mode_on preference in onCreate. It picks
     * the disabled-button alpha: 125 when true, 50 when false.
     */
    private boolean isDarkMode;
    /**
     * Edge length of one board square in pixels, which is boardWidth / 8. It stays 0 until
     * createSquareCenters runs.
     */
    private int squareSize;
    /**
     * Pixel size of the board frame, taken from the layout pass in onCreate. The overlay uses
     * these values as both the PathShape size and the drawable bounds.
     */
    private int boardWidth;
    private int boardHeight;
    /**
     * Loaded from preferences in onCreate. When it is false, onDraw skips the crosshair even when
     * a crosshair drawable was built.
     */
    private boolean crosshairOn;
    /**
     * Gates speakComment together with soundOn. It is forced to false when the device has no
     * activity to check TTS data, or when starting the TTS data installer throws.
     */
    private boolean readCommentsOn;
    private boolean soundOn;
    /**
     * One animation instance is shared by startPlayButtonBlink and resumePlayButton. Each of them
     * sets the same timing before starting it, and clearAnimation in the enable, highlight and
     * disable methods stops it.
     */
    private Animation playBlinkAnimation = new AlphaAnimation(0f, 1f);
    private TextToSpeech textToSpeech;
    /**
     * Request code sent with the TTS data check. onActivityResult compares against it to recognise
     * that check's result.
     */
    private int ttsCheckRequestCode = 0;
    /**
     * Set by the presenter through setCommentLanguage as a language code. When it is null,
     * setTtsLanguage starts its fallback chain from the device locale instead.
     */
    private String commentLanguage = null;
    /**
     * Last comment text that was spoken. It starts empty so that a repeated position does not
     * speak the same comment twice.
     */
    private String lastPositionTag = "";
    /**
     * The board fragment placed into chessBoardFrame. updateBoard draws through it.
     */
    private ChessBoardFragment boardFragment;
    private FragmentManager fragmentManager = getSupportFragmentManager();
    @BindView(R.id.ecoCode)
    TextView ecoCode;
    @BindView(R.id.ecoName)
    TextView ecoName;
    @BindView(R.id.moveScoreTextView)
    TextView moveScoreTextView;
    @BindView(R.id.depthTextView)
    TextView depthTextView;
    @BindView(R.id.repeatTextView)
    TextView repeatTextView;
    @BindView(R.id.topTakenPiecesTextView)
    TextView topTakenPiecesTextView;
    @BindView(R.id.bottomTakenPiecesTextView)
    TextView bottomTakenPiecesTextView;
    @BindView(R.id.playButton)
    ImageButton playButton;
    @BindView(R.id.checkmarkButton)
    ImageButton checkmarkButton;
    @BindView(R.id.helpButton)
    ImageButton helpButton;
    @BindView(R.id.flipBoardButton)
    ImageButton flipBoardButton;
    @BindView(R.id.positionTagTextView)
    TextView positionTagTextView;
    @BindView(R.id.scrollViewTag)
    ScrollView scrollViewTag;
    @BindView(R.id.trainingPanelLayout)
    LinearLayout trainingPanelLayout;
    @BindView(R.id.movesFrame)
    FrameLayout movesFrame;
    @BindView(R.id.cueTextView)
    TextView cueTextView;
    @BindView(R.id.repeatButton)
    Button repeatButton;
    @BindView(R.id.minDepthButton)
    Button minDepthButton;
    @BindView(R.id.maxDepthButton)
    Button maxDepthButton;
    @BindView(R.id.chessBoardAndMovesFrame)
    FrameLayout chessBoardAndMovesFrame;
    @BindView(R.id.chessBoardFrame)
    FrameLayout chessBoardFrame;
    @BindView(R.id.trainingLayout)
    LinearLayout trainingLayout;

    /**
     * Builds the 64 square centers from boardWidth and sets squareSize as a side effect. It must
     * run after boardWidth is known, which is why it is called from the posted layout pass.
     */
    private ArrayList createSquareCenters() {

        ArrayList centerList = new ArrayList();

        // calculate tile size for the board
        squareSize = boardWidth / 8;

        // Tile index x walks the board row by row. Column is x % 8 and row is x / 8. With
        // boardWidth 800, squareSize is 100 and tile 10 lands in column 2, row 1, so its center is
        // (250, 150).
        for (int x = 0; x < 64; x++) {
            // calculate (x, y) coordinates of tile centers
            int posx = x % 8;
            // Integer division truncates: a board 803 pixels wide gives squareSize 100, and the
            // last 3 pixels fall outside every square.
            int posy = x / 8;
            Point squareCenter = new Point();

            // store center of given square
            squareCenter.x = posx * squareSize + squareSize / 2;
            // Adding half a square moves the point from the square's top-left corner to its
            // center.
            squareCenter.y = posy * squareSize + squareSize / 2;
            centerList.add(squareCenter);
        }

        return centerList;
    }

    @Override
    public void showTileErrorFenToast() {
        // A long toast that appears when the presenter reports a tile or FEN error.
        Toast tileErrorFenToast = Toast.makeText(this, R.string.toast_tile_error_fen, Toast.LENGTH_LONG);
        //center the text in the toast
        tileErrorFenToast.setGravity(Gravity.CENTER, 0, 0);
        // The toast is shown only while the window's root view is on screen. A toast requested
        // while the activity is hidden is dropped rather than shown over another screen.
        if (getWindow().getDecorView().getRootView().isShown()) {
            tileErrorFenToast.show();
        }

    }

    /**
     * Returns true when at least one activity can handle the intent. onCreate uses it to avoid
     * starting a TTS check that no installed app could answer.
     */
    private boolean isIntentResolvable(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }

    /**
     * Picks the first locale in a fallback chain that the TTS engine supports, then applies it
     * with setLanguage. The chain is: comment language with device country, comment language
     * alone, full device locale, device language alone, then English. When commentLanguage is
     * null, the first two steps are skipped. Each step accepts only one specific availability
     * result.
     */
    private void setTtsLanguage() {

        // Builds a language-only locale from the device default, with no country. A device set to
        // en_US gives just en here, and the full en_US is kept separately below.
        Locale myPhoneLanguage = new Locale(Locale.getDefault().getLanguage());

        Log.v("CRT", "myPhoneLanguage= " + myPhoneLanguage);

        Locale myPhoneLocaleLanguage = Locale.getDefault();

        Log.v("CRT", "myPhoneLocaleLanguage= " + myPhoneLocaleLanguage);

        // textToSpeech is null until the voice-data check passes. This method is called from
        // onInit, which only runs after the engine has been created.
        if (textToSpeech != null) {

            if (commentLanguage != null) {

                Locale myCommentLanguage = new Locale(commentLanguage);
                Log.v("CRT", "myCommentLanguage= " + myCommentLanguage);

                // Combines the comment language with the device's country. A comment language of
                // de on a device in the US yields de_US, the first candidate tried.
                Locale myCommentLocaleLanguage = new Locale(commentLanguage, Locale.getDefault().getCountry());
                Log.v("CRT", "myCommentLocaleLanguage= " + myCommentLocaleLanguage);

                int isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myCommentLocaleLanguage);

                // This step accepts only an exact LANG_COUNTRY_AVAILABLE result. Any other result
                // moves on to the language-only locale.
                if (isLanguageAvailableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    //fully supported by engine
                    textToSpeech.setLanguage(myCommentLocaleLanguage);
                    Log.v("CRT", "setting my comment detected locale language");

                } else {

                    // The language-only candidates accept only a result equal to LANG_AVAILABLE.
                    // Every other value continues down the chain.
                    isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myCommentLanguage);

                    if (isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE) {
                        //try loading comment language even if not fully supported
                        textToSpeech.setLanguage(myCommentLanguage);
                        Log.v("CRT", "setting my comment detected language");

                    } else {

                        // If the comment language cannot be used, the device's full locale is
                        // tried next, then its bare language.
                        isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myPhoneLocaleLanguage);

                        if (isLanguageAvailableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            //fully supported
                            textToSpeech.setLanguage(myPhoneLocaleLanguage);
                            Log.v("CRT", "setting my phone locale language");
                        } else {

                            isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myPhoneLanguage);

                            if (isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE) {
                                //try loading default language even if not fully supported
                                textToSpeech.setLanguage(myPhoneLanguage);
                                Log.v("CRT", "setting my phone language");
                            } else {

                                // English is the last candidate. If it is also refused, the engine
                                // keeps whatever language it already had and only a log line is
                                // written.
                                isLanguageAvailableResult = textToSpeech.isLanguageAvailable(Locale.ENGLISH);
                                if (isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE) {
                                    //try loading english as a fallback
                                    textToSpeech.setLanguage(Locale.ENGLISH);
                                    Log.v("CRT", "setting US language");
                                } else {
                                    Log.v("CRT", "nothing available!");
                                }
                            }
                        }
                    }
                }
            } else {

                // With no comment language set, the chain starts directly from the device locale.
                int isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myPhoneLocaleLanguage);

                if (isLanguageAvailableResult == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                    //fully supported
                    textToSpeech.setLanguage(myPhoneLocaleLanguage);
                    Log.v("CRT", "setting my phone locale language");
                } else {

                    isLanguageAvailableResult = textToSpeech.isLanguageAvailable(myPhoneLanguage);

                    if (isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE) {
                        //try loading default language even if not fully supported
                        textToSpeech.setLanguage(myPhoneLanguage);
                        Log.v("CRT", "setting my phone language");
                    } else {

                        isLanguageAvailableResult = textToSpeech.isLanguageAvailable(Locale.ENGLISH);
                        if (isLanguageAvailableResult == TextToSpeech.LANG_AVAILABLE) {
                            //try loading english as a fallback
                            textToSpeech.setLanguage(Locale.ENGLISH);
                            Log.v("CRT", "setting US language");
                        } else {
                            Log.v("CRT", "nothing available!");
                        }
                    }
                }
            }
        } else {
            Log.v("CRT", "myTTS is null! not settign language");
        }
    }

    /**
     * Stops any blinking and restores the play button to full opacity with the normal play tint.
     * highlightPlayButton does the same but uses the help-enabled tint.
     */
    @Override
    public void enablePlayButton() {
        playButton.clearAnimation();
        playButton.setEnabled(true);
        playButton.setImageAlpha(255);
        playButton.setColorFilter(getResources().getColor(R.color.colorControlPlay));
    }

    @Override
    public void showNoMoveToast() {

        Toast noMoveToast = Toast.makeText(this, R.string.toast_no_move_found, Toast.LENGTH_SHORT);
        //center the text in the toast
        noMoveToast.setGravity(Gravity.CENTER, 0, 0);
        if (getWindow().getDecorView().getRootView().isShown()) {
            noMoveToast.show();
        }

    }

    /**
     * Puts the play button into a blinking but disabled state. It is dimmed with the same alpha
     * rule as disablePlayButton and tinted with the theme's control color.
     */
    @Override
    public void startPlayButtonBlink() {

        // The button's alpha animates from 0 to 1 over 200 ms after an 80 ms offset. REVERSE with
        // INFINITE repeat makes it fade in and out until clearAnimation is called.
        playBlinkAnimation.setDuration(200);
        playBlinkAnimation.setStartOffset(80);
        playBlinkAnimation.setRepeatMode(Animation.REVERSE);
        playBlinkAnimation.setRepeatCount(Animation.INFINITE);
        playButton.startAnimation(playBlinkAnimation);

        // setEnabled(false) blocks clicks but does not stop the animation, so the button keeps
        // blinking while it cannot be pressed.
        playButton.setEnabled(false);
        if (isDarkMode) {
            playButton.setImageAlpha(125);
        } else {
            playButton.setImageAlpha(50);
        }
        // Resolves textColorPrimary and reads colorControlNormal through obtainStyledAttributes
        // with the resolved value, falling back to opaque white. The same lookup is repeated in
        // every button-state method below. The TypedArray must be recycled after use.
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        // Opaque white is the fallback color, used when colorControlNormal does
        // not resolve.
        int disabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        playButton.setColorFilter(disabledButtonColor);
    }

    /**
     * Re-enables the play button at full opacity and tints it with the help-enabled color, so it
     * stands out from the normal enabled look that enablePlayButton gives.
     */
    @Override
    public void highlightPlayButton() {
        playButton.clearAnimation();
        playButton.setEnabled(true);
        playButton.setImageAlpha(255);
        playButton.setColorFilter(getResources().getColor(R.color.colorControlHelpEnabled));
    }

    /**
     * Disables and dims the checkmark button. showPositionTag calls this first on every tag and
     * enables the button again only when the tag has visible text.
     */
    public void disableCheckmarkButton() {
        checkmarkButton.setEnabled(false);
        if (isDarkMode) {
            checkmarkButton.setImageAlpha(125);
        } else {
            checkmarkButton.setImageAlpha(50);
        }
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int disabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        checkmarkButton.setColorFilter(disabledButtonColor);
    }

    @Override
    public void setMaxDepthText(String text) {
        maxDepthButton.setText(text);
    }

    /**
     * Enables the checkmark at full opacity with the themed control tint. The lookup is the same
     * as in the disabled case, so only the alpha differs between the two states.
     */
    public void enableCheckmarkButton() {
        checkmarkButton.setEnabled(true);
        checkmarkButton.setImageAlpha(255);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int enabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        checkmarkButton.setColorFilter(enabledButtonColor);
    }

    @Override
    public void showBoardErrorToast() {

        Toast boardErrorToast = Toast.makeText(this, R.string.toast_board_error, Toast.LENGTH_SHORT);
        //center the text in the toast
        boardErrorToast.setGravity(Gravity.CENTER, 0, 0);
        if (getWindow().getDecorView().getRootView().isShown()) {
            boardErrorToast.show();
        }
    }

    /**
     * Speaks a comment only when both the read-comments and sound preferences are on. QUEUE_FLUSH
     * replaces anything still being spoken, so a new position cuts off the previous comment.
     */
    public void speakComment(String message) {

        if (readCommentsOn) {
            if (soundOn) {
                try {
                    // Any exception here is caught. That includes the NullPointerException raised
                    // when textToSpeech is still null because the voice check has not passed yet,
                    // so a missing engine just skips speaking.
                    textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, null);
                } catch (Exception e) {
                    Log.v("CRT", "TextToSpeech not ready...");
                }
            }
        }
    }

    /**
     * Enables the help button with the themed control tint and swaps in the black hand icon.
     * disableHelpButton and resetHelpButton swap in the grey one.
     */
    @Override
    public void enableHelpButton() {
        helpButton.setEnabled(true);
        helpButton.setImageAlpha(255);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int enabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        helpButton.setColorFilter(enabledButtonColor);
        helpButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pan_tool_black_20dp));
    }

    /**
     * Shows a centered toast with any text. The length argument is passed straight through to
     * Toast.makeText, and the same visibility check as the other toasts applies.
     */
    @Override
    public void showToast(String message, int length) {

        Toast messageToast = Toast.makeText(this, message, length);
        //center the text in the toast
        messageToast.setGravity(Gravity.CENTER, 0, 0);
        if (getWindow().getDecorView().getRootView().isShown()) {
            messageToast.show();
        }
    }

    /**
     * Adds the current squareSize before handing a board touch to the presenter, so the presenter
     * can turn touch pixels into squares. That value is 0 if a touch arrives before the layout
     * pass.
     */
    @Override
    public void onBoardTouch(int tile, MotionEvent motionEvent) {

        presenter.onBoardTouch(tile, squareSize, motionEvent);
    }

    /**
     * Stops blinking, disables the play button, dims it to 125 or 50 depending on dark mode, and
     * tints it with the themed control color. onCreate calls this so the screen starts with play
     * disabled.
     */
    @Override
    public void disablePlayButton() {

        playButton.clearAnimation();
        playButton.setEnabled(false);
        if (isDarkMode) {
            playButton.setImageAlpha(125);
        } else {
            playButton.setImageAlpha(50);
        }
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int disabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        playButton.setColorFilter(disabledButtonColor);
    }

    /**
     * Releases the TextToSpeech engine only if the voice check created one, then lets the
     * presenter release its own resources.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        presenter.destroy();
    }

    @Override
    public void setRepeatText(String text) {

        repeatButton.setText(text);
    }

    @Override
    public void onSquareSelected(int tile) {

        presenter.onSquareSelected(tile);
    }

    /**
     * Ends the screen for the presenter. It calls the superclass back handler directly because
     * this class's own onBackPressed sends back presses to the presenter instead of closing.
     */
    @Override
    public void exitActivity() {

        super.onBackPressed();

        finish();
    }

    /**
     * Shows the comment text for the current position. It removes board-annotation tags first,
     * speaks the text when it changed, and enables the checkmark only for comments with visible
     * content. A null tag clears the text but leaves lastPositionTag unchanged.
     */
    @Override
    public void showPositionTag(String positionTag) {

        positionTagTextView.setTypeface(positionTagTextView.getTypeface(), Typeface.BOLD_ITALIC);
        // The checkmark starts disabled for every tag, and only the non-blank branch below turns
        // it back on.
        disableCheckmarkButton();

        if (positionTag != null) {

            String cslTag = "";
            String calTag = "";

            // Matches a [%csl ...] annotation in any letter case, using a lazy match up to the
            // first closing bracket. Only the first match is captured. The next pattern does the
            // same for [%cal ...].
            Pattern pattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
            Matcher matcher = pattern.matcher(positionTag);
            if (matcher.find()) {
                cslTag = matcher.group();
            }
            pattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
            matcher = pattern.matcher(positionTag);
            if (matcher.find()) {
                calTag = matcher.group();
            }
            // Every occurrence of the exact matched text is removed. For example, "Good line [%csl
            // Ga4] " becomes "Good line" after trimming.
            positionTag = positionTag.replace(cslTag, "").replace(calTag, "").trim();

            positionTagTextView.setText(positionTag);

            // Speech is triggered only when the cleaned text differs from the last one spoken.
            // Redisplaying the same position therefore stays silent.
            if (!positionTag.equals(lastPositionTag)) {
                lastPositionTag = positionTag;
                speakComment(lastPositionTag);
            }

            // A comment that is empty or only whitespace gets the theme's surface color as
            // background on both the text and its scroll view, and the checkmark stays disabled.
            if (positionTag.replaceAll("\\s", "").equals("")) {

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
                @ColorInt int surfaceColor = typedValue.data;
                positionTagTextView.setBackgroundColor(surfaceColor);
                scrollViewTag.setBackgroundColor(surfaceColor);

            } else {
                enableCheckmarkButton();
            }

        } else {

            // A null tag clears the text and resets the background the same way a blank tag does.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorSurface, typedValue, true);
            @ColorInt int surfaceColor = typedValue.data;
            positionTagTextView.setBackgroundColor(surfaceColor);
            scrollViewTag.setBackgroundColor(surfaceColor);
            positionTagTextView.setText("");
        }

        // enable marquee scrolling by selecting the view
        positionTagTextView.setSelected(true);
    }


    /**
     * Passes the full board state straight to the board fragment. The flip flag, the tile
     * highlight lists and the check square are drawn there, not in this activity.
     */
    @Override
    public void updateBoard(Boolean flipped,
                            Board board,
                            ArrayList selectedTiles,
                            ArrayList legalTiles,
                            int checkSquare,
                            ArrayList greenTiles,
                            ArrayList yellowTiles,
                            ArrayList redTiles) {

        boardFragment.drawBoard(flipped, board, selectedTiles, legalTiles, checkSquare, greenTiles, yellowTiles, redTiles);
    }


    /**
     * Fills in the opening code and name. Selecting the name view enables its marquee, so long
     * names scroll.
     */
    @Override
    public void showOpening(String ecoCodeString, String ecoNameString) {

        ecoCode.setText(ecoCodeString);
        ecoName.setText(ecoNameString);
        ecoName.setSelected(true);
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Only stores the language. It takes effect when setTtsLanguage runs from onInit, so a change
     * made after the engine has started is not applied by this method.
     */
    @Override
    public void setCommentLanguage(String commentLanguage) {

        this.commentLanguage = commentLanguage;
        Log.v("CRT", "Language Locale: " + commentLanguage);
    }

    /**
     * Forwards any board event to the presenter without the event code.
     */
    @Override
    public void onBoardEvent(int event) {

        presenter.handleBoardEvent();
    }

    /**
     * Handles the result of the TTS data check started in onCreate. On a pass it creates the
     * engine with this activity as the init listener, and onInit then picks the language.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ttsCheckRequestCode) {
            // Any result other than CHECK_VOICE_DATA_PASS is treated as missing voice data, and
            // the code tries to start the system installer.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                textToSpeech = new TextToSpeech(this, this);
                Log.v("CRT", "voice data pass");
            } else {
                // missing data, install it
                try {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                    Log.v("CRT", "oops, no voice data, trying to install it now!");
                } catch (Exception e) {
                    // If the installer cannot be started, comment reading is turned off for this
                    // activity instance so that speakComment does nothing.
                    readCommentsOn = false;
                    Log.v("CRT", "oops! The function is not available in your device.");
                }
            }
        }
    }

    /**
     * Back presses go to the presenter. The default back behavior runs only when exitActivity is
     * called.
     */
    @Override
    public void onBackPressed() {

        presenter.onBackPressed();
    }

    @OnClick(R.id.checkmarkButton)
    public void onCheckmarkButtonClick() {
        presenter.onCheckmarkClick();
    }

    /**
     * Sets up the screen in a fixed order. It attaches the presenter, binds the layout views,
     * reads preferences, resolves dark mode, adds the board fragment, disables play, starts the
     * TTS check, and initialises or restores presenter state. It then posts the board sizing to
     * run after the first layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The presenter is attached before setContentView and ButterKnife.bind. The bound view
        // fields are still null at this point and are only filled two steps later.
        presenter.attachView(this);

        setContentView(R.layout.activity_training);

        ButterKnife.bind(this);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Preference keys and defaults: dark mode is off by default, while crosshair, comment
        // reading and sound are on by default.
        boolean darkModeOn = sharedPreferences.getBoolean("dark_mode_on", false);
        crosshairOn = sharedPreferences.getBoolean("crosshair_on", true);
        readCommentsOn = sharedPreferences.getBoolean("read_comments_on", true);
        soundOn = sharedPreferences.getBoolean("sound_on", true);

        // Masks uiMode down to the night bits. A system already in night mode always gives dark
        // mode. In day mode, the app preference decides.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {

            case Configuration.UI_MODE_NIGHT_YES:
                isDarkMode = true;
                break;

            case Configuration.UI_MODE_NIGHT_NO:
                if (darkModeOn) {
                    // Switches the app's default night mode to dark when the system is in day mode
                    // but the user chose dark mode in preferences.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    isDarkMode = true;
                } else {
                    isDarkMode = false;
                }
                break;

            // An undefined night state leaves isDarkMode at its default of false.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        // Selecting the two text views enables their marquee scrolling.
        depthTextView.setSelected(true);
        repeatTextView.setSelected(true);

        // The field is null on every new instance, so each run of onCreate creates a new fragment
        // and replaces whatever chessBoardFrame holds.
        if (boardFragment == null) {

            boardFragment = new ChessBoardFragment();
            fragmentManager.beginTransaction().replace(R.id.chessBoardFrame, boardFragment).commit();
        }

        helpButton.setColorFilter(getResources().getColor(R.color.colorControlHelp));

        // Play starts disabled. The presenter enables or blinks it later through the TrainingView
        // methods.
        disablePlayButton();
        TypedValue typedValue = new TypedValue();
        // Tints every compound drawable of the two depth buttons with the resolved control color.
        // SRC_ATOP keeps each icon's shape and replaces only its color. Drawable slots that are
        // null are skipped.
        getTheme().resolveAttribute(android.R.attr.colorControlNormal, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int normalButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();
        for (Drawable drawable : minDepthButton.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                drawable.setColorFilter(normalButtonColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        for (Drawable drawable : maxDepthButton.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                drawable.setColorFilter(normalButtonColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Asks the TTS engine whether voice data is installed, if any activity can answer. Without
        // one, comment reading is turned off and textToSpeech is never created.
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        if (isIntentResolvable(checkIntent)) { // check if your device has text to speech(TTS) support
            startActivityForResult(checkIntent, ttsCheckRequestCode);
        } else {
            readCommentsOn = false;
        }

        // A fresh start reads its setup from the launching intent. A recreated activity gets back
        // what saveState stored in the bundle.
        if (savedInstanceState == null) {
            presenter.initFromIntent(getIntent());
        } else{
            presenter.restoreState(savedInstanceState);
        }


        // Posting to the panel makes the sizing run after the first layout pass, when the window's
        // visible frame and the content view's top position are known. It sets boardWidth,
        // boardHeight and squareCenters, which the overlay and touch handling rely on.
        trainingPanelLayout.post(new Runnable() {
            @Override
            public void run() {

                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // The top of the visible display frame is used as the status bar height.
                int statusBarHeight = rectangle.top;
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;
                float aspectRatio;

                // aspectRatio is always the long side divided by the short side, so it is at least
                // 1 in either orientation.
                if (screenHeight > screenWidth) {
                    aspectRatio = (float) screenHeight / screenWidth;

                } else {
                    // In landscape, screenWidth is reused to hold the height left below the
                    // content view's top and the status bar, and that value becomes the board
                    // side.
                    aspectRatio = (float) screenWidth / screenHeight;
                    // in landscape the board side is limited by the height below the top bars
                    screenWidth = screenHeight - (contentViewTop + statusBarHeight);
                }

                ViewGroup.LayoutParams chessBoardAndMovesFrameParams =
                        chessBoardAndMovesFrame.getLayoutParams();

                // By default the side is the screen width minus 8 density-independent pixels. For
                // example, 1080 px at density 2.75 gives 1080 − 22 = 1058. The ratio bands below
                // override this with 85, 82 or 79 percent of the width. A 1080 px screen at ratio
                // 1.6 gets 885.
                chessBoardAndMovesFrameParams.height =
                        (int) (screenWidth -
                                getResources().getDisplayMetrics().density * 8);

                // the less elongated the screen, the smaller the board share
                if (aspectRatio < 1.75F && aspectRatio >= 1.66F) {
                    chessBoardAndMovesFrameParams.height =
                            (int) (screenWidth * 0.85);
                }
                if (aspectRatio < 1.66F && aspectRatio >= 1.54F) {
                    chessBoardAndMovesFrameParams.height =
                            (int) (screenWidth * 0.82);
                }
                if (aspectRatio < 1.54F) {
                    chessBoardAndMovesFrameParams.height =
                            (int) (screenWidth * 0.79);
                }

                // boardHeight is taken from the same formula as the width, so the frame is square
                // and boardHeight equals boardWidth.
                boardHeight = chessBoardAndMovesFrameParams.height;

                chessBoardAndMovesFrameParams.width =
                        (int) (screenWidth -
                                getResources().getDisplayMetrics().density * 8);

                if (aspectRatio < 1.75F && aspectRatio >= 1.66F) {
                    chessBoardAndMovesFrameParams.width =
                            (int) (screenWidth * 0.85);
                }
                if (aspectRatio < 1.66F && aspectRatio >= 1.54F) {
                    chessBoardAndMovesFrameParams.width =
                            (int) (screenWidth * 0.82);
                }
                if (aspectRatio < 1.54F) {
                    chessBoardAndMovesFrameParams.width =
                            (int) (screenWidth * 0.79);
                }
                boardWidth = chessBoardAndMovesFrameParams.width;

                // Applying the new layout params resizes the frame. createSquareCenters then uses
                // the width just computed.
                chessBoardAndMovesFrame.setLayoutParams(chessBoardAndMovesFrameParams);
                squareCenters = createSquareCenters();
            }
        });
    }

    @OnClick(R.id.flipBoardButton)
    public void onFlipBoardButtonClick() {
        presenter.flipBoard();
    }

    @OnClick(R.id.helpButton)
    public void onHelpButtonClick() {
        presenter.onHelpClick();
    }

    @Override
    public void onInit(int initStatus) {

        if (initStatus == TextToSpeech.SUCCESS) {
            setTtsLanguage();
        } else if (initStatus == TextToSpeech.ERROR) {
            Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.maxDepthButton)
    public void onMaxDepthButtonClick() {
        presenter.onMaxDepthClick();
    }

    @OnClick(R.id.minDepthButton)
    public void onMinDepthButtonClick() {
        presenter.onMinDepthClick();
    }

    @Override
    protected void onPause() {

        super.onPause();

        speakComment("");

        presenter.onPause();
    }

    @OnClick(R.id.playButton)
    public void onPlayButtonClick() {
        presenter.onPlayClick();
    }

    @OnLongClick(R.id.playButton)
    public boolean onPlayButtonLongClick() {
        return presenter.onPlayLongClick();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        presenter.onPostCreate();
    }

    @OnClick(R.id.repeatButton)
    public void onRepeatButtonClick() {
        presenter.onRepeatClick();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        presenter.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        presenter.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        presenter.saveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }

    @Override
    protected void onStop() {

        super.onStop();

        presenter.onStop();
    }

    /**
     * Shows the move score text on a background color chosen by the presenter.
     */
    @Override
    public void showMoveScore(String score, int colorCode) {

        moveScoreTextView.setText(score);
        moveScoreTextView.setBackgroundColor(colorCode);
    }

    /**
     * Puts the play button in a blinking but enabled state, at full opacity with the normal
     * control tint. Unlike startPlayButtonBlink, it can still be pressed while it blinks.
     */
    @Override
    public void resumePlayButton() {

        playButton.setEnabled(true);
        playButton.setImageAlpha(255);

        playBlinkAnimation.setDuration(200);
        playBlinkAnimation.setStartOffset(80);
        playBlinkAnimation.setRepeatMode(Animation.REVERSE);
        playBlinkAnimation.setRepeatCount(Animation.INFINITE);
        playButton.startAnimation(playBlinkAnimation);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int normalButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        playButton.setColorFilter(normalButtonColor);
    }

    /**
     * When the board is not flipped, white's taken pieces go at the bottom. Flipping swaps the two
     * strings between the top and bottom views.
     */
    @Override
    public void showTakenPieces(String whiteSpareString, String blackSpareString, Boolean flipped) {

        if (flipped) {
            bottomTakenPiecesTextView.setText(blackSpareString);
            topTakenPiecesTextView.setText(whiteSpareString);
        } else {
            bottomTakenPiecesTextView.setText(whiteSpareString);
            topTakenPiecesTextView.setText(blackSpareString);
        }
    }

    @Override
    public void showMaxDepthToast() {

        Toast maxDepthToast = Toast.makeText(this, R.string.toast_max_depth_enabled, Toast.LENGTH_SHORT);
        //center the text in the toast
        maxDepthToast.setGravity(Gravity.CENTER, 0, 0);
        if (getWindow().getDecorView().getRootView().isShown()) {
            maxDepthToast.show();
        }
    }

    /**
     * Keeps the help button enabled and at full opacity, but with the help-enabled tint and the
     * grey hand icon.
     */
    @Override
    public void resetHelpButton() {

        helpButton.setEnabled(true);
        helpButton.setImageAlpha(255);
        helpButton.setColorFilter(getResources().getColor(R.color.colorControlHelpEnabled));
        helpButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pan_tool_grey_20dp));
    }

    @Override
    public void setMinDepthText(String text) {
        minDepthButton.setText(text);
    }

    @Override
    public void showTrainingDoneToast() {

        Toast trainingDoneToast = Toast.makeText(this, R.string.toast_we_are_done, Toast.LENGTH_SHORT);
        //center the text in the toast
        trainingDoneToast.setGravity(Gravity.CENTER, 0, 0);
        if (getWindow().getDecorView().getRootView().isShown()) {
            trainingDoneToast.show();
        }

    }

    /**
     * Shows the cue text in the color the presenter chose. Selecting the view lets long cues
     * scroll as a marquee.
     */
    @Override
    public void showCue(String cue, int cueColor) {

        cueTextView.setText(cue);
        cueTextView.setTextColor(cueColor);
        cueTextView.setSelected(true);
    }

    /**
     * Disables and dims the help button using the dark-mode alpha rule, tints it with the themed
     * control color, and shows the grey hand icon.
     */
    @Override
    public void disableHelpButton() {

        helpButton.setEnabled(false);
        if (isDarkMode) {
            helpButton.setImageAlpha(125);
        } else {
            helpButton.setImageAlpha(50);
        }

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{
                android.R.attr.colorControlNormal});
        int disabledButtonColor = arr.getColor(0, Color.WHITE);
        arr.recycle();

        helpButton.setColorFilter(disabledButtonColor);
        helpButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pan_tool_grey_20dp));
    }

    /**
     * Replaces the arrow overlay on every call. The old overlay is always removed first, and a new
     * one is added only when there is a move or a colored arrow to draw and the square centers
     * already exist. A selected square with nothing else to draw therefore shows no circle.
     */
    @Override
    public void showMoveArrows(OpeningMove currentMove, OpeningMove hintMove,
                               Boolean showHintMove, Boolean flipped,
                               ArrayList greenArrows,
                               ArrayList yellowArrows,
                               ArrayList redArrows,
                               int selectedSquareNumber) {

        movesFrame.removeAllViews();

        // With showHintMove false, the hint move arrow is dropped even if a
        // hint move was passed.
        if (!showHintMove) {
            hintMove = null;
        }

        // Each colored list holds two-element lists of source and destination tile indexes. An
        // empty list contributes nothing, and all three lists must be non-null because size() is
        // called on them.
        if (currentMove != null || hintMove != null ||
                greenArrows.size() > 0 || yellowArrows.size() > 0 || redArrows.size() > 0) {

            // Before the posted layout pass has run, squareCenters is null and the board is left
            // without arrows. The next call after layout draws them.
            if (squareCenters != null) {
                boardOverlay = new BoardOverlayView(movesFrame.getContext(),
                        currentMove, hintMove, flipped,
                        greenArrows, yellowArrows, redArrows,
                        selectedSquareNumber);
                movesFrame.addView(boardOverlay);
            }
        }
    }

    /**
     * An overlay view the size of the board that builds all its shapes once in the constructor and
     * only draws them in onDraw. It reads squareCenters, squareSize, boardWidth, boardHeight and
     * crosshairOn from the enclosing activity.
     */
    private class BoardOverlayView extends View {

        private ArrayList primaryArrows;  // each move arrow is stored in two ShapeDrawables (one for tip and one for line)
        private ArrayList secondaryArrows;  // each move arrow is stored in two ShapeDrawables (one for tip and one for line)
        private ArrayList tertiaryArrows;  // each move arrow is stored in two ShapeDrawables (one for tip and one for line)
        private Paint lastMovePaint;
        private Path lastMovePath;
        /**
         * One sixty-fourth of the board width. Colored arrows use two units of stroke, move arrows
         * one unit, and the crosshair half a unit. Arrow heads are three units long.
         */
        private int strokeUnit;
        private ShapeDrawable lastMoveLine;
        private ShapeDrawable lastMoveHead;
        private Paint variationPaint;
        private Path variationPath;
        private ShapeDrawable variationLine;
        private ShapeDrawable variationHead;
        /**
         * Both shapes are built only when a square is selected, so onDraw checks them for null.
         */
        private ShapeDrawable selectionCircle;
        private ShapeDrawable crosshairDrawable;

        /**
         * Converts tile indexes to pixel coordinates through squareCenters. It fills the three
         * colored arrow lists, each arrow stored as a line drawable followed by a head drawable,
         * then builds the selection marks and the current and hint move arrows.
         */
        public BoardOverlayView(Context context,
                                OpeningMove currentMove,
                                OpeningMove hintMove,
                                Boolean flipped,
                                ArrayList greenArrows,
                                ArrayList yellowArrows,
                                ArrayList redArrows,
                                int selectedSquareNumber) {

            super(context);
            // initialize move arrow list(s)
            primaryArrows = new ArrayList();
            secondaryArrows = new ArrayList();
            tertiaryArrows = new ArrayList();
            // With an 800 px board, strokeUnit is 12. Colored arrows get a 24 px stroke and a 36
            // px head, move arrows a 12 px stroke, and the crosshair a 6 px stroke.
            strokeUnit = boardWidth / 64;

            // These start null so that onDraw skips a move arrow that was not supplied.
            lastMoveLine = null;
            lastMoveHead = null;
            variationLine = null;
            variationHead = null;

            int x1;
            int y1;
            int x2;
            int y2;

            // Green arrows use the colorControlTrainerAlone color and go into primaryArrows.
            // Yellow and red arrows below follow the same steps with their own colors and lists.
            if (greenArrows.size() > 0) {

                for (Object position : greenArrows) {

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit * 2);
                    Path path = new Path();

                    // On a flipped board, tile t is drawn at the center of 63 − t, which mirrors
                    // both row and column. For example, tile 0 is drawn where tile 63 sits
                    // unflipped, at the bottom-right corner.
                    if (flipped) {
                        x1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).y;
                    } else {
                        x1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).y;
                    }

                    paint.setColor(getResources().getColor(R.color.colorControlTrainerAlone));
                    // setAlpha after setColor replaces the color's own alpha with 140 of 255, so
                    // overlapping arrows stay partly see-through.
                    paint.setAlpha(140);
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    // The PathShape's standard size matches the bounds set below, so path
                    // coordinates map one-to-one to pixels in the overlay.
                    PathShape pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);

                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    primaryArrows.add(lineShape);

                    // The head is a filled triangle whose tip is at the destination center. The
                    // head path replaces the line path in the local variable, but the line
                    // drawable already holds its own shape.
                    path = createArrowHead(strokeUnit * 3, paint, x1, y1, x2, y2);
                    pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);

                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    primaryArrows.add(headShape);
                }
            }

            // Yellow arrows use colorControlTrainerPartial and go into secondaryArrows.
            if (yellowArrows.size() > 0) {

                for (Object position : yellowArrows) {

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit * 2);
                    Path path = new Path();

                    if (flipped) {
                        x1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).y;
                    } else {
                        x1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).y;
                    }

                    paint.setColor(getResources().getColor(R.color.colorControlTrainerPartial));
                    paint.setAlpha(140);
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    PathShape pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);

                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    secondaryArrows.add(lineShape);

                    path = createArrowHead(strokeUnit * 3, paint, x1, y1, x2, y2);
                    pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);

                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    secondaryArrows.add(headShape);
                }
            }

            // Red arrows use colorControlTrainerMiddle and go into tertiaryArrows.
            if (redArrows.size() > 0) {

                for (Object position : redArrows) {

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeUnit * 2);
                    Path path = new Path();

                    if (flipped) {
                        x1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get(63 - (Integer) ((ArrayList) position).get(1))).y;
                    } else {
                        x1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).x;
                        y1 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(0))).y;
                        x2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).x;
                        y2 = ((Point) squareCenters.get((Integer) ((ArrayList) position).get(1))).y;
                    }

                    paint.setColor(getResources().getColor(R.color.colorControlTrainerMiddle));
                    paint.setAlpha(140);
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    PathShape pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable lineShape = new ShapeDrawable(pathShape);

                    lineShape.getPaint().set(paint);
                    lineShape.setBounds(0, 0, boardWidth, boardHeight);
                    tertiaryArrows.add(lineShape);

                    path = createArrowHead(strokeUnit * 3, paint, x1, y1, x2, y2);
                    pathShape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(pathShape);

                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    tertiaryArrows.add(headShape);
                }
            }

            // A selectedSquareNumber of −1 means no square is selected. Any other value must be a
            // valid tile index 0..63, because it indexes squareCenters.
            if (selectedSquareNumber != -1) {

                Paint selectionPaint = new Paint();
                selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                selectionPaint.setStrokeWidth(1);

                Path selectionPath = new Path();
                selectionPaint.setColor(getResources().getColor(R.color.colorControlHelp));
                selectionPaint.setAlpha(125);
                int centerX;
                int centerY;
                if (flipped) {
                    centerX = ((Point) squareCenters.get(63 - selectedSquareNumber)).x;
                    centerY = ((Point) squareCenters.get(63 - selectedSquareNumber)).y;
                } else {
                    centerX = ((Point) squareCenters.get(selectedSquareNumber)).x;
                    centerY = ((Point) squareCenters.get(selectedSquareNumber)).y;
                }
                // The circle's radius is one full square, so it spans two squares across and
                // covers the neighbouring squares' edges. With squareSize 100 it spans 200 px.
                selectionPath.addArc(centerX - squareSize, centerY - squareSize, centerX + squareSize, centerY + squareSize, 0, 360);
                selectionPath.moveTo(centerX, centerY);
                PathShape selectionShape = new PathShape(selectionPath, boardWidth, boardHeight);
                selectionCircle = new ShapeDrawable(selectionShape);
                selectionCircle.getPaint().set(selectionPaint);
                selectionCircle.setBounds(0, 0, boardWidth, boardHeight);

                // Builds a crosshair through the selected square's center in the brick color at
                // full opacity, stroke only.
                Paint crosshairPaint = new Paint();
                crosshairPaint.setStyle(Paint.Style.STROKE);
                crosshairPaint.setStrokeWidth(strokeUnit / 2);

                crosshairPaint.setColor(getResources().getColor(R.color.colorControlBrick));
                crosshairPaint.setAlpha(255);
                Path crosshairPath = new Path();
                crosshairPath.moveTo((float) (centerX - 1.5 * squareSize), (float) (centerY));
                crosshairPath.lineTo((float) (centerX + 1.5 * squareSize), (float) (centerY));
                crosshairPath.moveTo((float) (centerX), (float) (centerY - 1.5 * squareSize));
                crosshairPath.lineTo((float) (centerX), (float) (centerY + 1.5 * squareSize));
                // These lines reach two board widths or heights in each direction, so they cross
                // the whole board from any square. They also cover the 1.5-square arms drawn just
                // before.
                crosshairPath.moveTo((float) (centerX - 2 * boardWidth), (float) (centerY));
                crosshairPath.lineTo((float) (centerX + 2 * boardWidth), (float) (centerY));
                crosshairPath.moveTo((float) (centerX), (float) (centerY - 2 * boardHeight));
                crosshairPath.lineTo((float) (centerX), (float) (centerY + 2 * boardHeight));
                PathShape crosshairShape = new PathShape(crosshairPath, boardWidth, boardHeight);
                crosshairDrawable = new ShapeDrawable(crosshairShape);
                crosshairDrawable.getPaint().set(crosshairPaint);
                crosshairDrawable.setBounds(0, 0, boardWidth, boardHeight);
            }

            // The current move arrow uses the black piece color and the hint move the white
            // piece color. Both are at alpha 150 of 255, slightly more opaque than the colored
            // arrows at 140.
            if (currentMove != null) {

                // The current move arrow is tinted with the theme's colorPieceBlack attribute at
                // alpha 150, with a one-unit stroke.
                lastMovePaint = new Paint();
                lastMovePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                lastMovePaint.setStrokeWidth(strokeUnit);
                lastMovePath = new Path();
                if (flipped) {
                    x1 = ((Point) squareCenters.get(63 - currentMove.tileCoordinateSource)).x;
                    y1 = ((Point) squareCenters.get(63 - currentMove.tileCoordinateSource)).y;
                    x2 = ((Point) squareCenters.get(63 - currentMove.tileCoordinateDestination)).x;
                    y2 = ((Point) squareCenters.get(63 - currentMove.tileCoordinateDestination)).y;
                } else {
                    x1 = ((Point) squareCenters.get(currentMove.tileCoordinateSource)).x;
                    y1 = ((Point) squareCenters.get(currentMove.tileCoordinateSource)).y;
                    x2 = ((Point) squareCenters.get(currentMove.tileCoordinateDestination)).x;
                    y2 = ((Point) squareCenters.get(currentMove.tileCoordinateDestination)).y;
                }

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPieceBlack, typedValue, true);
                lastMovePaint.setColor(typedValue.data);
                lastMovePaint.setAlpha(150);
                lastMovePath.moveTo(x1, y1);
                lastMovePath.lineTo(x2, y2);
                PathShape lastPathShape = new PathShape(lastMovePath, boardWidth, boardHeight);

                lastMoveLine = new ShapeDrawable(lastPathShape);

                lastMoveLine.getPaint().set(lastMovePaint);
                lastMoveLine.setBounds(0, 0, boardWidth, boardHeight);

                lastMovePath = createArrowHead(strokeUnit * 3, lastMovePaint, x1, y1, x2, y2);
                lastPathShape = new PathShape(lastMovePath, boardWidth, boardHeight);
                lastMoveHead = new ShapeDrawable(lastPathShape);

                lastMoveHead.getPaint().set(lastMovePaint);
                lastMoveHead.setBounds(0, 0, boardWidth, boardHeight);
            }

            // The hint arrow is built the same way as the current move arrow, but tinted with
            // colorPieceWhite. It is drawn last, so it appears on top of the current move arrow.
            if (hintMove != null) {

                variationPaint = new Paint();
                variationPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                variationPaint.setStrokeWidth(strokeUnit);

                variationPath = new Path();

                if (flipped) {
                    x1 = ((Point) squareCenters.get(63 - hintMove.tileCoordinateSource)).x;
                    y1 = ((Point) squareCenters.get(63 - hintMove.tileCoordinateSource)).y;
                    x2 = ((Point) squareCenters.get(63 - hintMove.tileCoordinateDestination)).x;
                    y2 = ((Point) squareCenters.get(63 - hintMove.tileCoordinateDestination)).y;
                } else {
                    x1 = ((Point) squareCenters.get(hintMove.tileCoordinateSource)).x;
                    y1 = ((Point) squareCenters.get(hintMove.tileCoordinateSource)).y;
                    x2 = ((Point) squareCenters.get(hintMove.tileCoordinateDestination)).x;
                    y2 = ((Point) squareCenters.get(hintMove.tileCoordinateDestination)).y;
                }

                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPieceWhite, typedValue, true);

                variationPaint.setColor(typedValue.data);
                variationPaint.setAlpha(150);
                variationPath.moveTo(x1, y1);
                variationPath.lineTo(x2, y2);
                PathShape linePathShape = new PathShape(variationPath, boardWidth, boardHeight);

                variationLine = new ShapeDrawable(linePathShape);
                variationLine.getPaint().set(variationPaint);
                variationLine.setBounds(0, 0, boardWidth, boardHeight);

                variationPath = createArrowHead(strokeUnit * 3, variationPaint, x1, y1, x2, y2);
                PathShape variationPathShape = new PathShape(variationPath, boardWidth, boardHeight);

                variationHead = new ShapeDrawable(variationPathShape);

                variationHead.getPaint().set(variationPaint);
                variationHead.setBounds(0, 0, boardWidth, boardHeight);
            }
        }

        /**
         * Returns a closed triangle for an arrow head, with its tip at the destination point and
         * its base pointing back toward the source. The head's length and width come from
         * insetPixels and a 50-degree opening.
         */
        private Path createArrowHead(int insetPixels,
                                     Paint drawPaint,
                                     float moveSourcePointX,
                                     float moveSourcePointY,
                                     float moveDestinationPointX,
                                     float moveDestinationPointY) {

            // atan2 gives the direction from source to destination in screen coordinates. When
            // source and destination are the same point, the angle is 0 and the head points right.
            float headAngle = (float) Math.atan2(moveDestinationPointY - moveSourcePointY,
                    moveDestinationPointX - moveSourcePointX);
            float headLength = insetPixels;
            // half of the 50 degree opening of the arrow head, in radians
            float twoSidedArrowAngle = (float) (Math.PI * 50 / 180) / 2;
            Path drawPath = new Path();

            // Each base corner is headLength back from the tip, rotated 25 degrees to either side.
            // For a rightward arrow ending at (250, 50) with length 36, the corners are at about
            // (217.4, 65.2) and (217.4, 34.8).
            drawPath.setFillType(Path.FillType.EVEN_ODD);
            drawPath.moveTo(moveDestinationPointX, moveDestinationPointY);
            drawPath.lineTo((float) (moveDestinationPointX - headLength *
                            Math.cos(headAngle - twoSidedArrowAngle)),
                    (float) (moveDestinationPointY - headLength *
                            Math.sin(headAngle - twoSidedArrowAngle)));
            drawPath.lineTo((float) (moveDestinationPointX - headLength *
                            Math.cos(headAngle + twoSidedArrowAngle)),
                    (float) (moveDestinationPointY - headLength *
                            Math.sin(headAngle + twoSidedArrowAngle)));
            drawPath.close();

            return drawPath;
        }

        /**
         * The drawing order sets the stacking. Colored arrows come first, then the selection
         * circle and crosshair, then the current move arrow, and the hint move arrow is drawn
         * last, on top. Within each arrow the line is drawn before its head.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // draw the stored move arrows
            for (Object shape : primaryArrows) {
                ((ShapeDrawable) shape).draw(canvas);
            }
            for (Object shape : secondaryArrows) {
                ((ShapeDrawable) shape).draw(canvas);
            }
            for (Object shape : tertiaryArrows) {
                ((ShapeDrawable) shape).draw(canvas);
            }
            if (selectionCircle != null) {
                selectionCircle.draw(canvas);
            }
            // The crosshair is drawn only when the preference is on and a square was selected. The
            // selection circle does not depend on the preference.
            if (crosshairOn) {
                if (crosshairDrawable != null) {
                    crosshairDrawable.draw(canvas);
                }
            }
            if (lastMoveLine != null) {
                lastMoveLine.draw(canvas);
            }
            if (lastMoveHead != null) {
                lastMoveHead.draw(canvas);
            }
            if (variationLine != null) {
                variationLine.draw(canvas);
            }
            if (variationHead != null) {
                variationHead.draw(canvas);
            }
        }
    }
}
