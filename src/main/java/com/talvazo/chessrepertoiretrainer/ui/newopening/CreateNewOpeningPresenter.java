package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.google.common.collect.E_2;

import contract.BoardListener;
import contract.OpeningView;
import data.OpeningRepository;
import data.TrainingViewModelFactory;
import entities.ColorCode;
import entities.Opening;
import entities.OpeningColor;
import entities.OpeningMove;
import entities.PositionRecord;
import app.pgn.FenUtils;
import utils.PgnGame;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateNewOpeningPresenter implements BoardListener {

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

    private enum EngineCommand {
        START,
        STOP
    }

    private static String KEY_DEPTH = "depth";
    private static String KEY_MULTIPV = "multipv";
    private static String KEY_PV = "pv";
    private static String KEY_CP = "cp";
    private static String KEY_MATE = "mate";
    private static String KEY_BESTMOVE = "bestmove";
    /**
     * Complete UCI commands end in "\n" because the protocol is line based. The prefixes below
     * have no newline, so the caller must append the value and the newline.
     */
    private static String CMD_UCI = "uci\n";
    private static String CMD_IS_READY = "isready\n";
    /**
     * Two principal variations match the first-line and second-line fields kept for the analysis
     * display.
     */
    private static String CMD_SET_MULTIPV = "setoption name multipv value 2\n";
    private static String CMD_SET_THREADS_PREFIX = "setoption name threads value ";
    private static String CMD_SET_HASH_PREFIX = "setoption name hash value ";
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    private static String CMD_GO_MOVETIME_PREFIX = "go movetime ";
    private static String CMD_GO_INFINITE = "go infinite\n";
    private static String CMD_STOP = "stop\n";
    private static String CMD_QUIT = "quit\n";
    private static String RESPONSE_UCI_OK = "uciok";
    private static String RESPONSE_READY_OK = "readyok";
    private static String KEY_INFO = "info";
    private Tile sourceTile;
    private int analysisTimeMs;
    private Tile destinationTile;
    private Piece movedPiece;
    private Opening opening;
    private PositionRecord currentPosition;
    private List positions;
    private HashMap positionsByFen;
    private HashMap positionsById;
    private HashMap movesByFen;
    private List newPositions;
    private List moves;
    private List newMoves;
    private List currentMoves;
    private ArrayList currentMoveLabels;
    private int boardWidth;
    private Boolean isDirty;
    private int boardHeight;
    private Boolean isImporting;
    private HashMap squareHighlights;
    private int importedGameCount;
    private int maxImportLinesInThousands;
    private Boolean isAnalysisVisible;
    private OpeningView view;
    private OpeningRepository repository;
    private float touchDownX;
    private Boolean isBoardFlipped;
    private BufferedReader importReader;
    private float touchDownY;
    private Board startBoard;
    private InputStream importStream;
    private float touchMoveX;
    private Board board;
    private Uri importUri;
    private float touchMoveY;
    private float touchUpX;
    private float touchUpY;
    private String openingName;
    private int pressedTileId;
    private OpeningColor openingColor;
    private int draggedTileId;
    int moveNumber;
    private boolean isLongPressing;
    int lineNumber;
    private Process engineProcess;
    StringBuffer engineOutputBuffer;
    private OutputStream engineInput;
    StringBuffer engineErrorBuffer;
    private InputStream engineOutput;
    private BufferedReader engineReader;
    private String engineLine;
    private ArrayList importedGames;
    private PgnGame.MoveComments moveComments;
    private ArrayDeque fenHistory = new ArrayDeque<>();
    private ArrayDeque boardHistory = new ArrayDeque<>();
    private ArrayList legalMoveTiles = new ArrayList<>();
    private ArrayList attackedTiles = new ArrayList<>();
    private ArrayList arrows = new ArrayList<>();
    private ArrayList circles = new ArrayList<>();
    private ArrayList highlightedSquares = new ArrayList<>();
    private ArrayList markedSquares = new ArrayList<>();
    private String annotationText = "";
    private Boolean awaitingArrowStart;
    private Boolean awaitingArrowEnd;
    private Boolean awaitingHighlight;
    private ArrayList bookMoves;
    private ArrayList bookMoveLabels;
    private int selectedTileId;
    private int whiteKingTile;
    private int blackKingTile;
    private boolean allowMoves;
    private String analysisText;
    private boolean isEngineReady;
    private MediaPlayer mediaPlayer;
    private int whiteMaterial;
    private int blackMaterial;
    private Boolean lastMoveWasTransition;
    private Boolean isViewSimilarFenMoves;
    private Boolean soundEnabled;
    private int importedPositionCount;
    private int importedMoveCount;
    private Boolean isImportCancelled;
    private int lastMoveIndex;
    private FileInputStream fenFileStream;
    private ObjectInputStream fenObjectStream;
    private FileInputStream bookFileStream;
    private ObjectInputStream bookObjectStream;
    private FileInputStream commentFileStream;
    private ObjectInputStream commentObjectStream;
    private ArrayList pendingComments;
    private PgnGame.MoveComments commentData;
    private Handler uiHandler;
    private String firstLineMoves;
    private String secondLineMoves;
    private int firstLineScore;
    private int secondLineScore;
    private String firstLineEval;
    private String secondLineEval;
    private int firstLineDepth;
    private int secondLineDepth;
    private Boolean isFirstLineMate;
    private Boolean isSecondLineMate;
    private int firstLineFrom;
    private int firstLineTo;
    private int secondLineFrom;
    private int secondLineTo;
    private int hashSizeMb;
    private int threadCount;
    private String engineLibraryName;
    Boolean isEngineRunning;
    private EngineCommand engineCommand;
    private Handler engineHandler;
    private Thread engineThread;
    private EngineState engineState;
    private final Handler longPressHandler;
    private Runnable longPressRunnable;
    private TrainingViewModelFactory service;

    public CreateNewOpeningPresenter(TrainingViewModelFactory service) {
        Boolean falseValue = Boolean.FALSE;
        awaitingArrowStart = falseValue;
        awaitingArrowEnd = falseValue;
        awaitingHighlight = falseValue;
        bookMoves = new ArrayList<>();
        bookMoveLabels = new ArrayList<>();
        selectedTileId = -1;
        whiteKingTile = -1;
        blackKingTile = -1;
        allowMoves = true;
        analysisText = "";
        isEngineReady = false;
        mediaPlayer = new MediaPlayer();
        whiteMaterial = 0;
        blackMaterial = 0;
        lastMoveWasTransition = falseValue;
        isViewSimilarFenMoves = falseValue;
        soundEnabled = Boolean.TRUE;
        importedPositionCount = 0;
        importedMoveCount = 0;
        isImportCancelled = falseValue;
        lastMoveIndex = -1;
        fenFileStream = null;
        fenObjectStream = null;
        bookFileStream = null;
        bookObjectStream = null;
        commentFileStream = null;
        commentObjectStream = null;
        pendingComments = new ArrayList<>();
        commentData = new PgnGame.MoveComments();
        // The no-argument Handler binds to the constructing thread's Looper, so the presenter must
        // be created on a thread that has one.
        uiHandler = new Handler();
        firstLineMoves = null;
        secondLineMoves = null;
        firstLineScore = 0;
        secondLineScore = 0;
        firstLineEval = "--";
        secondLineEval = "--";
        firstLineDepth = 0;
        secondLineDepth = 0;
        isFirstLineMate = falseValue;
        isSecondLineMate = falseValue;
        firstLineFrom = -1;
        firstLineTo = -1;
        secondLineFrom = -1;
        secondLineTo = -1;
        // Engine defaults are a 16 MB hash, one thread and OFF, with no process running until it
        // is started.
        hashSizeMb = 16;
        threadCount = 1;
        engineLibraryName = "libstockfish.so";
        isEngineRunning = falseValue;
        engineCommand = EngineCommand.STOP;
        engineHandler = new Handler();
        engineThread = null;
        engineState = EngineState.OFF;
        longPressHandler = new Handler();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                // Setting the touch-down coordinates to -1 marks the press as consumed before the
                // long press is replayed as a select and a release on the same tile.
                CreateNewOpeningPresenter.this.touchDownX = -1.0F;
                CreateNewOpeningPresenter.this.touchDownY = -1.0F;
                ((CreateNewOpeningActivity) CreateNewOpeningPresenter.this.view).chessBoardAndMovesFrame.performHapticFeedback(0);
                CreateNewOpeningPresenter presenter = CreateNewOpeningPresenter.this;
                presenter.onTileSelected(presenter.pressedTileId);
                CreateNewOpeningPresenter.this.isLongPressing = false;
                CreateNewOpeningPresenter presenter1 = CreateNewOpeningPresenter.this;
                presenter1.onTileReleased(presenter1.pressedTileId);
            }
        };
        this.service = service;
    }

    private int countAnnotations(PositionRecord position) {
        // Annotations count as zero unless the opening's annotationLevel is above 0.
        if (opening.annotationLevel > 0) {
            String annotations = position.annotations;
            if (annotations != null && annotations.length() > 0) {
                // Counts whitespace-separated tokens, so "!? +=" gives 2. Leading whitespace adds
                // an empty first token, so " !?" also gives 2.
                return position.annotations.split("\\s+").length;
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
            if (entry.equals("Y".concat(fromSquare).concat(toSquare)) || entry.equals("y".concat(fromSquare).concat(toSquare))
                    || entry.equals("R".concat(fromSquare).concat(toSquare)) || entry.equals("r".concat(fromSquare).concat(toSquare))
                    || entry.equals("G".concat(fromSquare).concat(toSquare)) || entry.equals("g".concat(fromSquare).concat(toSquare))) {
                // The entry is returned trimmed with its colour letter in its original case, for
                // example "Ge2e4". An empty string means no arrow.
                return entry;
            }
        }
        entry = "";
        return entry;
    }

    private int currentColorCode() {
        int whiteCode = ColorCode.toCode(OpeningColor.WHITE);
        // Any side that is not black counts as white.
        return board.currentPlayer().getAlliance() == Alliance.BLACK
                ? ColorCode.toCode(OpeningColor.BLACK) : whiteCode;
    }

    private OpeningColor colorToMove(Board position) {
        OpeningColor white = OpeningColor.WHITE;
        // Any side that is not black counts as white, as in currentColorCode.
        return position.currentPlayer().getAlliance() == Alliance.BLACK ? OpeningColor.BLACK
                : white;
    }

    private void findCurrentPosition() {
        E_2 savedPositions = E_2.copyOf(positions);
        E_2 addedPositions = E_2.copyOf(newPositions);
        if (savedPositions != null) {
            Iterator iterator = savedPositions.iterator();
            while (iterator.hasNext()) {
                PositionRecord position = (PositionRecord) iterator.next();
                // fenHistory must not be empty, because peek() returns its head and the cast
                // result is dereferenced.
                if (((String) fenHistory.peek()).equals(position.fen)) {
                    currentPosition = position;
                    break;
                }
            }
        }
        // New positions are searched after saved ones, so a match there replaces a saved match.
        if (addedPositions != null) {
            Iterator iterator = addedPositions.iterator();
            while (iterator.hasNext()) {
                PositionRecord position = (PositionRecord) iterator.next();
                if (((String) fenHistory.peek()).equals(position.fen)) {
                    currentPosition = position;
                    break;
                }
            }
        }
        // currentPosition is not cleared first, so when nothing matches, the previous position
        // stays and the opening is reloaded only if none was ever set.
        if (currentPosition == null) {
            Log.v("BUG", "loading opening viewmodel");
            loadOpening();
        }
    }

    private void loadCurrentMoves() {
        currentMoves.clear();
        Iterator iterator = E_2.copyOf(moves).iterator();
        while (iterator.hasNext()) {
            OpeningMove move = (OpeningMove) iterator.next();
            if (move.positionId == currentPosition.id) {
                currentMoves.add(move);
            }
        }
        for (OpeningMove move : (List<OpeningMove>) newMoves) {
            if (move.positionId == currentPosition.id) {
                currentMoves.add(move);
            }
        }
        // Moves without a priority (0) go last, ties are ordered by id.
        Collections.sort(currentMoves, new Comparator<OpeningMove>() {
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
                // Nonzero priorities ascend, so priorities [2, 0, 1] sort as 1, 2, 0.
                return Integer.compare(priorityOrder, secondPriorityOrder);
            }
        });
        currentMoveLabels.clear();
        Opening currentOpening = opening;
        // A null starting FEN is stored back on the opening as "", and "" means the standard
        // start.
        if (currentOpening.startingFen == null) {
            currentOpening.startingFen = "";
        }
        boolean whiteStarts;
        if (!currentOpening.startingFen.equals("")
                && FenUtils.boardFromFen(opening.startingFen).currentPlayer().getAlliance() != Alliance.WHITE) {
            whiteStarts = false;
        } else {
            whiteStarts = true;
        }
        for (OpeningMove move : (List<OpeningMove>) currentMoves) {
            // This is constant within the loop, because every move belongs to the position whose
            // side to move is taken from board.
            int colorCode = currentColorCode();
            OpeningColor white = OpeningColor.WHITE;
            String label = colorCode == ColorCode.toCode(white)
                    ? whiteStarts ? (fenHistory.size() + 1) / 2 + "." + formatMoveLabel(move.label, white)
                    : (fenHistory.size() + 2) / 2 + "." + formatMoveLabel(move.label, white)
                    : whiteStarts ? (fenHistory.size() + 1) / 2 + "..." + formatMoveLabel(move.label, OpeningColor.BLACK)
                    : (fenHistory.size() + 2) / 2 + "..." + formatMoveLabel(move.label, OpeningColor.BLACK);
            currentMoveLabels.add(label);
        }
    }

    // Finds the coloured highlight entry (Y, R or G prefix) for the square in a comma separated list.
    private String findSquareHighlight(String highlightList, String square) {
        String[] entries = highlightList.split(",");
        String entry;
        for (String rawEntry : entries) {
            entry = rawEntry.trim();
            if (entry.equals("Y".concat(square)) || entry.equals("y".concat(square)) || entry.equals("R".concat(square))
                    || entry.equals("r".concat(square)) || entry.equals("G".concat(square)) || entry.equals("g".concat(square))) {
                // This returns an entry such as "Ra1", or "" when the square has no highlight.
                return entry;
            }
        }
        entry = "";
        return entry;
    }

    private String getCommentAt(PgnGame.MoveComments comments, Integer index) {
        for (Integer i = 0; i.intValue() < comments.getComments().size(); i = i.intValue() + 1) {
            // Each comment is a two-element list holding the move index as a string and then the
            // text. The first match wins, and "" means none.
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
        HashMap movesCopy = new HashMap<>(movesByFen);
        HashMap mainLine = new HashMap<>();
        // When the opening has no starting FEN, the walk begins from the standard board, so
        // movesByFen must be keyed the same way FenUtils.fenOf formats that board.
        Board walkBoard = Board.createStandardBoard();
        String startingFen = opening.startingFen;
        if (startingFen != null && !startingFen.equals("")) {
            walkBoard = FenUtils.boardFromFen(opening.startingFen);
        }
        HashSet candidates = (HashSet) movesCopy.get(FenUtils.fenOf(walkBoard, opening));
        if (candidates == null) {
            candidates = new HashSet<>();
        }
        // The walk always follows the first move after sorting and stops only at a FEN that has no
        // stored moves. Keys are the FENs reached after each move, not the FENs the moves start
        // from.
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
            Move move = findMove(bestMove, walkBoard);
            walkBoard = walkBoard.currentPlayer().makeMove(move).getTransitionBoard();
            mainLine.put(FenUtils.fenOf(walkBoard, opening), bestMove);
            candidates = (HashSet) movesCopy.get(FenUtils.fenOf(walkBoard, opening));
            if (candidates == null) {
                candidates = new HashSet<>();
            }
        }
        return mainLine;
    }

    private Piece.PieceType getPromotionType(OpeningMove move) {
        // The label is checked case-insensitively in the order Q, R, B, N, so "e8=Q+" gives QUEEN.
        // null means the label has no promotion suffix.
        return move.label.toUpperCase().contains("=Q") ? Piece.PieceType.QUEEN
                : move.label.toUpperCase().contains("=R") ? Piece.PieceType.ROOK
                : move.label.toUpperCase().contains("=B")
                ? Piece.PieceType.BISHOP
                : move.label.toUpperCase().contains("=N")
                ? Piece.PieceType.KNIGHT : null;
    }

    private String getCslTag() {
        PositionRecord position = currentPosition;
        String tag = "";
        if (position != null) {
            // This returns the whole tag, such as "[%csl Ra1,Gb2]". The lazy match stops at the
            // first "]".
            Pattern pattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
            PositionRecord record = currentPosition;
            // A null comment is written back to the record as "" before matching.
            if (record.comment == null) {
                record.comment = "";
            }
            Matcher matcher = pattern.matcher(record.comment);
            if (matcher.find()) {
                tag = matcher.group();
            }
        }
        return tag;
    }

    private String getCslSquares() {
        PositionRecord position = currentPosition;
        String squares = "";
        if (position != null) {
            // This returns only the square list inside the first csl tag, such as "Ra1,Gb2", or ""
            // without a current position or tag.
            Pattern pattern = Pattern.compile(".*\\[%[Cc][Ss][Ll]\\s+(.*?)\\].*");
            PositionRecord record = currentPosition;
            if (record.comment == null) {
                record.comment = "";
            }
            Matcher matcher = pattern.matcher(record.comment);
            if (matcher.find()) {
                squares = matcher.group(1);
            }
        }
        return squares;
    }

    private void startPgnImport() {
        Pattern pattern = Pattern.compile("^\\s*\\[\\s*[Ff][Ee][Nn]\\s*\"(.*?)\"\\s*\\]\\s*$");
        String fen = "";
        int lineCount = 0;
        try {
            String line;
            // This pass reads the whole file only to count lines and find a FEN tag, and
            // importReader is closed afterwards.
            while ((line = importReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    fen = matcher.group(1);
                    String[] fields = fen.trim().split("\\s+");
                    // Keeps only the first four FEN fields and resets the clocks, so "... w KQkq -
                    // 3 12" becomes "... w KQkq - 0 1". The tag must have at least four
                    // whitespace-separated fields. If several FEN tags appear, the last one read
                    // wins.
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
        String startingFen = opening.startingFen;
        // This is true when the opening has no starting FEN, when its starting FEN is the standard
        // start, or when it equals the file's FEN.
        boolean fenMatches = !(startingFen != null && !startingFen.equals("")
                && !opening.startingFen.equals(FenUtils.fenOf(Board.createStandardBoard(),
                opening)) && !opening.startingFen.equals(fen));
        // A file without a FEN tag, or one that is blank after removing whitespace, is validated
        // as the standard starting position.
        String result = validateFen(fen.replaceAll("\\s+", "").trim().equals("")
                ? "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1" : fen);
        if (fenMatches && result.equals("OK")) {
            // Progress is measured in lines and capped at maxImportLinesInThousands * 1000, so a
            // value of 5 allows 5000 lines.
            if (lineCount > maxImportLinesInThousands * 1000) {
                showImportLimitWarning();
                lineCount = maxImportLinesInThousands * 1000;
            }
            ((CreateNewOpeningActivity) view).getWindow().setFlags(16, 16);
            view.showProgressDialog(((CreateNewOpeningActivity) view).getString(2131755330));
            view.setImporting(Boolean.TRUE);
            view.setProgressMax(lineCount);
            view.setProgress(0);
            // The serial executor runs imports one after another, never in parallel.
            new ImportPgnTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // The same dialog is shown for a FEN mismatch and for an invalid FEN. On a mismatch
            // alone, result may still be "OK".
            showErrorDialog(((CreateNewOpeningActivity) view).getString(2131755151), result);
        }
    }
}
