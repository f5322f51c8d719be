/*
 * Runs the screen where an opening line is built and browsed on a chess board, acting as the
 * OpeningView that boardListener drives. Each button press, list gesture and lifecycle callback is
 * forwarded to boardListener, which answers through the view methods here to update buttons, the
 * move list, the board fragment, labels and the arrow overlay. Board geometry is measured once
 * after layout in a posted Runnable and stored in boardWidth, squareSize and squarePoints;
 * MovesOverlayView reads these to turn tile numbers into pixels, with a flipped board mapping tile
 * t to 63 - t. Speech is set up in steps: onCreate checks for voice data, onActivityResult creates
 * the engine, onInit picks its language, and setPositionTag then reads comments aloud.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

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
import android.graphics.Rect;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import base.BaseActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import app.chessboard.ChessBoardFragment;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.R2;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import com.google.common.collect.ImmutableList;

import model.OpeningMove;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contract.BoardListener;
import contract.OpeningView;

/**
 * Holds only display state; move choices, engine control and saving are all decided by
 * boardListener, and this class just shows what it is told and reports input back.
 */
public class CreateNewOpeningActivity extends BaseActivity
        implements TextToSpeech.OnInitListener, OpeningView {

    /**
     * Used only in onCreate, to add the board fragment into the chessBoardFrame container.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Created in onCreate and receives every drawBoard call unchanged.
     */
    private ChessBoardFragment boardFragment;

    /**
     * Sixty-four Point centres, where index i sits in row i / 8 and column i % 8 counted from the
     * top left of the view. Stays null until the posted Runnable in onCreate has measured the
     * board.
     */
    private ArrayList squarePoints;
    /**
     * Side of one square in pixels, boardWidth / 8 with integer division; for a width of 810 this
     * gives 101, leaving 2 pixels spare at the right and bottom.
     */
    private int squareSize;
    /**
     * Set together with boardHeight to the same value in the posted Runnable, so the board is
     * always square.
     */
    private int boardWidth;
    private int boardHeight;

    /**
     * Read from the crosshair_on preference; it only decides whether onDraw paints the crosshair,
     * which is built either way.
     */
    private boolean crosshairOn;
    /**
     * Starts from the read_comments_on preference and is cleared when no voice check activity
     * exists or the voice data installer cannot be launched; speak needs both this and soundOn.
     */
    private boolean speechEnabled;
    private boolean soundOn;
    /**
     * Chooses the alpha of disabled buttons: 205 in night mode against 50 in day mode, 125 against
     * 50 for the delete button.
     */
    private boolean nightMode;


    /**
     * Replaced by a new instance on each showMoveArrows call.
     */
    private MovesOverlayView movesOverlay;

    /**
     * One animation object reused by each startEngineAnimation call; it fades from fully
     * transparent to fully opaque.
     */
    private Animation engineAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Request code 0 marks the result of the voice data check in onActivityResult; results with
     * any other code go to boardListener.
     */
    private int ttsCheckRequestCode = 0;
    /**
     * Stays null until the voice data check passes and onActivityResult creates the engine.
     */
    private TextToSpeech textToSpeech;
    /**
     * Stored by setLanguage and read only inside configureTextToSpeechLanguage, which runs from
     * onInit, so a language set after the engine has started is not applied to it.
     */
    private String ttsLanguage = null;
    /**
     * Last comment text that was spoken, compared in setPositionTag so redrawing the same position
     * does not repeat the speech.
     */
    private String lastPositionTag = "";

    @BindView(R2.id.chess_board_and_moves_frame)
    FrameLayout chessBoardAndMovesFrame;
    @BindView(R2.id.moves_frame)
    FrameLayout movesFrame;
    @BindView(R2.id.movesListView)
    ListView movesListView;
    @BindView(R2.id.position_tag)
    TextView positionTagTextView;
    @BindView(R2.id.opening_name)
    TextView openingNameTextView;
    @BindView(R2.id.player_to_move)
    TextView playerToMoveTextView;
    @BindView(R2.id.player_cue)
    TextView playerCueTextView;
    @BindView(R2.id.ecoCode)
    TextView ecoCode;
    @BindView(R2.id.ecoName)
    TextView ecoName;
    @BindView(R2.id.bottom_taken_pieces)
    TextView bottomTakenPiecesTextView;
    @BindView(R2.id.top_taken_pieces)
    TextView topTakenPiecesTextView;
    @BindView(R2.id.engineScore1)
    TextView engineScore1;
    @BindView(R2.id.engineScore2)
    TextView engineScore2;
    @BindView(R2.id.tag_position_button)
    ImageButton tagPositionButton;
    @BindView(R2.id.delete_move_button)
    ImageButton deleteMoveButton;
    @BindView(R2.id.move_occurrence_button)
    ImageButton moveOccurrenceButton;
    @BindView(R2.id.first_position_button)
    ImageButton firstPositionButton;
    @BindView(R2.id.previous_position_button)
    ImageButton previousPositionButton;
    @BindView(R2.id.previous_branch_button)
    ImageButton previousBranchButton;
    @BindView(R2.id.next_position_button)
    ImageButton nextPositionButton;
    @BindView(R2.id.flip_board_button)
    ImageButton flipBoardButton;
    @BindView(R2.id.import_button)
    ImageButton importButton;
    @BindView(R2.id.engine_button)
    ImageButton engineButton;
    /**
     * Container of the progress bar and its message; setProgressBarVisible shows or hides the
     * whole group.
     */
    @BindView(R2.id.progressBar)
    LinearLayout progressBar;
    @BindView(R2.id.progress)
    ProgressBar progress;
    @BindView(R2.id.progress_bar_message)
    TextView progressBarMessage;
    @BindView(R2.id.create_new_opening_layout)
    FrameLayout createNewOpeningLayout;
    @BindView(R2.id.favorite)
    ImageView favoriteImageView;

    /**
     * Receives each user action and lifecycle event; it must be non-null when onCreate runs,
     * because attach is the first call made on it there.
     */
    BoardListener boardListener;

    /**
     * Builds centres square by square from squareSize. Example with boardWidth 800: squareSize
     * 100, index 10 gives column 2 and row 1, so the point is (250, 150).
     */
    private ArrayList createSquarePoints(){
        ArrayList squarePoints = new ArrayList<Point>();
        // Writes the squareSize field as a side effect, so squareSize and squarePoints always come
        // from the same width.
        squareSize = boardWidth / 8;
        for(int i = 0; i < 64; i++){
            int x = i % 8;
            int y = i / 8;
            Point pt = new Point();
            // Adding half a square moves the point from the square's corner to its centre, where
            // arrows start and end.
            pt.x = x * squareSize + squareSize / 2;
            pt.y = y * squareSize + squareSize / 2;
            squarePoints.add(pt);
        }
        return squarePoints;
    }

    /**
     * True when at least one activity accepts the intent with the default category, which lets
     * onCreate start the voice check only when something can answer it.
     */
    private boolean isIntentResolvable(Intent intent){
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * Picks the speech language through a fallback chain. With ttsLanguage "de" on a device set to
     * en_US it tries de_US, then de, then en_US, then en, then English, and stops at the first
     * that the engine reports as available.
     */
    private void configureTextToSpeechLanguage(){
        // defaultLocale keeps only the device language, while originalDefaultLocale keeps the
        // country too, so the chain can try the exact regional voice before the plain one.
        Locale defaultLocale = new Locale(Locale.getDefault().getLanguage());
        Locale originalDefaultLocale = Locale.getDefault();
        // Called from onInit, so the engine exists by then; the early return still keeps the
        // method from touching a missing engine.
        if(textToSpeech == null){
            return;
        }
        if(ttsLanguage != null){
            Locale locale = new Locale(ttsLanguage);
            Locale variantLocale = new Locale(ttsLanguage, Locale.getDefault().getCountry());
            // Each step tests for one exact return value: the country-level code for locales with
            // a country and the language-level code for those without, so a weaker match falls
            // through to the next choice.
            if(textToSpeech.isLanguageAvailable(variantLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE){
                textToSpeech.setLanguage(variantLocale);
            } else if(textToSpeech.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE){
                textToSpeech.setLanguage(locale);
            } else if(textToSpeech.isLanguageAvailable(originalDefaultLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE){
                textToSpeech.setLanguage(originalDefaultLocale);
            } else if(textToSpeech.isLanguageAvailable(defaultLocale) == TextToSpeech.LANG_AVAILABLE){
                textToSpeech.setLanguage(defaultLocale);
            } else if(textToSpeech.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
        } else {
            if(textToSpeech.isLanguageAvailable(originalDefaultLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE){
                textToSpeech.setLanguage(originalDefaultLocale);
            } else if(textToSpeech.isLanguageAvailable(defaultLocale) == TextToSpeech.LANG_AVAILABLE){
                textToSpeech.setLanguage(defaultLocale);
            } else if(textToSpeech.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE){
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
        }
    }

    @Override
    public void showImportToast() {
        // Toasts here are centred on the screen and shown only while the window's root view is
        // visible, so no toast appears once the screen has gone to the background.
        Toast toast = Toast.makeText(this, R.string.import_successful, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.getWindow().getDecorView().getRootView().isShown()) {
            toast.show();
        }
    }

    @Override
    public void enablePreviousPosition() {
        // Enabled buttons get alpha 255, fully opaque; the matching disable methods dim them
        // instead.
        previousPositionButton.setEnabled(true);
        previousPositionButton.setImageAlpha(255);
    }

    @Override
    public void setPlayerToMove(String playerToMove, String cue) {
        playerToMoveTextView.setSelected(true);
        playerToMoveTextView.setText(playerToMove);
        playerCueTextView.setSelected(true);
        playerCueTextView.setText(cue);
    }

    @Override
    public void showMoves(final ArrayList moveLabels, int selectedIndex, int reorderMoveIndex) {
        // A reorderMoveIndex of -1 means normal display. Any other value switches rows
        // to medium text and checks that row. Single choice keeps only one checked row, so when
        // both indexes are set, the reorder index set last is the one that stays checked.
        movesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Both adapters give rows the theme's control colour and 2 dp of padding; the reorder one
        // also switches rows to medium text so the list looks different while a move is being
        // reordered.
        final ArrayAdapter<String> movesAdapter;
        if(reorderMoveIndex == -1) {
            movesAdapter = new ArrayAdapter<String>(this, R.layout.list_item, moveLabels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                    // Colour comes from the theme's colorControlNormal, with white used when the
                    // attribute cannot be read.
                    int color = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorControlNormal}).getColor(0, Color.WHITE);
                    textView.setTextColor(color);

                    float scale = getResources().getDisplayMetrics().density;
                    // Converts 2 dp to pixels with rounding; at density 3.0 this is 2 * 3.0 + 0.5
                    // = 6.5, cut to 6 pixels.
                    int dpAsPixels = (int) (2 * scale + 0.5f);
                    textView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    return textView;
                }
            };
        } else {
            movesListView.setItemChecked(reorderMoveIndex, true);
            movesAdapter = new ArrayAdapter<String>(this, R.layout.list_item, moveLabels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    textView.setTextAppearance(movesListView.getContext(), android.R.style.TextAppearance_Medium);
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                    int color = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.colorControlNormal}).getColor(0, Color.WHITE);
                    textView.setTextColor(color);
                    float scale = getResources().getDisplayMetrics().density;
                    int dpAsPixels = (int) (2 * scale + 0.5f);
                    textView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                    return textView;
                }
            };
        }
        movesListView.setAdapter(movesAdapter);
        // Checking happens after setAdapter so the list keeps the check against the new rows.
        if(selectedIndex != -1){
            movesListView.setItemChecked(selectedIndex, true);
        }
        if(reorderMoveIndex != -1){
            movesListView.setItemChecked(reorderMoveIndex, true);
        }
    }

    @Override
    public void setProgressValue(int progressValue){
        // The value is measured against the maximum given by setProgressMax.
        progress.setProgress(progressValue);
    }

    @Override
    public void showTurnToast(Alliance player){
        String whiteToMove = getResources().getString(R.string.white_to_move);
        // Only BLACK picks the black message; any other value, including null, shows the white
        // one.
        Toast toast = Toast.makeText(this, player == Alliance.BLACK ? getResources().getString(R.string.black_to_move) : whiteToMove, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.getWindow().getDecorView().getRootView().isShown()) {
            toast.show();
        }
    }

    @Override
    public void disableNextPosition() {
        // Disabled buttons stay visible but dimmed: alpha 50 of 255 in day mode, about a fifth,
        // and 205 in night mode.
        nextPositionButton.setEnabled(false);
        if(nightMode){
            nextPositionButton.setImageAlpha(205);
        } else {
            nextPositionButton.setImageAlpha(50);
        }
    }

    /**
     * QUEUE_FLUSH drops whatever is still queued or playing, so the newest text replaces older
     * speech. The catch covers the engine not existing or not being ready yet, in which case the
     * text is only logged and not spoken.
     */
    public void speak(String text) {
        if(speechEnabled && soundOn) {
            try {
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } catch (Exception e) {
                Log.v("CRT", "TextToSpeech not ready...");
            }
        }
    }

    @Override
    public void enablePreviousBranch() {
        previousBranchButton.setEnabled(true);
        previousBranchButton.setImageAlpha(255);
    }

    @Override
    public void disableDeleteMove() {
        // Night mode uses alpha 125 here, unlike the 205 of the other buttons, and the grey tint
        // is set again in both cases.
        deleteMoveButton.setEnabled(false);
        if(nightMode){
            deleteMoveButton.setImageAlpha(125);
        } else {
            deleteMoveButton.setImageAlpha(50);
        }
        deleteMoveButton.setColorFilter(getResources().getColor(R.color.grey_dark));
    }

    @Override
    public void enableEngineButton() {
        // Stops the blinking started by startEngineAnimation and tints the button with the theme's
        // control colour.
        engineButton.clearAnimation();
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int color = obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorControlNormal }).getColor(0, Color.WHITE);
        engineButton.setColorFilter(color);
        engineButton.setEnabled(true);
        engineButton.setImageAlpha(255);
    }

    @Override
    public void enableFirstPosition() {
        firstPositionButton.setEnabled(true);
        firstPositionButton.setImageAlpha(255);
    }

    @Override
    public void setProgressBarVisible(Boolean visible) {
        if(visible){
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space in the layout, so the screen does not jump when it
            // is hidden.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setEngineIdle() {
        // Idle state is marked by a green tint; setEngineReady uses orange.
        engineButton.clearAnimation();
        engineButton.setColorFilter(getResources().getColor(R.color.green));
        engineButton.setEnabled(true);
        engineButton.setImageAlpha(255);
    }

    @Override
    public void onBoardTouch(int tile, MotionEvent event) {
        // Passes squareSize with the event so the listener can turn touch pixels into squares.
        boardListener.onBoardTouch(tile, squareSize, event);
    }

    @Override
    public void enableDeleteMove() {
        deleteMoveButton.setEnabled(true);
        deleteMoveButton.setImageAlpha(255);
        deleteMoveButton.setColorFilter(getResources().getColor(R.color.grey_dark));
    }

    @Override
    public void disableFirstPosition() {
        firstPositionButton.setEnabled(false);
        if(nightMode){
            firstPositionButton.setImageAlpha(205);
        } else {
            firstPositionButton.setImageAlpha(50);
        }
    }

    @Override
    public void onTileClicked(int tileId) {
        boardListener.onTileClicked(tileId);
    }

    @Override
    public void showMoveArrows(int bestMoveSource, int bestMoveDest,
                               int secondMoveSource, int secondMoveDest, ImmutableList moves, int selectedMoveIndex,
                               Boolean isFlipped, int reorderMoveIndex, ArrayList greenArrows,
                               ArrayList yellowArrows, ArrayList redArrows,
                               int dropTile) {
        // Old arrows are always removed first, so empty input clears the overlay. Before the
        // posted Runnable has set squarePoints, the frame is left empty because tiles cannot yet
        // be turned into pixels.
        movesFrame.removeAllViews();
        if (squarePoints != null) {
            movesOverlay = new MovesOverlayView(movesFrame.getContext(),
                    bestMoveSource, bestMoveDest,
                    secondMoveSource, secondMoveDest, moves, selectedMoveIndex, isFlipped,
                    reorderMoveIndex, greenArrows, yellowArrows, redArrows,
                    dropTile);
            movesFrame.addView(movesOverlay);
        }
    }

    @Override
    public void closeScreen() {
        // Calls the base back handling directly, skipping this class's onBackPressed, which only
        // asks boardListener to stop the engine; finish then closes the screen.
        CreateNewOpeningActivity.super.onBackPressed();
        CreateNewOpeningActivity.this.finish();
    }

    @Override
    public void disablePreviousBranch() {
        previousBranchButton.setEnabled(false);
        if(nightMode) {
            previousBranchButton.setImageAlpha(205);
        } else {
            previousBranchButton.setImageAlpha(50);
        }
    }

    @Override
    public void clearMoveSelection() {
        // requestLayout makes the list redraw at once without the checked row.
        movesListView.clearChoices();
        movesListView.requestLayout();
    }

    @Override
    public void setProgressMessage(String message) {
        progressBarMessage.setText(message);
    }

    @Override
    public void setPositionTag(String tag) {
        // Letters of the keyword match in any case, at least one whitespace must follow it, and
        // the lazy .*? stops at the first closing bracket.
        Matcher csls = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]").matcher(tag);
        String csl = "";
        // The break keeps only the first match; a second annotation of the same kind stays in the
        // shown text.
        while(csls.find()){
            csl = csls.group();
            break;
        }
        Matcher cals = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]").matcher(tag);
        String cal = "";
        while(cals.find()){
            cal = cals.group();
            break;
        }
        String speech = tag.replace(csl, "");
        speech = speech.replace(cal, "");
        speech = speech.trim();
        positionTagTextView.setText(speech);
        // Speech runs only when the cleaned text differs from the last one, so repeated updates of
        // one position speak its comment once.
        if(!speech.equals(lastPositionTag)){
            lastPositionTag = speech;
            speak(speech);
        }
        positionTagTextView.setSelected(true);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        int color = obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorControlNormal }).getColor(0, Color.WHITE);
        positionTagTextView.setTextColor(color);

    }

    @Override
    public void showNoMovesToast() {
        Toast toast = Toast.makeText(this, R.string.no_moves_to_show, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.getWindow().getDecorView().getRootView().isShown()) {
            toast.show();
        }
    }

    @Override
    public void drawBoard(Boolean flip, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkTile, ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles) {
        // Tile lists use the board's 0 to 63 numbering and are handed to the fragment unchanged.
        boardFragment.drawBoard(flip, board, selectedTiles, legalTiles, checkTile, greenTiles, yellowTiles, redTiles);
    }

    @Override
    public void setEco(String eco, String ecoName) {
        this.ecoCode.setText(eco);
        this.ecoName.setText(ecoName);
        this.ecoName.setSelected(true);
    }

    @Override
    public void setOpeningName(String name, String subtitle) {
        // Shows both parts as "name (subtitle)", for example "Sicilian (Najdorf)".
        openingNameTextView.setText(String.format("%s (%s)", name, subtitle));
        openingNameTextView.setSelected(true);
    }

    @Override
    public Context getAppContext() {
        // Hands out the application context, which lives longer than this activity.
        return getApplicationContext();
    }

    @Override
    public void setProgressMax(int progressMaxValue) {
        progress.setMax(progressMaxValue);
    }

    @Override
    public void setLanguage(String language) {
        // Only stores the code; it takes effect when onInit next runs
        // configureTextToSpeechLanguage.
        ttsLanguage = language;
    }

    @Override
    public void onTileLongPressed(int tile) {
        boardListener.onTileLongPressed(tile);
    }

    /**
     * Builds every drawable once in its constructor from a snapshot of arrows, tiles and flip
     * state, and onDraw only paints them, so any change to the arrows needs a new overlay from
     * showMoveArrows. Every shape has bounds from 0,0 to boardWidth, boardHeight and a PathShape
     * of the same size, so path coordinates are drawn as pixels without scaling.
     */
    private class MovesOverlayView extends View{
        private ArrayList moveArrowShapes = new ArrayList<ShapeDrawable>();
        private ArrayList arrows = new ArrayList<ShapeDrawable>();
        private ArrayList greenArrowShapes = new ArrayList<ShapeDrawable>();
        private ArrayList yellowArrowShapes = new ArrayList<ShapeDrawable>();
        private ArrayList redArrowShapes = new ArrayList<ShapeDrawable>();
        /**
         * Basic line width, taken from boardWidth when the overlay is created; for a width of 810
         * it is 12 pixels, so shafts are 12 or 24 pixels wide and heads 36 long.
         */
        private int unit = boardWidth / 64;
        /**
         * Taken from the moves list by index, so the reference tests against it in the constructor
         * hold.
         */
        private OpeningMove reorderMove;
        private OpeningMove selectedMove;
        private Path markerPath;
        private PathShape markerPathShape;
        private Paint markerPaint;
        private ShapeDrawable selectedMoveShape;
        private ShapeDrawable selectedMoveHead;
        private ShapeDrawable dropCircle;
        private ShapeDrawable crosshair;
        private ShapeDrawable bestMoveShape;
        private ShapeDrawable bestMoveHead;
        private ShapeDrawable secondMoveShape;
        private ShapeDrawable secondMoveHead;

        /**
         * Tile arguments use -1 for none, and the two move indexes must be -1 or inside moves.
         * Each entry of the coloured arrow lists is a list of two tiles, source then destination.
         */
        public MovesOverlayView(Context context, int bestMoveSource, int bestMoveDest,
                                int secondMoveSource, int secondMoveDest, ImmutableList moves,
                                int selectedMoveIndex, Boolean isFlipped,  int reorderMoveIndex,
                                ArrayList greenArrows, ArrayList yellowArrows, ArrayList redArrows,
                                int dropTile) {
            super(context);
            // When moves is empty, no move arrows are built, and selectedMove and reorderMove
            // stay null.
            if (moves.size() > 0) {
                // current move
                if(selectedMoveIndex >= 0){
                    selectedMove = (OpeningMove) moves.get(selectedMoveIndex);
                } else {
                    selectedMove = null;
                }
                // forward move
                if(reorderMoveIndex >= 0){
                    reorderMove = (OpeningMove) moves.get(reorderMoveIndex);
                } else {
                    reorderMove = null;
                }
                for (Object moveObject : moves) {
                    OpeningMove move = (OpeningMove) moveObject;

                    // Ordinary move shafts are one unit wide; highlighted and engine arrows use
                    // two units.
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(unit);
                    Path path = new Path();
                    int sx, sy, ex, ey;
                    // Flipping reads the point at 63 - tile, which mirrors both row and column;
                    // tile 0 then draws at the bottom right, where point 63 lies on an unflipped
                    // board.
                    if(isFlipped) {
                        sx = ((Point) squarePoints.get(63 - move.tileCoordinateSource)).x;
                        sy = ((Point) squarePoints.get(63 - move.tileCoordinateSource)).y;
                        ex = ((Point) squarePoints.get(63 - move.tileCoordinateDestination)).x;
                        ey = ((Point) squarePoints.get(63 - move.tileCoordinateDestination)).y;
                    } else {
                        sx = ((Point) squarePoints.get(move.tileCoordinateSource)).x;
                        sy = ((Point) squarePoints.get(move.tileCoordinateSource)).y;
                        ex = ((Point) squarePoints.get(move.tileCoordinateDestination)).x;
                        ey = ((Point) squarePoints.get(move.tileCoordinateDestination)).y;
                    }
                    TypedValue typedValue = new TypedValue();
                    // Colour comes from a theme attribute; alpha is set just after, per move.
                    getTheme().resolveAttribute(R.attr.threefoldRepetitionLineColor, typedValue, true);
                    paint.setColor(typedValue.data);
                    // & binds tighter than ||. For moves that are neither the selected nor the
                    // reorder move, or when neither exists, alpha follows occurrence: 1 gives 100,
                    // 5 gives 250 and anything else 140. The selected and reorder moves get 140
                    // because their highlight is drawn over them.
                    if ((selectedMove != move) & (reorderMove != move) || (selectedMove == null) & (reorderMove == null) ) {
                        switch (move.occurrence) {
                            case 1:  paint.setAlpha(100);
                                break;
                            case 5:  paint.setAlpha(250);
                                break;
                            default: paint.setAlpha(140);
                                break;
                        }
                    } else {
                        paint.setAlpha(140);
                    }
                    path.moveTo(sx, sy);
                    path.lineTo(ex, ey);

                    // Std width and height equal the bounds, so the path is drawn at its own pixel
                    // size.
                    PathShape pathshape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable shape = new ShapeDrawable(pathshape);
                    shape.getPaint().set(paint);
                    shape.setBounds(0, 0, boardWidth, boardHeight);
                    moveArrowShapes.add(shape);
                    // Head is a triangle 3 units long at the destination, using the shaft's paint
                    // so the whole arrow shares one colour and alpha.
                    Path headPath = arrowHead(3 * unit, markerPaint, sx, sy, ex, ey);
                    PathShape headPathShape = new PathShape(headPath, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(headPathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    moveArrowShapes.add(headShape);

                    // The comparison uses reference identity, which works because selectedMove and
                    // reorderMove are taken from this same moves. selectedMoveShape and selectedMoveHead hold a
                    // single arrow, so when both the selected and the reorder move appear, only the
                    // one later in moves keeps its highlight.
                    if ((selectedMove == move) || (reorderMove == move)) {
                        // Highlight arrows are two units wide and fully opaque, coloured by one
                        // theme attribute for the selected move and another for the reorder move.
                        markerPaint = new Paint();
                        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        markerPaint.setStrokeWidth(unit * 2);
                        markerPath = new Path();
                        if (selectedMove == move) {
                            TypedValue typedValue2 = new TypedValue();
                            getTheme().resolveAttribute(R.attr.threefoldRepetitionNLineColor, typedValue2, true);
                            markerPaint.setColor(typedValue2.data);
                        } else {
                            TypedValue typedValue2 = new TypedValue();
                            getTheme().resolveAttribute(R.attr.threefoldRepetitionMLineColor, typedValue2, true);
                            markerPaint.setColor(typedValue2.data);
                        }
                        markerPaint.setAlpha(255);
                        markerPath.moveTo(sx, sy);
                        markerPath.lineTo(ex, ey);
                        markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                        selectedMoveShape = new ShapeDrawable(markerPathShape);
                        selectedMoveShape.getPaint().set(markerPaint);
                        selectedMoveShape.setBounds(0, 0, boardWidth, boardHeight);

                        markerPath = arrowHead(3 * unit, markerPaint, sx, sy, ex, ey);
                        markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                        selectedMoveHead = new ShapeDrawable(markerPathShape);
                        selectedMoveHead.getPaint().set(markerPaint);
                        selectedMoveHead.setBounds(0, 0, boardWidth, boardHeight);
                    }
                }
            }
            // Green, yellow and red arrows differ only in colour resource and target list; each is
            // two units wide at alpha 140, with a head of its own.
            if (greenArrows.size() > 0) {
                for (Object o : greenArrows) {
                    // Index 0 is the source tile and index 1 the destination tile.
                    ArrayList<Integer> coords = (ArrayList<Integer>) o;

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(unit * 2);
                    Path path = new Path();
                    int sx, sy, ex, ey;
                    if(isFlipped) {
                        sx = ((Point) squarePoints.get(63 - (int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get(63 - (int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get(63 - (int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get(63 - (int) coords.get(1))).y;
                    } else {
                        sx = ((Point) squarePoints.get((int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get((int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get((int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get((int) coords.get(1))).y;
                    }
                    paint.setColor(getResources().getColor(R.color.occurrence4));
                    paint.setAlpha(140);

                    path.moveTo(sx, sy);
                    path.lineTo(ex, ey);

                    PathShape pathshape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable shape = new ShapeDrawable(pathshape);
                    shape.getPaint().set(paint);
                    shape.setBounds(0, 0, boardWidth, boardHeight);
                    greenArrowShapes.add(shape);
                    Path headPath = arrowHead(3 * unit, paint, sx, sy, ex, ey);
                    PathShape headPathShape = new PathShape(headPath, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(headPathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    greenArrowShapes.add(headShape);
                }
            }
            if (yellowArrows.size() > 0) {
                // Same steps as the green arrows, using the occurrence3 colour.
                for (Object o : yellowArrows) {
                    ArrayList<Integer> coords = (ArrayList<Integer>) o;

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(unit * 2);
                    Path path = new Path();
                    int sx, sy, ex, ey;
                    if(isFlipped) {
                        sx = ((Point) squarePoints.get(63 - (int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get(63 - (int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get(63 - (int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get(63 - (int) coords.get(1))).y;
                    } else {
                        sx = ((Point) squarePoints.get((int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get((int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get((int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get((int) coords.get(1))).y;
                    }
                    paint.setColor(getResources().getColor(R.color.occurrence3));
                    paint.setAlpha(140);

                    path.moveTo(sx, sy);
                    path.lineTo(ex, ey);

                    PathShape pathshape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable shape = new ShapeDrawable(pathshape);
                    shape.getPaint().set(paint);
                    shape.setBounds(0, 0, boardWidth, boardHeight);
                    yellowArrowShapes.add(shape);
                    Path headPath = arrowHead(3 * unit, paint, sx, sy, ex, ey);
                    PathShape headPathShape = new PathShape(headPath, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(headPathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    yellowArrowShapes.add(headShape);
                }
            }
            if (redArrows.size() > 0) {
                // Same steps as the green arrows, using the occurrence2 colour.
                for (Object o : redArrows) {
                    ArrayList<Integer> coords = (ArrayList<Integer>) o;

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(unit * 2);
                    Path path = new Path();
                    int sx, sy, ex, ey;
                    if(isFlipped) {
                        sx = ((Point) squarePoints.get(63 - (int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get(63 - (int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get(63 - (int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get(63 - (int) coords.get(1))).y;
                    } else {
                        sx = ((Point) squarePoints.get((int) coords.get(0))).x;
                        sy = ((Point) squarePoints.get((int) coords.get(0))).y;
                        ex = ((Point) squarePoints.get((int) coords.get(1))).x;
                        ey = ((Point) squarePoints.get((int) coords.get(1))).y;
                    }
                    paint.setColor(getResources().getColor(R.color.occurrence2));
                    paint.setAlpha(140);

                    path.moveTo(sx, sy);
                    path.lineTo(ex, ey);

                    PathShape pathshape = new PathShape(path, boardWidth, boardHeight);
                    ShapeDrawable shape = new ShapeDrawable(pathshape);
                    shape.getPaint().set(paint);
                    shape.setBounds(0, 0, boardWidth, boardHeight);
                    redArrowShapes.add(shape);
                    Path headPath = arrowHead(3 * unit, paint, sx, sy, ex, ey);
                    PathShape headPathShape = new PathShape(headPath, boardWidth, boardHeight);
                    ShapeDrawable headShape = new ShapeDrawable(headPathShape);
                    headShape.getPaint().set(paint);
                    headShape.setBounds(0, 0, boardWidth, boardHeight);
                    redArrowShapes.add(headShape);
                }
            }
            // The drop tile gets a translucent disc and a crosshair centred on its square.
            if(dropTile != -1){
                markerPaint = new Paint();
                markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaint.setStrokeWidth(1);
                markerPath = new Path();
                markerPaint.setColor(getResources().getColor(R.color.fenBlue));
                markerPaint.setAlpha(125);
                int cx, cy;
                if(isFlipped){
                    cx = ((Point) squarePoints.get(63 - dropTile)).x;
                    cy = ((Point) squarePoints.get(63 - dropTile)).y;
                } else {
                    cx = ((Point) squarePoints.get(dropTile)).x;
                    cy = ((Point) squarePoints.get(dropTile)).y;
                }
                // Radius is 1.25 squares, so with squareSize 100 the disc is 250 pixels across and
                // also covers part of the neighbouring squares.
                int radius = (int) (1.25 * squareSize);
                int left = cx - radius;
                int right = cx + radius;
                int top =  cy - radius;
                int bottom = cy + radius;
                // A sweep of 360 degrees from 0 traces the whole circle; the fill style then
                // paints it as a disc at alpha 125.
                markerPath.addArc(left,
                        top,
                        right,
                        bottom , 0, 360);
                markerPath.moveTo(cx, cy);

                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                dropCircle = new ShapeDrawable(markerPathShape);
                dropCircle.getPaint().set(markerPaint);
                dropCircle.setBounds(0, 0, boardWidth, boardHeight);


                // Draw Crosshairs
                markerPaint = new Paint();
                // Stroke only, half a unit wide, so the crosshair is drawn as thin lines over the
                // disc.
                markerPaint.setStyle(Paint.Style.STROKE);
                markerPaint.setStrokeWidth(unit / 2);
                markerPaint.setColor(getResources().getColor(R.color.fenBlue));
                markerPaint.setAlpha(255);
                markerPath = new Path();

                // horizontal
                markerPath.moveTo((float) (cx - 1.5 * squareSize), cy);
                markerPath.lineTo((float) (cx + 1.5 * squareSize), cy);


                
                // vertical
                markerPath.moveTo(cx, (float) (cy - 1.5 * squareSize));
                markerPath.lineTo(cx, (float) (cy + 1.5 * squareSize));


                // horizontal
                markerPath.moveTo(cx - 2 * boardWidth, cy);
                markerPath.lineTo(cx + 2 * boardWidth, cy);


                // vertical
                markerPath.moveTo(cx, cy - 2 * boardHeight);
                markerPath.lineTo(cx, cy + 2 * boardHeight);


                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                crosshair = new ShapeDrawable(markerPathShape);
                crosshair.getPaint().set(markerPaint);
                crosshair.setBounds(0, 0, boardWidth, boardHeight);
            }
            // Both ends must be set; a source without a destination draws no engine arrow.
            if (bestMoveSource != -1 && bestMoveDest != -1) {
                int sx, sy, ex, ey;
                if(isFlipped){
                    sx = ((Point) squarePoints.get(63 - bestMoveSource)).x;
                    sy = ((Point) squarePoints.get(63 - bestMoveSource)).y;
                    ex = ((Point) squarePoints.get(63 - bestMoveDest)).x;
                    ey = ((Point) squarePoints.get(63 - bestMoveDest)).y;
                } else {
                    sx = ((Point) squarePoints.get(bestMoveSource)).x;
                    sy = ((Point) squarePoints.get(bestMoveSource)).y;
                    ex = ((Point) squarePoints.get(bestMoveDest)).x;
                    ey = ((Point) squarePoints.get(bestMoveDest)).y;
                }
                markerPaint = new Paint();
                markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaint.setStrokeWidth(unit * 2);
                markerPath = new Path();
                // Full opacity in the lastMoveDest colour keeps this arrow above the translucent
                // ones.
                markerPaint.setColor(getResources().getColor(R.color.lastMoveDest));
                markerPaint.setAlpha(255);
                markerPath.moveTo(sx, sy);
                markerPath.lineTo(ex, ey);
                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                bestMoveShape = new ShapeDrawable(markerPathShape);
                bestMoveShape.getPaint().set(markerPaint);
                bestMoveShape.setBounds(0, 0, boardWidth, boardHeight);
                markerPath = arrowHead(3 * unit, markerPaint, sx, sy, ex, ey);
                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                bestMoveHead = new ShapeDrawable(markerPathShape);
                bestMoveHead.getPaint().set(markerPaint);
                bestMoveHead.setBounds(0, 0, boardWidth, boardHeight);
            }
            // Same shape as the first engine arrow, in the currentBoardDest colour.
            if (secondMoveSource != -1 && secondMoveDest != -1) {
                int sx, sy, ex, ey;
                if(isFlipped){
                    sx = ((Point) squarePoints.get(63 - secondMoveSource)).x;
                    sy = ((Point) squarePoints.get(63 - secondMoveSource)).y;
                    ex = ((Point) squarePoints.get(63 - secondMoveDest)).x;
                    ey = ((Point) squarePoints.get(63 - secondMoveDest)).y;
                } else {
                    sx = ((Point) squarePoints.get(secondMoveSource)).x;
                    sy = ((Point) squarePoints.get(secondMoveSource)).y;
                    ex = ((Point) squarePoints.get(secondMoveDest)).x;
                    ey = ((Point) squarePoints.get(secondMoveDest)).y;
                }
                markerPaint = new Paint();
                markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                markerPaint.setStrokeWidth(unit * 2);
                markerPath = new Path();
                markerPaint.setColor(getResources().getColor(R.color.currentBoardDest));
                markerPaint.setAlpha(255);
                markerPath.moveTo(sx, sy);
                markerPath.lineTo(ex, ey);
                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                secondMoveShape = new ShapeDrawable(markerPathShape);
                secondMoveShape.getPaint().set(markerPaint);
                secondMoveShape.setBounds(0, 0, boardWidth, boardHeight);
                markerPath = arrowHead(3 * unit, markerPaint, sx, sy, ex, ey);
                markerPathShape = new PathShape(markerPath, boardWidth, boardHeight);
                secondMoveHead = new ShapeDrawable(markerPathShape);
                secondMoveHead.getPaint().set(markerPaint);
                secondMoveHead.setBounds(0, 0, boardWidth, boardHeight);
            }
        }

        /**
         * Returns a closed triangle with its tip at the end point and two base corners length
         * pixels back along the shaft, each turned 25 degrees, half of the 50 degree opening, away
         * from it. For a shaft pointing right with length 36, the corners sit about 33 pixels back
         * and 15 pixels above and below the tip.
         */
        private Path arrowHead(int length, Paint paint, float sx, float sy, float ex, float ey) {
            float degrees = 50;
            float x_end = ex;
            float y_end = ey;
            // atan2 gives the shaft's direction in all four quadrants and also for vertical shafts
            // where the x difference is zero.
            float cur_angle = (float) Math.atan2((y_end - sy), (x_end - sx));
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(x_end, y_end);
            path.lineTo((float) (x_end - (length * Math.cos(cur_angle - (degrees * Math.PI / 180) / 2))),
                    (float) (y_end - (length * Math.sin(cur_angle - (degrees * Math.PI / 180) / 2))));
            path.lineTo((float) (x_end - (length * Math.cos(cur_angle + (degrees * Math.PI / 180 / 2)))),
                    (float) (y_end - (length * Math.sin(cur_angle + (degrees * Math.PI / 180 / 2)))));
            path.close();
            return path;
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // Paint order sets the layers: coloured annotation arrows first, then move arrows, the
            // drop marker, engine arrows, and the selected or reorder highlight on top of all.
            super.onDraw(canvas);
            for(ShapeDrawable s: (ArrayList<ShapeDrawable>) greenArrowShapes){
                s.draw(canvas);
            }
            for(ShapeDrawable s: (ArrayList<ShapeDrawable>) yellowArrowShapes){
                s.draw(canvas);
            }
            for(ShapeDrawable s: (ArrayList<ShapeDrawable>) redArrowShapes){
                s.draw(canvas);
            }
            // The listed moves go under the solid arrows drawn below.
            for(ShapeDrawable s: (ArrayList<ShapeDrawable>) moveArrowShapes){
                s.draw(canvas);
            }
            // Built only when a drop tile was given, so it stays null otherwise.
            if(dropCircle != null) {
                dropCircle.draw(canvas);
            }
            // Crosshair needs both the preference and a drop tile.
            if(crosshairOn && crosshair != null) {
                crosshair.draw(canvas);
            }
            if(bestMoveShape != null) {
                bestMoveShape.draw(canvas);
            }
            if(bestMoveHead != null) {
                bestMoveHead.draw(canvas);
            }
            if(secondMoveShape != null) {
                secondMoveShape.draw(canvas);
            }
            if(secondMoveHead != null) {
                secondMoveHead.draw(canvas);
            }
            // Drawn last so the chosen move's highlight is never covered by an engine arrow.
            if(selectedMoveShape != null) {
                selectedMoveShape.draw(canvas);
            }
            if(selectedMoveHead != null) {
                selectedMoveHead.draw(canvas);
            }
        }
    }


    @Override
    public void showSaveToast(){
        // Shown with the same centring and visibility check as the other toasts.
        Toast toast = Toast.makeText(this, R.string.already_saved, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.getWindow().getDecorView().getRootView().isShown()) {
            toast.show();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, final Intent results)
    {
        super.onActivityResult(requestCode, resultCode, results);
        // Only the voice data check uses request code 0; all other results belong to
        // boardListener.
        if(requestCode == ttsCheckRequestCode){
            //the user has the necessary data - create the TTS
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The engine starts with this activity as listener, so onInit runs when it is
                // ready and sets the language.
                textToSpeech = new TextToSpeech(this, this);
            } else {
                try {
                    //no data - install it now
                    Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);
                } catch(Exception e){
                    // Speech is turned off for this screen when the voice data installer cannot be
                    // started.
                    speechEnabled = false;
                }
            }
        } else {
            boardListener.onActivityResult(requestCode, resultCode, results);
        }
    }

    @Override
    public void onBackPressed() {
        // Back only asks the listener to stop the engine; this override never closes the screen,
        // which closeScreen does.
        boardListener.stopEngineAndNotify();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Steps here run in a fixed order: attach the listener, read preferences, set the layout
        // and bind views, add the board fragment, check speech, then load or restore state and
        // wait for layout to measure the board.
        super.onCreate(savedInstanceState);
        boardListener.attach(CreateNewOpeningActivity.this);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean darkModeOn = sharedPrefs.getBoolean("dark_mode_on", false);
        crosshairOn = sharedPrefs.getBoolean("crosshair_on", true);
        speechEnabled = sharedPrefs.getBoolean("read_comments_on", true);
        soundOn = sharedPrefs.getBoolean("sound_on", true);
        // Only the night bits of uiMode are kept, giving one of the three night values handled by
        // the switch.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                nightMode = true;
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                if(darkModeOn) {
                    // The dark_mode_on preference forces night mode for the whole app when the
                    // system is in day mode.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    nightMode = true;
                } else {
                    nightMode = false;
                }
                break;
            // An undefined night mode leaves nightMode at its default false.
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        setContentView(R.layout.activity_create_new_opening);
        // Binding must come after setContentView, since it looks the views up in the layout just
        // set.
        ButterKnife.bind(this);

        if (boardFragment == null) {
            boardFragment = new ChessBoardFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.chessBoardFrame, boardFragment)
                    .commit();
        }

        // Initial tints; the delete button keeps its grey tint through later enable and disable
        // calls.
        tagPositionButton.setColorFilter(getResources().getColor(R.color.orange));
        deleteMoveButton.setColorFilter(getResources().getColor(R.color.grey_dark));

        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        //if text to speech installed
        if(isIntentResolvable(checkIntent)){
            startActivityForResult(checkIntent, ttsCheckRequestCode);
        } else {
            speechEnabled = false;
        }
        // A fresh start reads the opening from the launching intent; a recreated screen restores
        // the listener's saved state instead.
        if (savedInstanceState == null) {
            boardListener.initialize(getIntent());
        } else {
            boardListener.restoreState(savedInstanceState);
        }

        // Get Board Width
        chessBoardAndMovesFrame.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays this until the frame has been laid out, so the window's visible
                // frame and the content view's top are known.
                Rect rectangle = new Rect();
                Window window = CreateNewOpeningActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // Top of the visible frame is the height taken by the status bar.
                int statusBarHeight = rectangle.top;
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;
                int desiredHeight;
                // In landscape the board is fitted to the height less the bars, for example 1080 -
                // (0 + 63) = 1017; in portrait it is fitted to the width.
                if (height <= width) {
                    desiredHeight = height - (contentViewTop + statusBarHeight);
                } else {
                    desiredHeight = width;
                }
                ViewGroup.LayoutParams params = chessBoardAndMovesFrame.getLayoutParams();
                // Board takes 75 percent of that size; a portrait width of 1080 gives 810 by 810
                // pixels.
                params.height = (int) (0.75 * desiredHeight);
                boardHeight = params.height;
                params.width = (int) (0.75 * desiredHeight);
                boardWidth = params.width;
                chessBoardAndMovesFrame.setLayoutParams(params);
                // Points are built last so they use the new boardWidth; showMoveArrows draws
                // nothing until they exist.
                squarePoints = createSquarePoints();
            }
        });

        movesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the checked row that single choice mode sets from the tap.
                int selectedItem = movesListView.getCheckedItemPosition();
                boardListener.selectMove(selectedItem);
            }
        });
        movesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the checks first leaves the row chosen for reordering to be marked by
                // the next showMoves call; returning true consumes the press so no click follows.
                clearMoveSelection();
                boardListener.selectMoveToReorder(position);
                return true;
            }
        });

    }

    @OnClick(R2.id.delete_move_button)
    public void onDeleteMoveButtonClick() {
        // Passes the checked row, which is -1 when none is checked.
        boardListener.onDeleteMove(movesListView.getCheckedItemPosition());
    }

    @Override
    public void onDestroy() {
        if(textToSpeech != null){
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
        boardListener.destroy();
    }

    @OnClick(R2.id.engine_button)
    public void onEngineButtonClick() {
        // The listener decides whether this starts or stops the engine and answers through the
        // engine state methods.
        boardListener.onToggleEngine();
    }

    @OnClick(R2.id.first_position_button)
    public void onFirstPositionButtonClick() {
        boardListener.resetToStart();
    }

    @OnClick(R2.id.flip_board_button)
    public void onFlipBoardButtonClick() {
        boardListener.onFlipBoard();
    }

    @OnClick(R2.id.import_button)
    public void onImportButtonClick() {
        boardListener.onImport();
    }

    @Override
    public void onInit(int status) {
        //check for successful instantiation
        if (status == TextToSpeech.SUCCESS) {
            // Call set language method
            configureTextToSpeechLanguage();
        }
        else if (status == TextToSpeech.ERROR) {
            // Failure is shown once as a toast; speak keeps catching errors from the engine
            // afterwards.
            Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R2.id.move_occurrence_button)
    public void onMoveOccurrenceButtonClick() {
        // Gives the listener the checked row, or -1 when none is checked.
        boardListener.onMoveOccurrence(movesListView.getCheckedItemPosition());
    }

    @OnClick(R2.id.next_position_button)
    public void onNextPositionButtonClick() {
        boardListener.onPlayNextMove();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speaking empty text with QUEUE_FLUSH cuts off any speech still playing, but only when
        // speech and sound are both on.
        speak("");
        boardListener.stopEngineIfEnabled();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and any restore, so the listener can push a full view state to views
        // that are already bound.
        boardListener.updateView();
    }

    @OnClick(R2.id.previous_branch_button)
    public void onPreviousBranchButtonClick() {
        boardListener.onPreviousBranch();
    }

    @OnClick(R2.id.previous_position_button)
    public void onPreviousPositionButtonClick() {
        boardListener.onTakeBack();
    }

    @OnLongClick(R2.id.previous_position_button)
    public boolean onPreviousPositionButtonLongClick() {
        // Long press jumps back a branch, and the listener's result decides whether the press is
        // consumed.
        return boardListener.onPreviousBranch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on after the base class has handled them.
        boardListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Engine work resumes as the screen returns to the foreground, after being stopped in
        // onPause.
        boardListener.resumeEngine();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved state goes into the same bundle that onCreate later hands to restoreState.
        super.onSaveInstanceState(bundle);
        boardListener.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listener start and onIdle pair with onStart and onStop.
        boardListener.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        boardListener.onIdle();
    }

    @OnClick(R2.id.tag_position_button)
    public void onTagPositionButtonClick() {
        boardListener.onEditAnnotation();
    }

    @Override
    public void startEngineAnimation() {
        engineButton.setEnabled(true);
        engineButton.setImageAlpha(255);
        engineButton.setColorFilter(getResources().getColor(R.color.orange));
        engineAnimation.setDuration(100);
        engineAnimation.setStartOffset(40);
        engineAnimation.setRepeatMode(Animation.REVERSE);
        engineAnimation.setRepeatCount(Animation.INFINITE);
        engineButton.startAnimation(engineAnimation);
    }

    @Override
    public void enableNextPosition() {
        nextPositionButton.setEnabled(true);
        nextPositionButton.setImageAlpha(255);
    }

    @Override
    public void setEngineScores(String score1, String score2) {
        engineScore1.setText(score1);
        engineScore2.setText(score2);
    }

    @Override
    public void setBoardLabels(Boolean isFlipped) {
        TextView one = findViewById(R.id.l1);
        TextView two = findViewById(R.id.l2);
        TextView three = findViewById(R.id.l3);
        TextView four = findViewById(R.id.l4);
        TextView five = findViewById(R.id.l5);
        TextView six = findViewById(R.id.l6);
        TextView seven = findViewById(R.id.l7);
        TextView eight = findViewById(R.id.l8);
        TextView a = findViewById(R.id.upperLeftCornerLabel);
        TextView b = findViewById(R.id.l10);
        TextView c = findViewById(R.id.l11);
        TextView d = findViewById(R.id.l12);
        TextView e = findViewById(R.id.l13);
        TextView f = findViewById(R.id.l14);
        TextView g = findViewById(R.id.l15);
        TextView h = findViewById(R.id.upperRightCornerLabel);
        if (isFlipped){
            one.setText("8");
            two.setText("7");
            three.setText("6");
            four.setText("5");
            five.setText("4");
            six.setText("3");
            seven.setText("2");
            eight.setText("1");
            a.setText("h");
            b.setText("g");
            c.setText("f");
            d.setText("e");
            e.setText("d");
            f.setText("c");
            g.setText("b");
            h.setText("a");
        } else {
            one.setText("1");
            two.setText("2");
            three.setText("3");
            four.setText("4");
            five.setText("5");
            six.setText("6");
            seven.setText("7");
            eight.setText("8");
            a.setText("a");
            b.setText("b");
            c.setText("c");
            d.setText("d");
            e.setText("e");
            f.setText("f");
            g.setText("g");
            h.setText("h");
        }
    }

    @Override
    public void setTakenPieces(String bottomTakenPieces, String topTakenPieces, Boolean isFlipped) {
        // Swapping the two strings keeps each side's captured pieces next to that side when the
        // board is turned.
        if(isFlipped){
            bottomTakenPiecesTextView.setText(topTakenPieces);
            topTakenPiecesTextView.setText(bottomTakenPieces);
        } else {
            bottomTakenPiecesTextView.setText(bottomTakenPieces);
            topTakenPiecesTextView.setText(topTakenPieces);
        }
    }

    @Override
    public void setEngineReady() {
        engineButton.clearAnimation();
        engineButton.setColorFilter(getResources().getColor(R.color.orange));
        engineButton.setEnabled(true);
        engineButton.setImageAlpha(255);
    }

    @Override
    public void setFavorite(int favoriteId) {
        // Zero hides the marker and frees its space with GONE; any other value shows it.
        if(favoriteId == 0){
            favoriteImageView.setVisibility(View.GONE);
        } else {
            favoriteImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void enableMoveOccurrence() {
        // Re-enables the button that the matching disable method dims.
        moveOccurrenceButton.setEnabled(true);
        moveOccurrenceButton.setImageAlpha(255);
    }

    @Override
    public void showAlreadyExistsToast() {
        Toast toast = Toast.makeText(this, R.string.already_exists, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.getWindow().getDecorView().getRootView().isShown()) {
            toast.show();
        }
    }

    @Override
    public void disableMoveOccurrence() {
        moveOccurrenceButton.setEnabled(false);
        if(nightMode) {
            moveOccurrenceButton.setImageAlpha(205);
        } else {
            moveOccurrenceButton.setImageAlpha(50);
        }
    }

    @Override
    public void disablePreviousPosition() {
        previousPositionButton.setEnabled(false);
        if(nightMode) {
            previousPositionButton.setImageAlpha(205);
        } else {
            previousPositionButton.setImageAlpha(50);
        }
    }
}
