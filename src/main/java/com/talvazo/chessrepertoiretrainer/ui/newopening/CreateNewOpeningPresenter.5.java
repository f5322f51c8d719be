package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.cachedFen.BoardListener;
import com.talvazo.chessrepertoiretrainer.cachedFen.OpeningView;
import app.pgn.FenUtils;
import app.pgn.PgnParser;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.talvazo.chessrepertoiretrainer.model.Opening;
import com.talvazo.chessrepertoiretrainer.model.OpeningColor;
import com.talvazo.chessrepertoiretrainer.model.OpeningMove;
import com.talvazo.chessrepertoiretrainer.model.PositionRecord;
import com.talvazo.chessrepertoiretrainer.openings.OpeningRepository;
import com.talvazo.chessrepertoiretrainer.openings.TrainingViewModelFactory;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Presenter for the new-opening screen.
 */
public class CreateNewOpeningPresenter implements BoardListener {

    /**
     * UCI commands end with a newline. The FEN prefix is followed by the FEN string.
     */
    private static String CMD_IS_READY = "isready\n";
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    private Tile selectedTile;
    private int totalCount;
    private Opening opening;
    private PositionRecord currentPosition;
    private List<PositionRecord> positions;
    private HashMap<String, PositionRecord> positionsByFen;
    private HashMap<String, HashSet<OpeningMove>> movesByFen;
    private List expectedMoves;
    private ArrayList tileHighlights;
    private Boolean trainingMode;
    private HashMap<String, ArrayList<String>> ecoOpenings;
    private int moveCount;
    private OpeningView view;
    private OpeningRepository repository;
    private float evaluation;
    private Boolean boardFlipped;
    private Board currentBoard;
    private Uri importUri;
    private OpeningColor playerColor;
    private int searchDepth;
    int lineCount2;
    private boolean engineBusy;
    int blackMaterialLead;
    StringBuffer whiteCaptures;
    private OutputStream engineInput;
    StringBuffer blackCaptures;
    private BufferedReader engineReader;
    private String currentFEN;
    private ArrayList importedLines;
    private PgnParser.Game importedGame;
    private ArrayDeque fenHistory = new ArrayDeque<>();
    private ArrayDeque materialStack = new ArrayDeque<>();
    private ArrayList drawnArrows = new ArrayList<>();
    private ArrayList drawnCircles = new ArrayList<>();
    private ArrayList drawnSquares = new ArrayList<>();
    private Boolean awaitingArrowStart;
    private Boolean awaitingArrowEnd;
    private Boolean awaitingHighlight;
    private int legalMoveCount;
    private int castleFlags;
    private String engineName;
    private boolean isEngineReady;
    private int selectedFrom;
    private int selectedTo;
    private Boolean finished;
    private int multiPv;
    private PgnParser.Game selectedGame;
    private Handler mainHandler;
    private String pendingCommand;
    private String bestMoveText;
    private String blackEvaluation;
    private Boolean engineStarted;
    private int bestFromSquare;
    private int bestToSquare;
    private int nextMoveFrom;
    private int nextMoveTo;
    private EngineCommand engineCommand;
    private EngineState engineState;
    private final Handler handler;
    private TrainingViewModelFactory analysisListener;

    private void resetMoveSelection() {
        refreshMoveState();
        // The screen is refreshed only when the stored position matches the board shown. Otherwise
        // nothing below runs.
        if (currentPosition != null && currentPosition.fen.equals(FenUtils.boardToFen(currentBoard, opening))) {
            refreshCurrentFen();
            if (finished) {
                return;
            }

            String openingMsg = ((CreateNewOpeningActivity) view).getResources().getString(R.string.creator_new_opening_instruction);
            if (opening.color == OpeningColor.BLACK) {
                openingMsg = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_as_black);
            }
            view.setOpeningHeader(opening.name, openingMsg);

            // The flag is set before the thread starts, so repeated refreshes do not start a
            // second pass over the comments while one is running.
            if (!isEngineReady) {
                isEngineReady = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder allComments = new StringBuilder("");

                        // A snapshot of positions is iterated, so changes to the list while this
                        // thread runs do not affect the loop.
                        for (PositionRecord record : ImmutableList.copyOf(positions)) {
                            String comm = record.comment;
                            if (comm != null) {
                                allComments.append(comm.trim()).append(" ");
                            }
                        }

                        engineName = allComments.toString();

                        com.google.firebase.ml.naturallanguage.a_2 languageIdentifier = com.google.firebase.ml.naturallanguage.a_2.a();
                        languageIdentifier.c().c(engineName).f(new J1.f_2() {
                            @Override
                            public void a(Object result) {
                                onLanguageIdentified((String) result);
                            }

                            public void onLanguageIdentified(String languageCode) {
                                view.setCommentLanguage(languageCode);
                                isEngineReady = true;
                            }
                        }).d(new J1.e_2() {
                            @Override
                            public void d(Exception e) {
                                // "und" is the language code for "undetermined". Clearing the flag
                                // lets a later refresh run the pass again.
                                view.setCommentLanguage("und");
                                isEngineReady = false;
                            }
                        });
                    }
                }).start();
            }

            updateCaptureCounts();

            if (currentPosition != null) {
                view.showPositionDetails(currentPosition.details);
            }

            String sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.options_whitemove);
            OpeningColor sideColor = OpeningColor.WHITE;

            if (currentBoard.currentPlayer().getAlliance() == Alliance.BLACK) {
                sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.options_blackmove);
                sideColor = OpeningColor.BLACK;
            }

            String playingWith;
            if (sideColor == opening.color) {
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_with_white);
            } else {
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.playing_with_black);
            }

            if (awaitingArrowStart || awaitingArrowEnd || awaitingHighlight) {
                sideToMove = ((CreateNewOpeningActivity) view).getResources().getString(R.string.arrow_engine_instruction);
                playingWith = ((CreateNewOpeningActivity) view).getResources().getString(R.string.arrow_instruction_prompt);
            }

            view.setInstructions(sideToMove, playingWith);

            // Only piece placement, side to move and castling rights form the ECO key. A position
            // therefore matches regardless of en passant square and move counters.
            String[] fenMoves = currentPosition.fen.split("\\s+");

            ArrayList<String> moveDetails = ecoOpenings.get(fenMoves[0] + " " + fenMoves[1] + " " + fenMoves[2]);

            String ecoCode = " -- ";
            String ecoName = "";
            if (moveDetails != null) {
                // Each ECO entry holds the code at index 0 and the name at index 1.
                ecoCode = " " + moveDetails.get(0) + " ";
                ecoName = moveDetails.get(1);
            }

            view.setEcoInfo(ecoCode, ecoName);

            // When the history holds only one position, the material stack is rebuilt from
            // scratch.
            if (fenHistory.size() == 1) {
                materialStack = createMaterialStack();
            }

            updateView();

            // The difference is added to whichever side has the lead. For example, lineCount2 5
            // against blackMaterialLead 3 appends "+2" to whiteCaptures. Equal values append
            // nothing.
            if (lineCount2 != blackMaterialLead) {
                String advantage;
                if (lineCount2 > blackMaterialLead) {
                    advantage = Integer.toString(lineCount2 - blackMaterialLead);
                    whiteCaptures.append("+").append(advantage);
                } else {
                    advantage = Integer.toString(blackMaterialLead - lineCount2);
                    blackCaptures.append("+").append(advantage);
                }
            }

            view.setCapturedPieces(whiteCaptures.toString(), blackCaptures.toString(), !boardFlipped);

            // -1 marks that no move is selected and no castling is shown. The check further down
            // reads these after refreshBoard and drawBoard.
            legalMoveCount = -1;
            castleFlags = -1;
            view.setTileHighlights(tileHighlights, -1, -1);
            refreshBoard();

            view.drawBoard(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, ImmutableList.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, -1);

            if (boardFlipped) {
                view.setBoardFlipped(true);
            } else {
                view.setBoardFlipped(false);
            }

            view.setEngineText(bestMoveText, blackEvaluation);

            if (legalMoveCount == -1) {
                view.hideMoveActions();
                view.hideMoveEditing();
                view.showAddMove();
                // With a single expected move there is nothing to order, so the priority controls
                // stay hidden.
                if (expectedMoves.size() == 1) {
                    view.hidePriorityControls();
                }
            } else {
                view.showMoveActions();
                view.showMoveEditing();
                view.hidePriorityControls();
            }

            // The root is the opening's own startFen when it has one, otherwise the standard
            // position. Back, first and reset are disabled at the root.
            String defaultPosition = FenUtils.boardToFen(Board.createStandardBoard(), opening);

            if (opening.startFen == null || opening.startFen.equals("")) {
                //no custom FEN for this opening - use default
            } else {
                defaultPosition = opening.startFen;
            }

            if (currentPosition != null) {
                if (currentPosition.fen.equals(defaultPosition)) {
                    view.disableBackNavigation();
                    view.disableFirstNavigation();
                    view.disableResetButton();
                } else {
                    view.enableBackNavigation();
                    view.enableFirstNavigation();
                    view.enableResetButton();
                }
            }

            // The engine runs only when it has been commanded to start. If it is already past OFF,
            // it is told that the position changed instead of being started again.
            if (engineCommand == EngineCommand.START) {
                if (engineState == EngineState.OFF) {
                    start();
                } else {
                    markChanged();
                }
            }
        }
    }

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

    /**
     * This is a shallow copy. The new map holds the same PositionRecord objects, so edits to a
     * record are seen through both maps.
     */
    private HashMap<String, PositionRecord> copyPositionMap(HashMap<String, PositionRecord> source) {
        HashMap<String, PositionRecord> target = new HashMap<String, PositionRecord>();
        for (Map.Entry<String, PositionRecord> record : source.entrySet()) {
            target.put(record.getKey(), record.getValue());
        }
        return target;
    }

    /**
     * The promotion piece is read from "=Q", "=R", "=B" or "=N" in the label, ignoring case, and
     * checked in that order. A label without one becomes an ordinary move.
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

    /**
     * Same as moveForCurrentBoard, but for any board. This lets the PGN export play moves on its
     * own board without touching currentBoard.
     */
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

    private void writePgn(PrintWriter writer) {

        ArrayDeque<String> tempFenHistory = new ArrayDeque<String>();
        HashMap<String, OpeningMove> subsequentMoves = new HashMap<String, OpeningMove>();
        HashMap<String, PositionRecord> tempPositions = copyPositionMap(positionsByFen);
        // Moves are removed from the temporary maps as they are written, so positionsByFen and
        // movesByFen are only read from.
        HashMap<String, HashSet<OpeningMove>> tempMoves = copySetMap(movesByFen);
        HashMap<String, OpeningMove> tempDanger = buildMoveByFenMap();

        boolean previous;

        Board previousBoard = Board.createStandardBoard();
        if (opening.startFen == null || opening.startFen.equals("")) {
            //no custom FEN for this opening - use default
        } else {
            previousBoard = FenUtils.fenToBoard(opening.startFen);
        }

        tempFenHistory.push(FenUtils.boardToFen(previousBoard, opening));

        // This records whether the root has White to move. It decides how every move number below
        // is formed.
        previous = previousBoard.currentPlayer().getAlliance() == Alliance.WHITE;

        StringBuilder moveLine = new StringBuilder("");
        moveLine.append("[Event \"Chess Openings Trainer\"]\r\n");
        moveLine.append("[Site \"https://store.example/apps/chess-openings-trainer\"]\r\n");
        // Unknown values use the PGN placeholders "????.??.??", "?" and "*".
        moveLine.append("[Date \"????.??.??\"]\r\n");
        moveLine.append("[Round \"?\"]\r\n");
        moveLine.append("[White \"?\"]\r\n");
        moveLine.append("[Black \"?\"]\r\n");
        moveLine.append("[Result \"*\"]\r\n");
        // SetUp and FEN tags are written only for a custom start that differs from the standard
        // position.
        if (opening.startFen != null && !opening.startFen.equals("") && !opening.startFen.equals(FenUtils.boardToFen(Board.createStandardBoard(), opening))) {
            moveLine.append("[SetUp \"1\"]\r\n");
            moveLine.append("[FEN \"").append(opening.startFen).append("\"]\r\n");
        }

        // The header lines already end in "\r\n". The extra "\r" plus println's line end add the
        // blank line that PGN requires between the tags and the moves.
        writer.println(moveLine.toString() + "\r");

        moveLine.setLength(0);

        int brackets = 0;


        while (true) {
            PositionRecord record = tempPositions.get(FenUtils.boardToFen(previousBoard, opening));
            HashSet<OpeningMove> currentMoves = tempMoves.get(FenUtils.boardToFen(previousBoard, opening));
            if (currentMoves == null) {
                currentMoves = new HashSet<OpeningMove>();
            }

            // Move text is flushed once it passes 100 characters. Progress is the number of moves
            // already consumed, which is totalCount minus the moves left in tempMoves, and it is
            // posted through mainHandler.
            if (moveLine.length() > 100) {
                writer.println(moveLine.toString().trim() + "\r");
                moveLine.setLength(0);

                final int[] lineCount = {totalCount - totalSetSize(tempMoves)};

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setExportProgress(lineCount[0]);
                    }
                });
            }

            // The export ends when the position has no record, or when it is back at the root with
            // no unwritten moves and no pending main-line move.
            if (record == null || (currentMoves.size() == 0 && tempFenHistory.size() == 1 && subsequentMoves.get(FenUtils.boardToFen(previousBoard, opening)) == null)) {
                //finished
                break;
            }


            while (true) {
                // The first move in sort order is the main line. It is written here, but the board
                // is not advanced. It is parked in subsequentMoves and played only after every
                // sibling variation below has been written.
                if (subsequentMoves.get(FenUtils.boardToFen(previousBoard, opening)) == null && currentMoves.size() > 0) {
                    //fill to end of sublist
                    ArrayList<OpeningMove> movesAtPos = new ArrayList<>(currentMoves);
                    // Moves with priorityOrder 0 count as unranked and sort after all ranked
                    // moves. Unranked moves sort by id, ranked ones by ascending priority. For
                    // example, priorities {2, 0, 1} sort as 1, 2, 0.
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

                    subsequentMoves.put(FenUtils.boardToFen(previousBoard, opening), nextMove);

                    currentMoves.remove(movesAtPos.get(0));
                    // The write-back uses record.fen as the key while lookups use
                    // boardToFen(previousBoard). Both must be the same string for a removed move
                    // to stay removed.
                    tempMoves.put(record.fen, currentMoves);

                    String moveName;
                    if (previous) {
                        //line starts with white to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            // tempFenHistory counts positions from the root, so when the root has
                            // White to move, White is to move at odd sizes: size 1 gives "1.",
                            // size 3 gives "2.". Black moves inside the main text get no number.
                            moveName = ((tempFenHistory.size() + 1) / 2) + ". " + nextMove.label;
                        } else {
                            moveName = nextMove.label;
                        }

                    } else {
                        //line starts with black to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            // When the root has Black to move, White is to move at even sizes:
                            // size 2 gives (2+2)/2 = "2.", size 4 gives "3.".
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

                    // The board is rebuilt from its FEN so that previousBoard stays at the
                    // branching position. The move is made only on the copy, to look up the
                    // comment of the position it leads to.
                    Board deepCopyPrevious = FenUtils.fenToBoard(FenUtils.boardToFen(previousBoard, opening));

                    Move m = moveForBoard(nextMove, deepCopyPrevious);

                    PositionRecord subRecord = tempPositions.get(FenUtils.boardToFen(deepCopyPrevious.currentPlayer().makeMove(m).getBoardAfterMove(), opening));

                    if (subRecord != null) {
                        if (subRecord.comment != null && !TextUtils.isEmpty(subRecord.comment.trim())) {
                            moveLine.append(" {").append(subRecord.comment.trim()).append("}");
                        }
                    }
                }

                // Each remaining sibling opens a "(" variation and is played at once. brackets
                // tracks how many variations are still open.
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
                    tempMoves.put(record.fen, currentMoves);

                    brackets++;
                    moveLine.append(" (");
                    OpeningMove nextMove = movesAtPos.get(0);
                    String moveName;
                    if (previous) {
                        //line starts with white to move

                        if (colorToMove(previousBoard) == OpeningColor.WHITE) {
                            moveName = ((tempFenHistory.size() + 1) / 2) + ". " + nextMove.label;
                        } else {
                            // A variation that opens on a Black move must repeat the move number
                            // as "N...". With White at the root, size 2 gives (2+1)/2 = "1...".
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
                                moveName = nextMove.label;
                            }

                        }
                    }

                    moveLine.append(moveName);

                    Move m = moveForBoard(nextMove, previousBoard);

                    previousBoard = previousBoard.currentPlayer().makeMove(m).getBoardAfterMove();

                    tempFenHistory.push(FenUtils.boardToFen(previousBoard, opening));

                    PositionRecord subRecord = tempPositions.get(FenUtils.boardToFen(previousBoard, opening));

                    if (subRecord != null) {
                        if (subRecord.comment != null && !TextUtils.isEmpty(subRecord.comment.trim())) {
                            moveLine.append(" {").append(subRecord.comment.trim()).append("}");
                        }
                    }

                    // stop the line where its position is also reached by a different move
                    OpeningMove mainLineMove = tempDanger.get(FenUtils.boardToFen(previousBoard, opening));
                    if (mainLineMove != null && mainLineMove.id != nextMove.id) {
                        if (brackets > 0) {
                            moveLine.append(")");
                            brackets--;
                        }
                        break;
                    }
                } else {
                    //there's one move forward from here
                    OpeningMove nextMove = subsequentMoves.get(FenUtils.boardToFen(previousBoard, opening));

                    // This is the main-line move parked above. It is removed before it is played,
                    // so it is written only once.
                    if (nextMove != null) {
                        subsequentMoves.remove(FenUtils.boardToFen(previousBoard, opening));
                        Move m = moveForBoard(nextMove, previousBoard);

                        previousBoard = previousBoard.currentPlayer().makeMove(m).getBoardAfterMove();

                        tempFenHistory.push(FenUtils.boardToFen(previousBoard, opening));

                        // stop the line where its position is also reached by a different move
                        OpeningMove mainLineMove = tempDanger.get(FenUtils.boardToFen(previousBoard, opening));
                        if (mainLineMove != null && mainLineMove.id != nextMove.id) {
                            if (brackets > 0) {
                                moveLine.append(")");
                                brackets--;
                            }
                            break;
                        }
                    }
                }

                // After a move the walk continues while the new position still has unwritten
                // moves. Otherwise it closes one open variation and stops.
                record = tempPositions.get(FenUtils.boardToFen(previousBoard, opening));
                currentMoves = tempMoves.get(FenUtils.boardToFen(previousBoard, opening));
                if (currentMoves == null) {
                    currentMoves = new HashSet<OpeningMove>();
                }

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
                tempFenHistory.pop();
                previousBoard = FenUtils.fenToBoard(tempFenHistory.peek());

                record = tempPositions.get(FenUtils.boardToFen(previousBoard, opening));
                currentMoves = tempMoves.get(FenUtils.boardToFen(previousBoard, opening));

                if (currentMoves == null) {
                    currentMoves = new HashSet<OpeningMove>();
                }

                //walk up until we find a point with more than one leaf
            } while (currentMoves.size() <= 0 && subsequentMoves.get(record.fen) == null && tempFenHistory.size() != 1);
        }

        // "*" is the PGN result for an unfinished game, matching the Result tag.
        moveLine.append(" *");

        moveLine.append("\r\n");

        writer.println(moveLine.toString().trim() + "\r");

        moveLine.setLength(0);
    }

    /**
     * This removes every circle on the square, and every arrow starting there, in any of the
     * colours G, Y or R. It then rebuilds the [%cal] and [%csl] commands and saves the comment.
     * For example, circles "Ge4,Rd5" with square "e4" first become ",Rd5" and then "Rd5". Arrows
     * that only end on the square are kept.
     */
    private void applyAnnotations(String square) {
        String circles = getCircleSquares();
        String arrows = getArrowSquares();
        String comment = combineComment(getCommentHeader(), getCommentFooter());
        circles = circles.replaceAll(",*\\s*" + "[GgYyRr]" + square, "").trim();
        circles = circles.replaceAll("^\\s*,*", "").trim();
        arrows = arrows.replaceAll(",*\\s*" + "[GgYyRr]" + square + "[abcdefgh]" + "[12345678]", "").trim();
        arrows = arrows.replaceAll("^\\s*,*", "").trim();
        String newCirclesPn = "";
        // An empty list leaves its command out of the comment entirely.
        if (!circles.equals("")) {
            newCirclesPn = "[%csl " + circles + "]";
        }
        String newArrowNp = "";
        if (!arrows.equals("")) {
            newArrowNp = "[%cal " + arrows + "]";
        }
        comment = comment.concat(newArrowNp).concat(newCirclesPn);
        comment = comment.trim();
        // The comment is saved before the refresh, so the redraw reads the updated annotations.
        currentPosition.comment = comment;
        repository.updatePosition(currentPosition);
        resetMoveSelection();
    }
}
