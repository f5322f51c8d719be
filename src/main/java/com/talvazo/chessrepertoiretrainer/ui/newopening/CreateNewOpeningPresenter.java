/*
 * Lets the user build a chess opening repertoire on a board, storing each new move and each
 * reached position as OpeningMove and PositionRecord rows through an OpeningRepository. The shown
 * board is the head of fenHistory, a stack of FEN strings kept in step with materialStack. Each
 * move or navigation step updates both stacks, then calls resetMoveSelection to find the head's
 * stored record, list its moves and redraw. refreshBoard's chained observers (opening, then
 * positions, then moves) rebuild the lookup maps whenever stored data changes. PGN import
 * (LoadTask, then advanceGame), PGN export (writePgn), comment tags for squares and arrows, and a
 * UCI engine loop in launchEngineThread all build on this state.
 */
package com.talvazo.chessrepertoiretrainer.ui.newopening;

import static android.app.Activity.RESULT_OK;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Bishop;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Knight;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Queen;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Rook;
import com.talvazo.chessrepertoiretrainer.pgn.ParsePGNException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification;

import contract.BoardListener;
import contract.OpeningView;
import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;
import model.ColorCode;
import model.MoveOccurrence;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import app.pgn.FenUtils;
import app.pgn.PgnParser;
import app.pgn.PgnParser.MoveComments;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many handlers here act only while currentPosition is the stored record for currentBoard's FEN.
 * While it is null, for example just after a move was applied or when a position is not yet
 * stored, taps and menu actions have no effect until findCurrentPosition or an observer callback
 * matches the record again.
 */
public class CreateNewOpeningPresenter implements BoardListener {

    /**
     * States of the engine loop in launchEngineThread. Each tick acts on the state and usually
     * moves to the next one. POWER_ON_INITIATED starts the process, ON leads to CONFIGURING_UCI
     * which sends uci, CONFIGURING_IS_READY waits for uciok and sends isready, and
     * CONFIGURING_OPTIONS waits for readyok and sends the options. CONFIGURED leads to
     * ANALYSING_INITIATED, which sends the position and go, and ANALYSING reads results until
     * SHUTDOWN_INITIATED sends quit and ends the loop at OFF. RESTART_INITIATED kills the process
     * and returns to POWER_ON_INITIATED.
     */
    private enum EngineState {
        POWER_ON_INITIATED,
        ON,
        CONFIGURING_UCI,
        CONFIGURING_IS_READY,
        CONFIGURING_OPTIONS,
        CONFIGURED,
        ANALYSING_INITIATED,
        ANALYSING,
        RESTART_INITIATED,
        STOP_INITIATED,
        IDLE,
        SHUTDOWN_INITIATED,
        OFF
    }

    /**
     * The user's request, kept apart from engineState. The engine loop checks it on every tick and
     * turns any running state into SHUTDOWN_INITIATED once it is STOP. resetMoveSelection starts
     * or restarts analysis only while it is START.
     */
    private enum EngineCommand {
        START,
        STOP
    }

    /**
     * Keywords looked for in engine output. An analysis line is used only when it contains info,
     * depth, multipv, pv and either cp or mate, and the value of each keyword is the token that
     * follows it.
     */
    private static String KEY_DEPTH = "depth";
    private static String KEY_MULTIPV = "multipv";
    private static String KEY_PV = "pv";
    private static String KEY_CP = "cp";
    private static String KEY_MATE = "mate";
    private static String KEY_BESTMOVE = "bestmove";
    /**
     * Commands written to the engine's standard input. Each ends in a newline because the engine
     * reads one command per line. The prefix forms get their value and a newline appended where
     * they are sent.
     */
    private static String CMD_UCI = "uci\n";
    private static String CMD_IS_READY = "isready\n";
    /**
     * Asks for two principal variations. The ANALYSING state stores the first (multipv 1) in the
     * best* fields and the second (multipv 2) in the second* fields.
     */
    private static String CMD_SET_MULTIPV = "setoption name multipv value 2\n";
    private static String CMD_SET_THREADS_PREFIX = "setoption name threads value ";
    private static String CMD_SET_HASH_PREFIX = "setoption name hash value ";
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    private static String CMD_GO_MOVETIME_PREFIX = "go movetime ";
    private static String CMD_GO_INFINITE = "go infinite\n";
    private static String CMD_STOP = "stop\n";
    private static String CMD_QUIT = "quit\n";
    /**
     * Replies awaited in the configuration states. They are matched case-insensitively with
     * contains, so other text on the same line does not matter.
     */
    private static String RESPONSE_UCI_OK = "uciok";
    private static String RESPONSE_READY_OK = "readyok";
    private static String KEY_INFO = "info";
    @Nullable
    private Opening opening;
    @Nullable
    private PositionRecord currentPosition;
    private int boardWidth;
    private Boolean isDirty;
    private int boardHeight;
    private Boolean isImporting;
    private HashMap squareHighlights;
    private int importedGameCount;
    private Boolean isAnalysisVisible;
    private OpeningView view;
    @Nullable
    private OpeningRepository repository;
    private BufferedReader importReader;
    private Board startBoard;
    private InputStream importStream;
    /**
     * Document chosen in the system picker. startPgnImport counts its lines through importReader,
     * and LoadTask passes the same Uri to PgnParser.importPgnFile. For request 43 it is the export
     * target instead.
     */
    private Uri importUri;
    @Nullable
    private String openingName;
    @Nullable
    private OpeningColor openingColor;
    /**
     * Engine process started from the native library directory. engineInput writes commands to its
     * standard input, and engineReader reads its replies line by line.
     */
    private Process engineProcess;
    private OutputStream engineInput;
    private InputStream engineOutput;
    private BufferedReader engineReader;
    private String engineLine;
    private ArrayList importedGames;
    private ArrayDeque boardHistory = new ArrayDeque<>();
    @Nullable
    private ArrayList selectedTiles = new ArrayList<>();
    private ArrayList arrows = new ArrayList<>();
    private ArrayList circles = new ArrayList<>();
    private ArrayList highlightedSquares = new ArrayList<>();
    private ArrayList markedSquares = new ArrayList<>();
    /**
     * Square name, such as e2, where an arrow being drawn starts. The tile menu sets it, and
     * onTileClicked combines it with the next tapped square.
     */
    private String arrowStart = "";
    /**
     * Each of these three flags is set by one tile menu entry. While any of them is set, the next
     * tap on another tile completes an arrow of that colour instead of a move, and
     * resetMoveSelection shows the arrow prompt instead of the side to move.
     */
    private Boolean drawGreenArrow;
    private Boolean drawYellowArrow;
    private Boolean drawRedArrow;
    private ArrayList bookMoves;
    private ArrayList bookMoveLabels;
    private boolean languageIdentified;
    private MediaPlayer mediaPlayer;
    private int whiteMaterial;
    private int blackMaterial;
    private Boolean isViewSimilarFenMoves;
    private FileInputStream fenFileStream;
    private ObjectInputStream fenObjectStream;
    private FileInputStream bookFileStream;
    private ObjectInputStream bookObjectStream;
    private ArrayList pendingComments;
    /**
     * The hash size to request in the engine
     */
    private int hashSizeMb;
    private EngineCommand engineCommand;
    /**
     * Handler on which the engine loop posts its next tick; removeCallbacks on it cancels pending
     * ticks.
     */
    private Handler engineHandler;
    private Thread engineThread;
    /**
     * Current step of the engine loop. The loop thread writes it, and so do UI-thread handlers
     * such as start, resumeEngine and resetState, which only move it from OFF to
     * POWER_ON_INITIATED.
     */
    private EngineState engineState;
    /**
     * Posted on each ACTION_DOWN with the system long-press timeout. It is removed on release or
     * once a drag passes 20 pixels, so it only runs for a press held still.
     */
    private Runnable longPressRunnable;
    /**
     * Board shown to the user. The methods that push or pop fenHistory set it to the position at
     * the new head.
     */
    @Nullable
    private Board       currentBoard;
    /**
     * Start FEN of the imported game being replayed, read from the FEN cache stream. advanceGame
     * treats the empty string as the standard start position.
     */
    private String      startFen;
    @Nullable
    private List        pendingPositions;
    @Nullable
    private List        pendingMoves;

    // ── Selection / drawing ───────────────────────────────────────────────────
    @Nullable
    private Tile                selectedTile;
    @Nullable
    private Tile                destinationTile;
    @Nullable
    private ArrayList legalTiles = new ArrayList<>();
    /**
     * Squares coloured by the [%csl] tag of the current position, rebuilt by parseAnnotations.
     */
    private ArrayList           greenTiles       = new ArrayList<>();
    private ArrayList           yellowTiles      = new ArrayList<>();
    private ArrayList           redTiles         = new ArrayList<>();
    /**
     * Stack of maps from piece letter (uppercase for White, lowercase for Black) to a count; its
     * head describes the shown board. recordMoveMaterial pushes one map per played move and the
     * back navigation methods pop one, so it runs alongside fenHistory. computeCaptures reads only
     * the head.
     */
    private ArrayDeque          materialStack    = new ArrayDeque<>();
    private Boolean             boardFlipped;
    /**
     * Set by markChanged when the board changes during analysis. The engine loop clears it on its
     * next tick and restarts analysis for the new position.
     */
    Boolean                     changed;
    private boolean             dragStarted;
    StringBuffer blackCaptures;
    /**
     * Point totals computed by computeCaptures from the head of materialStack. resetMoveSelection
     * appends their difference to the larger side's capture string.
     */
    int blackMaterialLead;
    int whiteMaterialLead;

    // ── Engine state ──────────────────────────────────────────────────────────
    private String    commentsText;
    /**
     * The estimated score of the best line
     */
    private String    bestMoveText;
    /**
     * From and to squares of the first move of each engine line, used to draw the engine arrows;
     * -1 means no arrow.
     */
    private int       bestFromSquare;
    private int       bestToSquare;
    private int       secondFromSquare;
    private int       secondToSquare;
    /**
     * The string of moves describing the expected line
     */
    private String    bestLine;
    private int       bestDepth;
    private int       bestScore;
    private String    secondMoveText;
    private String    secondLine;
    private int       secondScore;

    private TrainingViewModelFactory viewModelFactory;
    @Nullable
    private Board previousBoard;
    @Nullable
    private Piece lastMovedPiece;
    private float touchX;
    private int kingPosition;
    /**
     * All stored moves of the opening, replaced on each moves observer callback.
     */
    @Nullable
    private List openingLines;
    /**
     * True when no import is running. LoadTask sets it to false. The end of the import flush shows
     * a toast only while it is still false, then sets it back to true. stopEngineIfEnabled acts
     * only while it is true.
     */
    private Boolean importIdle;
    /**
     * Expected count of stored positions after an import flush: the stored count plus the pending
     * count. The positions observer compares the loaded list size with it to tell when every batch
     * has arrived, and the moves observer resets it to 0 when done.
     */
    private int totalPositionCount;
    /**
     * Set by the first selectMove call and consumed by selectMoveToReorder, which then resets
     * selectedMoveIndex.
     */
    private boolean pendingReset;
    /**
     * Index of the next move to replay within the current game's move list. It is saved and
     * restored with the instance state.
     */
    private int moveIndex;
    /**
     * Index of the game being replayed among the games of the file; advanceGame stops after game
     * gameCount - 1.
     */
    private int gameIndex;
    /**
     * Number of half-moves imported per game: the moves setting doubled, so 8 moves give 16 plies.
     */
    private int pliesToImport;
    /**
     * Tile under the finger at ACTION_DOWN. The long press and drag handlers act on it.
     */
    int touchedTile;
    /**
     * Comments of the game being replayed, as [key, text] pairs copied from commentData.
     */
    private MoveComments annotatedGame;
    private int totalMoveCount;
    /**
     * Number of games the parser reported, or -1 when there was no opening to import into.
     */
    private int gameCount;
    private FileInputStream commentStream;
    private ObjectInputStream commentReader;
    private float touchStartX;

    private String cachedFen;
    private Boolean fanOn;

    private ArrayList redArrows = new ArrayList();
    private ArrayList yellowArrows = new ArrayList();
    private ArrayList greenArrows = new ArrayList();
    private int totalCount;
    /**
     * Stored positions of the opening, set by the positions observer. findCurrentPosition searches
     * them first.
     */
    @Nullable
    private List<PositionRecord> positions;
    /**
     * Stored positions keyed by FEN, used by the tree walks in writePgn and collectBranch.
     */
    @Nullable
    private HashMap<String, PositionRecord> positionsByFen;
    /**
     * Stored moves grouped by the FEN of the position they are played from. handleLines builds it
     * by looking up each move's positionId in visitedFens, so the positions observer must have run
     * first.
     */
    @Nullable
    private HashMap<String, HashSet<OpeningMove>> movesByFen;
    private ArrayList moveLabels;
    private Boolean trainingMode;
    /**
     * Opening names from the eco.json asset, keyed by the first three FEN fields (placement, side
     * to move, castling). Each value lists the code, the name and the moves, in that order.
     */
    private HashMap<String, ArrayList<String>> ecoOpenings;
    private int moveCount;
    private float evaluation;
    private OpeningColor playerColor;
    private int searchDepth;
    private boolean engineBusy;
    /**
     * Glyph strings for the pieces counted on each side, rebuilt by computeCaptures on every
     * refresh.
     */
    StringBuffer whiteCaptures;
    private String currentFEN;
    private ArrayList gameMoves;
    /**
     * Index into expectedMoves of the entry the user selected, or -1. onPlayNextMove plays it and
     * the view highlights it.
     */
    private int selectedMoveIndex;
    /**
     * Index of the entry flagged for a priority change, or -1. Selecting another entry while it is
     * set asks to move the flagged entry there.
     */
    private int reorderMoveIndex;
    private int selectedFrom;
    private int selectedTo;
    /**
     * True while imported games are being replayed. resetMoveSelection then stops after loading
     * moves, resetToStart leaves the navigation buttons alone, and resetToStart may adopt the
     * game's start FEN.
     */
    private Boolean autoMode;
    private int multiPv;
    private Handler mainHandler;
    private String pendingCommand;
    private Boolean engineStarted;
    private final Handler handler;
    @Nullable
    private HashMap visitedFens;
    /**
     * When true, new opponent moves are stored at once; when false, the occurrence dialog is shown
     * for them.
     */
    private Boolean isOccurrenceOff;
    /**
     * Import limit setting, also counted in thousands of file lines: with 600, files over 600000
     * lines show the time limit dialog.
     */
    private int linesToImport;
    private String lastEngineLine;
    private int moveCounter;
    private Boolean engineReady;
    private int bestMoveScore;
    /**
     * Stack of FENs from the opening's start to the shown position. The head is the shown board,
     * and the size minus one is the number of moves played from the start.
     */
    private ArrayDeque<String> fenHistory = new ArrayDeque<>();
    /**
     * The number of processors to use in CPU param allocation
     */
    private int processorCount;
    private Boolean isSoundOn;
    /**
     * The search depth at which analysis stops
     */
    private int engineDepth;
    /**
     * The maximum time in seconds for each engine to run
     */
    private int engineMaxTime;
    /**
     * Comments of the game just read from the comments cache stream; advanceGame copies them into
     * annotatedGame.
     */
    private PgnParser.MoveComments commentData;
	/**
	 * Tile under the finger while dragging, or -1. It is passed to showMoveArrows to mark the drop
	 * target.
	 */
	private int dropTile;

    /**
     * File name of the engine binary in the native library directory
     */
    private String engineBinaryName;
    private int secondDepth;

    private Boolean bestIsMate;
    private Boolean secondIsMate;
    /**
     * Moves recorded from the current position, stored and pending, sorted by priority. The move
     * list and most move actions index into it.
     */
    @Nullable
    private List<OpeningMove> expectedMoves;
    /**
     * Remembers that the import picker was requested, so onRequestPermissionsResult can reopen it
     * once the permission is granted.
     */
    private Boolean importButtonClicked;
    private float releaseX,releaseY;
    private float touchStartY;
    private float touchY;

    /**
     * Fields get neutral values here, with -1 meaning no tile, move or square. The collections
     * that describe the opening are created by refreshBoard's observer, and initialize or
     * restoreState replaces the board stacks. So attach, then one of those two, must run before
     * any board handler.
     */
    public CreateNewOpeningPresenter(TrainingViewModelFactory viewModelFactory) {
        Boolean falseValue = Boolean.FALSE;
        drawGreenArrow = falseValue;
        drawYellowArrow = falseValue;
        drawRedArrow = falseValue;
        bookMoves = new ArrayList<>();
        bookMoveLabels = new ArrayList<>();
        selectedMoveIndex = -1;
        reorderMoveIndex = -1;
        kingPosition = -1;
        importIdle = true;
        commentsText = "";
        languageIdentified = false;
        mediaPlayer = new MediaPlayer();
        whiteMaterial = 0;
        blackMaterial = 0;
        autoMode = falseValue;
        isViewSimilarFenMoves = falseValue;
        isSoundOn = Boolean.TRUE;
        totalPositionCount = 0;
        totalMoveCount = 0;
        importButtonClicked = falseValue;
        dropTile = -1;
        fenFileStream = null;
        fenObjectStream = null;
        bookFileStream = null;
        bookObjectStream = null;
        commentStream = null;
        commentReader = null;
        pendingComments = new ArrayList<>();
        commentData = new PgnParser.MoveComments();
        // mainHandler, engineHandler and handler are bound to the looper of the thread that
        // constructs the presenter. writePgn posts progress to mainHandler, the engine loop
        // reposts itself on engineHandler, and touches schedule the long press on handler.
        mainHandler = new Handler();
        bestLine = null;
        secondLine = null;
        bestScore = 0;
        secondScore = 0;
        bestMoveText = "--";
        secondMoveText = "--";
        bestDepth = 0;
        secondDepth = 0;
        bestIsMate = falseValue;
        secondIsMate = falseValue;
        bestFromSquare = -1;
        bestToSquare = -1;
        secondFromSquare = -1;
        secondToSquare = -1;
        // Engine defaults; attach recomputes threads and hash from the device.
        hashSizeMb = 16;
        processorCount = 1;
        // Executable name looked up in the app's native library directory when the engine is
        // started.
        engineBinaryName = "libstockfish.so";
        changed = falseValue;
        engineCommand = EngineCommand.STOP;
        engineHandler = new Handler();
        engineThread = null;
        engineState = EngineState.OFF;
        handler = new Handler();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // With the touch start moved to -1, ACTION_UP measures its distance from (-1, -1)
                // instead of from the press point.
                CreateNewOpeningPresenter.this.touchStartX = -1.0F;
                CreateNewOpeningPresenter.this.touchStartY = -1.0F;
                ((CreateNewOpeningActivity) CreateNewOpeningPresenter.this.view).chessBoardAndMovesFrame.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                CreateNewOpeningPresenter presenter = CreateNewOpeningPresenter.this;
                // The pressed tile goes through the normal tap handling first, then the tile menu
                // opens for it. The drag flag is cleared so a later move event starts a fresh
                // drag.
                presenter.onTileClicked(presenter.touchedTile);
                CreateNewOpeningPresenter.this.dragStarted = false;
                CreateNewOpeningPresenter presenter1 = CreateNewOpeningPresenter.this;
                presenter1.onTileLongPressed(presenter1.touchedTile);
            }
        };
        annotatedGame = new MoveComments();
        this.viewModelFactory = viewModelFactory;
    }

    /**
     * Counts the space-separated FEN tokens in fensLeadingToCurrentFen, that is, how many
     * different previous positions lead here; 'A_w B_w' gives 2. collectBranch treats a count
     * above 1 as a position shared with another line.
     */
    private int countLeadingFens(PositionRecord position) {
        // Annotations count as zero unless the opening's version is above 0.
        if (opening.version > 0) {
            String annotations = position.fensLeadingToCurrentFen;
            if (annotations != null && annotations.length() > 0) {
                return position.fensLeadingToCurrentFen.split("\\s+").length;
            }
        }
        return 0;
    }

    // Finds the coloured arrow entry (Y, R or G prefix) between the two squares in a comma separated list.
    private String findArrow(String arrowList, String fromSquare, String toSquare) {
        String[] entries = arrowList.split(",");
        String entry;
        for (String rawEntry : entries) {
            entry = rawEntry.trim();
            // Entries are compared whole after trimming, with the colour letter in either case.
            // The first match is returned as written so buildArrowTag can replace it; for 'Ge2e4,
            // rd7d5' with d7 and d5 the result is 'rd7d5'.
            if (entry.equals("Y".concat(fromSquare).concat(toSquare)) || entry.equals("y".concat(fromSquare).concat(toSquare))
                    || entry.equals("R".concat(fromSquare).concat(toSquare)) || entry.equals("r".concat(fromSquare).concat(toSquare))
                    || entry.equals("G".concat(fromSquare).concat(toSquare)) || entry.equals("g".concat(fromSquare).concat(toSquare))) {
                return entry;
            }
        }
        // An empty result tells buildArrowTag to append a new arrow rather than recolour an
        // existing one.
        entry = "";
        return entry;
    }

    /**
     * ColorCode of the side to move on currentBoard. Callers compare it with
     * ColorCode.toCode(opening.openingColor) to tell repertoire moves from opponent moves.
     */
    private int currentColorCode() {
        int whiteCode = ColorCode.toCode(OpeningColor.WHITE);
        return currentBoard.currentPlayer().getAlliance() == Alliance.BLACK
                ? ColorCode.toCode(OpeningColor.BLACK) : whiteCode;
    }

    /**
     * Side to move on the given board as an OpeningColor, for boards other than currentBoard.
     */
    private OpeningColor colorToMove(Board position) {
        OpeningColor white = OpeningColor.WHITE;
        return position.currentPlayer().getAlliance() == Alliance.BLACK ? OpeningColor.BLACK
                : white;
    }

    /**
     * Points currentPosition at the record whose FEN equals the head of fenHistory. It checks
     * stored positions first, then pending import positions, so a pending match wins. When nothing
     * matches it leaves currentPosition unchanged, which is why callers set it to null beforehand.
     */
    private void findCurrentPosition() {
        ImmutableList savedPositions = ImmutableList.copyOf(positions);
        ImmutableList addedPositions = ImmutableList.copyOf(pendingPositions);
        if (savedPositions != null) {
            Iterator iterator = savedPositions.iterator();
            while (iterator.hasNext()) {
                PositionRecord position = (PositionRecord) iterator.next();
                if (((String) fenHistory.peek()).equals(position.fenNotation)) {
                    currentPosition = position;
                    break;
                }
            }
        }
        if (addedPositions != null) {
            Iterator iterator = addedPositions.iterator();
            while (iterator.hasNext()) {
                PositionRecord position = (PositionRecord) iterator.next();
                if (((String) fenHistory.peek()).equals(position.fenNotation)) {
                    currentPosition = position;
                    break;
                }
            }
        }
        // With no record for this FEN, refreshBoard re-registers the observers. Its opening
        // callback then sees currentPosition null and inserts a record for the head FEN, so
        // reaching a new position through navigation creates that position's record.
        if (currentPosition == null) {
            Log.v("BUG", "loading opening viewmodel");
            refreshBoard();
        }
    }

    /**
     * Fills expectedMoves with the stored and pending moves whose positionId equals
     * currentPosition's id, then sorts them. It builds one label per move in moveLabels, in the
     * same order. currentPosition must be set.
     */
    private void loadCurrentMoves() {
        expectedMoves.clear();
        Iterator iterator = ImmutableList.copyOf(openingLines).iterator();
        while (iterator.hasNext()) {
            OpeningMove move = (OpeningMove) iterator.next();
            if (move.positionId == currentPosition.id) {
                expectedMoves.add(move);
            }
        }
        for (OpeningMove move : (List<OpeningMove>) pendingMoves) {
            if (move.positionId == currentPosition.id) {
                expectedMoves.add(move);
            }
        }
        // Moves without a priority (0) go last, ties are ordered by id.
        Collections.sort(expectedMoves, new Comparator<OpeningMove>() {
            @Override
            public int compare(OpeningMove first, OpeningMove second) {
                // For example, priorities 2, 0 and 1 sort as 1, 2, 0, and two zeros keep id order.
                // The first entry is the preferred move used by import and by onPlayNextMove.
                int priorityOrder = first.priorityOrder;
                if (priorityOrder == 0 && second.priorityOrder == 0) {
                    return Long.compare(first.id, second.id);
                }
                int secondPriorityOrder = second.priorityOrder;
                if (secondPriorityOrder == 0) {
                    return -1;
                }
                if (priorityOrder == 0) {
                    return 1;
                }
                return Integer.compare(priorityOrder, secondPriorityOrder);
            }
        });
        moveLabels.clear();
        Opening currentOpening = opening;
        // A null start FEN is stored back as the empty string, which the checks below read as the
        // standard start.
        if (currentOpening.initialPositionFen == null) {
            currentOpening.initialPositionFen = "";
        }
        // Whether the opening's first position has White to move. It shifts move numbers by one
        // for openings that start with Black.
        boolean whiteStarts;
        if (!currentOpening.initialPositionFen.equals("")
                && FenUtils.parseFen(opening.initialPositionFen).currentPlayer().getAlliance() != Alliance.WHITE) {
            whiteStarts = false;
        } else {
            whiteStarts = true;
        }
        for (OpeningMove move : (List<OpeningMove>) expectedMoves) {
            int colorCode = currentColorCode();
            OpeningColor white = OpeningColor.WHITE;
            // Move numbers come from fenHistory's size n, which counts the start. Starting with
            // White: White to move at n = 1 gives '1.', Black at n = 2 gives '1...', White at n =
            // 3 gives '2.'. Starting with Black, (n + 2) / 2 gives '1...' for Black at n = 1 and
            // '2.' for White at n = 2.
            String label = colorCode == ColorCode.toCode(white)
                    ? whiteStarts ? (fenHistory.size() + 1) / 2 + "." + toUnicodeSymbols(move.label, white)
                    : (fenHistory.size() + 2) / 2 + "." + toUnicodeSymbols(move.label, white)
                    : whiteStarts ? (fenHistory.size() + 1) / 2 + "..." + toUnicodeSymbols(move.label, OpeningColor.BLACK)
                    : (fenHistory.size() + 2) / 2 + "..." + toUnicodeSymbols(move.label, OpeningColor.BLACK);
            moveLabels.add(label);
        }
    }

    // Finds the coloured highlight entry (Y, R or G prefix) for the square in a comma separated list.
    private String findSquareHighlight(String highlightList, String square) {
        String[] entries = highlightList.split(",");
        String entry;
        for (String rawEntry : entries) {
            entry = rawEntry.trim();
            // Same matching as findArrow for a single square: in 'Ge4,Rd5' the square d5 finds
            // 'Rd5'. An empty result means the square has no circle yet.
            if (entry.equals("Y".concat(square)) || entry.equals("y".concat(square)) || entry.equals("R".concat(square))
                    || entry.equals("r".concat(square)) || entry.equals("G".concat(square)) || entry.equals("g".concat(square))) {
                return entry;
            }
        }
        entry = "";
        return entry;
    }

    /**
     * Each entry of comments is a two-element list [key, text] whose key is a move index written
     * as a decimal string. Returns the text of the first entry whose key equals index, or '' when
     * there is none. advanceGame asks for moveIndex + 1, which labels the position after the move.
     */
    private String getCommentAt(PgnParser.MoveComments comments, Integer index) {
        for (Integer i = 0; i.intValue() < comments.getComments().size(); i = i.intValue() + 1) {
            String key = (String) ((ArrayList) comments.getComments().get(i)).get(0);
            String comment = (String) ((ArrayList) comments.getComments().get(i)).get(1);
            if (key.equals(index.toString())) {
                return comment;
            }
        }
        return "";
    }

    // Walks the highest priority move from the start position onwards and maps each reached FEN to its move.
    private HashMap buildMainLine() {
        // Works on a copy of movesByFen and returns a map from each FEN the main line reaches to
        // the move that reaches it. writePgn uses it to close a variation that arrives at a
        // main-line position by another move.
        HashMap movesCopy = new HashMap<>(movesByFen);
        HashMap mainLine = new HashMap<>();
        // The walk starts from the opening's custom start when it has one, and from the standard
        // board otherwise.
        Board walkBoard = Board.createStandardBoard();
        String startingFen = opening.initialPositionFen;
        if (startingFen != null && !startingFen.equals("")) {
            walkBoard = FenUtils.parseFen(opening.initialPositionFen);
        }
        HashSet candidates = (HashSet) movesCopy.get(FenUtils.toFen(walkBoard, opening));
        if (candidates == null) {
            candidates = new HashSet<>();
        }
        // Each step plays the top-priority move of the position. The walk stops at a position with
        // no recorded moves.
        while (candidates.size() > 0) {
            ArrayList sortedCandidates = new ArrayList<>(candidates);
            Collections.sort(sortedCandidates, new Comparator<OpeningMove>() {
                @Override
                public int compare(OpeningMove first, OpeningMove second) {
                    int priorityOrder = first.priorityOrder;
                    if (priorityOrder == 0 && second.priorityOrder == 0) {
                        return Long.compare(first.id, second.id);
                    }
                    int secondPriorityOrder = second.priorityOrder;
                    if (secondPriorityOrder == 0) {
                        return -1;
                    }
                    if (priorityOrder == 0) {
                        return 1;
                    }
                    return Integer.compare(priorityOrder, secondPriorityOrder);
                }
            });
            OpeningMove bestMove = (OpeningMove) sortedCandidates.get(0);
            Move move = moveForBoard(bestMove, walkBoard);
            walkBoard = walkBoard.currentPlayer().makeMove(move).getToBoard();
            mainLine.put(FenUtils.toFen(walkBoard, opening), bestMove);
            candidates = (HashSet) movesCopy.get(FenUtils.toFen(walkBoard, opening));
            if (candidates == null) {
                candidates = new HashSet<>();
            }
        }
        return mainLine;
    }

    /**
     * Reads the promotion piece from the move's label: 'e8=Q' gives QUEEN, and any label without
     * '=Q', '=R', '=B' or '=N' gives null. applyMove uses it so that promotions to different
     * pieces on the same squares count as different moves.
     */
    private Piece.PieceType getPromotionType(OpeningMove move) {
        return move.label.toUpperCase().contains("=Q") ? Piece.PieceType.QUEEN
                : move.label.toUpperCase().contains("=R") ? Piece.PieceType.ROOK
                : move.label.toUpperCase().contains("=B")
                ? Piece.PieceType.BISHOP
                : move.label.toUpperCase().contains("=N")
                ? Piece.PieceType.KNIGHT : null;
    }

    /**
     * Returns the whole first [%csl ...] tag in the current position's comment, brackets included.
     * It returns '' when there is none or no current position, and stores a null tag back as '' on
     * the record.
     */
    private String getCslTag() {
        PositionRecord position = currentPosition;
        String tag = "";
        if (position != null) {
            Pattern pattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
            PositionRecord record = currentPosition;
            if (record.tag == null) {
                record.tag = "";
            }
            Matcher matcher = pattern.matcher(record.tag);
            if (matcher.find()) {
                tag = matcher.group();
            }
        }
        return tag;
    }

    /**
     * Returns just the square list inside the first [%csl ...] tag: for 'Good [%csl Ge4,Rd5]' it
     * gives 'Ge4,Rd5'. Like getCslTag, it turns a null tag into ''.
     */
    private String getCslSquares() {
        PositionRecord position = currentPosition;
        String squares = "";
        if (position != null) {
            Pattern pattern = Pattern.compile(".*\\[%[Cc][Ss][Ll]\\s+(.*?)\\].*");
            PositionRecord record = currentPosition;
            if (record.tag == null) {
                record.tag = "";
            }
            Matcher matcher = pattern.matcher(record.tag);
            if (matcher.find()) {
                squares = matcher.group(1);
            }
        }
        return squares;
    }

    /**
     * Reads the chosen file once, on the main thread, to count its lines and pick up the last [FEN
     * "..."] header. It then checks that FEN against the opening and starts LoadTask. importReader
     * is closed here, and LoadTask works from importUri.
     */
    private void startPgnImport() {
        Pattern pattern = Pattern.compile("^\\s*\\[\\s*[Ff][Ee][Nn]\\s*\"(.*?)\"\\s*\\]\\s*$");
        String fen = "";
        int lineCount = 0;
        try {
            String line;
            while ((line = importReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    fen = matcher.group(1);
                    // The header's FEN keeps its first four fields and gets ' 0 1' for the clocks,
                    // so '8/8/... w - - 5 40' becomes '8/8/... w - - 0 1'.
                    String[] fields = fen.trim().split("\\s+");
                    fen = fields[0].trim().concat(" ").concat(fields[1]).trim().concat(" ").concat(fields[2]).trim().concat(" ")
                            .concat(fields[3]).trim().concat(" 0 1");
                }
                lineCount++;
            }
            importReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file may only be imported when its FEN fits the opening's starting position.
        String startingFen = opening.initialPositionFen;
        // The check passes when the opening has no custom start, when its start is the standard
        // position, or when its start equals the file's FEN. A file whose FEN differs from an
        // opening's custom start is refused.
        boolean fenMatches = !(startingFen != null && !startingFen.equals("")
                && !opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(),
                opening)) && !opening.initialPositionFen.equals(fen));
        // A file without a FEN header is validated as the standard start position, so it passes.
        String result = validateFen(fen.replaceAll("\\s+", "").trim().equals("")
                ? "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" : fen);
        if (fenMatches && result.equals("OK")) {
            // Only the progress maximum is capped here. With linesToImport 600, a 700000-line file
            // shows the limit dialog and gets a maximum of 600000.
            if (lineCount > linesToImport * 1000) {
                showTimeLimitDialog();
                lineCount = linesToImport * 1000;
            }
            ((CreateNewOpeningActivity) view).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Touch input, blocked just above, stays blocked for the whole import. It is released
            // when the saving steps or an error path clear the flag.
            view.setProgressMessage(((CreateNewOpeningActivity) view).getString(R.string.import_reading_file));
            view.setProgressBarVisible(Boolean.TRUE);
            view.setProgressMax(lineCount);
            view.setProgressValue(0);
            // The serial executor runs AsyncTasks one at a time, so this load starts after any
            // earlier task queued there.
            new LoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), result);
        }
    }


    /**
     * Validates a FEN string and returns "OK" or an error message string.
     */
    private String validateFen(String fen) {
        // castle holds the index of the last castling letter read (K=0, Q=1, k=2, q=3). The
        // letters must therefore appear in that order without repeats: 'Kq' passes, while 'QK' and
        // 'KK' fail.
        int castle = -1;
        int rank = 7;
        int i = 0;
        int file = 0;
        // Walks the placement field from the eighth rank down. file counts the squares on the
        // current rank and must be exactly 8 at each '/'. Each digit skips that many squares, so
        // '3p4' fills 3 + 1 + 4 = 8.
        for (; i < fen.length() && fen.charAt(i) != ' '; i++) {
            char c = fen.charAt(i);
            if (c == '/') {
                if (file == 8) { rank--; file = 0; }
                else return String.format(((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                        + ((CreateNewOpeningActivity) view).getResources().getString(R.string.not_enough_squares), Integer.toString(rank + 1));
            } else if (c >= '1' && c <= '8') {
                int skip = c - '0';
                if (file + skip <= 8) { for (int j = 0; j < skip; j++) file++; }
                else return String.format(((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                        + ((CreateNewOpeningActivity) view).getResources().getString(R.string.not_enough_squares), Integer.toString(rank + 1));
            } else if ("rnbqkpRNBQKP".indexOf(c) != -1) { file++; }
            else return String.format(((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_piece_symbol), Integer.toString(rank + 1), c);
        }
        // After the placement field, all eight ranks must be complete: rank must reach 0 with file
        // at 8.
        if (!(rank == 0 && file == 8)) return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                + ((CreateNewOpeningActivity) view).getResources().getString(R.string.incomplete_fen);
        int colorPos = i + 1;
        // i sits on the space after the placement field. The side-to-move letter must be w or b,
        // and i then moves to the space before the castling field.
        if (colorPos < fen.length() && fen.charAt(i) == ' ') {
            if ("wb".indexOf(fen.charAt(colorPos)) == -1)
                return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                        + ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_turn);
            i += 2;
        }
        int castlingPos = i + 1;
        // Each later field is checked only when a space precedes it. A FEN that ends early falls
        // through to the error messages at the bottom, which name the missing field.
        if (castlingPos < fen.length() && fen.charAt(i) == ' ') {
            // For '-', the else branch moves castlingPos one past the dash, where a space must
            // follow.
            if (fen.charAt(castlingPos) != '-') {
                while (castlingPos < fen.length() && fen.charAt(castlingPos) != ' ') {
                    char c = fen.charAt(castlingPos);
                    if      (c == 'K' && castle < 0) castle = 0;
                    else if (c == 'Q' && castle < 1) castle = 1;
                    else if (c == 'k' && castle < 2) castle = 2;
                    else if (c == 'q' && castle < 3) castle = 3;
                    else return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                            + ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_castling_data);
                    castlingPos++;
                }
            } else castlingPos = i + 2;
            int epPos = castlingPos + 1;
            if (epPos < fen.length() && fen.charAt(castlingPos) == ' ') {
                if (fen.charAt(epPos) != '-') {
                    // An en passant square is two characters, and it must decode through
                    // BoardUtils to a coordinate from 16 to 23 or from 40 to 47.
                    int epEnd = castlingPos + 3;
                    if (epEnd < fen.length()) {
                        int ep = BoardUtils.getCoordinateAtPosition(fen.substring(epPos, epEnd));
                        if (!((ep >= 16 && ep <= 23) || (ep >= 40 && ep <= 47)))
                            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_en_passant_square);
                        epPos = epEnd;
                    }
                } else epPos = castlingPos + 2;
                // The halfmove clock is skipped without checking its characters. One more field
                // must follow it for the FEN to pass.
                int clockPos = epPos + 1;
                if (clockPos < fen.length() && fen.charAt(epPos) == ' ') {
                    while (clockPos < fen.length() && fen.charAt(clockPos) != ' ') clockPos++;
                    if (clockPos + 1 < fen.length() && fen.charAt(clockPos) == ' ') {
                        String[] fields = fen.trim().split("\\s+");
                        // Piece counts are checked only after every field is present: there must
                        // be exactly one king of each colour.
                        if (CharMatcher.is('k').countIn(fields[0]) != 1)
                            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.need_one_black_king);
                        if (CharMatcher.is('K').countIn(fields[0]) != 1)
                            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.need_one_white_king);
                        // The position is parsed, and the side that is not to move may not be in
                        // check.
                        Board board = FenUtils.parseFen(fen);
                        if (board.currentPlayer() == board.blackPlayer() && board.whitePlayer().isInCheck())
                            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.white_is_in_check);
                        if (board.currentPlayer() == board.whitePlayer() && board.blackPlayer().isInCheck())
                            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.black_is_in_check);
                        return "OK";
                    }
                    return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error);
                }
                return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error);
            }
            return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                    + ((CreateNewOpeningActivity) view).getResources().getString(R.string.en_passant_not_mentioned);
        }
        return ((CreateNewOpeningActivity) view).getResources().getString(R.string.invalid_fen_error)
                + ((CreateNewOpeningActivity) view).getResources().getString(R.string.castling_not_mentioned);
    }


    /**
     * Checks whether Google Play Services is available on this device and shows
     * an error dialog when it is not.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();
        int errorCode = playServicesChecker.isGooglePlayServicesAvailable((CreateNewOpeningActivity) view);
        if (errorCode != ConnectionResult.SUCCESS) {
            // A user-resolvable error and a permanent one only choose different messages; both
            // return false.
            if (playServicesChecker.isUserResolvableError(errorCode))
                showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(R.string.supported_device_dialog_title),
                        ((CreateNewOpeningActivity) view).getResources().getString(R.string.supported_device_dialog_message));
            else
                showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(R.string.supported_device_dialog_title),
                        ((CreateNewOpeningActivity) view).getResources().getString(R.string.unsupported_device_dialog_message));
            return false;
        }
        return true;
    }


    /**
     * Clears the engine analysis results, sets the engine state to power-on and
     * launches the engine.
     */
    private void resetState() {
        bestLine        = null;
        bestDepth       = 0;
        secondDepth     = 0;
        bestMoveText    = "--";
        secondMoveText = "--";
        bestFromSquare  = -1;
        bestToSquare    = -1;
        bestScore       = 0;
        secondLine  = null;
        secondScore    = 0;
        secondFromSquare    = -1;
        secondToSquare      = -1;
        engineState     = EngineState.POWER_ON_INITIATED;
        launchEngineThread();
    }


    /**
     * Returns the position's labels without the label of the given board,
     * an empty string when the position has no labels, or null when the
     * opening has no moves.
     */
    private String withoutLeadingFen(PositionRecord previousPos, Board previousBoard) {
        String moveText = FenUtils.toFen(previousBoard, opening);
        // Spaces become underscores so the FEN matches the tokens written by withLeadingFen.
        // Removing board A's token from 'A_w B_w' leaves 'B_w', and removing the last token leaves
        // ''.
        moveText = moveText.replaceAll("\\s+", "_");
        StringBuilder updatedLabel = new StringBuilder("");
        if (opening.version > 0) {
            if (previousPos.fensLeadingToCurrentFen != null && previousPos.fensLeadingToCurrentFen.length() > 0) {
                String[] labelChunks = previousPos.fensLeadingToCurrentFen.split("\\s+");
                for (int i = 0; i < labelChunks.length; i++) {
                    if (!labelChunks[i].equals(moveText)) {
                        updatedLabel.append(labelChunks[i]).append(" ");
                    }
                }
                return updatedLabel.toString().trim();
            }
            return "";
        }
        return null;
    }


    /**
     * Makes the engine loop restart analysis on its next tick. It is used when the board changes
     * while the engine is running.
     */
    private void markChanged() { changed = true; }


    /**
     * Shows a dialog asking the user to confirm deletion of an opening move.
     * On confirm, when the opening has moves, deletes the records linked to the
     * move and updates the affected positions, then deletes the move itself.
     *
     * @param move the {@link OpeningMove} to delete
     */
    private void showDeleteMoveDialog(OpeningMove move) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        builder.setTitle(R.string.delete_move_question);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opening.version > 0) {
                    // collectBranch returns three collections: index 0 a HashSet of move
                    // ids, index 1 a HashSet of position ids, index 2 a HashMap whose values are
                    // the positions to update.
                    ArrayList chains = new ArrayList<>();
                    chains = collectBranch(move);
                    // The id sets are copied into arrays for the batch calls. First the moves of
                    // the branch are deleted, then the positions only it reaches, then the shared
                    // positions whose leading FENs lost an entry are updated.
                    Long[] moveChain = new Long[((HashSet) chains.get(0)).size()];
                    Iterator it = ((HashSet) chains.get(0)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deleteMoves(moveChain);
                    moveChain = new Long[((HashSet) chains.get(1)).size()];
                    it = ((HashSet) chains.get(1)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deletePositions(moveChain);
                    PositionRecord[] upds = new PositionRecord[((HashMap) chains.get(2)).size()];
                    Iterator itr = ((HashMap) chains.get(2)).entrySet().iterator();
                    int i = 0;
                    while (itr.hasNext()) { upds[i++] = (PositionRecord) ((Map.Entry) itr.next()).getValue(); }
                    repository.updatePositions(upds);
                }
                // The chosen move itself is deleted for every opening, including version 0 ones,
                // where no branch is collected.
                repository.deleteMove(move);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Shows a dialog confirming a priority change of a move in the list.
     * On confirm, recalculates priority orders and updates the database.
     *
     * @param from original list index
     * @param to   target list index
     */
    private void showReorderDialog(int from, int to) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        builder.setTitle(((CreateNewOpeningActivity) view).getResources().getString(R.string.reorder_move_question,
                from+1, to+1));
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<OpeningMove> aux = new ArrayList<>();
                aux.clear();
                // reset moves priority order
                int counter = 1;
                for (OpeningMove move : (List<OpeningMove>) expectedMoves) {
                    move.priorityOrder = counter++;
                    aux.add(move);
                }
                expectedMoves.clear();
                expectedMoves.addAll(aux);
                // change priority
                if (from > to) {
                    for (int k = to; k < from; k++) {
                        ((OpeningMove) expectedMoves.get(k)).priorityOrder = k + 2;
                    }
                    ((OpeningMove) expectedMoves.get(from)).priorityOrder = to + 1;
                } else {
                    ((OpeningMove) expectedMoves.get(from)).priorityOrder = to + 1;
                    for (int k = from + 1; k <= to; k++) {
                        ((OpeningMove) expectedMoves.get(k)).priorityOrder = k;
                    }
                }
                // update
                OpeningMove[] moves = new OpeningMove[expectedMoves.size()];
                // Fresh objects carry only these eight fields to updateMoves; any other
                // OpeningMove field keeps its default in what is passed.
                for (int j = 0; j < expectedMoves.size(); j++) {
                    moves[j] = new OpeningMove();
                    moves[j].id = ((OpeningMove) expectedMoves.get(j)).id;
                    moves[j].positionId = ((OpeningMove) expectedMoves.get(j)).positionId;
                    moves[j].openingId = ((OpeningMove) expectedMoves.get(j)).openingId;
                    moves[j].label = ((OpeningMove) expectedMoves.get(j)).label;
                    moves[j].occurrence = ((OpeningMove) expectedMoves.get(j)).occurrence;
                    moves[j].priorityOrder = ((OpeningMove) expectedMoves.get(j)).priorityOrder;
                    moves[j].tileCoordinateDestination = ((OpeningMove) expectedMoves.get(j)).tileCoordinateDestination;
                    moves[j].tileCoordinateSource = ((OpeningMove) expectedMoves.get(j)).tileCoordinateSource;
                }
                // The moves observer reloads and re-sorts the list once the update is stored.
                repository.updateMoves(moves);
                resetMoveSelection();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Shows a single-select dialog to choose a move's occurrence level.
     * On OK, persists the updated {@link OpeningMove} to the database.
     *
     * @param move the {@link OpeningMove} whose occurrence to change
     */
    private void showOccurrenceDialog(OpeningMove move) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        builder.setTitle(R.string.occurrence_title);
        final CharSequence[] items = new CharSequence[3];
        items[0] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.occurrence_low);
        items[1] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.occurrence_normal);
        items[2] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.occurrence_high);
        // Stored values map to list rows: 1 shows Low, 5 shows High, and any other value shows
        // Normal.
        int selectedIndex = move.occurrence == 1 ? 0 :
                (move.occurrence == 5 ? 2 : 1);
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is written to the move object at once. The dialog has no cancel
                // button and cannot be dismissed, so OK is the only way out, and OK persists the
                // choice.
                switch (which) {
                    case 0:
                        move.occurrence = MoveOccurrence.LOW.getValue();
                        break;
                    case 1:
                        move.occurrence = MoveOccurrence.NORMAL.getValue();
                        break;
                    case 2:
                        move.occurrence = MoveOccurrence.HIGH.getValue();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repository.updateMove(move);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Shows a confirmation dialog with a custom layout. On accept, removes the
     * given move and, when the opening has moves, its linked records, then
     * records the new move. On cancel, clears the current selection.
     *
     * @param finalMove       the confirmed {@link Move}
     * @param moveTransition  the {@link MoveTransition} result
     * @param moveToInsert    the {@link OpeningMove} passed to the repository
     */
    private void showAddMoveDialog(Move finalMove, MoveTransition moveTransition, OpeningMove moveToInsert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        LayoutInflater inflater = (LayoutInflater) ((CreateNewOpeningActivity) view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View previewBoard = inflater.inflate(R.layout.dialog_add_move, null);
        builder.setView(previewBoard);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove records if any from existing lines
                if (opening.version > 0) {
                    ArrayList chains = new ArrayList<>();
                    // Linked records of moveToInsert are removed and moveToInsert is deleted
                    // before makeMove runs.
                    chains = collectBranch(moveToInsert);
                    Long[] moveChain = new Long[((HashSet) chains.get(0)).size()];
                    Iterator it = ((HashSet) chains.get(0)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deleteMoves(moveChain);
                    moveChain = new Long[((HashSet) chains.get(1)).size()];
                    it = ((HashSet) chains.get(1)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deletePositions(moveChain);
                    PositionRecord[] upds = new PositionRecord[((HashMap) chains.get(2)).size()];
                    Iterator itr = ((HashMap) chains.get(2)).entrySet().iterator();
                    int i = 0;
                    while (itr.hasNext()) { upds[i++] = (PositionRecord) ((Map.Entry) itr.next()).getValue(); }
                    repository.updatePositions(upds);
                }
                repository.deleteMove(moveToInsert);
                // makeMove then plays the new move. applyMove finds no expected move with its
                // squares and records it as a new move.
                makeMove(finalMove, moveTransition);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the pending selection. selectedTiles and legalTiles have no
                // initialiser, so they must already exist when this dialog is shown.
                selectedTile = null;
                destinationTile = null;
                selectedTiles.clear();
                legalTiles.clear();
                dialog.dismiss();
                resetMoveSelection();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Shows a promotion piece selection dialog (Queen/Rook/Bishop/Knight).
     * On OK, makes the promotion move with the chosen piece and passes it to
     * {@link #applyMove(Move, MoveTransition, int, Boolean)}.
     *
     * @param promotionMove   the pending promotion {@link Move}
     */
    private void showPromotionDialog(Move promotionMove, int playersTurn, Boolean isStartingPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        builder.setTitle(R.string.pick_promotion_piece);
        final CharSequence[] items = new CharSequence[4];
        items[0] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.toolbar_queen_icon);
        items[1] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.toolbar_rook_icon);
        items[2] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.toolbar_bishop_icon);
        items[3] = ((CreateNewOpeningActivity) view).getResources().getString(R.string.toolbar_knight_icon);
        // One-element arrays let the list listener replace the pieces from inside an anonymous
        // class.
        final Piece[] movedPiece = new Piece[1];
        movedPiece[0] = promotionMove.getPromotionPiece();
        final Piece[] promotedPiece = new Piece[1];
        // Queen is preselected to match the initially checked row 0, so pressing OK without a tap
        // promotes to a queen.
        promotedPiece[0] = new Queen(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice builds the new piece with the alliance and square of the promotion
                // piece of promotionMove.
                switch (which) {
                    case 0:
                        movedPiece[0] = promotionMove.getPromotionPiece();
                        promotedPiece[0] = new Queen(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 1:
                        movedPiece[0] = promotionMove.getPromotionPiece();
                        promotedPiece[0] = new Rook(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 2:
                        movedPiece[0] = promotionMove.getPromotionPiece();
                        promotedPiece[0] = new Bishop(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 3:
                        movedPiece[0] = promotionMove.getPromotionPiece();
                        promotedPiece[0] = new Knight(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    default:
                        break;
                }
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Move.PromotionMove pMove = new Move.PromotionMove(promotionMove, promotedPiece[0]);
                // The promotion is made by currentBoard's player to move; the side code and
                // isStartingPosition are only passed through.
                MoveTransition transition = currentBoard.currentPlayer().makeMove(pMove);
                applyMove(pMove, transition, playersTurn, isStartingPosition);
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Same as {@link #showAddMoveDialog(Move, MoveTransition, OpeningMove)} with
     * another dialog layout.
     *
     * @param finalMove       the confirmed {@link Move}
     * @param moveTransition  the {@link MoveTransition} result
     * @param moveToInsert    the {@link OpeningMove} passed to the repository
     */
    private void showReplaceMoveDialog(Move finalMove, MoveTransition moveTransition, OpeningMove moveToInsert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                R.style.AlertDialogTheme);
        LayoutInflater inflater = (LayoutInflater) ((CreateNewOpeningActivity) view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View previewBoard = inflater.inflate(R.layout.dialog_replace_move, null);
        builder.setView(previewBoard);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove records if any from existing lines
                if (opening.version > 0) {
                    ArrayList chains = new ArrayList<>();
                    // Same sequence as in showAddMoveDialog: linked records, then moveToInsert,
                    // then makeMove.
                    chains = collectBranch(moveToInsert);
                    Long[] moveChain = new Long[((HashSet) chains.get(0)).size()];
                    Iterator it = ((HashSet) chains.get(0)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deleteMoves(moveChain);
                    moveChain = new Long[((HashSet) chains.get(1)).size()];
                    it = ((HashSet) chains.get(1)).iterator();
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    repository.deletePositions(moveChain);
                    PositionRecord[] upds = new PositionRecord[((HashMap) chains.get(2)).size()];
                    Iterator itr = ((HashMap) chains.get(2)).entrySet().iterator();
                    int i = 0;
                    while (itr.hasNext()) { upds[i++] = (PositionRecord) ((Map.Entry) itr.next()).getValue(); }
                    repository.updatePositions(upds);
                }
                repository.deleteMove(moveToInsert);
                makeMove(finalMove, moveTransition);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedTiles and legalTiles must already exist here as well.
                selectedTile = null;
                destinationTile = null;
                selectedTiles.clear();
                legalTiles.clear();
                dialog.dismiss();
                resetMoveSelection();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }


    /**
     * Builds a complete [%csl ...] tag. With no existing entry for the square, the new entry is
     * appended: 'Ge4' plus 'Rd5' gives '[%csl Ge4,Rd5]'. Otherwise the old entry's text is
     * replaced, which recolours it: in 'Ge4,Rd5', replacing 'Rd5' with 'Yd5' gives '[%csl
     * Ge4,Yd5]'.
     */
    private String buildHighlightTag(String existingTags, String newSquare, String arrowBase) {
        if (arrowBase.equals("")) {
            if (existingTags.equals("")) return "[%csl ".concat(newSquare).concat("]");
            return "[%csl ".concat(existingTags).concat(",").concat(newSquare).concat("]");
        }
        return "[%csl ".concat(existingTags.replace(arrowBase, newSquare)).concat("]");
    }


    /**
     * Same as buildHighlightTag for the [%cal ...] arrow list: 'Ge2e4' plus 'Rd7d5' gives '[%cal
     * Ge2e4,Rd7d5]'.
     */
    private String buildArrowTag(String existingTags, String newSquare, String arrowBase) {
        if (arrowBase.equals("")) {
            if (existingTags.equals("")) return "[%cal ".concat(newSquare).concat("]");
            return "[%cal ".concat(existingTags).concat(",").concat(newSquare).concat("]");
        }
        return "[%cal ".concat(existingTags.replace(arrowBase, newSquare)).concat("]");
    }


    /**
     * position[0] records the list choice, -1 until one is tapped. An array is used because the
     * anonymous listener cannot assign a local variable.
     */
    private void openImportPicker() {
        int[] position = new int[]{-1};
        AlertDialog.Builder builder1 = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogTheme);
        builder1.setTitle(R.string.import_source_title);
        builder1.setSingleChoiceItems(new CharSequence[]{((CreateNewOpeningActivity) view).getResources().getString(R.string.import_from_pgn_file),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.import_more_sources)}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        position[0] = 0;
                        break;
                    case 1:
                        position[0] = 1;
                        break;
                }
            }
        });
        builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder1.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder1.setCancelable(false);

        AlertDialog alertDialog = builder1.create();
        // Dialogs are not shown on a finishing or destroyed activity.
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
            // The OK listener is replaced after show so the dialog stays open while nothing is
            // chosen. Choice 0 opens the PGN file dialog and choice 1 the store link dialog, and
            // either closes this one.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean ok = false;
                    if (position[0] == -1) {
                    } else if (position[0] == 0) {
                        showPgnImportDialog();
                        ok = true;
                    } else {
                        showLinkDialog();
                        ok = true;
                    }

                    if (ok) alertDialog.dismiss();
                }
            });
        }

    }


    /**
     * Offers to open the app's store page; the link comes from the market_link string resource.
     */
    private void showLinkDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogTheme);
        builder2.setTitle(R.string.rate_dialog_title);
        builder2.setIcon(R.drawable.ic_googleplay);

        TextView textView = new TextView((CreateNewOpeningActivity) view);

        textView.setText(R.string.rate_dialog_message);
        ViewGroup layout = new android.widget.LinearLayout((CreateNewOpeningActivity) view);
        //noinspection deprecation
        textView.setTextAppearance((CreateNewOpeningActivity) view, android.R.style.TextAppearance_Medium);
        int leftRightPadding = (int) (24 * ((CreateNewOpeningActivity) view).getResources().getDisplayMetrics().density);
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftRightPadding, leftRightPadding, leftRightPadding, leftRightPadding);
        layout.addView(textView);
        textView.setLayoutParams(layoutParams);

        builder2.setView(layout);
        builder2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                dateFormat.format(new Date());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(((CreateNewOpeningActivity) view).getResources().getString(R.string.market_link)));
                // The link is opened only when isPlayServicesAvailable() returns true. The dialog is
                // dismissed in both cases.
                if (isPlayServicesAvailable()) {
                    try {
                        ((CreateNewOpeningActivity) view).startActivity(intent);
                    } catch (Exception e) {
                        showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(R.string.error),
                                ((CreateNewOpeningActivity) view).getResources().getString(R.string.market_error_message));
                    }
                }
                dialog.dismiss();
            }
        });
        builder2.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder2.setCancelable(false);

        AlertDialog alertDialog = builder2.create();
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
        }
    }


    /**
     * Long-press menu for one tile. The default choice 0 copies the FEN, choice 1 toggles the
     * favourite mark, choices 2 to 4 start an arrow, choices 5 to 7 colour the square, and choice
     * 8 clears its annotations.
     */
    private void showTileMenu(final int tileCoordinate) {
        int[] position = new int[1];
        position[0] = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogTheme);
        builder.setTitle(R.string.tile_menu_title);
        builder.setSingleChoiceItems(new CharSequence[]{((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_copy_fen),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_mark_position),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_green_arrow),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_red_arrow),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_yellow_arrow),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_green_circle),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_yellow_circle),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_red_circle),
                ((CreateNewOpeningActivity) view).getResources().getString(R.string.tile_clear_annotations)}, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        position[0] = 0;
                        break;
                    case 1:
                        position[0] = 1;
                        break;
                    case 2:
                        position[0] = 2;
                        break;
                    case 3:
                        position[0] = 3;
                        break;
                    case 4:
                        position[0] = 4;
                        break;
                    case 5:
                        position[0] = 5;
                        break;
                    case 6:
                        position[0] = 6;
                        break;
                    case 7:
                        position[0] = 7;
                        break;
                    case 8:
                        position[0] = 8;
                        break;
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
            // Both buttons are rebound after show. Cancel also clears the tile selection made by
            // the long press.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedTiles.clear();
                    legalTiles.clear();
                    selectedTile = null;
                    destinationTile = null;
                    resetMoveSelection();
                    alertDialog.dismiss();
                }
            });
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Square name of the tapped tile. It becomes the annotation text, or the tag
                    // passed to markSquare once a letter is prefixed.
                    String position1 = BoardUtils.getPositionAtCoordinate(tileCoordinate);
                    switch (position[0]) {
                        case 0:
                            // Copy the FEN of the current position
                            if (currentPosition != null) {
                                ClipboardManager clipboard = (ClipboardManager) CreateNewOpeningPresenter.this.view.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", currentPosition.fenNotation);
                                clipboard.setPrimaryClip(clip);
                            }
                            break;
                        case 1:
                            if (currentPosition != null) {
                                // The favourite mark is a 0/1 flag, toggled and stored at once,
                                // and the view's marker is updated directly.
                                if (currentPosition.favorite == 0) {
                                    currentPosition.favorite = 1;
                                } else {
                                    currentPosition.favorite = 0;
                                }
                                CreateNewOpeningPresenter.this.view.setFavorite(currentPosition.favorite);
                                repository.updatePosition(currentPosition);
                            }
                            break;
                        // Cases 2 to 4 start a two-step annotation. The tapped tile becomes the
                        // first selected coordinate, and a different draw flag records which
                        // kind was chosen. arrowStart keeps the square so a later tap can
                        // complete the tag.
                        case 2:
                            selectedTiles.clear();
                            legalTiles.clear();
                            destinationTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedTiles.add(tileCoordinate);
                            drawGreenArrow = true;
                            arrowStart = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.updateView();
                            break;
                        case 3:
                            selectedTiles.clear();
                            legalTiles.clear();
                            destinationTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedTiles.add(tileCoordinate);
                            drawRedArrow = true;
                            arrowStart = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.updateView();
                            break;
                        case 4:
                            selectedTiles.clear();
                            legalTiles.clear();
                            destinationTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedTiles.add(tileCoordinate);
                            drawYellowArrow = true;
                            arrowStart = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.updateView();
                            break;
                        // Circles apply at once through markSquare, which rewrites the current
                        // position's comment and stores it.
                        case 5: {
                            selectedTiles.clear();
                            legalTiles.clear();
                            selectedTile = null;
                            destinationTile = null;
                            String tag = "G".concat(position1);
                            markSquare(tag, position1);
                            break;
                        }
                        case 6: {
                            selectedTiles.clear();
                            legalTiles.clear();
                            selectedTile = null;
                            destinationTile = null;
                            String tag = "Y".concat(position1);
                            markSquare(tag, position1);
                            break;
                        }
                        case 7: {
                            selectedTiles.clear();
                            legalTiles.clear();
                            selectedTile = null;
                            destinationTile = null;
                            String tag = "R".concat(position1);
                            markSquare(tag, position1);
                            break;
                        }
                        case 8:
                            selectedTiles.clear();
                            legalTiles.clear();
                            selectedTile = null;
                            destinationTile = null;
                            clearSquareAnnotations(position1);
                            break;
                    }
                    alertDialog.dismiss();
                }
            });
        }
    }


    /**
     * previousBoard must be set before currentBoard is replaced, because advanceGame passes it to
     * withLeadingFen as the board before the move. The FEN is pushed after the move, so
     * fenHistory grows by one per applied move.
     */
    private void replayMove(Move move) {
        MoveTransition transition = currentBoard.currentPlayer().makeMove(move);
        this.previousBoard = currentBoard;
        this.currentBoard = transition.getToBoard();

        // materialStack grows here as well, one map per move, matching the FEN pushed next.
        recordMoveMaterial(move);
        fenHistory.push(FenUtils.toFen(this.currentBoard, this.opening));

        view.enablePreviousPosition();
        view.enableFirstPosition();
        view.enablePreviousBranch();
    }


    /**
     * Processes one book move of the game held in gameMoves. It then reposts itself, or flushes
     * pending positions and moves once autoMode is false. Games are read in step from
     * three object streams (start FEN, move list, comments), so every game needs one entry in
     * each stream.
     */
    private void advanceGame() {

        // For the first game the data comes from LoadTask, which has already read one entry from
        // each cache stream. Later games are read further down.
        if (this.gameIndex == 0) {
            annotatedGame.clearComments();
            annotatedGame.addComments(commentData.getComments());
            this.gameMoves.clear();
            // A null move list in the first game ends the import at once: all streams are closed
            // and the board is reset.
            if (bookMoves != null) {
                this.gameMoves.addAll(bookMoves);
            } else {
                try {
                    this.fenFileStream.close();
                    this.bookFileStream.close();
                    this.commentStream.close();
                    this.fenObjectStream.close();
                    this.bookObjectStream.close();
                    this.commentReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                autoMode = false;
                resetToStart();
                return;
            }
        }
        // Each game is replayed from the start position. resetToStart also finds the start record
        // again and reloads its expected moves.
        if(moveIndex == 0) {
            resetToStart();
        }
        // side is taken before the move, so it is the colour of the player making it.
        int side = currentColorCode();
        OpeningMove bookMove = (OpeningMove) this.gameMoves.get(this.moveIndex);
        Move move = moveForCurrentBoard(bookMove);
        // Progress counts moves across games, e.g. pliesToImport 40, gameIndex 2 and moveIndex 5
        // give 85.
        view.setProgressValue(this.gameIndex * this.pliesToImport + this.moveIndex);
        if (opening.initialPositionFen == null) {
            opening.initialPositionFen = "";
        }
        Boolean shouldAdd = true;

        // A game is followed only when its start FEN equals the opening's start, or when the
        // opening starts from the standard position and the game has no FEN. Otherwise the whole
        // game is skipped by moving moveIndex to its end.
        if (this.opening.initialPositionFen.equals(this.startFen) || (opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), this.opening)) &&
                this.startFen.equals(""))) {

            // Repertoire-side moves are strict. When the position already has repertoire moves,
            // the game is followed only if it plays the top-priority one, and any other move
            // abandons the rest of the game. With no moves yet, the game's move is recorded. This
            // branch handles a game's first move when White is the repertoire side.
            if (this.moveIndex == 0 && side == ColorCode.toCode(OpeningColor.WHITE) && side == ColorCode.toCode(this.opening.openingColor)) {
                if (expectedMoves.size() > 0) {
                    OpeningMove expectedOpeningMove = (OpeningMove) this.expectedMoves.get(0);

                    if(expectedOpeningMove.tileCoordinateSource == move.getCurrentCoordinate() &&
                            expectedOpeningMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                        replayMove(move);
                    } else {
                        this.moveIndex = this.gameMoves.size();
                    }
                    shouldAdd = false;
                } else {
                    recordMove(move, side, true);
                    replayMove(move);
                }
            } else if (side != ColorCode.toCode(this.opening.openingColor)) {
                Boolean found = false;
                ImmutableList tempMoves = ImmutableList.copyOf(this.expectedMoves);
                Iterator<OpeningMove> expectedMoves = tempMoves.iterator();
                while (expectedMoves.hasNext()) {
                    OpeningMove expectedMove = expectedMoves.next();
                    if(expectedMove.tileCoordinateSource == move.getCurrentCoordinate() &&
                            expectedMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                        found = true;
                        break;
                    }
                }
                if(found) {
                    replayMove(move);
                    shouldAdd = false;
                } else {
                    recordMove(move, side, false);
                    replayMove(move);
                }
            } else {
                if(expectedMoves.size() > 0) {
                    OpeningMove expectedOpeningMove = (OpeningMove) this.expectedMoves.get(0);

                    if(expectedOpeningMove.tileCoordinateSource == move.getCurrentCoordinate() &&
                            expectedOpeningMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                        replayMove(move);
                    } else {
                        this.moveIndex = this.gameMoves.size();
                    }
                    shouldAdd = false;
                } else {
                    recordMove(move, side, false);
                    replayMove(move);
                }
            }
        } else {
            this.moveIndex = this.gameMoves.size();
            shouldAdd = false;
        }

        // Describes the board after this step. Below it is merged with a stored or pending record
        // of the same FEN, or added as a new pending record.
        PositionRecord position = new PositionRecord();
        position.openingId = opening.id;
        position.fenNotation = FenUtils.toFen(this.currentBoard, opening);
        position.tag = getCommentAt(annotatedGame, this.moveIndex + 1);
        position.passCounter = 0;
        position.failCounter = 0;
        // positionDepth is the move number: after 1. e4, fenHistory holds 2 FENs and (2 + 1) / 2 =
        // 1; after 1... e5 it holds 3, which gives 2.
        position.positionDepth = (fenHistory.size() + 1) / 2;
        position.favorite = 0;

        // Advances within the game, then to the next game, then finishes. The final branch closes
        // all six streams and clears autoMode, which makes this call the last one.
        // resetToStart clears previousBoard, which the annotations below still need.
        Board boardBeforeMove = this.previousBoard;
        if (moveIndex < this.gameMoves.size() - 1) {
            this.moveIndex++;
        } else if(this.gameIndex < this.gameCount-1) {
            this.gameIndex++;
            this.moveIndex = 0;
            try {
                // The three streams are read in the same order. A read error ends the import with the
                // games read before it and shows the error.
                this.startFen = (String) this.fenObjectStream.readObject();
                this.bookMoves = (ArrayList) this.bookObjectStream.readObject();
                this.commentData = (MoveComments) this.commentReader.readObject();
                annotatedGame.clearComments();
                annotatedGame.addComments(commentData.getComments());
                this.gameMoves.clear();
                this.gameMoves.addAll(bookMoves);
            } catch (ClassCastException | ClassNotFoundException | IOException | NullPointerException e) {
                e.printStackTrace();
                showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), ((CreateNewOpeningActivity) view).getString(R.string.import_error_prefix) + e.getMessage());
                importIdle = true;
                autoMode = false;
                resetToStart();
            }
        } else {
            try {
                this.fenFileStream.close();
                this.bookFileStream.close();
                this.commentStream.close();
                this.fenObjectStream.close();
                this.bookObjectStream.close();
                this.commentReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            autoMode = false;
            resetToStart();
        }
        this.previousBoard = boardBeforeMove;

        Boolean found = false;

        ImmutableList tempPositions = ImmutableList.copyOf(this.positions);

        for (Iterator<PositionRecord> iterator = tempPositions.iterator(); iterator.hasNext(); ) {
            PositionRecord tempPosition = iterator.next();
            if (position.fenNotation.equals(tempPosition.fenNotation)) {
                found = true;
                // A stored match gets previousBoard's FEN added to its leading FENs only when this
                // step recorded a new move, and it is saved at once.
                if(shouldAdd && opening.version > 0) {
                    tempPosition.fensLeadingToCurrentFen = withLeadingFen(tempPosition, this.previousBoard);
                    this.repository.updatePosition(tempPosition);
                }
            }
        }

        int positionIndex = -1;
        int tempTotal = 1;

        for (Iterator<PositionRecord> iterator = this.pendingPositions.iterator();
             iterator.hasNext();
        ) {
            PositionRecord tempPosition = iterator.next();
            if (position.fenNotation.equals(tempPosition.fenNotation)) {
                found = true;
                // A pending match is updated in place and written back at its index, so it keeps
                // its temporary id.
                if(shouldAdd && opening.version > 0) {
                    tempPosition.fensLeadingToCurrentFen = withLeadingFen(tempPosition, this.previousBoard);
                    positionIndex = tempTotal - 1;
                    position = tempPosition;
                }
            }
            tempTotal++;
        }
        if (found) {
            this.selectedTile = null;
            this.destinationTile = null;
            selectedTiles.clear();
            legalTiles.clear();

            if (positionIndex != -1) this.pendingPositions.set(positionIndex, position);
        } else {

            this.selectedTile = null;
            this.destinationTile = null;
            selectedTiles.clear();
            legalTiles.clear();

            if(opening.version > 0) {
                position.fensLeadingToCurrentFen = withLeadingFen(position, this.previousBoard);
            } else {
                position.fensLeadingToCurrentFen = null;
            }

            // New pending records take the next negative id: the first gets -1 and the tenth -10.
            // Moves recorded from this position later carry that id until handlePositions swaps it
            // for the real one.
            position.id = -this.pendingPositions.size() - 1;
            this.pendingPositions.add(position);
        }

        // Finding the record for the new board now makes currentPosition and expectedMoves ready
        // for the comparisons in the next step.
        resetMoveSelection();

        // The last step flushes in stages. Pending positions are inserted below, and
        // handlePositions inserts the moves once their ids are known. If there are only moves,
        // they are inserted here. With neither, the import ends at once.
        if (!this.autoMode) {

            if(this.pendingPositions.size() > 0) {
                this.view.setProgressMax(this.pendingPositions.size());
                this.view.setProgressMessage(((CreateNewOpeningActivity) this.view).getString(R.string.import_saving_positions));
                this.view.setProgressBarVisible(true);
                this.view.setProgressValue(0);
            } else if (this.pendingMoves.size() > 0) {
                OpeningMove[] moves;
                List chunk = new ArrayList<>();

                for (Iterator<OpeningMove> iterator = this.pendingMoves.iterator();
                     iterator.hasNext();
                ) {
                    // Next element in the list.
                    OpeningMove tempMove = iterator.next();
                    chunk.add(tempMove);
                    // Moves go to the repository in batches of 100, and whatever remains after the
                    // loop goes in one last call.
                    if (chunk.size() == 100) {
                        // Declare the Array from size of array data
                        moves = new OpeningMove[100];
                        for (int j = 0; j < chunk.size(); j++) {
                            moves[j] = new OpeningMove();
                            moves[j] = (OpeningMove) chunk.get(j);
                        }
                        try {
                            this.repository.insertMoves(moves);
                        } catch (Exception e) {
                            break;
                        }
                        chunk.clear();
                    }
                }
                // Declare the Array from size of array data
                moves = new OpeningMove[chunk.size()];
                for (int j = 0; j < chunk.size(); j++) {
                    moves[j] = new OpeningMove();
                    moves[j] = (OpeningMove) chunk.get(j);
                }
                this.repository.insertMoves(moves);
                chunk.clear();

                this.pendingPositions.clear();
            } else {
                this.view.setProgressBarVisible(false);
                ((CreateNewOpeningActivity) this.view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (!this.importIdle) this.view.showImportToast();
                this.importIdle = true;
                this.pendingMoves.clear();
            }

            List chunk = new ArrayList<>();
            // Totals the observers wait for: the positions and moves known before plus the pending
            // ones.
            this.totalPositionCount = tempPositions.size() + this.pendingPositions.size();
            this.totalMoveCount = this.openingLines.size() + this.pendingMoves.size();

            for (Iterator<PositionRecord> iterator = this.pendingPositions.iterator();
                 iterator.hasNext();
            ) {
                // Next element in the list.
                PositionRecord tempMove = iterator.next();
                chunk.add(tempMove);
                if (chunk.size() == 100) {
                    // Declare the Array from size of array data
                    PositionRecord[] moves = new PositionRecord[100];
                    // Fresh records carry only the copied fields, so the temporary negative id is
                    // not passed to insertPositions.
                    for (int j = 0; j < chunk.size(); j++) {
                        moves[j] = new PositionRecord();
                        moves[j].fenNotation = ((PositionRecord) chunk.get(j)).fenNotation;
                        moves[j].openingId = ((PositionRecord) chunk.get(j)).openingId;
                        moves[j].failCounter = ((PositionRecord) chunk.get(j)).failCounter;
                        moves[j].passCounter = ((PositionRecord) chunk.get(j)).passCounter;
                        moves[j].tag = ((PositionRecord) chunk.get(j)).tag;
                        moves[j].favorite = ((PositionRecord) chunk.get(j)).favorite;
                        moves[j].positionDepth = ((PositionRecord) chunk.get(j)).positionDepth;
                        moves[j].fensLeadingToCurrentFen = ((PositionRecord) chunk.get(j)).fensLeadingToCurrentFen;
                    }
                    // Bulk Insert
                    this.repository.insertPositions(moves);
                    chunk.clear();
                }
            }
            // Declare the Array from size of array data
            PositionRecord[] moves = new PositionRecord[chunk.size()];
            for (int j = 0; j < chunk.size(); j++) {
                moves[j] = new PositionRecord();
                moves[j].fenNotation = ((PositionRecord) chunk.get(j)).fenNotation;
                moves[j].openingId = ((PositionRecord) chunk.get(j)).openingId;
                moves[j].failCounter = ((PositionRecord) chunk.get(j)).failCounter;
                moves[j].passCounter = ((PositionRecord) chunk.get(j)).passCounter;
                moves[j].tag = ((PositionRecord) chunk.get(j)).tag;
                moves[j].favorite = ((PositionRecord) chunk.get(j)).favorite;
                moves[j].positionDepth = ((PositionRecord) chunk.get(j)).positionDepth;
                moves[j].fensLeadingToCurrentFen = ((PositionRecord) chunk.get(j)).fensLeadingToCurrentFen;
            }
            // Bulk Insert
            this.repository.insertPositions(moves);
            chunk.clear();

        } else {
            // Each call handles one move and posts the next, so the main thread can draw progress
            // between moves.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    advanceGame();
                }
            };
            handler.post(r);
        }

    }


    /**
     * Queues a move from the current position in pendingMoves; its position id may be a temporary
     * negative one. Moves by the repertoire side get HIGH occurrence and others get NORMAL.
     */
    private void recordMove(Move move, int side, Boolean addToAlternates) {
        OpeningMove openingMove = new OpeningMove();
        openingMove.openingId = opening.id;
        openingMove.positionId = currentPosition.id;
        openingMove.tileCoordinateSource = move.getCurrentCoordinate();
        openingMove.tileCoordinateDestination = move.getDestinationCoordinate();
        openingMove.label = move.toString();
        openingMove.occurrence = MoveOccurrence.NORMAL.getValue();
        if (side == ColorCode.toCode(opening.openingColor)) openingMove.occurrence = MoveOccurrence.HIGH.getValue();
        pendingMoves.add(openingMove);
    }


    /**
     * Adds, or recolours, the arrow from fromSquare to toSquare. The comment text is kept, the
     * [%cal] tag is rebuilt and the [%csl] tag is appended unchanged, then the record is saved.
     */
    private void drawArrow(String entry, String fromSquare, String toSquare) {
        String cslTag = getCslTag();
        String arrows = getCalArrows();
        String comment = stripAnnotations(cslTag, getCalTag());
        String arrowTag = buildArrowTag(arrows, entry, findArrow(arrows, fromSquare, toSquare));
        currentPosition.tag = comment.concat(arrowTag).concat(cslTag).trim();
        repository.updatePosition(currentPosition);
        resetMoveSelection();
    }


    // Starts from the full set of each side and takes off every piece still on the board;
    // a piece beyond the starting set counts for the other side instead.
    private ArrayDeque createMaterialStack(){

        ArrayDeque materialStack = new ArrayDeque();

        HashMap<String,Integer> totals = new HashMap<>();
        totals.put("Q",1);
        totals.put("R",2);
        totals.put("B",2);
        totals.put("N",2);
        totals.put("P",8);
        totals.put("q",1);
        totals.put("r",2);
        totals.put("b",2);
        totals.put("n",2);
        totals.put("p",8);

        HashMap<String, Integer> counts = totals;

        // On the standard start every count reaches 0, and with White's queen gone Q stays at 1. A
        // third White knight beyond the starting two raises n instead.
        for (Piece piece : currentBoard.getAllPieces()) {

            Piece.PieceType pieceType = piece.getPieceType();

            if(piece.getPieceAlliance() == Alliance.WHITE) {

                switch (pieceType) {
                    case QUEEN:
                        if (counts.getOrDefault("Q", 0) > 0) {
                            counts.put("Q", counts.getOrDefault("Q", 0) - 1);
                        } else {
                            counts.put("q", counts.getOrDefault("q", 0) + 1);
                        }
                        break;
                    case ROOK:
                        if (counts.getOrDefault("R", 0) > 0) {
                            counts.put("R", counts.getOrDefault("R", 0) - 1);
                        } else {
                            counts.put("r", counts.getOrDefault("r", 0) + 1);
                        }
                        break;
                    case BISHOP:
                        if (counts.getOrDefault("B", 0) > 0) {
                            counts.put("B", counts.getOrDefault("B", 0) - 1);
                        } else {
                            counts.put("b", counts.getOrDefault("b", 0) + 1);
                        }
                        break;
                    case KNIGHT:
                        if (counts.getOrDefault("N", 0) > 0) {
                            counts.put("N", counts.getOrDefault("N", 0) - 1);
                        } else {
                            counts.put("n", counts.getOrDefault("n", 0) + 1);
                        }
                        break;
                    case PAWN:
                        if (counts.getOrDefault("P", 0) > 0) {
                            counts.put("P", counts.getOrDefault("P", 0) - 1);
                        } else {
                            counts.put("p", counts.getOrDefault("p", 0) + 1);
                        }
                        break;
                    default:
                        break;

                }
            }
            else{

                switch (pieceType){

                    case QUEEN:
                        if (counts.getOrDefault("q",0) > 0){
                            counts.put("q",counts.getOrDefault("q",0)-1);
                        } else {
                            counts.put("Q",counts.getOrDefault("Q",0)+1);
                        }
                        break;
                    case ROOK:
                        if (counts.getOrDefault("r",0) > 0){
                            counts.put("r",counts.getOrDefault("r",0)-1);
                        } else {
                            counts.put("R",counts.getOrDefault("R",0)+1);
                        }
                        break;
                    case BISHOP:
                        if (counts.getOrDefault("b",0) > 0){
                            counts.put("b",counts.getOrDefault("b",0)-1);
                        } else {
                            counts.put("B",counts.getOrDefault("B",0)+1);
                        }
                        break;
                    case KNIGHT:
                        if (counts.getOrDefault("n",0) > 0){
                            counts.put("n",counts.getOrDefault("n",0)-1);
                        } else {
                            counts.put("N",counts.getOrDefault("N",0)+1);
                        }
                        break;
                    case PAWN:
                        if (counts.getOrDefault("p",0) > 0){
                            counts.put("p",counts.getOrDefault("p",0)-1);
                        } else {
                            counts.put("P",counts.getOrDefault("P",0)+1);
                        }
                        break;
                    default:
                        break;

                }

            }
        }

        // The stack restarts with this single map, which describes the shown board.
        materialStack.clear();
        materialStack.push(counts);

        return materialStack;

    }


    /**
     * Adds a coloured circle on square, or recolours the one already there, keeping the comment
     * text and the [%cal] tag. It then saves the record and refreshes.
     */
    private void markSquare(String entry, String square) {
        String coloredSquares = getCslSquares();

        String calTag = getCalTag();
        String cslTag = getCslTag();

        String comment = stripAnnotations(cslTag, calTag);
        String existingEntry = findSquareHighlight(coloredSquares, square);

        String highlightTag = buildHighlightTag(coloredSquares, entry, existingEntry);

        currentPosition.tag = comment.concat(calTag).concat(highlightTag);
        currentPosition.tag = currentPosition.tag.trim();
        repository.updatePosition(currentPosition);

        resetMoveSelection();

    }


    /**
     * Number of moves left across all FEN sets; writePgn subtracts it from totalCount to show
     * export progress.
     */
    private int totalSetSize(HashMap<String, HashSet<OpeningMove>> map) {
        int total = 0;
        for (Map.Entry<String, HashSet<OpeningMove>> e : map.entrySet()) {
            total += e.getValue().size();
        }
        return total;
    }


    /**
     * Returns null when the opening has no moves, which is distinct from the "" returned when
     * there is no board. Whitespace in the FEN becomes underscores so the FEN stays a single
     * token in the space-separated fensLeadingToCurrentFen.
     */
    private String withLeadingFen(PositionRecord currentPosition, Board board) {

        if (opening.version > 0 && currentPosition.fensLeadingToCurrentFen != null) {
            if (currentPosition.fensLeadingToCurrentFen.length() > 0) {
                if (board != null) {

                    String move = FenUtils.toFen(board, opening).replaceAll("\\s+", "_");

                    // Exact whitespace-based split
                    String[] tokens = currentPosition.fensLeadingToCurrentFen.split("\\s+");

                    // Adding board A to 'A_w' returns the list unchanged, and adding board B gives
                    // 'A_w B_w'. A record with an empty list starts one with this FEN.
                    for (String token : tokens) {
                        if (token.equals(move)) {
                            return currentPosition.fensLeadingToCurrentFen; // already exists
                        }
                    }

                    return currentPosition.fensLeadingToCurrentFen + " " + move;
                }

                else {
                    return currentPosition.fensLeadingToCurrentFen;
                }

            }
            else {
                if (board != null) {
                    return FenUtils.toFen(board, opening).replaceAll("\\s+", "_");
                }
                else {
                    return "";
                }
            }
        }
        else if (opening.version > 0) {
            if (board != null) {
                return FenUtils.toFen(board, opening).replaceAll("\\s+", "_");
            }
            else {
                return "";
            }
        }

        else {
            return null;
        }
    }


    // Reads the colored squares and arrows of the current position's comment and shows the comment.
    private void parseAnnotations() {

        greenTiles.clear();
        yellowTiles.clear();
        redTiles.clear();

        greenArrows.clear();
        yellowArrows.clear();
        redArrows .clear();

        if (this.currentPosition == null || this.currentPosition.tag == null || this.currentPosition.tag.equals(""))
        {
            view.setPositionTag("");
            return;
        }

        String coloredSquares = getCslSquares();

        if (!coloredSquares.equals("")) {
            String[] tokens = coloredSquares.split(",");

            for (String token : tokens) {

                token = token.trim();

                // Tokens are a color letter followed by a square, e.g. "Ge4", and the letter is
                // matched case-insensitively. A token too short for both (a stray comma) is
                // skipped.
                if (token.length() < 3)
                    continue;
                char color = token.toUpperCase().charAt(0);


                switch (color) {
                    case 'G':
                        greenTiles.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    case 'R':
                        redTiles.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    case 'Y':
                        yellowTiles.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    // An unknown colour letter empties all three lists, which also drops the
                    // squares read before it.
                    default:
                        greenTiles.clear();
                        yellowTiles.clear();
                        redTiles.clear();
                        break;
                }
            }

        }

        String arrows = getCalArrows();

        if (!arrows.equals("")) {

            String[] tokens = arrows.split(",");

            for (String token : tokens) {

                token = token.trim();

                // Arrow tokens carry two squares after the color, e.g. "Re2e4": characters 1 and 2
                // are the start square and the rest is the end square. A shorter token is skipped.
                if (token.length() < 5)
                    continue;
                char color = token.toUpperCase().charAt(0);

                switch (color) {
                    case 'G':
                        ArrayList greenArrowCoords = new ArrayList();
                        greenArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        greenArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        greenArrows.add(greenArrowCoords);
                        break;

                    case 'R':
                        ArrayList redArrowCoords = new ArrayList();
                        redArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        redArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        redArrows.add(redArrowCoords);
                        break;

                    case 'Y':
                        ArrayList yellowArrowCoords = new ArrayList();
                        yellowArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        yellowArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        yellowArrows.add(yellowArrowCoords);
                        break;

                    // As with circles, an unknown colour letter empties all three arrow lists.
                    default:
                        greenArrows.clear();
                        yellowArrows.clear();
                        redArrows.clear();
                        break;
                }
            }
        }



        // The whole comment, tags included, is passed to the view.
        view.setPositionTag(currentPosition.tag);
    }


    /**
     * With the figurine setting on, the letters K, Q, R, B and N become chess piece glyphs, so
     * 'Nf3' becomes the knight glyph followed by 'f3'. Other characters pass through. With the
     * setting off, the text is returned unchanged.
     */
    private String toUnicodeSymbols(String text, OpeningColor pov) {

        if (fanOn) {

            StringBuilder result = new StringBuilder("");

            for (int i = 0; i < text.length(); i++) {
                char Q = text.charAt(i);

                switch (Q) {

                    case 'K':
                        result.append("\u265a");
                        break;
                    case 'Q':
                        result.append((char) 0x265b); // ♛
                        break;
                    case 'R':
                        result.append((char) 0x265c); // ♜
                        break;
                    case 'B':
                        result.append((char) 0x265d); // ♝
                        break;
                    case 'N':
                        result.append((char) 0x265e); // ♞
                        break;

                    default:
                        result.append(Q);

                }
            }

            text = result.toString();
        }


        return text;
    }


    /**
     * Books one piece for the side whose key is ownKey: a count above 0 drops by one, otherwise
     * opponentKey rises by one. With Q at 1 it becomes 0; with Q at 0, q becomes 1.
     */
    private static void bookPromotedPiece(HashMap<String, Integer> counts, String ownKey, String opponentKey) {
        if (counts.getOrDefault(ownKey, 0) > 0) {
            counts.put(ownKey, counts.get(ownKey) - 1);
        } else {
            counts.put(opponentKey, counts.getOrDefault(opponentKey, 0) + 1);
        }
    }


    /**
     * Pushes one new counts map for the move. The head map is copied, so earlier entries stay as
     * they were and popping restores them. The captured piece is looked up on currentBoard.
     */
    private void recordMoveMaterial(Move move) {

        // Start from previous counts if they exist, else start fresh
        HashMap<String, Integer> counts;
        if (this.materialStack.peek() != null) {
            counts = new HashMap<>((Map<String, Integer>) this.materialStack.peek());
        } else {
            counts = new HashMap<>();
        }

        // A promoting pawn is counted as gone from its side, and the new piece is added to the
        // counts of its type as createMaterialStack books a piece on the board: its own key goes
        // down while above 0, else the opponent's key goes up.
        if (move.isPawnPromotionMove()) {
            // The promotion piece's toString is used as its count key, uppercased for White and
            // lowercased for Black.
            String piece = move.getPromotionPiece().toString();
            if (move.getPromotionPiece().getPieceAlliance() == Alliance.WHITE) {
                counts.put("P", counts.getOrDefault("P", 0) + 1);
                bookPromotedPiece(counts, piece, piece.toLowerCase());
            } else {
                counts.put("p", counts.getOrDefault("p", 0) + 1);
                bookPromotedPiece(counts, piece.toLowerCase(), piece);
            }
        }


        if (move.getDestinationCoordinate() >= 0 && move.getDestinationCoordinate() < 64) {

            // An en passant capture lands on an empty square. It is recognised when the
            // destination equals the en passant pawn's position plus its alliance's
            // getOppositeDirection() times 8, and that pawn is then the one counted.
            boolean isEnPassant = (currentBoard.getEnPassantPawn() != null &&
                    move.getMovedPiece().getPieceType() == Piece.PieceType.PAWN &&
                    currentBoard.getEnPassantPawn().getPiecePosition() +
                            currentBoard.getEnPassantPawn().getPieceAlliance().getOppositeDirection() * 8 ==
                            move.getDestinationCoordinate());

            Piece capturedPiece;


            // The captured piece raises its own letter's count, so taking a White rook adds 1 to
            // R.
            if (currentBoard.getTile(move.getDestinationCoordinate()).isTileOccupied() || isEnPassant) {

                if (isEnPassant) {
                    capturedPiece = currentBoard.getEnPassantPawn();
                } else {
                    capturedPiece = currentBoard.getTile(move.getDestinationCoordinate()).getPiece();
                }

                Piece.PieceType capturedPieceType = capturedPiece.getPieceType();

                if (capturedPiece.getPieceAlliance() == Alliance.WHITE) {
                    switch (capturedPieceType) {

                        case QUEEN:
                            counts.put("Q", counts.getOrDefault("Q", 0) + 1);
                            break;
                        case ROOK:
                            counts.put("R", counts.getOrDefault("R", 0) + 1);
                            break;
                        case BISHOP:
                            counts.put("B", counts.getOrDefault("B", 0) + 1);
                            break;
                        case KNIGHT:
                            counts.put("N", counts.getOrDefault("N", 0) + 1);
                            break;
                        case PAWN:
                            counts.put("P", counts.getOrDefault("P", 0) + 1);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (capturedPieceType) {

                        case QUEEN:
                            counts.put("q", counts.getOrDefault("q", 0) + 1);
                            break;
                        case ROOK:
                            counts.put("r", counts.getOrDefault("r", 0) + 1);
                            break;
                        case BISHOP:
                            counts.put("b", counts.getOrDefault("b", 0) + 1);
                            break;
                        case KNIGHT:
                            counts.put("n", counts.getOrDefault("n", 0) + 1);
                            break;
                        case PAWN:
                            counts.put("p", counts.getOrDefault("p", 0) + 1);
                            break;
                        default:
                            break;
                    }
                }

            }

        }

        this.materialStack.push(counts);

    }


    /**
     * Copies each FEN's move set, so writePgn and collectBranch can remove moves as they walk
     * without changing movesByFen. The move objects themselves are shared.
     */
    private HashMap<String, HashSet<OpeningMove>> copySetMap(HashMap<String, HashSet<OpeningMove>> src) {
        HashMap<String, HashSet<OpeningMove>> dst = new HashMap<>();
        for (HashMap.Entry<String, HashSet<OpeningMove>> e : src.entrySet()) {
            // new HashSet so future edits don't alias the original
            HashSet<OpeningMove> s = new HashSet<>(e.getValue());
            dst.put(e.getKey(), s);
        }
        return dst;
    }


    /**
     * Main refresh. It does its work only when currentPosition, after findCurrentPosition, is the
     * record for currentBoard. When no record was found, findCurrentPosition has started a reload,
     * and its callbacks call this method again.
     */
    private void resetMoveSelection() {
        findCurrentPosition();
        if (currentPosition != null && currentPosition.fenNotation.equals(FenUtils.toFen(currentBoard, opening))) {
            loadCurrentMoves();
            // During import only the moves are needed, so the view is not redrawn for each
            // replayed move.
            if (autoMode) {
                return;
            }

            String openingMsg = ((CreateNewOpeningActivity) view).getResources().getString(R.string.creator_new_opening_instruction);
            if (opening.openingColor == OpeningColor.BLACK) {
                openingMsg = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_as_black);
            }
            view.setOpeningName(opening.openingName, openingMsg);

            // Language detection runs once, on a background thread, over all stored comments. A
            // failure resets the flag, so the next refresh tries again.
            if (!languageIdentified) {
                languageIdentified = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder allComments = new StringBuilder("");

                        for (PositionRecord record : ImmutableList.copyOf(positions)) {
                            String comm = record.tag;
                            if (comm != null) {
                                allComments.append(comm.trim()).append(" ");
                            }
                        }

                        commentsText = allComments.toString();

                        FirebaseLanguageIdentification languageIdentifier = FirebaseNaturalLanguage.getInstance().getLanguageIdentification();
                        languageIdentifier.identifyLanguage(commentsText).addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object result) {
                                onLanguageIdentified((String) result);
                            }

                            public void onLanguageIdentified(String languageCode) {
                                view.setLanguage(languageCode);
                                languageIdentified = true;
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                view.setLanguage("und");
                                languageIdentified = false;
                            }
                        });
                    }
                }).start();
            }

            computeCaptures();

            if (currentPosition != null) {
                view.setFavorite(currentPosition.favorite);
            }

            String sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.options_whitemove);
            OpeningColor sideColor = OpeningColor.WHITE;

            if (currentBoard.currentPlayer().getAlliance() == Alliance.BLACK) {
                sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.options_blackmove);
                sideColor = OpeningColor.BLACK;
            }

            String playingWith;
            if (sideColor == opening.openingColor) {
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_with_white);
            } else {
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_with_black);
            }

            if (drawGreenArrow || drawYellowArrow || drawRedArrow) {
                sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.arrow_engine_instruction);
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.arrow_instruction_prompt);
            }

            view.setPlayerToMove(sideToMove, playingWith);

            // The ECO lookup key is the first three FEN fields, so positions that differ only in
            // en passant or clocks share a name.
            String[] fenMoves = currentPosition.fenNotation.split("\\s+");

            ArrayList<String> moveDetails = ecoOpenings.get(fenMoves[0] + " " + fenMoves[1] + " " + fenMoves[2]);

            String ecoCode = " -- ";
            String ecoName = "";
            if (moveDetails != null) {
                ecoCode = " " + moveDetails.get(0) + " ";
                ecoName = moveDetails.get(1);
            }

            view.setEco(ecoCode, ecoName);

            // At the start position the material counts are rebuilt from the board instead of
            // taken from the stack.
            if (fenHistory.size() == 1) {
                materialStack = createMaterialStack();
            }

            updateView();

            // The difference is added to whichever side has the lead. For example, whiteMaterialLead 5
            // against blackMaterialLead 3 appends "+2" to whiteCaptures. Equal values append
            // nothing.
            if (whiteMaterialLead != blackMaterialLead) {
                String advantage;
                if (whiteMaterialLead > blackMaterialLead) {
                    advantage = Integer.toString(whiteMaterialLead - blackMaterialLead);
                    whiteCaptures.append("+").append(advantage);
                } else {
                    advantage = Integer.toString(blackMaterialLead - whiteMaterialLead);
                    blackCaptures.append("+").append(advantage);
                }
            }

            view.setTakenPieces(whiteCaptures.toString(), blackCaptures.toString(), !boardFlipped);

            // -1 marks that no move is selected and no reorder is shown. The check further down
            // reads these after refreshBoard and drawBoard.
            selectedMoveIndex = -1;
            reorderMoveIndex = -1;
            view.showMoves(moveLabels, -1, -1);
            parseAnnotations();

            view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, -1);

            if (boardFlipped) {
                view.setBoardLabels(true);
            } else {
                view.setBoardLabels(false);
            }

            view.setEngineScores(bestMoveText, secondMoveText);

            // selectedMoveIndex was just reset, so this branch always runs. Next is enabled only
            // when there is exactly one move to play.
            if (selectedMoveIndex == -1) {
                view.disableDeleteMove();
                view.disableMoveOccurrence();
                view.disableNextPosition();
                if (expectedMoves.size() == 1) {
                    view.enableNextPosition();
                }
            } else {
                view.enableDeleteMove();
                view.enableMoveOccurrence();
                view.enableNextPosition();
            }

            // The back buttons are disabled at the opening's start, which is the custom FEN when
            // set and the standard board otherwise.
            String defaultPosition = FenUtils.toFen(Board.createStandardBoard(), opening);

            if (opening.initialPositionFen == null || opening.initialPositionFen.equals("")) {
                //no custom FEN for this opening - use default
            } else {
                defaultPosition = opening.initialPositionFen;
            }

            if (currentPosition != null) {
                if (currentPosition.fenNotation.equals(defaultPosition)) {
                    view.disablePreviousPosition();
                    view.disableFirstPosition();
                    view.disablePreviousBranch();
                } else {
                    view.enablePreviousPosition();
                    view.enableFirstPosition();
                    view.enablePreviousBranch();
                }
            }

            // When the user has the engine on, it is started if off, or told through markChanged
            // to analyse the new position.
            if (engineCommand == EngineCommand.START) {
                if (engineState == EngineState.OFF) {
                    start();
                } else {
                    markChanged();
                }
            }
        }
    }


    /**
     * Shallow copy: the map is new, but its records are the same objects. Changes collectBranch
     * makes to a record's leading FENs are therefore also seen through positionsByFen.
     */
    private HashMap<String, PositionRecord> copyPositionMap(HashMap<String, PositionRecord> source) {
        HashMap<String, PositionRecord> target = new HashMap<String, PositionRecord>();
        for (Map.Entry<String, PositionRecord> record : source.entrySet()) {
            target.put(record.getKey(), record.getValue());
        }
        return target;
    }


    /**
     * Rebuilds an engine Move for currentBoard from the stored squares, using the label to choose
     * a promotion piece. moveForBoard below does the same for any board.
     */
    private Move moveForCurrentBoard(OpeningMove move) {
        Piece.PieceType promotionPiece = null;
        if (move.label.toUpperCase().contains("=Q")) {
            promotionPiece = Piece.PieceType.QUEEN;
        } else if (move.label.toUpperCase().contains("=R")) {
            promotionPiece = Piece.PieceType.ROOK;
        } else if (move.label.toUpperCase().contains("=B")) {
            promotionPiece = Piece.PieceType.BISHOP;
        } else if (move.label.toUpperCase().contains("=N")) {
            promotionPiece = Piece.PieceType.KNIGHT;
        }

        return promotionPiece != null
                ? Move.MoveFactory.createPromotionMove(currentBoard, move.tileCoordinateSource, move.tileCoordinateDestination, promotionPiece)
                : Move.MoveFactory.createMove(currentBoard, move.tileCoordinateSource, move.tileCoordinateDestination);
    }


    private Move moveForBoard(OpeningMove move, Board board) {
        Piece.PieceType promotionPiece = null;
        if (move.label.toUpperCase().contains("=Q")) {
            promotionPiece = Piece.PieceType.QUEEN;
        } else if (move.label.toUpperCase().contains("=R")) {
            promotionPiece = Piece.PieceType.ROOK;
        } else if (move.label.toUpperCase().contains("=B")) {
            promotionPiece = Piece.PieceType.BISHOP;
        } else if (move.label.toUpperCase().contains("=N")) {
            promotionPiece = Piece.PieceType.KNIGHT;
        }

        return promotionPiece != null
                ? Move.MoveFactory.createPromotionMove(board, move.tileCoordinateSource, move.tileCoordinateDestination, promotionPiece)
                : Move.MoveFactory.createMove(board, move.tileCoordinateSource, move.tileCoordinateDestination);
    }


    /**
     * Writes the whole repertoire as one PGN game with variations. It walks the tree with
     * tempFenHistory as a stack of FENs and consumes moves from copies of the maps, so each move
     * is written once.
     */
    private void writePgn(PrintWriter writer) {

        ArrayDeque<String> tempFenHistory = new ArrayDeque<String>();
        // For each position, the main continuation chosen on its first visit. It is played after
        // the alternatives there have been written as variations.
        HashMap<String, OpeningMove> subsequentMoves = new HashMap<String, OpeningMove>();
        HashMap<String, PositionRecord> tempPositions = copyPositionMap(positionsByFen);
        HashMap<String, HashSet<OpeningMove>> tempMoves = copySetMap(movesByFen);
        // tempDanger maps each main-line FEN to the move that reaches it. A variation that reaches
        // such a FEN by a different move is closed there.
        HashMap<String, OpeningMove> tempDanger = buildMainLine();

        boolean previous;

        Board previousBoard = Board.createStandardBoard();
        if (opening.initialPositionFen == null || opening.initialPositionFen.equals("")) {
            //no custom FEN for this opening - use default
        } else {
            previousBoard = FenUtils.parseFen(opening.initialPositionFen);
        }

        tempFenHistory.push(FenUtils.toFen(previousBoard, opening));

        // Whether the start has White to move; it selects the move-number formula used below.
        previous = previousBoard.currentPlayer().getAlliance() == Alliance.WHITE;

        StringBuilder moveLine = new StringBuilder("");
        moveLine.append("[Event \"Chess Openings Trainer\"]\r\n");
        moveLine.append("[Site \"https://store.example/apps/chess-openings-trainer\"]\r\n");
        moveLine.append("[Date \"????.??.??\"]\r\n");
        moveLine.append("[Round \"?\"]\r\n");
        moveLine.append("[White \"?\"]\r\n");
        moveLine.append("[Black \"?\"]\r\n");
        moveLine.append("[Result \"*\"]\r\n");
        // SetUp and FEN headers are written only for a custom start that is not the standard
        // position.
        if (opening.initialPositionFen != null && !opening.initialPositionFen.equals("") && !opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening))) {
            moveLine.append("[SetUp \"1\"]\r\n");
            moveLine.append("[FEN \"").append(opening.initialPositionFen).append("\"]\r\n");
        }

        writer.println(moveLine.toString() + "\r");

        moveLine.setLength(0);

        int brackets = 0;


        while (true) {
            PositionRecord record = tempPositions.get(FenUtils.toFen(previousBoard, opening));
            HashSet<OpeningMove> currentMoves = tempMoves.get(FenUtils.toFen(previousBoard, opening));
            if (currentMoves == null) {
                currentMoves = new HashSet<OpeningMove>();
            }

            // Text is flushed once the line passes 100 characters. Progress, counted as the number
            // of moves consumed so far, is posted to the main thread.
            if (moveLine.length() > 100) {
                writer.println(moveLine.toString().trim() + "\r");
                moveLine.setLength(0);

                final int[] lineCount = {totalCount - totalSetSize(tempMoves)};

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setProgressValue(lineCount[0]);
                    }
                });
            }

            // The export ends at a position without a record, or back at the root with no moves
            // left and no pending continuation.
            if (record == null || (currentMoves.size() == 0 && tempFenHistory.size() == 1 && subsequentMoves.get(FenUtils.toFen(previousBoard, opening)) == null)) {
                //finished
                break;
            }


            while (true) {
                // On the first visit of a position, the top-priority move is kept as the
                // continuation and written with the comment of its resulting position. The board
                // does not advance yet.
                if (subsequentMoves.get(FenUtils.toFen(previousBoard, opening)) == null && currentMoves.size() > 0) {
                    //fill to end of sublist
                    ArrayList<OpeningMove> movesAtPos = new ArrayList<>(currentMoves);
                    Collections.sort(movesAtPos, new Comparator<OpeningMove>() {
                        @Override
                        public int compare(OpeningMove o1, OpeningMove o2) {
                            if (o1.priorityOrder == 0 && o2.priorityOrder == 0) {
                                return Long.compare(o1.id, o2.id);
                            }

                            if (o2.priorityOrder == 0) {
                                return -1;
                            }

                            if (o1.priorityOrder == 0) {
                                return 1;
                            }

                            return Integer.compare(o1.priorityOrder, o2.priorityOrder);
                        }
                    });

                    OpeningMove nextMove = movesAtPos.get(0);

                    subsequentMoves.put(FenUtils.toFen(previousBoard, opening), nextMove);

                    currentMoves.remove(movesAtPos.get(0));
                    // The write-back uses record.fenNotation as the key while lookups use
                    // FenUtils.toFen of previousBoard. Both must be the same string for a removed move
                    // to stay removed.
                    tempMoves.put(record.fenNotation, currentMoves);

                    String moveName;
                    if (previous) {
                        //line starts with white to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            // Numbers use the stack size n, which counts the start. With White
                            // starting, n = 1 gives '1.' and n = 3 gives '2.', while Black moves
                            // in the running line get no number.
                            moveName = ((tempFenHistory.size() + 1) / 2) + ". " + nextMove.label;
                        } else {
                            moveName = nextMove.label;
                        }

                    } else {
                        //line starts with black to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            // With Black starting, (n + 2) / 2 gives '2.' for White's first move
                            // at n = 2, and Black's first move at the root is written '1...'.
                            moveName = ((tempFenHistory.size() + 2) / 2) + ". " + nextMove.label;
                        } else {
                            if (tempFenHistory.size() == 1) {
                                moveName = "1... " + nextMove.label;
                            } else {
                                moveName = nextMove.label;
                            }

                        }
                    }

                    moveLine.append(" ").append(moveName);

                    // A copy is used so previousBoard stays at the branch point while the comment
                    // of the resulting position is looked up.
                    Board deepCopyPrevious = FenUtils.parseFen(FenUtils.toFen(previousBoard, opening));

                    Move m = moveForBoard(nextMove, deepCopyPrevious);

                    PositionRecord subRecord = tempPositions.get(FenUtils.toFen(deepCopyPrevious.currentPlayer().makeMove(m).getToBoard(), opening));

                    if (subRecord != null) {
                        if (subRecord.tag != null && !TextUtils.isEmpty(subRecord.tag.trim())) {
                            moveLine.append(" {").append(subRecord.tag.trim()).append("}");
                        }
                    }
                }

                // Each remaining alternative opens a bracket and is entered at once. A Black move
                // there is written with 'N...', since it starts a variation.
                if (currentMoves.size() > 0) {
                    //there's at least one more move for us - take it, and log the current state in case we need it later
                    ArrayList<OpeningMove> movesAtPos = new ArrayList<>(currentMoves);
                    Collections.sort(movesAtPos, new Comparator<OpeningMove>() {
                        @Override
                        public int compare(OpeningMove o1, OpeningMove o2) {
                            if (o1.priorityOrder == 0 && o2.priorityOrder == 0) {
                                return Long.compare(o1.id, o2.id);
                            }

                            if (o2.priorityOrder == 0) {
                                return -1;
                            }

                            if (o1.priorityOrder == 0) {
                                return 1;
                            }

                            return Integer.compare(o1.priorityOrder, o2.priorityOrder);
                        }
                    });

                    currentMoves.remove(movesAtPos.get(0));
                    tempMoves.put(record.fenNotation, currentMoves);

                    brackets++;
                    moveLine.append(" (");
                    OpeningMove nextMove = movesAtPos.get(0);
                    String moveName;
                    if (previous) {
                        //line starts with white to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            moveName = ((tempFenHistory.size() + 1) / 2) + ". " + nextMove.label;
                        } else {
                            moveName = ((tempFenHistory.size() + 1) / 2) + "... " + nextMove.label;
                        }

                    } else {
                        //line starts with black to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            moveName = ((tempFenHistory.size() + 2) / 2) + ". " + nextMove.label;
                        } else {
                            if (tempFenHistory.size() == 1) {
                                moveName = "1... " + nextMove.label;
                            } else {
                                moveName = ((tempFenHistory.size() + 1) / 2) + "... " + nextMove.label;
                            }

                        }
                    }

                    moveLine.append(moveName);

                    Move m = moveForBoard(nextMove, previousBoard);

                    previousBoard = previousBoard.currentPlayer().makeMove(m).getToBoard();

                    tempFenHistory.push(FenUtils.toFen(previousBoard, opening));

                    PositionRecord subRecord = tempPositions.get(FenUtils.toFen(previousBoard, opening));

                    if (subRecord != null) {
                        if (subRecord.tag != null && !TextUtils.isEmpty(subRecord.tag.trim())) {
                            moveLine.append(" {").append(subRecord.tag.trim()).append("}");
                        }
                    }

                    // stop the line where its position is also reached by a different move
                    OpeningMove mainLineMove = tempDanger.get(FenUtils.toFen(previousBoard, opening));
                    if (mainLineMove != null && mainLineMove.id != nextMove.id) {
                        if (brackets > 0) {
                            moveLine.append(")");
                            brackets--;
                        }
                        break;
                    }
                } else {
                    //there's one move forward from here
                    OpeningMove nextMove = subsequentMoves.get(FenUtils.toFen(previousBoard, opening));

                    // With no alternatives left, the stored continuation is played and removed.
                    if (nextMove != null) {
                        subsequentMoves.remove(FenUtils.toFen(previousBoard, opening));
                        Move m = moveForBoard(nextMove, previousBoard);

                        previousBoard = previousBoard.currentPlayer().makeMove(m).getToBoard();

                        tempFenHistory.push(FenUtils.toFen(previousBoard, opening));

                        // stop the line where its position is also reached by a different move
                        OpeningMove mainLineMove = tempDanger.get(FenUtils.toFen(previousBoard, opening));
                        if (mainLineMove != null && mainLineMove.id != nextMove.id) {
                            if (brackets > 0) {
                                moveLine.append(")");
                                brackets--;
                            }
                            break;
                        }
                    }
                }

                record = tempPositions.get(FenUtils.toFen(previousBoard, opening));
                currentMoves = tempMoves.get(FenUtils.toFen(previousBoard, opening));
                if (currentMoves == null) {
                    currentMoves = new HashSet<OpeningMove>();
                }

                // The inner loop continues while the reached position has moves. At a leaf it
                // closes one bracket and leaves.
                if (currentMoves.size() != 0) {
                    //keep going
                    continue;
                }

                if (brackets > 0) {
                    //close brackets
                    brackets--;
                    moveLine.append(")");
                }
                break;
            }
            //now walk up tree to find nearest subline to two leaves...

            do {
                // The backtrack reparses each FEN taken from the stack. Once the root is reached,
                // the outer loop's end check decides whether anything is left to write.
                tempFenHistory.pop();
                previousBoard = FenUtils.parseFen(tempFenHistory.peek());

                record = tempPositions.get(FenUtils.toFen(previousBoard, opening));
                currentMoves = tempMoves.get(FenUtils.toFen(previousBoard, opening));

                if (currentMoves == null) {
                    currentMoves = new HashSet<OpeningMove>();
                }

                //walk up until we find a point with more than one leaf
            } while (currentMoves.size() <= 0 && subsequentMoves.get(record.fenNotation) == null && tempFenHistory.size() != 1);
        }

        // The game ends with the '*' result and is flushed. The caller closes the writer.
        moveLine.append(" *");

        moveLine.append("\r\n");

        writer.println(moveLine.toString().trim() + "\r");

        moveLine.setLength(0);
    }


    /**
     * Removes every circle on square and every arrow that starts on it, then saves the comment.
     */
    private void clearSquareAnnotations(String square) {
        String circles = getCslSquares();
        String arrows = getCalArrows();
        String comment = stripAnnotations(getCslTag(), getCalTag());
        // With square d5, 'Ge4, Rd5' loses ', Rd5' and becomes 'Ge4'. 'Gd5e4,Re2e4' loses 'Gd5e4',
        // and the leading comma left behind is stripped, giving 'Re2e4'. Arrows that end on the
        // square stay.
        circles = circles.replaceAll(",*\\s*" + "[GgYyRr]" + square, "").trim();
        circles = circles.replaceAll("^\\s*,*", "").trim();
        arrows = arrows.replaceAll(",*\\s*" + "[GgYyRr]" + square + "[abcdefgh]" + "[12345678]", "").trim();
        arrows = arrows.replaceAll("^\\s*,*", "").trim();
        String newCirclesPn = "";
        // A list that is now empty drops its whole tag.
        if (!circles.equals("")) {
            newCirclesPn = "[%csl " + circles + "]";
        }
        String newArrowNp = "";
        if (!arrows.equals("")) {
            newArrowNp = "[%cal " + arrows + "]";
        }
        comment = comment.concat(newArrowNp).concat(newCirclesPn);
        comment = comment.trim();
        currentPosition.tag = comment;
        repository.updatePosition(currentPosition);
        resetMoveSelection();
    }


    /**
     * Re-registers the chain of observers: the opening, then its positions, then its moves. Each
     * callback stores the new data and calls resetMoveSelection. It is also used when the shown
     * FEN has no record yet.
     */
    private synchronized void refreshBoard() {
        repository.reset();
        repository.getOpening(this.openingName, this.openingColor).observe((CreateNewOpeningActivity) view, new Observer() {
            @Override
            public void onChanged(Object value) {
                handleOpening((Opening) value);
            }

            private void handleOpening(@Nullable Opening loadedOpening) {
                if (loadedOpening == null) {
                    return;
                }

                opening = loadedOpening;

                // Without a current record, a record for the head FEN is inserted. On the first
                // load that is the start position; later it is the position navigated to.
                if (currentPosition == null) {

                    PositionRecord firstPosition = new PositionRecord();
                    // Create the first position record
                    firstPosition.openingId = opening.id;
                    if (opening.initialPositionFen == null) {
                        opening.initialPositionFen = "";
                    }
                    // fenHistory is seeded only when empty, with the standard FEN or with the
                    // custom start.
                    if (fenHistory.size() == 0) {
                        if (opening.initialPositionFen.equals("") || opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening))) {
                            fenHistory.push(FenUtils.toFen(Board.createStandardBoard(), opening));
                        } else {
                            fenHistory.push(opening.initialPositionFen);
                        }
                    }
                    currentBoard = FenUtils.parseFen((String) fenHistory.peek());
                    // Material counts are rebuilt at the start position, or when the stack is
                    // empty as it is after initialize.
                    if (materialStack.size() == 0 || fenHistory.size() == 1) {
                        materialStack = createMaterialStack();
                    }
                    firstPosition.fenNotation = (String) fenHistory.peek();
                    firstPosition.tag = null;
                    firstPosition.passCounter = 0;
                    firstPosition.failCounter = 0;
                    // Openings with version > 0 start with an empty annotation; version 0
                    // ones with null.
                    if (opening.version > 0) {
                        firstPosition.fensLeadingToCurrentFen = "";
                    } else {
                        firstPosition.fensLeadingToCurrentFen = null;
                    }
                    repository.insertPosition(firstPosition);
                }

                // Collections are created on the first load only, so later callbacks keep the same
                // objects.
                if (openingLines == null) {
                    openingLines = new ArrayList();
                }

                if (pendingMoves == null) {
                    pendingMoves = new ArrayList();
                }

                if (gameMoves == null) {
                    gameMoves = new ArrayList();
                }

                if (positions == null) {
                    positions = new ArrayList();
                }

                if (visitedFens == null) {
                    visitedFens = new HashMap();
                }

                if (positionsByFen == null) {
                    positionsByFen = new HashMap();
                }

                if (pendingPositions == null) {
                    pendingPositions = new ArrayList();
                }

                if (expectedMoves == null) {
                    expectedMoves = new ArrayList();
                }

                if (movesByFen == null) {
                    movesByFen = new HashMap();
                }

                if (moveLabels == null) {
                    moveLabels = new ArrayList();
                }

                repository.getPositions(opening.id).observe((CreateNewOpeningActivity) view, new Observer() {
                    @Override
                    public void onChanged(Object value) {
                        handlePositions((List) value);
                    }

                    // Rebuilds the id-to-FEN map and the FEN-to-record map from the new list.
                    private void handlePositions(List payload) {
                        positions = payload;
                        visitedFens.clear();
                        Iterator iterator = ImmutableList.copyOf(positions).iterator();
                        while (iterator.hasNext()) {
                            PositionRecord pos = (PositionRecord) iterator.next();
                            visitedFens.put(pos.id, pos.fenNotation);
                            positionsByFen.put(pos.fenNotation, pos);
                        }
                        // Progress is pendingPositions.size() - (totalPositionCount - positions.size());
                        // with 40 added, 50 expected and 45 loaded it shows 35.
                        view.setProgressValue((pendingPositions.size()) - (totalPositionCount - positions.size()));

                        // Import stage two: once every inserted position has loaded, pending moves
                        // get real position ids and are stored in batches of 100, and
                        // pendingPositions is cleared.
                        if (totalPositionCount > 0 && positions.size() >= totalPositionCount) {
                            if (pendingMoves.size() > 0) {
                                view.setProgressMessage(((CreateNewOpeningActivity) view).getString(R.string.location_updating_ranks));
                                view.setProgressMax(pendingMoves.size());
                                view.setProgressValue(0);
                            } else {
                                view.setProgressBarVisible(false);
                                ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                if (!importIdle) view.showImportToast();
                                importIdle = true;
                                pendingMoves.clear();
                            }
                            // Each pending move with a negative id is matched by FEN to a loaded
                            // position.
                            iterator = pendingMoves.iterator();
                            while (iterator.hasNext()) {
                                OpeningMove extraLine = (OpeningMove) iterator.next();
                                Iterator iterator2 = positions.iterator();
                                while (iterator2.hasNext()) {
                                    PositionRecord extraPosition = (PositionRecord) iterator2.next();
                                    // Negative ids point into the positions that were added before they got a real id
                                    if (extraLine.positionId < 0) {
                                        // A negative positionId n refers to pendingPositions at index
                                        // -(n + 1), so -1 is entry 0 and -3 is entry 2; the id is
                                        // swapped for the real one once a loaded position has the
                                        // same FEN.
                                        if (extraPosition.fenNotation.equals(((PositionRecord) pendingPositions.get((int) -(extraLine.positionId + 1))).fenNotation)) {
                                            extraLine.positionId = extraPosition.id;
                                        }
                                    }
                                }
                            }
                            List batch = new ArrayList();
                            iterator = pendingMoves.iterator();
                            while (iterator.hasNext()) {
                                OpeningMove line = (OpeningMove) iterator.next();
                                batch.add(line);
                                if (batch.size() == 100) {
                                    OpeningMove[] lines = new OpeningMove[100];
                                    for (int i = 0; i < batch.size(); i++) {
                                        lines[i] = new OpeningMove();
                                        lines[i] = (OpeningMove) batch.get(i);
                                    }
                                    try {
                                        repository.insertMoves(lines);
                                        batch.clear();
                                    } catch (Exception ex) {
                                        break;
                                    }
                                }
                            }
                            OpeningMove[] lines = new OpeningMove[batch.size()];
                            for (int i = 0; i < batch.size(); i++) {
                                lines[i] = new OpeningMove();
                                lines[i] = (OpeningMove) batch.get(i);
                            }
                            repository.insertMoves(lines);
                            batch.clear();
                            pendingPositions.clear();
                        }
                        resetMoveSelection();

                        // This activity's observers on the moves data are removed first, so
                        // repeated position callbacks do not stack duplicate moves observers.
                        repository.getOpeningMoves(opening.id).removeObservers((CreateNewOpeningActivity) view);
                        repository.getOpeningMoves(opening.id).observe((CreateNewOpeningActivity) view, new Observer() {
                            @Override
                            public void onChanged(Object value) {
                                handleLines((List) value);
                            }

                            // Groups moves by the FEN of their position, taken from visitedFens. A
                            // move whose position has not loaded yet is left out.
                            private void handleLines(List payload) {
                                openingLines = payload;
                                movesByFen.clear();
                                Iterator iterator = ImmutableList.copyOf(openingLines).iterator();
                                while (iterator.hasNext()) {
                                    OpeningMove line = (OpeningMove) iterator.next();

                                    String movesListFen = null;

                                    if (visitedFens != null)
                                        movesListFen = (String) visitedFens.get(line.positionId);
                                    if (movesListFen != null) {
                                        HashSet moves = (HashSet) movesByFen.get(movesListFen);
                                        if (moves != null) {
                                            moves.add(line);
                                        } else {
                                            moves = new HashSet();
                                            moves.add(line);
                                        }
                                        movesByFen.put(movesListFen, moves);
                                    }

                                }
                                // Same form for moves: with 30 extra lines, totalMoveCount of 60 and
                                // 55 loaded it shows 25.
                                view.setProgressValue((pendingMoves.size()) - (totalMoveCount - openingLines.size()));

                                // Import stage three: once all moves have loaded, the totals reset
                                // and touch input is released. Outside an import totalMoveCount is
                                // 0, so this condition always holds there.
                                if (openingLines.size() >= totalMoveCount) {
                                    totalPositionCount = 0;
                                    totalMoveCount = 0;
                                    view.setProgressBarVisible(false);
                                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    if (!importIdle) view.showImportToast();
                                    importIdle = true;
                                    pendingMoves.clear();
                                }
                                resetMoveSelection();
                                ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        });

                    }
                });

            }
        });
    }


    /**
     * Shows a message in a dialog with 24 dp margins; at display density 2.0 that is 48 pixels.
     */
    private void showErrorDialog(String headerMessage, String bodyMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogCustom);
        builder.setTitle(headerMessage);

        TextView dialogMessage = new TextView((CreateNewOpeningActivity) view);
        dialogMessage.setText(bodyMessage);
        LinearLayout layout = new LinearLayout((CreateNewOpeningActivity) view);
        dialogMessage.setTextAppearance((CreateNewOpeningActivity) view, android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int dps = 24;
        final float scale = ((CreateNewOpeningActivity) view).getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale);

        dialogParams.setMargins(pixels, pixels, pixels, pixels);
        layout.addView(dialogMessage);
        dialogMessage.setLayoutParams(dialogParams);
        builder.setView(layout);

        builder.setPositiveButton(R.string.mcv_action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        AlertDialog alert = builder.create();

        alert.show();
    }


    /**
     * Tells the user the import is capped, showing linesToImport × 1000, for example 600000 lines.
     */
    private void showTimeLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogCustom);

        TextView dialogMessage = new TextView((CreateNewOpeningActivity) view);
        dialogMessage.setText(String.format(((CreateNewOpeningActivity) view).getResources().getString(R.string.time_limit_title), Integer.valueOf(this.linesToImport * 1000).toString()));
        LinearLayout layout = new LinearLayout((CreateNewOpeningActivity) view);
        dialogMessage.setTextAppearance((CreateNewOpeningActivity) view, android.R.style.TextAppearance_Medium);

        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int dps = 24;
        final float scale = ((CreateNewOpeningActivity) view).getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale);

        dialogParams.setMargins(pixels, pixels, pixels, pixels);
        layout.addView(dialogMessage);
        dialogMessage.setLayoutParams(dialogParams);
        builder.setView(layout);

        builder.setPositiveButton(R.string.mcv_action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        AlertDialog alert = builder.create();

        alert.show();
    }


    // Select the tile touched by the user and collect the legal destinations of its piece
    private void selectTile(int tileNum) {
        legalTiles.clear();
        selectedTiles.clear();
        destinationTile = null;
        selectedTile = currentBoard.getTile(tileNum);
        lastMovedPiece = selectedTile.getPiece();
        // the piece must belong to the side to move
        if (lastMovedPiece != null && lastMovedPiece.getPieceAlliance() == currentBoard.currentPlayer().getAlliance()) {
            // for selected piece get the legal moves
            selectedTiles.add(tileNum);
            Iterator iterator2 = currentBoard.currentPlayer().getLegalMoves().iterator();
            while (iterator2.hasNext()) {
                Move move = (Move) iterator2.next();
                if (move.getCurrentCoordinate() == selectedTile.getTileCoordinate()) {
                    // The transition's status is used only to keep moves that are done, that is
                    // legal, as destinations.
                    MoveTransition transition = currentBoard.currentPlayer().makeMove(move);
                    if (transition.getMoveStatus().isDone())
                        legalTiles.add(move.getDestinationCoordinate());
                }
            }
        } else {
            selectedTile = null;
            // Tapping an opponent piece shows whose turn it is, and tapping an empty square just
            // clears the selection.
            if (lastMovedPiece != null)
                view.showTurnToast(currentBoard.currentPlayer().getAlliance());
        }
    }


    /**
     * Plays a confirmed move: it pushes the new board and material, records the move when it is
     * new, and finds or creates the record of the new position. It does nothing unless
     * currentPosition matches currentBoard.
     */
    private void applyMove(Move move, MoveTransition transition, int playersTurn, Boolean isStartingPosition) {
        if (currentPosition != null && currentPosition.fenNotation.equals(FenUtils.toFen(currentBoard, opening))) {
            bestMoveText = "--";
            secondMoveText = "--";
            bestFromSquare = -1;
            bestToSquare = -1;
            secondFromSquare = -1;
            secondToSquare = -1;
            recordMoveMaterial(move);
            previousBoard = currentBoard;
            currentBoard = transition.getToBoard();
            // save and push new position FEN
            fenHistory.push(FenUtils.toFen(currentBoard, opening));
            // draw board
            view.enablePreviousPosition();
            view.enableFirstPosition();
            view.enablePreviousBranch();
            // new move record
            OpeningMove newMove = new OpeningMove();
            newMove.openingId = opening.id;
            newMove.positionId = currentPosition.id;
            newMove.tileCoordinateSource = move.getCurrentCoordinate();
            newMove.tileCoordinateDestination = move.getDestinationCoordinate();
            newMove.label = move.toString();
            newMove.occurrence = MoveOccurrence.NORMAL.getValue();
            // currentPosition is cleared so the code below can tell whether a stored record for
            // the new FEN was found.
            currentPosition = null;
            // look for the move among the expected ones
            Boolean foundMove = false;
            // When the move matches an expected move by squares and by promotion piece, that
            // stored move is used and nothing new is recorded.
            OpeningMove copyOfSuggestedMove = newMove;
            Iterator iterator2 = ImmutableList.copyOf(expectedMoves).iterator();
            while (true) {
                if (iterator2.hasNext()) {
                    OpeningMove suggestedMove = (OpeningMove) iterator2.next();
                    if ((suggestedMove.tileCoordinateSource == newMove.tileCoordinateSource) &&
                            (suggestedMove.tileCoordinateDestination == newMove.tileCoordinateDestination)) {
                        if (getPromotionType(suggestedMove) == getPromotionType(newMove)) {
                            copyOfSuggestedMove = suggestedMove;
                            foundMove = true;
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            // is it player's move
            if (playersTurn == ColorCode.toCode(opening.openingColor)) {
                // A new repertoire move is stored with HIGH occurrence. A new opponent move is
                // stored at once when the occurrence setting is off, and otherwise handed to the
                // occurrence dialog.
                if (!foundMove) {
                    copyOfSuggestedMove.occurrence = MoveOccurrence.HIGH.getValue();
                    repository.insertMove(copyOfSuggestedMove);
                }
            } else {
                if (!foundMove) {
                    if (isOccurrenceOff) {
                        repository.insertMove(copyOfSuggestedMove);
                    } else {
                        showOccurrenceDialog(copyOfSuggestedMove);
                    }
                }
            }

            PositionRecord existingPosition;
            PositionRecord newPosition = new PositionRecord();
            // create the new position record
            newPosition.openingId = opening.id;
            newPosition.fenNotation = FenUtils.toFen(currentBoard, opening);
            newPosition.tag = null;
            newPosition.passCounter = 0;
            newPosition.failCounter = 0;
            newPosition.positionDepth = (fenHistory.size() + 1) / 2;  // move number, dropping the remainder
            newPosition.favorite = 0;
            selectedTile = null;
            destinationTile = null;
            selectedTiles.clear();
            legalTiles.clear();
            // See if position record exist already
            Boolean newPositionExist = false;
            Iterator iterator3 = ImmutableList.copyOf(positions).iterator();
            while (true) {
                if (iterator3.hasNext()) {
                    existingPosition = (PositionRecord) iterator3.next();
                    if (newPosition.fenNotation.equals(existingPosition.fenNotation)) {
                        newPositionExist = true;
                        // For openings with version above 0, a stored position reached by a new
                        // move gains the previous FEN in its leading list.
                        if (opening.version > 0 && !foundMove) {
                            existingPosition.fensLeadingToCurrentFen = withLeadingFen(existingPosition, previousBoard);
                            repository.updatePosition(existingPosition);
                            currentPosition = existingPosition;
                            newPosition = existingPosition;
                        } else {
                            currentPosition = existingPosition;
                            // Otherwise the stored position is simply shown.
                            resetMoveSelection();
                        }
                        break;
                    }

                } else {
                    break;
                }
            }
            // It does not
            if (currentPosition == null) {
                // A new position is inserted, and the positions observer then finds it and
                // refreshes.
                if (!newPositionExist) {
                    if (opening.version > 0) {
                        newPosition.fensLeadingToCurrentFen = withLeadingFen(newPosition, previousBoard);
                    } else {
                        newPosition.fensLeadingToCurrentFen = null;
                    }
                    repository.insertPosition(newPosition);
                }
            }
        }
    }


    // Play the move sound, then promote or apply the move
    private void makeMove(Move move, MoveTransition transition) {
        int turn = currentColorCode();

        // default move sound
        int sound = R.raw.pieces_moving_154292_;
        // A capture sound is chosen when the destination is occupied or when the move lands on the
        // en passant square.
        if (currentBoard.getTile(move.getDestinationCoordinate()).isTileOccupied())
            sound = R.raw.pieces_taking_155672_;

        // an en passant capture lands on an empty tile but still takes a piece
        Piece enPassantPawn = currentBoard.getEnPassantPawn();
        if (enPassantPawn != null &&
                currentBoard.getEnPassantPawn().getPiecePosition() + (currentBoard.getEnPassantPawn().getPieceAlliance().getOppositeDirection() * 8) == move.getDestinationCoordinate())
            sound = R.raw.pieces_taking_155672_;

        MoveSoundTask moveSoundTask = new MoveSoundTask();
        moveSoundTask.execute(sound);

        Boolean isStartingPosition = false;

        // The board strings are compared with a fresh standard board, both for the current board
        // and for the board before its last move.
        if (Board.createStandardBoard().toString().equals(currentBoard.toString()))
            isStartingPosition = true;

        Board previousTransitionBoard = currentBoard.getTransitionMove().getBoard();
        if (previousTransitionBoard != null) {
            if (Board.createStandardBoard().toString().equals(previousTransitionBoard.toString()))
                isStartingPosition = true;
        }

        // Promotions wait for the piece dialog, which then calls applyMove.
        if (move.isPawnPromotionMove()) {
            showPromotionDialog(move, turn, isStartingPosition);
        } else {
            applyMove(move, transition, turn, isStartingPosition);
        }
    }


    // Walks the line that starts with the given move and returns
    // [ids of moves on it, ids of positions only on this line, positions shared with other lines by FEN]
    private ArrayList collectBranch(OpeningMove startMove) {
        ArrayDeque fenStack = new ArrayDeque();
        HashSet positionIds = new HashSet();
        HashMap sharedPositions = new HashMap();
        HashSet moveIds = new HashSet();
        HashMap positionsCopy = copyPositionMap(positionsByFen);
        HashMap movesCopy = copySetMap(movesByFen);
        // The walk starts from a fresh copy of the current board and works on copies of the maps,
        // removing moves as it goes so each one is visited once.
        Board startBoard = FenUtils.parseFen(FenUtils.toFen(currentBoard, opening));
        ArrayList result = new ArrayList();
        Move firstMove = moveForBoard(startMove, startBoard);
        Board board = startBoard.currentPlayer().makeMove(firstMove).getToBoard();
        PositionRecord position = (PositionRecord) positionsCopy.get(FenUtils.toFen(board, opening));
        HashSet nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(board, opening));
        if (nextMoves == null) {
            nextMoves = new HashSet();
        }
        if (position != null) {
            // If the position right after the move is shared, only its leading FEN is removed and
            // nothing else is collected.
            if (countLeadingFens(position) > 1) {
                position.fensLeadingToCurrentFen = withoutLeadingFen(position, startBoard);
                sharedPositions.put(position.fenNotation, position);
                result.add(moveIds);
                result.add(positionIds);
                result.add(sharedPositions);
                return result;
            }
            positionIds.add(position.id);
        }
        // the reply of the repertoire side belongs to the same line
        if (nextMoves.size() > 0 && colorToMove(board) == opening.openingColor) {
            // The first move the set yields is taken as the reply.
            Move reply = moveForBoard((OpeningMove) new ArrayList(nextMoves).get(0), board);
            MoveTransition replyTransition = board.currentPlayer().makeMove(reply);
            moveIds.add(((OpeningMove) new ArrayList(nextMoves).get(0)).id);
            Board replyBoard = replyTransition.getToBoard();
            position = (PositionRecord) positionsCopy.get(FenUtils.toFen(replyBoard, opening));
            nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(replyBoard, opening));
            if (nextMoves == null) {
                nextMoves = new HashSet();
            }
            if (position != null) {
                if (countLeadingFens(position) > 1) {
                    position.fensLeadingToCurrentFen = withoutLeadingFen(position, board);
                    sharedPositions.put(position.fenNotation, position);
                    result.add(moveIds);
                    result.add(positionIds);
                    result.add(sharedPositions);
                    return result;
                }
                positionIds.add(position.id);
            }
            fenStack.push(FenUtils.toFen(replyBoard, opening));
            board = replyBoard;
        } else {
            fenStack.push(FenUtils.toFen(board, opening));
        }
        // Depth-first walk: it descends while positions belong only to this branch and have moves.
        // At a leaf or a shared position it pops back to the nearest position with moves left.
        while (position != null && (nextMoves.size() != 0 || fenStack.size() != 1)) {
            while (true) {
                OpeningMove nextMove = (OpeningMove) new ArrayList(nextMoves).get(0);
                nextMoves.remove(nextMove);
                movesCopy.put(position.fenNotation, nextMoves);
                moveIds.add(nextMove.id);
                Move step = moveForBoard(nextMove, board);
                Board nextBoard = board.currentPlayer().makeMove(step).getToBoard();
                fenStack.push(FenUtils.toFen(nextBoard, opening));
                position = (PositionRecord) positionsCopy.get(FenUtils.toFen(nextBoard, opening));
                if (position != null) {
                    nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(nextBoard, opening));
                    if (nextMoves == null) {
                        nextMoves = new HashSet();
                    }
                    // A position with at most one leading FEN belongs only to this branch and is
                    // marked for deletion.
                    if (countLeadingFens(position) <= 1) {
                        positionIds.add(position.id);
                        if (nextMoves.size() != 0) {
                            board = nextBoard;
                            continue;
                        }
                    } else {
                        // A shared position loses this line's FEN from its leading list. The
                        // record object is the one held in positionsByFen, so that map sees the
                        // change as well.
                        position.fensLeadingToCurrentFen = withoutLeadingFen(position, board);
                        sharedPositions.put(position.fenNotation, position);
                    }
                }
                // step back until a position with moves left is found
                do {
                    fenStack.pop();
                    board = FenUtils.parseFen((String) fenStack.peek());
                    position = (PositionRecord) positionsCopy.get(FenUtils.toFen(board, opening));
                    nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(board, opening));
                    if (nextMoves == null) {
                        nextMoves = new HashSet();
                    }
                } while (fenStack.size() != 1 && nextMoves.size() <= 0);
                break;
            }
        }
        result.add(moveIds);
        result.add(positionIds);
        result.add(sharedPositions);
        return result;
    }


    /**
     * Application label: the string resource when labelRes is set, otherwise the plain label text.
     */
    public static String getAppLabel(Context pContext) {

        ApplicationInfo lApplicationInfo = pContext.getApplicationInfo();

        final int lStringId = lApplicationInfo.labelRes;

        return lStringId == 0 ? lApplicationInfo.nonLocalizedLabel.toString() : pContext.getString(lStringId);

    }


    /**
     * Returns the first [%cal ...] tag in the current position's comment, or ''. A null tag is
     * stored back as ''.
     */
    private String getCalTag() {
        String calTag = "";

        if (currentPosition != null) {
            Pattern calPattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
            if (currentPosition.tag == null) {
                currentPosition.tag = "";
            }
            Matcher calMatcher = calPattern.matcher(currentPosition.tag);
            while (calMatcher.find()) {
                calTag = calMatcher.group();
                break;
            }
        }
        return calTag;
    }


    /**
     * Returns only the arrow list inside the first [%cal ...] tag, such as 'Ge2e4,Rd7d5'.
     */
    private String getCalArrows() {
        String calArrows = "";

        if (currentPosition != null) {
            Pattern calPattern = Pattern.compile(".*\\[%[Cc][Aa][Ll]\\s+(.*?)\\].*");
            if (currentPosition.tag == null) {
                currentPosition.tag = "";
            }
            Matcher calMatcher = calPattern.matcher(currentPosition.tag);
            while (calMatcher.find()) {
                calArrows = calMatcher.group(1);
                break;
            }
        }
        return calArrows;
    }


    /**
     * Returns the comment without the given tags, trimmed: 'Nice [%cal Ge2e4] [%csl Ge4]' gives
     * 'Nice'.
     */
    @NonNull
    private String stripAnnotations(String cslTag, String calTag) {
        String comment = "";

        if (currentPosition != null) {
            if (currentPosition.tag == null) {
                currentPosition.tag = "";
            }
            comment = currentPosition.tag.replace(cslTag, "").replace(calTag, "").trim();
        }

        return comment;
    }


    /**
     * Plays a move sound off the main thread. The previous player is released before a new one is
     * created, and with sound off the clip still plays, at volume 0.
     */
    private class MoveSoundTask extends AsyncTask<Integer, Void, Void> {

        protected Void playSound(Integer... sound) {
            float volume = 0.0f;
            if (isSoundOn) {
                volume = 1.0f;
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create((CreateNewOpeningActivity) view, sound[0]);

            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Release mediaPlayer
                    mp.release();
                }
            });
            return null;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return playSound(params);
        }
    }


    /**
     * Remembers the request so a permission grant can reopen the picker.
     */
    @Override
    public void onImport() {
        importButtonClicked = true;
        openImportPicker();
    }


    /**
     * Returns to the opening's start: it pops fenHistory to its root, clears the engine arrows and
     * rebuilds the material counts.
     */
    @Override
    public void resetToStart() {
        currentPosition = null;
        bestMoveText = "--";
        secondMoveText = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        secondFromSquare = -1;
        secondToSquare = -1;
        while (fenHistory.size() > 1) {
            fenHistory.pop();
        }
        previousBoard = null;
        currentBoard = FenUtils.parseFen(fenHistory.peek());
        materialStack.clear();
        materialStack = createMaterialStack();
        // With no lines yet, the opening starts from the custom start position when one is set
        if (fenHistory.size() == 1 && openingLines.size() == 0 && pendingMoves.size() == 0 && autoMode) {
            String openingFen = opening.initialPositionFen;
            if (openingFen != null) {
                if ((openingFen.equals("")
                        || opening.initialPositionFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening)))
                        && !startFen.equals("")) {
                    currentBoard = FenUtils.parseFen(startFen);
                    fenHistory.pop();
                    fenHistory.push(startFen);
                    // The chained assignment sets both the opening's start and the first stored
                    // position to startFen, and both are saved.
                    opening.initialPositionFen = ((PositionRecord) positions.get(0)).fenNotation = startFen;
                    repository.updatePosition((PositionRecord) positions.get(0));
                    repository.updateOpening(opening);
                }
            } else if (!startFen.equals("")) {
                currentBoard = FenUtils.parseFen(startFen);
                fenHistory.pop();
                fenHistory.push(startFen);
                opening.initialPositionFen = ((PositionRecord) positions.get(0)).fenNotation = startFen;
                repository.updatePosition((PositionRecord) positions.get(0));
                repository.updateOpening(opening);
            }
        }
        // During import the navigation buttons are left alone.
        if (!autoMode) {
            view.disablePreviousPosition();
            view.disableFirstPosition();
            view.disablePreviousBranch();
        }
        selectedTile = null;
        destinationTile = null;
        selectedTiles.clear();
        legalTiles.clear();
        resetMoveSelection();
    }


    /**
     * Restarts the loop after the activity resumes, but only if the user had the engine on.
     */
    @Override
    public void resumeEngine() {
        if (engineCommand == EngineCommand.START) {
            if (engineState == EngineState.OFF) {
                engineState = EngineState.POWER_ON_INITIATED;
            }
            launchEngineThread();
        }
    }


    /**
     * Binds the view, gets the repository, applies the theme preferences and sizes the engine for
     * the device. It must run before initialize or restoreState.
     */
    @Override
    public void attach(OpeningView view) {

		this.view = view;
        repository = new ViewModelProvider((CreateNewOpeningActivity) view, viewModelFactory).get(OpeningRepository.class);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((CreateNewOpeningActivity) view);
        // Dark mode is switched on only when the setting asks for it and the current configuration
        // is in light mode.
        if (sharedPreferences.getBoolean("dark_mode_on", false) & ((((CreateNewOpeningActivity) view).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}

		switch (sharedPreferences.getString("theme_color", "1")) {
			case "1":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_green);
				break;
			case "2":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_blue);
				break;
			case "3":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_orange);
				break;
			case "4":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_orange_red);
				break;
			case "5":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_beige);
				break;
			case "6":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_red);
				break;
			case "7":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_pink);
				break;
			default:
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_green);
				break;
		}
		switch (sharedPreferences.getString("board_color", "1")) {
			case "1":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_green);
				break;
			case "2":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_blue);
				break;
			case "3":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_brown);
				break;
			default:
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_green);
				break;
		}

		// Engine properties
		int processors = Runtime.getRuntime().availableProcessors();
		// Half the cores, at least one: 8 cores give 4 threads, and 1 core gives 1.
		if ((processorCount = processors / 2) < 1) {
			processorCount = 1;
		}
		ActivityManager activityManager = (ActivityManager) ((CreateNewOpeningActivity) view).getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Hash size is a quarter of the available memory in MB, rounded down to a step between 16
		// and 2048. With 3 GB free that is 768, which gives 512.
		long megaBytes = memoryInfo.availMem / 0x100000L / 4;
		hashSizeMb = 16;
		if (megaBytes >= 32) {
			hashSizeMb = 32;
		}
		if (megaBytes >= 64) {
			hashSizeMb = 64;
		}
		if (megaBytes >= 128) {
			hashSizeMb = 128;
		}
		if (megaBytes >= 256) {
			hashSizeMb = 256;
		}
		if (megaBytes >= 512) {
			hashSizeMb = 512;
		}
		if (megaBytes >= 1024) {
			hashSizeMb = 1024;
		}
		if (megaBytes >= 1536) {
			hashSizeMb = 1536;
		}
		if (megaBytes >= 2048) {
			hashSizeMb = 2048;
		}

		try {
			// setup the json
			String json = readEcoJson();
			// Each eco.json entry is stored under its fen field with its code, name and moves; a
			// JSONException is only logged.
			JSONObject obj = new JSONObject(json);

			JSONArray ecoOpeningsJson = obj.getJSONArray("eco_openings");

			ecoOpenings = new HashMap();

			for (int i = 0; i < ecoOpeningsJson.length(); i++) {
				JSONObject jsonObject = ecoOpeningsJson.getJSONObject(i);
				String fen = jsonObject.getString("fen");
				String name = jsonObject.getString("name");
				String eco = jsonObject.getString("eco");
				String moves = jsonObject.getString("moves");
				ArrayList ecoOpeningsList = new ArrayList();
				ecoOpeningsList.add(eco);
				ecoOpeningsList.add(name);
				ecoOpeningsList.add(moves);

				ecoOpenings.put(fen, ecoOpeningsList);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


    /**
     * Returns the display name for a content Uri, otherwise the last path segment, so
     * '/sdcard/games/repertoire.pgn' gives 'repertoire.pgn'. A failed lookup shows an error and
     * returns '', which onActivityResult treats as no file.
     */
    public String getFileNameFromUri(Context context, Uri uri) {
        String result = "";

		if (uri.getScheme().equals("content")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					cursor.moveToFirst();
					result = cursor.getString(nameIndex);
				} else {
					showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error_title), ((CreateNewOpeningActivity) view).getString(R.string.pgn_file_path_null_error_message));
				}
			} catch (Exception e) {
				showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error_title), ((CreateNewOpeningActivity) view).getString(R.string.pgn_file_not_exist_error_message));
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			result = null;
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
        return result;
    }


    /**
     * A negative index means nothing is selected, so the selection is cleared instead.
     */
    @Override
    public void onMoveOccurrence(int moveIndex) {
		if (moveIndex >= 0) {
			OpeningMove expectedMove = (OpeningMove) expectedMoves.get(moveIndex);
			showOccurrenceDialog(expectedMove);
		} else {
			view.clearMoveSelection();
		}
	}


    @Override
    public void onIdle() {
    }


	/**
	 * Reads the whole asset in one read sized by available(), and returns null on an I/O error.
	 */
	public String readEcoJson() {
        try {
            InputStream is = view.getAppContext().getAssets().open("eco/eco.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
		}
	}


    @Override
    public void selectMoveToReorder(int moveIndex) {
        // Picking the flagged move again clears the flag. -1 means no flag is set.
        if (reorderMoveIndex == moveIndex && reorderMoveIndex != -1) {
            reorderMoveIndex = -1;
        } else {
            view.disableNextPosition();
            reorderMoveIndex = moveIndex;
        }

        view.disableDeleteMove();
        view.disableNextPosition();
        view.disableMoveOccurrence();
		view.disableDeleteMove();

		if (expectedMoves.size() == 1) {
            view.enableNextPosition();
		}

        view.disableMoveOccurrence();
        // A selection made just before is dropped, so flagging a move for reorder clears it.
        if (pendingReset) {
            pendingReset = false;
            selectedMoveIndex = -1;
        }

        view.showMoves(moveLabels, selectedMoveIndex, reorderMoveIndex);
        view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, -1);
    }


	/**
	 * Opens the system picker for a PGN document. Request code 42 routes the result to the import
	 * branch of onActivityResult.
	 */
	public void showPgnImportDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AccentDlgTheme);
		alertDialogBuilder.setTitle(R.string.create_new_opening_pgn_file_instruction);
		alertDialogBuilder.setPositiveButton(R.string.dialog_proceed_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/x-chess-pgn");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					((CreateNewOpeningActivity) view).startActivityForResult(intent, 42);
				} catch (Exception e) {
					showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(R.string.error_title), e.getMessage());
				}
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.dialog_cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


    @Override
    public void selectMove(int moveIndex) {
        // selectedMoveIndex holds the selected list entry here, with -1 meaning none. Tapping the
        // same entry again deselects it.
        if (selectedMoveIndex == moveIndex && selectedMoveIndex != -1) {
            view.disableDeleteMove();
            selectedMoveIndex = -1;
            view.disableNextPosition();
            view.disableMoveOccurrence();
			view.disableDeleteMove();
			if (expectedMoves.size() == 1) {
				view.enableNextPosition();
			}
        } else if (reorderMoveIndex != moveIndex && reorderMoveIndex != -1) {
            // With a different entry flagged for reorder, the tap instead asks to move the flagged
            // entry to this index.
            showReorderDialog(reorderMoveIndex, moveIndex);
        } else {
            selectedMoveIndex = moveIndex;
            view.enableDeleteMove();
            view.enableNextPosition();
            Alliance alliance = currentBoard.currentPlayer().getAlliance();
            OpeningColor displayColor = (alliance == Alliance.BLACK) ? OpeningColor.BLACK : OpeningColor.WHITE;
            // Occurrence can be edited only for moves of the side the repertoire does not play.
            if (opening.openingColor == displayColor) {
                view.disableMoveOccurrence();
            } else {
                view.enableMoveOccurrence();
            }
        }
        // Set on the first pass through this method and consumed in selectMoveToReorder, which then
        // clears the source selection.
        if (pendingReset == false) {
            pendingReset = true;
            reorderMoveIndex = -1;
            view.showMoves(moveLabels, selectedMoveIndex, reorderMoveIndex);
        }

        view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, -1);
    }


    /**
     * Goes back to the nearest earlier position with two or more stored moves, or to the start;
     * each pop of fenHistory pops materialStack too. Suppose 1. e4 e5 2. Nf3 is stored and 1. e4
     * has two replies. Going back from after 2. Nf3 stops after 1. e4.
     */
    @Override
    public boolean onPreviousBranch() {
        bestMoveText = "--";
        secondMoveText = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        secondFromSquare = -1;
        secondToSquare = -1;

        boolean continueBack = false;
        while (!continueBack && fenHistory.size() > 1) {
            fenHistory.pop();
            materialStack.pop();
            for (Object positionObject : ImmutableList.copyOf(positions)) {
                PositionRecord rec = (PositionRecord) positionObject;
                if (rec.fenNotation.equals(fenHistory.peek())) {
                    int countForPosition = 0;
                    for (Object moveObject : ImmutableList.copyOf(openingLines)) {
                        if (((OpeningMove) moveObject).positionId == rec.id) {
                            countForPosition++;
                        }
                    }
                    if (countForPosition >= 2) {
                        continueBack = true;
                        break;
                    }
                }
            }
        }

        previousBoard = null;
        currentBoard = FenUtils.parseFen(fenHistory.peek());

        if (fenHistory.size() == 1) {
            view.disablePreviousPosition();
            view.disableFirstPosition();
            view.disablePreviousBranch();
        }

        selectedTile = null;
        destinationTile = null;
        selectedTiles.clear();
        legalTiles.clear();
        resetMoveSelection();
        return true;
    }


    /**
     * Tap handling. The first tap selects a piece and the same tile again deselects it. A second
     * tile either completes a pending arrow or attempts a move, and an illegal target becomes the
     * new selection.
     */
    @Override
    public void onTileClicked(int tileId) {
        if (currentPosition != null && currentPosition.fenNotation.equals(FenUtils.toFen(currentBoard, opening))) {
            if (selectedTile == null) {
                // Nothing selected yet; pick source tile
                selectTile(tileId);
            } else if (selectedTile.getTileCoordinate() == tileId) {
                // Tapped the same tile again; toggle it off
                selectedTile = null;
                destinationTile = null;
                selectedTiles.clear();
                legalTiles.clear();
            } else if (drawGreenArrow || drawYellowArrow || drawRedArrow) {
                // Create annotation
                String position = BoardUtils.getPositionAtCoordinate(tileId);
                String annotation = "";
                if (drawGreenArrow) {
                    annotation = "G".concat(arrowStart).concat(position).trim();
                }
                if (drawYellowArrow) {
                    annotation = "Y".concat(arrowStart).concat(position).trim();
                }
                if (drawRedArrow) {
                    annotation = "R".concat(arrowStart).concat(position).trim();
                }
                drawArrow(annotation, arrowStart, position);
                // Reset annotation flags
                drawGreenArrow = drawYellowArrow = drawRedArrow = false;
                // Reset move selection
                legalTiles.clear();
                selectedTiles.clear();
                destinationTile = selectedTile = null;
                resetMoveSelection();
            } else {
                // Select destination tile
                destinationTile = currentBoard.getTile(tileId);
                Move move =
                        Move.MoveFactory.createMove(
                                currentBoard, selectedTile.getTileCoordinate(), destinationTile.getTileCoordinate());
                MoveTransition transition = currentBoard.currentPlayer().makeMove(move);

                if (transition.getMoveStatus().isDone()) {
                    // Legal move
                    int movingTurn = currentColorCode();
                    // At the standard start, on the repertoire side's turn, a move other than the
                    // first expected one asks to add it. Elsewhere on that side's turn, the
                    // replace dialog asks instead. Both replace the top move.
                    if (currentPosition.fenNotation.equals(FenUtils.toFen(Board.createStandardBoard(), opening)) && expectedMoves.size() > 0 && ColorCode.toCode(opening.openingColor) == movingTurn) {
                        OpeningMove expectedMove = (OpeningMove) expectedMoves.get(0);
                        if (expectedMove.tileCoordinateSource == move.getCurrentCoordinate() && expectedMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                            // Correct move
                            makeMove(move, transition);
                        } else {
                            showAddMoveDialog(move, transition, expectedMove);
                        }
                    } else if (expectedMoves.size() > 0 && movingTurn == ColorCode.toCode(opening.openingColor)) {
						OpeningMove expectedMove = (OpeningMove) expectedMoves.get(0);
						if (expectedMove.tileCoordinateSource == move.getCurrentCoordinate() && expectedMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                            // Correct move
                            makeMove(move, transition);
						} else {
                            showReplaceMoveDialog(move, transition, expectedMove);
						}
					} else {
                        // Opponent moves, and repertoire moves where none are stored yet, are
                        // played directly.
                        makeMove(move, transition);
					}
				} else {
                    // Not a legal move; treat as new source selection
                    selectTile(tileId);
				}
			}
            // Update view
            updateView();
		}
	}


    /**
     * Stops the engine only when no import is running. It sends quit, drops the loop reference and
     * sets the command to STOP, so the loop shuts down on its next tick.
     */
    @Override
    public void stopEngineIfEnabled() {
        if (importIdle) {
            selectedTile = null;
            try {
                engineInput.write(CMD_QUIT.getBytes());
                engineInput.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            engineHandler.removeCallbacks(engineThread);
            engineThread = null;
            engineCommand = EngineCommand.STOP;
            view.enableEngineButton();
        }
    }


	/**
	 * Reads the settings and the opening named in the intent, resets the board stacks and starts
	 * loading. Touch input stays blocked until the moves observer releases it.
	 */
	@Override
	public void initialize(Intent intent) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((CreateNewOpeningActivity) view);

        // Set properties
        isSoundOn = sharedPreferences.getBoolean("sound_on", true);
        fanOn = sharedPreferences.getBoolean("fan_on", true);
        // The setting counts moves, doubled to plies, so 8 gives 16.
        pliesToImport = sharedPreferences.getInt("moves_to_import2", 8) * 2;
        linesToImport = sharedPreferences.getInt("lines_to_import", 600);
        engineDepth = sharedPreferences.getInt("engine_max_depth", 25);
        // 0 means analysis without a time limit (go infinite).
        engineMaxTime = sharedPreferences.getInt("engine_max_time", 0);
        isOccurrenceOff = sharedPreferences.getBoolean("occurence_off", true);

        boardFlipped = ColorCode.toColor(intent.getIntExtra("opening_color", 0)) == OpeningColor.BLACK;

        fenHistory = new ArrayDeque<>();
        materialStack = new ArrayDeque<>();
        currentBoard = Board.createStandardBoard();
        // Cleared so advanceGame's null check sees no queued game.
        bookMoves = null;
        commentData = null;

        openingName = intent.getStringExtra("opening_name");
        openingColor = ColorCode.toColor(intent.getIntExtra("opening_color", 0));

        view.disablePreviousPosition();
        view.disableFirstPosition();
        view.disablePreviousBranch();
        // Reset selection/attack overlays
        view.disableNextPosition();
        view.disableMoveOccurrence();

        // Block touch input on the window
        ((CreateNewOpeningActivity) view).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		refreshBoard();
	}


    /**
     * Sends quit, stops the loop and closes the screen.
     */
    @Override
    public void stopEngineAndNotify() {
        selectedTile = null;
        try {
			engineInput.write(CMD_QUIT.getBytes());
			engineInput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
        engineHandler.removeCallbacks(engineThread);
        engineThread = null;
        engineCommand = EngineCommand.STOP;
        view.closeScreen();
    }


    /**
     * Same shutdown as stopEngineAndNotify, then the screen is closed.
     */
    @Override
    public void destroy() {
        try {
			engineInput.write(CMD_QUIT.getBytes());
			engineInput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
        engineHandler.removeCallbacks(engineThread);
        engineThread = null;
        engineCommand = EngineCommand.STOP;
        view.closeScreen();
    }


    /**
     * Redraws the board. kingPosition marks the king of the side to move when it is in check, and
     * is -1 otherwise.
     */
    @Override
    public void updateView() {
        // Set correct king tile
        if (currentBoard.currentPlayer().isInCheck()) {
            kingPosition = currentBoard.currentPlayer().getPlayerKing().getPiecePosition();
        } else {
            kingPosition = -1;
        }
        view.drawBoard(boardFlipped, currentBoard, selectedTiles, legalTiles, kingPosition, greenTiles, yellowTiles, redTiles);
    }


    /**
     * Starts the thread that drives the UCI engine state machine
     */
    public void launchEngineThread() {

        // A new loop starts only when none is referenced. The first tick runs on the new thread,
        // and later ticks are posted to engineHandler every 10 ms.
        if (engineThread == null) {
            engineThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // STOP turns any running state into SHUTDOWN_INITIATED in the same tick.
                    if (engineCommand == EngineCommand.STOP) {
                        if (engineState != EngineState.OFF) {
                            engineState = EngineState.SHUTDOWN_INITIATED;
                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.enableEngineButton();
                                }
                            });


                        }
                    }

                    // A board change resets the results and restarts the engine process for the
                    // new position.
                    if (changed) {
                        changed = false;
                        bestLine = null;
                        bestScore = 0;

                        secondLine = null;
                        secondScore = 0;

                        bestDepth = 0;
                        secondDepth = 0;
                        bestMoveText = "--";
                        secondMoveText = "--";
                        bestIsMate = false;
                        secondIsMate = false;
                        bestFromSquare = -1;
                        bestToSquare = -1;

                        secondFromSquare = -1;
                        secondToSquare = -1;
                        engineState = EngineState.RESTART_INITIATED;

                    }

                    switch (engineState) {
                        case POWER_ON_INITIATED:
                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.startEngineAnimation();
                                }
                            });

                            String nativeLibDir = view.getAppContext().getApplicationInfo().nativeLibraryDir;
                            String engineFilePath = nativeLibDir + "/" + engineBinaryName;
                            try {
                                // If exec fails, the state stays POWER_ON_INITIATED. The next tick
                                // then tries the launch again and calls startEngineAnimation again.
                                engineProcess = Runtime.getRuntime().exec(engineFilePath);

                                engineInput = engineProcess.getOutputStream();

                                engineOutput = engineProcess.getInputStream();
                                engineReader = new BufferedReader(new InputStreamReader(engineOutput));
                                engineState = EngineState.ON;
                            } catch (IOException e) {

                                // On failure, the device details and the list of files in the
                                // native library directory are attached to a crash report.
                                String APP_NAME = getAppLabel(((CreateNewOpeningActivity)view).getApplication());
                                FirebaseCrashlytics.getInstance().setCustomKey("APP_NAME", APP_NAME);
                                String VERSION_NAME = "7.1.0-demo";
                                FirebaseCrashlytics.getInstance().setCustomKey("VERSION_NAME", VERSION_NAME);

                                String MODEL = android.os.Build.MODEL;
                                FirebaseCrashlytics.getInstance().setCustomKey("MODEL", MODEL);

                                String MANUFACTURER = android.os.Build.MANUFACTURER;
                                FirebaseCrashlytics.getInstance().setCustomKey("MANUFACTURER", MANUFACTURER);

                                int SDK = android.os.Build.VERSION.SDK_INT; // 22 is Lollipop 5.1
                                FirebaseCrashlytics.getInstance().setCustomKey("SDK", SDK);

                                String NATIVE_LIBRARY_DIR_PATH = nativeLibDir;
                                FirebaseCrashlytics.getInstance().setCustomKey("NATIVE_LIBRARY_DIR_PATH", NATIVE_LIBRARY_DIR_PATH);

                                String MY_EXEC = engineFilePath;
                                FirebaseCrashlytics.getInstance().setCustomKey("MY_EXEC", MY_EXEC);

                                File pathDir = new File(NATIVE_LIBRARY_DIR_PATH);
                                File[] fileArray = pathDir.listFiles();

                                StringBuilder filenamesListBuilder = new StringBuilder("Files = ");
                                int FILES_IN_DIRECTORY_COUNT = 0;
                                if ((fileArray != null) && (fileArray.length > 0)) {
                                    FILES_IN_DIRECTORY_COUNT = fileArray.length;
                                    for (int i = 0; i < FILES_IN_DIRECTORY_COUNT; i++) {
                                        filenamesListBuilder.append(fileArray[i].getName());
                                        // Check if not last
                                        if (i < FILES_IN_DIRECTORY_COUNT - 1) {
                                            filenamesListBuilder.append(", ");
                                        }
                                    }

                                } else {
                                    filenamesListBuilder.append("No files, empty directory!");

                                }

                                FirebaseCrashlytics.getInstance().setCustomKey("FILES_IN_DIRECTORY_COUNT", FILES_IN_DIRECTORY_COUNT);

                                FirebaseCrashlytics.getInstance().setCustomKey("FILENAMES_LIST", filenamesListBuilder.toString());

                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                        case ON:
                            engineState = EngineState.CONFIGURING_UCI;
                            break;
                        case CONFIGURING_UCI:

                            try {
                                engineState = EngineState.CONFIGURING_IS_READY;
                                engineInput.write(CMD_UCI.getBytes());
                                engineInput.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            break;
                        case CONFIGURING_IS_READY:
                            String line;
                            try {
                                // ready() keeps the tick from blocking before any output arrives.
                                // Once reading starts, lines are consumed until uciok.
                                if (engineReader.ready()) {
                                    while ((line = engineReader.readLine()) != null) {
                                        if (line.toLowerCase().contains(RESPONSE_UCI_OK)) {
                                            engineState = EngineState.CONFIGURING_OPTIONS;
                                            engineInput.write(CMD_IS_READY.getBytes());
                                            engineInput.flush();
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            break;
                        case CONFIGURING_OPTIONS:
                            String readyLine;
                            try {
                                if (engineReader.ready()) {
                                    while ((readyLine = engineReader.readLine()) != null) {
                                        if (readyLine.toLowerCase().contains(RESPONSE_READY_OK)) {
                                            engineState = EngineState.CONFIGURED;
                                            engineInput.write(CMD_SET_MULTIPV.getBytes());
                                            engineInput.flush();
                                            // Threads and hash come from attach, for example
                                            // 'setoption name threads value 4'.
                                            String command = CMD_SET_THREADS_PREFIX + Integer.toString(processorCount) + '\n';
                                            engineInput.write(command.getBytes());
                                            engineInput.flush();
                                            String hashCommand = CMD_SET_HASH_PREFIX + Integer.toString(hashSizeMb) + '\n';
                                            engineInput.write(hashCommand.getBytes());
                                            engineInput.flush();
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case CONFIGURED:
                            engineState = EngineState.ANALYSING_INITIATED;
                            break;
                        case ANALYSING_INITIATED:
                            try {
                                engineState = EngineState.ANALYSING;

                                ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setEngineReady();
                                    }
                                });

                                // Analysis uses the current position record's FEN, so
                                // currentPosition must be set when this state runs.
                                String command = CMD_POSITION_FEN_PREFIX + currentPosition.fenNotation + '\n';
                                engineInput.write(command.getBytes());
                                engineInput.flush();
                                // engineMaxTime is in seconds: 5 gives 'go movetime 5000', and 0
                                // gives 'go infinite'.
                                String goCommand = engineMaxTime == 0 ?
                                        CMD_GO_INFINITE :
                                        CMD_GO_MOVETIME_PREFIX + Integer.toString(engineMaxTime * 1000) + '\n';
                                engineInput.write(goCommand.getBytes());
                                engineInput.flush();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case ANALYSING:
                            try {
                                if (engineReader.ready()) {
                                    String analysisLine = engineReader.readLine();

                                    if ((analysisLine.toLowerCase().contains(KEY_INFO)) &&
                                            (analysisLine.toLowerCase().contains(KEY_DEPTH)) &&
                                            (analysisLine.toLowerCase().contains(KEY_MULTIPV)) &&
                                            (analysisLine.toLowerCase().contains(KEY_CP) ||
                                                    analysisLine.toLowerCase().contains(KEY_MATE)) &&
                                            (analysisLine.toLowerCase().contains(KEY_PV))) {
                                        Boolean isMate = false;
                                        String s = analysisLine;
                                        String s1 = s.toLowerCase();

                                        // info contained in front of attribs
                                        s1 = s1.replaceAll("info", "").trim();
                                        // Each keyword's value is the next token, and pv keeps
                                        // only the first move of the line. From 'info depth 12
                                        // multipv 1 score cp 35 pv e2e4 e7e5' the map gets depth
                                        // 12, multipv 1, cp 35 and pv e2e4.
                                        String[] parts = s1.split("\\s+");

                                        Map<String, String> stringMap = null;
                                        stringMap = new HashMap<String, String>();
                                        for (int i = 0; i < parts.length; i++) {
                                            if (parts[i].equals(KEY_DEPTH) ||
                                                    parts[i].equals(KEY_MULTIPV) ||
                                                    parts[i].equals(KEY_CP)) {
                                                stringMap.put(parts[i], parts[i + 1]);
                                            }
                                            if (parts[i].equals(KEY_MATE)) {
                                                stringMap.put(parts[i], parts[i + 1]);
                                                isMate = true;
                                            }
                                            if (parts[i].equals(KEY_PV)) {
                                                stringMap.put(parts[i], parts[i + 1]);
                                                break;
                                            }
                                        }

                                        if (stringMap.get(KEY_MULTIPV).equals("1")) {
                                            bestLine = stringMap.get(KEY_PV);
                                            if (isMate == true) {
                                                bestScore = Integer.parseInt(stringMap.get(KEY_MATE));
                                                bestIsMate = true;
                                            } else {
                                                bestScore = Integer.parseInt(stringMap.get(KEY_CP));
                                                bestIsMate = false;
                                            }
                                            bestDepth = Integer.parseInt(stringMap.get(KEY_DEPTH));
                                            // The first four characters of the move are its from
                                            // and to squares, for example e2 and e4.
                                            bestFromSquare = BoardUtils.getCoordinateAtPosition(bestLine.substring(0, 2));
                                            bestToSquare = BoardUtils.getCoordinateAtPosition(bestLine.substring(2, 4));
                                        }
                                        if (stringMap.get(KEY_MULTIPV).equals("2")) {
                                            secondLine = stringMap.get(KEY_PV);
                                            if (isMate == true) {
                                                secondScore = Integer.parseInt(stringMap.get(KEY_MATE));
                                                secondIsMate = true;
                                            } else {
                                                secondScore = Integer.parseInt(stringMap.get(KEY_CP));
                                                secondIsMate = false;
                                            }
                                            secondDepth = Integer.parseInt(stringMap.get(KEY_DEPTH));
                                            secondFromSquare = BoardUtils.getCoordinateAtPosition(secondLine.substring(0, 2));
                                            secondToSquare = BoardUtils.getCoordinateAtPosition(secondLine.substring(2, 4));
                                        }
                                        // Scores are shown from White's point of view: the sign is
                                        // flipped when Black is to move
                                        if (currentBoard.currentPlayer().getAlliance() == Alliance.WHITE) {
                                            // Centipawns print as pawns with two decimals: 135
                                            // gives '[12]: 1.35', -35 gives '-0.35', and mate in 3
                                            // gives '# (3)'. With Black to move, 135 prints as
                                            // '-1.35'.
                                            if (bestScore >= 0) {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (" + Integer.toString(bestScore) + ")";
                                                }

                                                else {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + Integer.toString(bestScore / 100) + "." + String.format("%02d", bestScore - bestScore / 100 * 100);
                                                }
                                            } else {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(bestScore)) + ")";
                                                }
                                                else {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: -" + Integer.toString(Math.abs(bestScore / 100)) + "." + String.format("%02d", Math.abs(bestScore) - Math.abs(bestScore) / 100 * 100);
                                                }
                                            }
                                            if (secondScore >= 0) {
                                                if (secondIsMate) {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (" + Integer.toString(secondScore) + ")";
                                                }
                                                else {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + Integer.toString(secondScore / 100) + "." + String.format("%02d", secondScore - secondScore / 100 * 100);
                                                }
                                            } else {
                                                if (secondIsMate) {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(secondScore)) + ")";
                                                }
                                                else {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: -" + Integer.toString(Math.abs(secondScore / 100)) + "." + String.format("%02d", Math.abs(secondScore) - Math.abs(secondScore) / 100 * 100);
                                                }
                                            }

                                        } else {
                                            if (bestScore >= 0) {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(bestScore)) + ")";
                                                }
                                                else {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: -" + Integer.toString(bestScore / 100) + "." + String.format("%02d", bestScore - bestScore / 100 * 100);
                                                }
                                            } else {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (" + Integer.toString(bestScore) + ")";
                                                }
                                                else {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + Integer.toString(Math.abs(bestScore / 100)) + "." + String.format("%02d", Math.abs(bestScore) - Math.abs(bestScore) / 100 * 100);
                                                }
                                            }
                                            if (secondScore >= 0) {
                                                if (secondIsMate) {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(secondScore)) + ")";
                                                }
                                                else {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: -" + Integer.toString(secondScore / 100) + "." + String.format("%02d", secondScore - secondScore / 100 * 100);
                                                }
                                            } else {
                                                if (secondIsMate) {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (" + Integer.toString(secondScore) + ")";
                                                }
                                                else {
                                                    secondMoveText = "[" + Integer.toString(secondDepth) + "]: " + Integer.toString(Math.abs(secondScore / 100)) + "." + String.format("%02d", Math.abs(secondScore) - Math.abs(secondScore) / 100 * 100);
                                                }
                                            }
                                        }

                                        ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.showMoveArrows(bestFromSquare,
                                                        bestToSquare,
                                                        secondFromSquare,
                                                        secondToSquare,
                                                        ImmutableList.copyOf(expectedMoves),
                                                        selectedMoveIndex,
                                                        boardFlipped,
                                                        reorderMoveIndex,
                                                        greenArrows,
                                                        yellowArrows,
                                                        redArrows,
                                                        -1);
                                                view.setEngineScores(bestMoveText, secondMoveText);

                                            }
                                        });

                                        // Analysis ends once both lines reach the depth setting.
                                        if ((bestDepth >= engineDepth) && (secondDepth >= engineDepth)) {
                                            engineState = EngineState.SHUTDOWN_INITIATED;

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.setEngineIdle();
                                                }
                                            });
                                        }
                                    } else {
                                        // A mate line without pv or multipv, as in a position that
                                        // is already mate, shows '# (0)' and ends analysis.
                                        if ((analysisLine.toLowerCase().contains(KEY_INFO)) &&
                                                (analysisLine.toLowerCase().contains(KEY_DEPTH)) &&
                                                (analysisLine.toLowerCase().contains(KEY_MATE))) {
                                            bestMoveText = "[" + Integer.toString(0) + "]: " + "#" + " (" + 0 + ")";
                                            secondMoveText = "--";

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.setEngineScores(bestMoveText, secondMoveText);
                                                    view.showMoveArrows(-1, -1, -1, -1, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, -1);
                                                }
                                            });

                                            engineState = EngineState.SHUTDOWN_INITIATED;

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.setEngineIdle();
                                                }
                                            });
                                        }

                                    }

                                    // bestmove, which arrives when a timed search ends, also ends
                                    // analysis.
                                    if ((analysisLine.toLowerCase().contains(KEY_BESTMOVE))) {
                                        engineState = EngineState.SHUTDOWN_INITIATED;

                                        ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setEngineIdle();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case STOP_INITIATED:
                            try {
                                engineState = EngineState.IDLE;
                                engineInput.write(CMD_STOP.getBytes());
                                engineInput.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case IDLE:

                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEngineIdle();
                                }
                            });
                            break;

                        // Restart clears the results and kills the process; the next tick powers
                        // on a new one for the new position.
                        case RESTART_INITIATED:
                            try {
                                bestLine = null;
                                bestScore = 0;
                                secondLine = null;
                                secondScore = 0;
                                bestDepth = 0;
                                secondDepth = 0;
                                bestMoveText = "--";
                                secondMoveText = "--";
                                bestFromSquare = -1;
                                bestToSquare = -1;
                                secondFromSquare = -1;
                                secondToSquare = -1;
                                engineState = EngineState.POWER_ON_INITIATED;
                                engineInput.write(CMD_QUIT.getBytes());
                                engineInput.flush();
                                engineProcess.destroy();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case SHUTDOWN_INITIATED:
                            try {
                                engineInput.write(CMD_QUIT.getBytes());
                                engineInput.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Pending ticks are cancelled and the reference is cleared, so a later
                            // launch can start a new loop.
                            engineHandler.removeCallbacks(this);
                            engineThread = null;
                            engineState = EngineState.OFF;
                            return;
                        case OFF:
                            return;
                        default:
                            break;
                    }
                    engineHandler.postDelayed(this, 10);
                }
            });
            engineThread.start();
        }
    }








    /**
     * Restores what saveState wrote, then rebuilds the board from the head of the saved fenHistory
     * and reloads the data.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        
        this.isSoundOn = savedInstanceState.getBoolean("is_sound_on");
        this.fanOn = savedInstanceState.getBoolean("is_fan_on");
        this.engineCommand = (EngineCommand) savedInstanceState.getSerializable("is_engine_process_command_start");
        // Stored as moves, doubled back to plies.
        this.pliesToImport = savedInstanceState.getInt("number_of_moves_to_import" ) * 2;
        this.linesToImport = savedInstanceState.getInt("number_of_lines_to_import");
        this.engineDepth = savedInstanceState.getInt("engine_depth");
        this.engineMaxTime = savedInstanceState.getInt("engine_time");

        this.isOccurrenceOff = savedInstanceState.getBoolean("is_occurrence_off");
        this.boardFlipped = savedInstanceState.getBoolean("is_board_flipped");
        this.isViewSimilarFenMoves = savedInstanceState.getBoolean("is_view_similar_fen_moves");
        this.fenHistory = (ArrayDeque) savedInstanceState.getSerializable("board_fen_stack");
        this.materialStack = (ArrayDeque) savedInstanceState.getSerializable("taken_pieces_stack");

        if(fenHistory.size() > 0){
            view.enablePreviousPosition();
            view.enableFirstPosition();
            view.enablePreviousBranch();
        }else{
            view.disablePreviousPosition();
            view.disableFirstPosition();
            view.disablePreviousBranch();
        }

        this.currentBoard = FenUtils.parseFen((String) fenHistory.peek());
        // -1 marks no tile.
        this.selectedTile = savedInstanceState.getInt("source_tile") != -1 ? this.currentBoard.getTile(savedInstanceState.getInt("source_tile")) : null;
        this.destinationTile = savedInstanceState.getInt("destination_tile") != -1 ? this.currentBoard.getTile(savedInstanceState.getInt("destination_tile")) : null;
        this.selectedTiles = savedInstanceState.getIntegerArrayList("selected_tiles");
        this.legalTiles = savedInstanceState.getIntegerArrayList("legal_tiles");
        this.openingName = savedInstanceState.getString("opening_name");
        this.openingColor = ColorCode.toColor(savedInstanceState.getInt("opening_color"));
        this.gameCount = savedInstanceState.getInt("game_book_size");
        this.gameIndex = savedInstanceState.getInt("game_index");
        this.moveIndex = savedInstanceState.getInt("move_index");
        this.autoMode = savedInstanceState.getBoolean("auto_mode");
        this.importButtonClicked = savedInstanceState.getBoolean("import_button_clicked");
        this.arrowStart = savedInstanceState.getString("arrow_start");
        this.drawGreenArrow = savedInstanceState.getBoolean("draw_green_arrow");
        this.drawYellowArrow = savedInstanceState.getBoolean("draw_yellow_arrow");
        this.drawRedArrow = savedInstanceState.getBoolean("draw_red_arrow");

        refreshBoard();
    }


    /**
     * Writes the settings, both stacks, the selection, the import progress and the arrow state
     * under the keys restoreState reads.
     */
    @Override
    public void saveState(Bundle outState) {
        outState.putBoolean("is_sound_on", this.isSoundOn);
        outState.putBoolean("is_fan_on", this.fanOn);
        outState.putSerializable("is_engine_process_command_start", this.engineCommand);
        // This key stores the number of moves, half of pliesToImport, as the setting does.
        outState.putInt("number_of_moves_to_import", this.pliesToImport /2);
        outState.putInt("number_of_lines_to_import", this.linesToImport);
        outState.putInt("engine_time", this.engineMaxTime);
        outState.putInt("engine_depth", this.engineDepth);

        outState.putBoolean("is_occurrence_off", this.isOccurrenceOff);
        outState.putBoolean("is_board_flipped", this.boardFlipped);
        outState.putBoolean("is_view_similar_fen_moves", this.isViewSimilarFenMoves);
        outState.putSerializable("board_fen_stack", this.fenHistory);
        outState.putSerializable("taken_pieces_stack", this.materialStack);

        if(this.selectedTile != null){
            outState.putInt("source_tile", this.selectedTile.getTileCoordinate());
        }else{
            outState.putInt("source_tile", -1);
        }
        if(this.destinationTile != null){
            outState.putInt("destination_tile", this.destinationTile.getTileCoordinate());
        }else{
            outState.putInt("destination_tile", -1);
        }

        outState.putIntegerArrayList("selected_tiles", this.selectedTiles);
        outState.putIntegerArrayList("legal_tiles", this.legalTiles);
        outState.putString("opening_name", this.openingName);
        outState.putInt("opening_color", ColorCode.toCode(this.openingColor));

        outState.putInt("game_book_size", this.gameCount);
        outState.putInt("game_index", this.gameIndex);
        outState.putInt("move_index", this.moveIndex);
        outState.putBoolean("auto_mode", this.autoMode);
        outState.putBoolean("import_button_clicked", this.importButtonClicked);
        outState.putString("arrow_start", this.arrowStart);
        outState.putBoolean("draw_green_arrow", this.drawGreenArrow);
        outState.putBoolean("draw_yellow_arrow", this.drawYellowArrow);
        outState.putBoolean("draw_red_arrow", this.drawRedArrow);
    }




    /**
     * Turns raw touches into taps, drags and long presses. ACTION_DOWN schedules the long press,
     * ACTION_MOVE beyond 20 pixels cancels it and tracks a drop tile, and ACTION_UP ends with one
     * onTileClicked call.
     */
    @Override
    public void onBoardTouch(int tile, int squareSize, MotionEvent motionEvent) {

        if(motionEvent.getAction()== MotionEvent.ACTION_DOWN) {
            touchStartX =  motionEvent.getX();
            touchStartY =  motionEvent.getY();

            touchedTile = tile;
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            dropTile = -1;
            view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, dropTile);
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE ){
            touchX = motionEvent.getX();
            touchY = motionEvent.getY();
            // a drag starts once the finger has moved more than 20 pixels
            if(Math.sqrt(Math.pow(touchX-touchStartX, 2)+Math.pow(touchY-touchStartY,2))>20){
                handler.removeCallbacks(longPressRunnable);

            if(!dragStarted){
                onTileClicked(touchedTile);
                dragStarted=true;
            }
            Piece movedPiece= currentBoard.getTile(touchedTile).getPiece();
            if (movedPiece != null &&   movedPiece.getPieceAlliance() == currentBoard.currentPlayer().getAlliance()){
                // Offsets are rounded to whole squares. With squareSize 100, a move of 160 pixels
                // right gives (160 + 50) / 100 = 2 files, and 160 left gives -2, since int
                // conversion truncates toward zero.
                int col = 0;
                int row = 0;
                dropTile = -1;

                if(touchX-touchStartX <0){
                    col = (int) ((touchX-touchStartX-squareSize/2) / squareSize);
                }  else col =(int) ((touchX-touchStartX+squareSize/2) / squareSize); 

                if(touchY-touchStartY <0){
                    row = (int) ((touchY-touchStartY-squareSize/2) /squareSize);
                } else  row =(int) ((touchY-touchStartY+squareSize/2) / squareSize);

                // Tile indexes run eight per rank, so tile / 8 and tile % 8 give rank and file. A
                // flipped board reverses the offsets.
                int rank = tile / 8;
                int file = tile % 8;

                if (boardFlipped){
                    rank -= row;
                    file -= col;
                }else{
                    rank += row;
                    file += col;
                }

                if (rank < 0 || rank > 7 || file < 0 || file > 7) {

                }else{

                    dropTile =8*rank+file;
                }


            view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, dropTile);
        }

            }
    }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
            releaseX = motionEvent.getX();
            releaseY = motionEvent.getY();

            handler.removeCallbacks(longPressRunnable);
            // A release within 20 pixels is a tap. After a longer drag, the drop tile is tapped
            // when it differs from the start tile; otherwise the start tile is tapped again.
            if(Math.sqrt(Math.pow(releaseX-touchStartX, 2)+Math.pow(releaseY-touchStartY,2))<=20) {
                dropTile = -1;
                onTileClicked(touchedTile);
            }else{
                if (dropTile != -1 && dropTile != touchedTile) {

                    onTileClicked(dropTile);
                }
                else{

                    onTileClicked(touchedTile);
                }
            }

            dropTile = -1;
            dragStarted=false;
            view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, dropTile);
        }

    }

    /**
     * Opens the tile menu only when the position has a record to annotate.
     */
    @Override
    public void onTileLongPressed(int tileId) {

        if (this.currentPosition != null){
            showTileMenu(tileId);
        }
    }


    /**
     * Derives the captured-piece strings and point leads from per-letter piece counts on top of
     * materialStack. Uppercase keys are compared with their lowercase pair, and for each type only
     * the surplus is shown, on the side that has more. Points are queen 9, rook 5, bishop 3,
     * knight 3, pawn 1. Kings are not counted. Example: Q=1, R=2 against q=1, r=1 gives
     * whiteCaptures with one rook glyph and whiteMaterialLead = 5, while blackMaterialLead stays 0.
     */
    public void computeCaptures(){
        whiteMaterialLead = 0;
        blackMaterialLead = 0;
        whiteCaptures = new StringBuffer("");
        blackCaptures = new StringBuffer("");

        HashMap currentMaterialStack;
        if(materialStack.peek() != null) {
            currentMaterialStack = new HashMap<>((Map<String, Integer>) materialStack.peek());
        } else {
            currentMaterialStack = new HashMap<>();
        }

        int numberOfPieces=0;
        if(currentMaterialStack.get("Q") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("Q");
        }
        int blackNumberOfPieces=0;
        if(currentMaterialStack.get("q") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("q");
        }

        // For each piece type, one glyph is appended per unit of difference; P=3 against p=1 gives
        // two pawn glyphs and 2 points.
        if(numberOfPieces!= blackNumberOfPieces){

            if(numberOfPieces>blackNumberOfPieces) {
                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265b");
                    whiteMaterialLead=whiteMaterialLead+9;
                }
            }
            else {
                for (int i = numberOfPieces; i < blackNumberOfPieces; i++) {
                    blackCaptures.append("\u265b");
                    blackMaterialLead=blackMaterialLead+9;

                }
            }
        }
        numberOfPieces=0;
        if(currentMaterialStack.get("R") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("R");
        }
        blackNumberOfPieces=0;
        if(currentMaterialStack.get("r") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("r");
        }

        if(numberOfPieces!= blackNumberOfPieces){

            if(numberOfPieces>blackNumberOfPieces){
                for(int i = blackNumberOfPieces; i< numberOfPieces; i++){
                    whiteCaptures.append("\u265c");
                    whiteMaterialLead=whiteMaterialLead+5;
                }
            }
            else {
                for(int i = numberOfPieces; i< blackNumberOfPieces; i++){
                    blackCaptures.append("\u265c");
                    blackMaterialLead=blackMaterialLead+5;
                }
            }
        }

        numberOfPieces=0;
        if(currentMaterialStack.get("B") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("B");
        }
        blackNumberOfPieces=0;
        if(currentMaterialStack.get("b") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("b");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {
                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265d");
                    whiteMaterialLead = whiteMaterialLead + 3;
                }
            }
            else {
                for (int i = numberOfPieces; i < blackNumberOfPieces; i++) {
                    blackCaptures.append("\u265d");
                    blackMaterialLead=blackMaterialLead+3;
                }
            }
        }

        numberOfPieces=0;
        if(currentMaterialStack.get("N") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("N");
        }
        blackNumberOfPieces=0;
        if(currentMaterialStack.get("n") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("n");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {

                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265e");
                    whiteMaterialLead = whiteMaterialLead + 3;
                }
            }
            else {
                for (int i = numberOfPieces; i < blackNumberOfPieces; i++) {
                    blackCaptures.append("\u265e");
                    blackMaterialLead=blackMaterialLead+3;
                }
            }

        }

        numberOfPieces=0;
        if(currentMaterialStack.get("P") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("P");
        }
        blackNumberOfPieces=0;
        if(currentMaterialStack.get("p") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("p");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {

                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265f");
                    whiteMaterialLead = whiteMaterialLead + 1;
                }
            }
            else {
                for (int i = numberOfPieces; i < blackNumberOfPieces; i++) {
                    blackCaptures.append("\u265f");
                    blackMaterialLead=blackMaterialLead+1;
                }
            }

        }

    }

    /**
     * Request 42 is an opened PGN to import and request 43 a created document to export into.
     * Other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        importUri = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == 42
                    && resultData != null) {
                importUri = resultData.getData();
                // An empty name marks a failed lookup, so the import is skipped.
                if(!getFileNameFromUri(((CreateNewOpeningActivity)view), importUri).equals("")){
                    try {

                        importStream = ((CreateNewOpeningActivity)view).getContentResolver().openInputStream(importUri);
                        importReader = new BufferedReader(new InputStreamReader(importStream));
                        startPgnImport();

                    }catch (Exception fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                        showErrorDialog(((CreateNewOpeningActivity)view).getString(R.string.error), ((CreateNewOpeningActivity)view).getString(R.string.import_error_message));
                    }
                }
            }

            if (requestCode == 43
                    && resultData != null) {
                importUri = resultData.getData();

                PrintWriter printWriter = null;

                try {

                    OutputStream outputStream =
                            ((CreateNewOpeningActivity)view).getContentResolver().openOutputStream(importUri);
                    printWriter =
                            new PrintWriter(outputStream);

                   writePgn(printWriter);
                } catch (FileNotFoundException fileNotFoundException) {
                    showErrorDialog(((CreateNewOpeningActivity)view).getString(R.string.error), fileNotFoundException.getMessage());
                } finally {
                    // The writer is closed in every case, which also closes the output stream.
                    if (printWriter != null) {
                        printWriter.close();
                    }
                }

            }
        }
    }

    /**
     * Request 1 with a single granted result reopens the picker if the user had asked to import.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (importButtonClicked) {
                    openImportPicker();
                    importButtonClicked = false;
                }
            }
        }
    }


    /**
     * Flips the board and redraws the pieces, arrows, labels and capture strings for the new side.
     */
    @Override
    public void onFlipBoard() {
        boardFlipped = !boardFlipped;

        updateView();
        view.showMoveArrows(bestFromSquare, bestToSquare, secondFromSquare, secondToSquare, ImmutableList.copyOf(expectedMoves), selectedMoveIndex, boardFlipped, reorderMoveIndex, greenArrows, yellowArrows, redArrows, -1);

        view.setBoardLabels(boardFlipped);
        view.setTakenPieces(whiteCaptures.toString(), blackCaptures.toString(), !boardFlipped);
    }


    /**
     * Starts the engine loop when the user has it on. A running loop is not disturbed, since
     * launchEngineThread does nothing while one is referenced.
     */
    @Override
    public void start() {

        if( engineCommand == EngineCommand.START){

            if (engineState == EngineState.OFF) {
                engineState = EngineState.POWER_ON_INITIATED;
            }
            launchEngineThread();
        }
    }


    /**
     * Steps back one move, popping fenHistory and materialStack. When only one map is left it is
     * rebuilt from the board, so taking back 1. e4 gives counts for the start position.
     */
    @Override
    public void onTakeBack() {
        currentPosition = null;
        bestMoveText = "--";
        secondMoveText = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        secondFromSquare = -1;
        secondToSquare =-1;
        if (fenHistory.size() >1) {
            fenHistory.pop();
            previousBoard= null;
            this.currentBoard = FenUtils.parseFen(((String) this.fenHistory.peek()));
        }
        if (materialStack.size() >1) {
            materialStack.pop();
            if(materialStack.size()==1){
                materialStack = createMaterialStack();
            }



        }

        if(fenHistory.size() == 1) {
            view.disablePreviousPosition();
            view.disableFirstPosition();
            view.disablePreviousBranch();
        }

        this.selectedTile = null;
        this.destinationTile = null;

        this.selectedTiles.clear();
        this.legalTiles.clear();

        resetMoveSelection();

    }


    /**
     * Plays the selected expected move, or the first one. It then inserts a record for the new
     * FEN, or refreshes when one already exists.
     */
    @Override
    public void onPlayNextMove() {
        currentPosition = null;
        bestMoveText = "--";
        secondMoveText = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        secondFromSquare = -1;
        secondToSquare =-1;

        if (expectedMoves.size() >0 ){

            // selectedMoveIndex is the index of the chosen entry in expectedMoves. At -1 (nothing
            // chosen) the first expected move is played and the tile highlights are cleared.
            if (selectedMoveIndex != -1){
                Move m = moveForCurrentBoard(expectedMoves.get(selectedMoveIndex));
                recordMoveMaterial(m);

                MoveTransition moveTransition = this.currentBoard.currentPlayer().makeMove(m);

                previousBoard= currentBoard;
                this.currentBoard = moveTransition.getToBoard();
                this.fenHistory.push(FenUtils.toFen(this.currentBoard, opening));

                view.enablePreviousPosition();
                view.enableFirstPosition();
                view.enablePreviousBranch();

            } else{
                Move m = moveForCurrentBoard(expectedMoves.get(0));
                recordMoveMaterial(m);
                MoveTransition moveTransition = this.currentBoard.currentPlayer().makeMove(m);

                previousBoard= currentBoard;
                this.currentBoard = moveTransition.getToBoard();
                this.fenHistory.push(FenUtils.toFen(this.currentBoard, opening));

                view.enablePreviousPosition();
                view.enableFirstPosition();
                view.enablePreviousBranch();

                this.legalTiles.clear();
                this.selectedTiles.clear();

            }

        }else{
            resetMoveSelection();
        }

        // A position record is inserted only for a FEN not already among visitedFens' values. The
        // move annotation is built only when the opening's version is above zero, using
        // previousBoard.
        if( !visitedFens.containsValue(FenUtils.toFen(this.currentBoard,opening))){
            PositionRecord positionRecord = new PositionRecord();
            positionRecord.fenNotation= FenUtils.toFen(this.currentBoard,opening);
            positionRecord.openingId= opening.id;
            positionRecord.failCounter=0;
            positionRecord.passCounter=0;
            positionRecord.tag="";
            positionRecord.favorite=0;
            positionRecord.positionDepth=(fenHistory.size()+1) /2;
            if (opening.version > 0){
                positionRecord.fensLeadingToCurrentFen = withLeadingFen(positionRecord, previousBoard);
            } else{
                positionRecord.fensLeadingToCurrentFen = null;
            }
            repository.insertPosition(positionRecord);
        } else{
            resetMoveSelection();
        }
    }




    /**
     * Opens a text editor for the current position's comment. It does nothing unless
     * currentPosition is the record for the shown board.
     */
    @Override
    public void onEditAnnotation() {
        if (currentPosition != null && currentPosition.fenNotation.equals(FenUtils.toFen(this.currentBoard,opening))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity)view), R.style.MyThemeOverlay_AlertDialog);
            builder.setTitle(R.string.position_comment);
            final EditText editText = new EditText((CreateNewOpeningActivity)view);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            String csltags;
            String binaryTags = "";
            // the [%csl] and [%cal] tags are kept out of the editable text and appended again on save
            if (currentPosition.tag != null) {
                Pattern pattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
                Matcher matcher = pattern.matcher(currentPosition.tag);
                if (matcher.find()) {
                    csltags = matcher.group();
                }
                else {
                    csltags = "";
                }
                pattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
                matcher = pattern.matcher(currentPosition.tag);
                if (matcher.find()) {
                    binaryTags = matcher.group();
                }
                else {
                    binaryTags = "";
                }
                editText.setText(currentPosition.tag.replace(csltags, "").replace(binaryTags, ""));
            } else {
                csltags = "";
                editText.setText("");
            }
            builder.setView(editText);
            final String finalBinaryTags = binaryTags;
            final String finalDynamicTags = csltags;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentPosition != null) {
                        // On save the text is followed by the arrow tag and then the square tag,
                        // so 'Good ' becomes 'Good [%cal Ge2e4][%csl Ge4]'.
                        currentPosition.tag = editText.getText().toString() + finalBinaryTags + finalDynamicTags;
                        repository.updatePosition(currentPosition);
                        parseAnnotations();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Toggles the user's request. Switching off only changes the command, and the loop shuts down
     * on its next tick; the button is re-enabled at once if the engine is already off. Switching
     * on works only from OFF, so it has no effect while an earlier loop is still shutting down.
     */
    @Override
    public void onToggleEngine() {
        if( engineCommand == EngineCommand.START){
            this.engineCommand = EngineCommand.STOP;
            if (engineState == EngineState.OFF){
                view.enableEngineButton();
            }
        }else{
            if (engineState == EngineState.OFF) {
                this.engineCommand = EngineCommand.START;
                resetState();

            }
        }

    }


    /**
     * A negative index means no selection; otherwise the delete dialog opens for that move.
     */
    @Override
    public void onDeleteMove(int moveIndex) {
        if (moveIndex >= 0) {
            OpeningMove selection = expectedMoves.get(moveIndex);
            showDeleteMoveDialog(selection);
        } else {
            view.clearMoveSelection();
        }
    }


    /**
     * Parses the file on a background thread. Then, on the main thread, it opens the three cache
     * files and starts advanceGame with the first game.
     */
    private class LoadTask extends AsyncTask {

        private Boolean failed = false;
        private Exception error;

        @Override
        protected Void doInBackground(Object[] objects) {
            // -1 stays when no opening is set to import into
            gameCount = -1;
            try {
                if (opening != null) {
                    // importIdle goes false before parsing, so stopEngineIfEnabled does nothing
                    // during the import.
                    importIdle = false;
                    // Returns the number of games written. 0 means the file gave no games to
                    // import, which is reported apart from the -1 case.
                    gameCount = PgnParser.importPgnFile(importUri, view, pliesToImport, linesToImport, opening.openingColor);
                }
            } catch (IOException | ParsePGNException e) {
                importIdle = true;
                failed = true;
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (!failed) {
                importIdle = false;
                super.onPostExecute(o);
                if (gameCount == 0) {
                    showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), ((CreateNewOpeningActivity) view).getString(R.string.import_no_games));
                    view.setProgressBarVisible(false);
                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    importIdle = true;
                    return;
                } else if (gameCount == -1) {
                    showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), ((CreateNewOpeningActivity) view).getString(R.string.import_no_opening));
                    view.setProgressBarVisible(false);
                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    importIdle = true;
                    return;
                }

                // Reset before advanceGame so reading starts at the first game and the first
                // move.
                gameIndex = 0;
                moveIndex = 0;
                autoMode = true;

                view.setProgressMessage(((CreateNewOpeningActivity) view).getString(R.string.import_importing_games));
                // Progress counts moves, so 4 games of 50 plies give a maximum of 200.
                view.setProgressMax(gameCount * pliesToImport);
                view.setProgressValue(0);
                try {
                    // The three files hold one entry per game, in the same order: start FEN, move
                    // list and comments. One entry of each is read here for the first game.
                    fenFileStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_fen.dat"));
                    fenObjectStream = new ObjectInputStream(fenFileStream);
                    startFen = (String)fenObjectStream.readObject();
                    bookFileStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_book.dat"));
                    bookObjectStream = new ObjectInputStream(bookFileStream);
                    bookMoves = (ArrayList)bookObjectStream.readObject();

                    commentStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_comments.dat"));
                    commentReader = new ObjectInputStream(commentStream);
                    commentData = (PgnParser.MoveComments)commentReader.readObject();

                    advanceGame();

                } catch (ClassCastException | ClassNotFoundException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), ((CreateNewOpeningActivity) view).getString(R.string.import_error_prefix) + e.getMessage());
                    view.setProgressBarVisible(false);
                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    importIdle = true;
                }
            } else {
                // A parse failure shows its message, hides the progress bar and releases touch
                // input.
                showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error), ((CreateNewOpeningActivity) view).getString(R.string.import_error_prefix) + error.getMessage());
                view.setProgressBarVisible(false);
                ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                importIdle = true;
            }
        }
    }
}
