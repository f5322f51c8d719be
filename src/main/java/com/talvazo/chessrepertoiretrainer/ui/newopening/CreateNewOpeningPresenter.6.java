package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import app.pgn.FenUtils;
import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.google.common.collect.ImmutableList;

import model.ColorCode;
import model.MoveOccurrence;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import data.OpeningRepository;
import data.TrainingViewModelFactory;
import contract.BoardListener;
import contract.OpeningView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an opening by playing moves on the board, storing each new position and move and keeping
 * the move maps in step with the repository.
 */
public class CreateNewOpeningPresenter implements BoardListener {
    /**
     * UCI engine commands; isready carries its own newline, and the FEN prefix ends in a space so
     * a FEN can follow directly.
     */
    private static String CMD_IS_READY = "isready\n";
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    @Nullable
    private OpeningRepository repository;
    @Nullable
    private Opening opening;
    @Nullable
    private List openingLines;
    @Nullable
    private List extraLines;
    @Nullable
    private List positions;
    @Nullable
    private Board currentBoard;
    @Nullable
    private Board previousBoard;
    @Nullable
    private Tile selectedTile;
    @Nullable
    private Tile destinationMove;
    @Nullable
    private Piece lastMovedPiece;
    /**
     * Stack of FENs: push and peek work on the head, so the head is the current position and the
     * last element is the start.
     */
    private ArrayDeque fenHistory = new ArrayDeque();
    private ArrayDeque materialStack = new ArrayDeque();
    /**
     * Position id to FEN.
     */
    @Nullable
    private HashMap visitedFens;
    /**
     * FEN to position record.
     */
    @Nullable
    private HashMap positionsByFen;
    /**
     * FEN to the set of moves leaving that position.
     */
    @Nullable
    private HashMap movesByFen;
    private ArrayList analysisArrows = new ArrayList();
    @Nullable
    private ArrayList legalMoveTiles;
    @Nullable
    private ArrayList attackTiles;
    private ArrayList tileHighlights;
    private Boolean finished;
    private Boolean isOccurrenceOff;
    private int linesToImport;
    private Boolean busy;
    @Nullable
    private List addedMoves;
    @Nullable
    private List expectedMoves;
    @Nullable
    private PositionRecord currentPosition;
    @Nullable
    private String openingName;
    @Nullable
    private OpeningColor openingColor;
    private Boolean boardFlipped;
    private OpeningView view;
    private int moveIndex2;
    private int totalPositionCount;
    int engineLineCount;
    StringBuffer engineOutput;
    private String lastEngineLine;
    private int moveCounter;
    private boolean engineStarted;
    private Boolean engineReady;
    private String bestMoveText;
    private String blackEvaluation;
    /**
     * -1 means no square.
     */
    private int bestFromSquare;
    private int bestToSquare;
    private int nextMoveFrom;
    private int nextMoveTo;
    private int bestMoveScore;
    private TrainingViewModelFactory viewModelFactory;

    private int hashSizeMb;

    /**
     * Handlers are nested as opening, then positions, then moves, because grouping moves by FEN
     * needs the id-to-FEN map built from positions.
     */
    private synchronized void refreshBoard() {
        repository.refresh();
        repository.getOpening(this.openingName, this.openingColor).g((CreateNewOpeningActivity) view, new Observer() {
            @Override
            public void onChanged(Object value) {
                handleOpening((Opening) value);
            }

            private void handleOpening(@Nullable Opening loadedOpening) {
                if (loadedOpening == null) {
                    return;
                }

                opening = loadedOpening;

                // The first position record is written only while no current position is set.
                if (currentPosition == null) {

                    PositionRecord firstPosition = new PositionRecord();
                    // Create the first position record
                    firstPosition.openingId = opening.id;
                    // A null start FEN is treated as empty, and an empty or standard start pushes
                    // the FEN of a fresh standard board, so the history starts with the same
                    // string either way.
                    if (opening.startFen == null) {
                        opening.startFen = "";
                    }
                    // The start FEN is pushed only into an empty history, so a refresh keeps the
                    // moves already played.
                    if (fenHistory.size() == 0) {
                        if (opening.startFen.equals("") || opening.startFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening))) {
                            fenHistory.push(FenUtils.toFen(Board.createStandardBoard(), opening));
                        } else {
                            fenHistory.push(opening.startFen);
                        }
                    }
                    currentBoard = FenUtils.fromFen((String) fenHistory.peek());
                    // Material tracking restarts when it is empty or when only the start position
                    // is in the history.
                    if (materialStack.size() == 0 || fenHistory.size() == 1) {
                        materialStack = createMaterialStack();
                    }
                    firstPosition.fen = (String) fenHistory.peek();
                    firstPosition.comment = null;
                    firstPosition.trainedCount = 0;
                    firstPosition.failedCount = 0;
                    // Ranked openings (rankLevel > 0) start with an empty annotation; unranked
                    // ones with null.
                    if (opening.rankLevel > 0) {
                        firstPosition.annotation = "";
                    } else {
                        firstPosition.annotation = null;
                    }
                    repository.insertPosition(firstPosition);
                }

                if (openingLines == null) {
                    openingLines = new ArrayList();
                }

                if (extraLines == null) {
                    extraLines = new ArrayList();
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

                if (addedMoves == null) {
                    addedMoves = new ArrayList();
                }

                if (expectedMoves == null) {
                    expectedMoves = new ArrayList();
                }

                if (movesByFen == null) {
                    movesByFen = new HashMap();
                }

                if (tileHighlights == null) {
                    tileHighlights = new ArrayList();
                }

                repository.getPositions(opening.id).g((CreateNewOpeningActivity) view, new Observer() {
                    @Override
                    public void onChanged(Object value) {
                        handlePositions((List) value);
                    }

                    private void handlePositions(List payload) {
                        positions = payload;
                        visitedFens.clear();
                        // Iterates over an ImmutableList copy, which throws on null elements, so
                        // positions must hold no nulls.
                        Iterator iterator = ImmutableList.copyOf(positions).iterator();
                        while (iterator.hasNext()) {
                            PositionRecord pos = (PositionRecord) iterator.next();
                            visitedFens.put(pos.id, pos.fen);
                            positionsByFen.put(pos.fen, pos);
                        }
                        // Progress is addedMoves.size() - (totalPositionCount - positions.size());
                        // with 40 added, 50 expected and 45 loaded it shows 35.
                        view.setProgress((addedMoves.size()) - (totalPositionCount - positions.size()));

                        // Extra lines are written only once every expected position has loaded; a
                        // totalPositionCount of 0 means no import is waiting.
                        if (totalPositionCount > 0 && positions.size() >= totalPositionCount) {
                            // Pending extra lines reuse the progress bar to count their own
                            // inserts.
                            if (extraLines.size() > 0) {
                                view.setProgressMessage(((CreateNewOpeningActivity) view).getString(R.string.location_updating_ranks));
                                view.setProgressMax(extraLines.size());
                                view.setProgress(0);
                            } else {
                                // Import done with nothing extra to write: hide progress, let
                                // touches through again and drop the extra lines.
                                view.showProgress(false);
                                ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                busy = true;
                                extraLines.clear();
                            }
                            iterator = extraLines.iterator();
                            while (iterator.hasNext()) {
                                OpeningMove extraLine = (OpeningMove) iterator.next();
                                Iterator iterator2 = positions.iterator();
                                while (iterator2.hasNext()) {
                                    PositionRecord extraPosition = (PositionRecord) iterator2.next();
                                    // Negative ids point into the positions that were added before they got a real id
                                    if (extraLine.positionId < 0) {
                                        // A negative positionId n refers to addedMoves at index
                                        // -(n + 1), so -1 is entry 0 and -3 is entry 2; the id is
                                        // swapped for the real one once a loaded position has the
                                        // same FEN.
                                        if (extraPosition.fen.equals(((PositionRecord) addedMoves.get((int) -(extraLine.positionId + 1))).fen)) {
                                            extraLine.positionId = extraPosition.id;
                                        }
                                    }
                                }
                            }
                            List batch = new ArrayList();
                            iterator = extraLines.iterator();
                            while (iterator.hasNext()) {
                                OpeningMove line = (OpeningMove) iterator.next();
                                batch.add(line);
                                // Moves are written 100 at a time, and the rest go in the single
                                // insert after the loop; with no extra lines that insert gets an
                                // empty array.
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
                            addedMoves.clear();
                        }
                        resetMoveSelection();

                        repository.getMoves(opening.id).m((CreateNewOpeningActivity) view);
                        repository.getMoves(opening.id).g((CreateNewOpeningActivity) view, new Observer() {
                            @Override
                            public void onChanged(Object value) {
                                handleLines((List) value);
                            }

                            private void handleLines(List payload) {
                                openingLines = payload;
                                movesByFen.clear();
                                Iterator iterator = ImmutableList.copyOf(openingLines).iterator();
                                while (iterator.hasNext()) {
                                    OpeningMove line = (OpeningMove) iterator.next();

                                    String movesListFen = null;

                                    // visitedFens is filled by the positions handler, so a move
                                    // whose position id is not yet known is left out of
                                    // movesByFen.
                                    if (visitedFens != null)
                                        movesListFen = (String) visitedFens.get(line.positionId);
                                    if (movesListFen != null) {
                                        // movesByFen groups moves by the FEN they start from; put
                                        // stores a newly created set and puts an existing one
                                        // back.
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
                                // Same form for moves: with 30 extra lines, moveIndex2 of 60 and
                                // 55 loaded it shows 25.
                                view.setProgress((extraLines.size()) - (moveIndex2 - openingLines.size()));

                                // Once all expected moves are loaded, the counters go back to 0
                                // and the board takes touches again.
                                if (moveIndex2 >= openingLines.size()) {
                                    totalPositionCount = 0;
                                    moveIndex2 = 0;
                                    view.showProgress(false);
                                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    busy = true;
                                    extraLines.clear();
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

    private void showErrorDialog(String headerMessage, String bodyMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogCustom);
        builder.p(headerMessage);

        TextView dialogMessage = new TextView((CreateNewOpeningActivity) view);
        dialogMessage.setText(bodyMessage);
        LinearLayout layout = new LinearLayout((CreateNewOpeningActivity) view);
        dialogMessage.setTextAppearance((CreateNewOpeningActivity) view, android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams dialogParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 24 dp in pixels: density 2.0 gives 48 px, and 1.5 gives 36.
        int dps = 24;
        final float scale = ((CreateNewOpeningActivity) view).getResources().getDisplayMetrics().density;
        int pixels = (int) (dps * scale);

        dialogParams.setMargins(pixels, pixels, pixels, pixels);
        layout.addView(dialogMessage);
        dialogMessage.setLayoutParams(dialogParams);
        builder.q(layout);

        builder.k(R.string.mcv_action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.d(false);
        AlertDialog alert = builder.a();

        alert.show();
    }

    private void showTimeLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AlertDialogCustom);

        TextView dialogMessage = new TextView((CreateNewOpeningActivity) view);
        // The count is multiplied by 1000 before formatting, so 5 shows as "5000".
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
        builder.q(layout);

        builder.k(R.string.mcv_action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.d(false);
        AlertDialog alert = builder.a();

        alert.show();
    }

    // Select the tile touched by the user and collect the legal destinations of its piece
    private void selectTile(int tileNum) {
        attackTiles.clear();
        legalMoveTiles.clear();
        destinationMove = null;
        selectedTile = currentBoard.getTile(tileNum);
        lastMovedPiece = selectedTile.getPiece();
        // the piece must belong to the side to move
        if (lastMovedPiece != null && lastMovedPiece.getPieceAlliance() == currentBoard.currentPlayer().getAlliance()) {
            // for selected piece get the legal moves
            legalMoveTiles.add(tileNum);
            Iterator iterator2 = currentBoard.currentPlayer().getLegalMoves().iterator();
            while (iterator2.hasNext()) {
                Move move = (Move) iterator2.next();
                if (move.getCurrentCoordinate() == selectedTile.getTileCoordinate()) {
                    // Only moves whose transition reports done are offered as destinations.
                    MoveTransition transition = currentBoard.currentPlayer().makeMove(move);
                    if (transition.getMoveStatus().isDone())
                        attackTiles.add(move.getDestinationCoordinate());
                }
            }
        } else {
            // A touch on an empty tile clears the selection silently; an opposing piece also shows
            // a message.
            selectedTile = null;
            if (lastMovedPiece != null)
                view.showWrongSideMessage(currentBoard.currentPlayer().getAlliance());
        }
    }

    private void applyMove(Move move, MoveTransition transition, int playersTurn, Boolean isStartingPosition) {
        // A move is recorded only while the current record's FEN matches the board; otherwise
        // nothing happens.
        if (currentPosition != null && currentPosition.fen.equals(FenUtils.toFen(currentBoard, opening))) {
            // "--" and -1 mean no engine suggestion for the new position.
            bestMoveText = "--";
            blackEvaluation = "--";
            bestFromSquare = -1;
            bestToSquare = -1;
            nextMoveFrom = -1;
            nextMoveTo = -1;
            recordMoveMaterial(move);
            previousBoard = currentBoard;
            currentBoard = transition.getResultBoard();
            // save and push new position FEN
            fenHistory.push(FenUtils.toFen(currentBoard, opening));
            // draw board
            view.drawBoard();
            view.updateMoveList();
            view.updateComments();
            // new move record
            OpeningMove newMove = new OpeningMove();
            newMove.openingId = opening.id;
            newMove.positionId = currentPosition.id;
            newMove.tileCoordinateSource = move.getCurrentCoordinate();
            newMove.tileCoordinateDestination = move.getDestinationCoordinate();
            newMove.label = move.toString();
            newMove.occurrence = MoveOccurrence.NORMAL.getValue();
            // currentPosition stays null unless the new FEN is already among the loaded positions;
            // a null value leads to the insert below.
            currentPosition = null;
            // look for the move among the expected ones
            Boolean foundMove = false;
            OpeningMove copyOfSuggestedMove = newMove;
            Iterator iterator2 = ImmutableList.copyOf(expectedMoves).iterator();
            while (true) {
                if (iterator2.hasNext()) {
                    OpeningMove suggestedMove = (OpeningMove) iterator2.next();
                    // A move counts as expected only if source, destination and piece type all
                    // match.
                    if ((suggestedMove.tileCoordinateSource == newMove.tileCoordinateSource) &&
                            (suggestedMove.tileCoordinateDestination == newMove.tileCoordinateDestination)) {
                        if (pieceTypeOf(suggestedMove) == pieceTypeOf(newMove)) {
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
            if (playersTurn == ColorCode.toSideCode(opening.color)) {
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
            newPosition.fen = FenUtils.toFen(currentBoard, opening);
            newPosition.comment = null;
            newPosition.trainedCount = 0;
            newPosition.failedCount = 0;
            // fenHistory holds the start FEN, so after White's first move the size is 2, giving (2
            // + 1) / 2 = 1, and after Black's reply it is 3, giving 2.
            newPosition.moveNumber = (fenHistory.size() + 1) / 2;  // move number, dropping the remainder
            newPosition.reviewLevel = 0;
            selectedTile = null;
            destinationMove = null;
            legalMoveTiles.clear();
            attackTiles.clear();
            // See if position record exist already
            Boolean newPositionExist = false;
            Iterator iterator3 = ImmutableList.copyOf(positions).iterator();
            while (true) {
                if (iterator3.hasNext()) {
                    existingPosition = (PositionRecord) iterator3.next();
                    if (newPosition.fen.equals(existingPosition.fen)) {
                        newPositionExist = true;
                        // Reaching a known position by an unexpected move in a ranked opening
                        // rebuilds its annotation from the board before the move.
                        if (opening.rankLevel > 0 && !foundMove) {
                            existingPosition.annotation = buildMoveAnnotation(existingPosition, previousBoard);
                            repository.updatePosition(existingPosition);
                            currentPosition = existingPosition;
                            newPosition = existingPosition;
                        } else {
                            currentPosition = existingPosition;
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
                if (!newPositionExist) {
                    if (opening.rankLevel > 0) {
                        newPosition.annotation = buildMoveAnnotation(newPosition, previousBoard);
                    } else {
                        newPosition.annotation = null;
                    }
                    repository.insertPosition(newPosition);
                }
            }
        }
    }

    // Play the move sound, then promote or apply the move
    private void makeMove(Move move, MoveTransition transition) {
        int turn = currentSideCode();

        // default move sound
        int sound = R.raw.pieces_moving_154292_;
        // Capture sound when the destination is occupied.
        if (currentBoard.getTile(move.getDestinationCoordinate()).isTileOccupied())
            sound = R.raw.pieces_taking_155672_;

        // an en passant capture lands on an empty tile but still takes a piece
        Piece enPassantPawn = currentBoard.getEnPassantPawn();
        // An en passant capture lands on the empty square one rank (8 tiles) behind the pawn that
        // may be taken, so that square also gets the capture sound.
        if (enPassantPawn != null &&
                currentBoard.getEnPassantPawn().getPiecePosition() + (currentBoard.getEnPassantPawn().getPieceAlliance().getOppositeDirection() * 8) == move.getDestinationCoordinate())
            sound = R.raw.pieces_taking_155672_;

        MoveSoundTask moveSoundTask = new MoveSoundTask();
        // The sound plays on an AsyncTask background thread, not on the caller.
        moveSoundTask.execute(sound);

        Boolean isStartingPosition = false;

        // The move counts as from the starting position if either the current board or the board
        // before its last transition is the standard one.
        if (Board.createStandardBoard().toString().equals(currentBoard.toString()))
            isStartingPosition = true;

        Board previousTransitionBoard = currentBoard.getTransitionMove().getBoard();
        if (previousTransitionBoard != null) {
            if (Board.createStandardBoard().toString().equals(previousTransitionBoard.toString()))
                isStartingPosition = true;
        }

        // Promotions go through the dialog, which gets the same turn and start flag.
        if (move.isPawnPromotionMove()) {
            showPromotionDialog(move, turn, isStartingPosition);
        } else {
            applyMove(move, transition, turn, isStartingPosition);
        }
    }

    // Walks the line that starts with the given move and returns
    // [ids of positions only on this line, ids of moves on it, positions shared with other lines by FEN]
    private ArrayList collectBranch(OpeningMove startMove) {
        ArrayDeque fenStack = new ArrayDeque();
        HashSet positionIds = new HashSet();
        HashMap sharedPositions = new HashMap();
        HashSet moveIds = new HashSet();
        HashMap positionsCopy = copyPositionsMap(positionsByFen);
        HashMap movesCopy = copyMovesMap(movesByFen);
        // The walk starts from a board rebuilt from the current FEN.
        Board startBoard = FenUtils.fromFen(FenUtils.toFen(currentBoard, opening));
        ArrayList result = new ArrayList();
        Move firstMove = findMove(startMove, startBoard);
        Board board = startBoard.currentPlayer().makeMove(firstMove).getResultBoard();
        PositionRecord position = (PositionRecord) positionsCopy.get(FenUtils.toFen(board, opening));
        HashSet nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(board, opening));
        if (nextMoves == null) {
            nextMoves = new HashSet();
        }
        if (position != null) {
            // If the first position reached is also reached elsewhere, the line owns nothing: only
            // that shared position is annotated and returned.
            if (countOccurrences(position) > 1) {
                position.annotation = buildLineAnnotation(position, startBoard);
                sharedPositions.put(position.fen, position);
                result.add(positionIds);
                result.add(moveIds);
                result.add(sharedPositions);
                return result;
            }
            positionIds.add(position.id);
        }
        // the reply of the repertoire side belongs to the same line
        if (nextMoves.size() > 0 && colorToMove(board) == opening.color) {
            Move reply = findMove((OpeningMove) new ArrayList(nextMoves).get(0), board);
            MoveTransition replyTransition = board.currentPlayer().makeMove(reply);
            moveIds.add(((OpeningMove) new ArrayList(nextMoves).get(0)).id);
            Board replyBoard = replyTransition.getResultBoard();
            position = (PositionRecord) positionsCopy.get(FenUtils.toFen(replyBoard, opening));
            nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(replyBoard, opening));
            if (nextMoves == null) {
                nextMoves = new HashSet();
            }
            if (position != null) {
                if (countOccurrences(position) > 1) {
                    position.annotation = buildLineAnnotation(position, board);
                    sharedPositions.put(position.fen, position);
                    result.add(positionIds);
                    result.add(moveIds);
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
        // The walk goes on while a known position is reached and either moves remain or the stack
        // is deeper than the root FEN.
        while (position != null && (nextMoves.size() != 0 || fenStack.size() != 1)) {
            while (true) {
                OpeningMove nextMove = (OpeningMove) new ArrayList(nextMoves).get(0);
                // Each move taken is removed from movesCopy, so backtracking never follows it
                // again.
                nextMoves.remove(nextMove);
                movesCopy.put(position.fen, nextMoves);
                moveIds.add(nextMove.id);
                Move step = findMove(nextMove, board);
                Board nextBoard = board.currentPlayer().makeMove(step).getResultBoard();
                fenStack.push(FenUtils.toFen(nextBoard, opening));
                position = (PositionRecord) positionsCopy.get(FenUtils.toFen(nextBoard, opening));
                if (position != null) {
                    nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(nextBoard, opening));
                    if (nextMoves == null) {
                        nextMoves = new HashSet();
                    }
                    // A position reached only once belongs to this line alone and is walked
                    // deeper; a shared one is annotated and recorded but not entered.
                    if (countOccurrences(position) <= 1) {
                        positionIds.add(position.id);
                        if (nextMoves.size() != 0) {
                            board = nextBoard;
                            continue;
                        }
                    } else {
                        position.annotation = buildLineAnnotation(position, board);
                        sharedPositions.put(position.fen, position);
                    }
                }
                // step back until a position with moves left is found
                do {
                    fenStack.pop();
                    board = FenUtils.fromFen((String) fenStack.peek());
                    position = (PositionRecord) positionsCopy.get(FenUtils.toFen(board, opening));
                    nextMoves = (HashSet) movesCopy.get(FenUtils.toFen(board, opening));
                    if (nextMoves == null) {
                        nextMoves = new HashSet();
                    }
                } while (fenStack.size() != 1 && nextMoves.size() <= 0);
                break;
            }
        }
        result.add(positionIds);
        result.add(moveIds);
        result.add(sharedPositions);
        return result;
    }

    public static String getAppLabel(Context pContext) {

        ApplicationInfo lApplicationInfo = pContext.getApplicationInfo();

        final int lStringId = lApplicationInfo.labelRes;

        // labelRes 0 means the label has no resource id, so the non-localized label is used.
        return lStringId == 0 ? lApplicationInfo.nonLocalizedLabel.toString() : pContext.getString(lStringId);

    }

    private String extractCalArrows() {
        String calArrows = "";

        if (currentPosition != null) {
            // Matches the first [%cal ...] tag with any letter case, up to the nearest closing
            // bracket; the result is "" when there is none or no current position.
            Pattern calPattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
            // A null comment is replaced on the record itself, not only for this match.
            if (currentPosition.comment == null) {
                currentPosition.comment = "";
            }
            Matcher calMatcher = calPattern.matcher(currentPosition.comment);
            while (calMatcher.find()) {
                calArrows = calMatcher.group();
                break;
            }
        }
        return calArrows;
    }

    private String extractCalTargets() {
        String calArrows = "";

        if (currentPosition != null) {
            // Group 1 is the text inside the tag, after the spaces that follow "cal".
            Pattern calPattern = Pattern.compile(".*\\[%[Cc][Aa][Ll]\\s+(.*?)\\].*");
            if (currentPosition.comment == null) {
                currentPosition.comment = "";
            }
            Matcher calMatcher = calPattern.matcher(currentPosition.comment);
            while (calMatcher.find()) {
                calArrows = calMatcher.group(1);
                break;
            }
        }
        return calArrows;
    }

    @NonNull
    private String stripAnnotations(String calTargets, String calArrows) {
        String comment = "";

        if (currentPosition != null) {
            if (currentPosition.comment == null) {
                currentPosition.comment = "";
            }
            // Both strings are removed wherever they occur and the rest is trimmed; the result is
            // "" when there is no current position.
            comment = currentPosition.comment.replace(calTargets, "").replace(calArrows, "").trim();
        }

        return comment;
    }

    private class MoveSoundTask extends AsyncTask<Integer, Void, Void> {

        protected Void playSound(Integer... sound) {
            // With sound off the player still runs, at volume 0.
            float volume = 0.0f;
            if (isSoundOn) {
                volume = 1.0f;
            }

            // The previous player is released before the field is replaced.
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
}
