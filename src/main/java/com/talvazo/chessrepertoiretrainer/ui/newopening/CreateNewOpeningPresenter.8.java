package com.talvazo.chessrepertoiretrainer.ui.newopening;
import android.os.Handler;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.google.common.collect.E_2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import model.PositionRecord;
import cachedFen.BoardListener;
import cachedFen.OpeningView;
import data.OpeningRepository;
import data.TrainingViewModelFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default presenter for creating a new opening
 */
public class CreateNewOpeningPresenter implements BoardListener {

    private OpeningView view;
    private OpeningRepository repository;

    /**
     * States of the engine loop, advanced at most one step per tick. The normal path is
     * POWER_ON_INITIATED, ON, CONFIGURING_UCI, CONFIGURING_IS_READY, CONFIGURING_OPTIONS,
     * CONFIGURED, ANALYSING_INITIATED, ANALYSING, SHUTDOWN_INITIATED and then OFF.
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
     * A request checked at the top of each tick. Only STOP has an effect in the loop.
     */
    private enum EngineCommand {
        START,
        STOP
    }

    /**
     * Keys are lower case because every engine line is lower-cased before it is matched.
     */
    private static String KEY_DEPTH = "depth";
    private static String KEY_MULTIPV = "multipv";
    private static String KEY_PV = "pv";
    private static String KEY_CP = "cp";
    private static String KEY_MATE = "mate";
    private static String KEY_BESTMOVE = "bestmove";
    /**
     * Each command ends in a newline because the engine reads its input line by line.
     */
    private static String CMD_UCI = "uci\n";
    private static String CMD_IS_READY = "isready\n";
    private static String CMD_SET_MULTIPV = "setoption name multipv value 2\n";
    private static String CMD_SET_THREADS_PREFIX = "setoption name threads value ";
    private static String CMD_SET_HASH_PREFIX = "setoption name hash value ";
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    private static String CMD_GO_MOVETIME_PREFIX = "go movetime ";
    private static String CMD_GO_INFINITE = "go infinite" + "\n";
    private static String CMD_STOP = "stop" + "\n";
    private static String CMD_QUIT = "quit" + "\n";
    private static String RESPONSE_UCI_OK = "uciok";
    private static String RESPONSE_READY_OK = "readyok";
    private static String KEY_INFO = "info";

    private CreateNewOpeningPresenter.EngineState engineState;
    private CreateNewOpeningPresenter.EngineCommand engineCommand;


    private Handler engineHandler;
    private Thread engineThread;


    private PositionRecord currentPosition;
    private Board currentBoard;
    private List expectedMoves;
    private int legalMoveCount;
    private int castleFlags;

    private ObjectInputStream fenObjectStream;

    private ArrayDeque<String> fenHistory = new ArrayDeque<>();

    private String engineName;

    /**
     * File name of the engine binary in the native library directory
     */
    private String engineBinaryName;

    /**
     * The number of processors to use in CPU param allocation
     */
    private int processorCount;

    /**
     * The hash size to request in the engine
     */
    private int hashSizeMb;

    /**
     * The estimated score of the best line
     */
    private String bestMoveText;

    private String blackEvaluation;

    /**
     * The string of moves describing the expected line
     */
    private String bestLine;
    private String lastMoveSource;

    /**
     * Holds centipawns, or moves to mate when bestIsMate is true.
     */
    private int bestScore;
    /**
     * Score of the second line, in the same units as bestScore and decided by secondIsMate.
     */
    private int lastPriority;

    private int bestDepth;
    private int secondDepth;

    /**
     * These flags are unboxed when the score text is built, so they must be non-null before
     * analysis runs.
     */
    private Boolean bestIsMate;
    private Boolean secondIsMate;

    private int bestFromSquare;
    private int bestToSquare;
    private int nextMoveFrom;
    private int nextMoveTo;

    private String cachedFen;

    /**
     * The maximum time in seconds for each engine to run
     */
    private int engineMaxTime;

    /**
     * The search depth at which analysis stops
     */
    private int engineDepth;
    Boolean changed;
    private Boolean boardFlipped;
    private ArrayList drawnSquares = new ArrayList<>();
    private ArrayList drawnCircles = new ArrayList<>();
    private ArrayList drawnArrows = new ArrayList<>();
    private Boolean awaitingHighlight;
    private Boolean awaitingArrowStart;
    private int chunkIndex;
    private final Handler handler;
    private int lineCount;
    private float boardScale;

    private TrainingViewModelFactory analysisListener;

    private java.io.InputStream engineOutput;

    private java.io.OutputStream engineInput;

    private Process engineProcess;

    private java.io.BufferedReader engineReader;

    /**
     * Starts the thread that drives the UCI engine state machine
     */
    public void launchEngineThread() {

        // Only one engine thread runs at a time. engineThread is null whenever the loop has ended.
        if (engineThread == null) {
            engineThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A STOP command is checked at the start of every tick. Unless the engine is
                    // already OFF, it is turned into SHUTDOWN_INITIATED, and the switch below
                    // sends quit in the same pass.
                    if (engineCommand == EngineCommand.STOP) {
                        if (engineState != EngineState.OFF) {
                            engineState = EngineState.SHUTDOWN_INITIATED;
                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.onEngineStopRequested();
                                }
                            });


                        }
                    }

                    // A position change is checked after the stop request, so a pending change
                    // replaces SHUTDOWN_INITIATED with RESTART_INITIATED. The engine process is
                    // then quit and relaunched for the new position. changed is unboxed here, so
                    // it must be set before the thread starts.
                    if (changed) {
                        changed = false;
                        bestLine = null;
                        bestScore = 0;

                        lastMoveSource = null;
                        lastPriority = 0;

                        bestDepth = 0;
                        bestMoveText = "--";
                        blackEvaluation = "--";
                        bestIsMate = false;
                        secondIsMate = false;
                        bestFromSquare = -1;
                        bestToSquare = -1;

                        nextMoveFrom = -1;
                        nextMoveTo = -1;
                        engineState = EngineState.RESTART_INITIATED;

                    }

                    switch (engineState) {
                        case POWER_ON_INITIATED:
                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.onEngineStarting();
                                }
                            });

                            // The engine binary is launched from the app's native library
                            // directory, where packaged executables are installed.
                            String nativeLibDir = view.getContext().getApplicationInfo().nativeLibraryDir;
                            String engineFilePath = nativeLibDir + "/" + engineBinaryName;
                            try {
                                // If exec fails, the state stays POWER_ON_INITIATED. The next tick
                                // then tries the launch again and notifies onEngineStarting again.
                                engineProcess = Runtime.getRuntime().exec(engineFilePath);

                                engineInput = engineProcess.getOutputStream();

                                engineOutput = engineProcess.getInputStream();
                                engineReader = new BufferedReader(new InputStreamReader(engineOutput));
                                engineState = EngineState.ON;
                            } catch (IOException e) {

                                // These custom keys go with the recorded exception, so a failed
                                // launch can be traced to the device, the library path and the
                                // files actually present there.
                                String APP_NAME = appNameOf(((CreateNewOpeningActivity)view).getApplication());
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
                                // listFiles returns null when the path is not a readable
                                // directory, so null and an empty array both report "No files,
                                // empty directory!".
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
                                // The state advances before the write, so a failed write still
                                // leads to waiting for uciok.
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
                                // ready() keeps a tick from blocking while the engine has printed
                                // nothing yet. Once output is present, the loop reads and discards
                                // id and option lines until uciok arrives. If the stream ends
                                // first, the state stays the same.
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
                            String line2;
                            try {
                                // Options are sent only after readyok, so the engine has finished
                                // its initialisation before it receives them.
                                if (engineReader.ready()) {
                                    while ((line2 = engineReader.readLine()) != null) {
                                        if (line2.toLowerCase().contains(RESPONSE_READY_OK)) {
                                            engineState = EngineState.CONFIGURED;
                                            // multipv 2 makes the engine report two lines per
                                            // depth, tagged multipv 1 and multipv 2. The ANALYSING
                                            // parser relies on this for the best and the second
                                            // evaluation.
                                            engineInput.write(CMD_SET_MULTIPV.getBytes());
                                            engineInput.flush();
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
                                        view.onAnalysisStarted();
                                    }
                                });

                                // The engine analyses the current position from its FEN.
                                // currentPosition must be set before analysis starts.
                                String command = CMD_POSITION_FEN_PREFIX + currentPosition.fen + '\n';
                                engineInput.write(command.getBytes());
                                engineInput.flush();
                                // engineMaxTime is in seconds and 0 means no limit. For example, 5
                                // gives "go movetime 5000\n", and the engine then stops by itself
                                // and prints bestmove.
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
                                // At most one output line is handled per tick, so a burst of info
                                // lines is drained at one line every 10 ms.
                                if (engineReader.ready()) {
                                    String line3 = engineReader.readLine();

                                    // Only lines carrying depth, multipv, a cp or mate score and a
                                    // pv are parsed as evaluations. Other info lines fall through
                                    // to the mate-only check below.
                                    if ((line3.toLowerCase().contains(KEY_INFO)) &&
                                            (line3.toLowerCase().contains(KEY_DEPTH)) &&
                                            (line3.toLowerCase().contains(KEY_MULTIPV)) &&
                                            (line3.toLowerCase().contains(KEY_CP) ||
                                                    line3.toLowerCase().contains(KEY_MATE)) &&
                                            (line3.toLowerCase().contains(KEY_PV))) {
                                        Boolean isMate = false;
                                        String s = line3;
                                        String s1 = s.toLowerCase();

                                        // info contained in front of attribs
                                        s1 = s1.replaceAll("info", "").trim();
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
                                                // The loop stops at pv, so only the first move of
                                                // the line is kept, and pv must be followed by at
                                                // least one token.
                                                break;
                                            }
                                        }

                                        // The first line feeds the best-move fields and the second
                                        // line feeds the second-move fields. Any other multipv
                                        // value is ignored.
                                        if (stringMap.get(KEY_MULTIPV).equals("1")) {
                                            bestLine = stringMap.get(KEY_PV);
                                            if (isMate == true) {
                                                bestScore = Integer.parseInt(stringMap.get(KEY_MATE));
                                                bestIsMate = true;
                                            } else {
                                                bestScore = Integer.parseInt(stringMap.get(KEY_CP));
                                            }
                                            bestDepth = Integer.parseInt(stringMap.get(KEY_DEPTH));
                                            // The first four characters of a UCI move are the from
                                            // and to squares. For example, "e2e4" splits into "e2"
                                            // and "e4".
                                            bestFromSquare = BoardUtils.getCoordinateAtPosition(bestLine.substring(0, 2));
                                            bestToSquare = BoardUtils.getCoordinateAtPosition(bestLine.substring(2, 4));
                                        }
                                        if (stringMap.get(KEY_MULTIPV).equals("2")) {
                                            lastMoveSource = stringMap.get(KEY_PV);
                                            if (isMate == true) {
                                                lastPriority = Integer.parseInt(stringMap.get(KEY_MATE));
                                                secondIsMate = true;
                                            } else {
                                                lastPriority = Integer.parseInt(stringMap.get(KEY_CP));
                                            }
                                            secondDepth = Integer.parseInt(stringMap.get(KEY_DEPTH));
                                            nextMoveFrom = BoardUtils.getCoordinateAtPosition(lastMoveSource.substring(0, 2));
                                            nextMoveTo = BoardUtils.getCoordinateAtPosition(lastMoveSource.substring(2, 4));
                                        }
                                        // Scores are shown from White's point of view: the sign is
                                        // flipped when Black is to move
                                        if (currentBoard.currentPlayer().getAlliance() == Alliance.WHITE) {
                                            if (bestScore >= 0) {
                                                if (bestIsMate) {
                                                    // A mate score shows the number of moves in
                                                    // parentheses. For example, mate 3 at depth 20 gives
                                                    // "[20]: # (3)".
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (" + Integer.toString(bestScore) + ")";
                                                }

                                                else {
                                                    // The centipawn score is shown as pawns. For
                                                    // example, 134 gives "[depth]: 1.34".
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + Integer.toString(bestScore / 100) + "." + Integer.toString(bestScore - bestScore / 100 * 100);
                                                }
                                            } else {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(bestScore)) + ")";
                                                }
                                                else {
                                                    // Negative scores format their absolute value after
                                                    // a minus sign. For example, -134 gives "-1.34".
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: -" + Integer.toString(Math.abs(bestScore / 100)) + "." + Integer.toString(Math.abs(bestScore) - Math.abs(bestScore) / 100 * 100);
                                                }
                                            }
                                            if (lastPriority >= 0) {
                                                if (secondIsMate) {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (" + Integer.toString(lastPriority) + ")";
                                                }
                                                else {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + Integer.toString(lastPriority / 100) + "." + Integer.toString(lastPriority - lastPriority / 100 * 100);
                                                }
                                            } else {
                                                if (secondIsMate) {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(lastPriority)) + ")";
                                                }
                                                else {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: -" + Integer.toString(Math.abs(lastPriority / 100)) + "." + Integer.toString(Math.abs(lastPriority) - Math.abs(lastPriority) / 100 * 100);
                                                }
                                            }

                                        } else {
                                            if (bestScore >= 0) {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(bestScore)) + ")";
                                                }
                                                else {
                                                    // With Black to move, a positive score is printed
                                                    // with a minus sign. For example, 34 gives "-0.34".
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: -" + Integer.toString(bestScore / 100) + "." + Integer.toString(bestScore - bestScore / 100 * 100);
                                                }
                                            } else {
                                                if (bestIsMate) {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + "#" + " (" + Integer.toString(bestScore) + ")";
                                                }
                                                else {
                                                    bestMoveText = "[" + Integer.toString(bestDepth) + "]: " + Integer.toString(Math.abs(bestScore / 100)) + "." + Integer.toString(Math.abs(bestScore) - Math.abs(bestScore) / 100 * 100);
                                                }
                                            }
                                            if (lastPriority >= 0) {
                                                if (secondIsMate) {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (-" + Integer.toString(Math.abs(lastPriority)) + ")";
                                                }
                                                else {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: -" + Integer.toString(lastPriority / 100) + "." + Integer.toString(lastPriority - lastPriority / 100 * 100);
                                                }
                                            } else {
                                                if (secondIsMate) {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + "#" + " (" + Integer.toString(lastPriority) + ")";
                                                }
                                                else {
                                                    blackEvaluation = "[" + Integer.toString(secondDepth) + "]: " + Integer.toString(Math.abs(lastPriority / 100)) + "." + Integer.toString(Math.abs(lastPriority) - Math.abs(lastPriority) / 100 * 100);
                                                }
                                            }
                                        }

                                        ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The board update and the evaluation text are
                                                // posted to the UI thread. The fields they read are
                                                // written by this loop.
                                                view.updateBoard(bestFromSquare,
                                                        bestToSquare,
                                                        nextMoveFrom,
                                                        nextMoveTo,
                                                        E_2.copyOf(expectedMoves),
                                                        legalMoveCount,
                                                        boardFlipped,
                                                        castleFlags,
                                                        drawnSquares,
                                                        drawnCircles,
                                                        drawnArrows,
                                                        -1);
                                                view.showEvaluations(bestMoveText, blackEvaluation);

                                            }
                                        });

                                        // Analysis ends once both lines have reached the
                                        // configured depth. This means a second line must also be
                                        // reported before engineDepth can end the search.
                                        if ((bestDepth >= engineDepth) && (secondDepth >= engineDepth)) {
                                            engineState = EngineState.SHUTDOWN_INITIATED;

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.onAnalysisFinished();
                                                }
                                            });
                                        }
                                    } else {
                                        // An info line with depth and mate but no multipv or pv is
                                        // treated as a position that is already mate. The display
                                        // shows "[0]: # (0)", the move markers are cleared and the
                                        // engine is shut down.
                                        if ((line3.toLowerCase().contains(KEY_INFO)) &&
                                                (line3.toLowerCase().contains(KEY_DEPTH)) &&
                                                (line3.toLowerCase().contains(KEY_MATE))) {
                                            bestMoveText = "[" + Integer.toString(0) + "]: " + "#" + " (" + 0 + ")";
                                            blackEvaluation = "--";

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.showEvaluations(bestMoveText, blackEvaluation);
                                                    view.updateBoard(-1, -1, -1, -1, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, -1);
                                                }
                                            });

                                            engineState = EngineState.SHUTDOWN_INITIATED;

                                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    view.onAnalysisFinished();
                                                }
                                            });
                                        }

                                    }

                                    // bestmove ends the search, for example when go movetime
                                    // expires. This is checked even when the line was also parsed
                                    // as an evaluation above.
                                    if ((line3.toLowerCase().contains(KEY_BESTMOVE))) {
                                        engineState = EngineState.SHUTDOWN_INITIATED;

                                        ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.onAnalysisFinished();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // stop makes the engine end its search. The loop then waits in IDLE.
                        case STOP_INITIATED:
                            try {
                                engineState = EngineState.IDLE;
                                engineInput.write(CMD_STOP.getBytes());
                                engineInput.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // IDLE has no transition of its own. Only the changed flag or a STOP
                        // command moves the loop out of it.
                        case IDLE:

                            ((CreateNewOpeningActivity)view).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.onAnalysisFinished();
                                }
                            });
                            break;

                        // A restart clears the displayed results, then quits the running engine
                        // and returns to POWER_ON_INITIATED. The next tick then launches a new
                        // process and replaces engineProcess and its streams.
                        case RESTART_INITIATED:
                            try {
                                bestLine = null;
                                bestScore = 0;
                                lastMoveSource = null;
                                lastPriority = 0;
                                bestDepth = 0;
                                bestMoveText = "--";
                                blackEvaluation = "--";
                                bestFromSquare = -1;
                                bestToSquare = -1;
                                nextMoveFrom = -1;
                                nextMoveTo = -1;
                                engineState = EngineState.POWER_ON_INITIATED;
                                // quit makes the old engine process exit before the next tick
                                // launches a new one.
                                engineInput.write(CMD_QUIT.getBytes());
                                engineInput.flush();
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
                            // Removing the callback and clearing engineThread lets
                            // launchEngineThread start a fresh thread later. The state ends as
                            // OFF.
                            engineHandler.removeCallbacks(this);
                            engineThread = null;
                            engineState = EngineState.OFF;
                            return;
                        case OFF:
                            return;
                        default:
                            break;
                    }
                    // Each call of run() does one step of the state machine and then reposts
                    // itself 10 ms later, so the engine is driven as a polling loop. Only
                    // SHUTDOWN_INITIATED and OFF return early and end the loop.
                    engineHandler.postDelayed(this, 10);
                }
            });
            engineThread.start();
        }
    }

}
