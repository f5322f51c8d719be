package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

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

import com.google.common.base.CharMatcher;

import contract.OpeningPresenter;
import contract.OpeningView;
import app.pgn.FenUtils;
import model.MoveOccurrence;
import model.Opening;
import model.OpeningMove;
import model.PositionRecord;
import playservices.PlayServicesChecker;
import repository.OpeningRepository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Presenter of the create-new-opening screen: FEN validation, the dialogs for
 * deleting, reordering, classifying, replacing and promoting opening moves,
 * and the reset of the engine state.
 */
public class CreateNewOpeningPresenter implements OpeningPresenter {

    // ── Dependencies ─────────────────────────────────────────────────────────
    private String            openingName;
    private OpeningView       view;
    private OpeningRepository repository;

    // ── Chess state ───────────────────────────────────────────────────────────
    private Opening     opening;
    private Board       currentBoard;
    private String      startFen;
    private List        expectedMoves;
    private List        addedMoves;
    private List        extraLines;

    // ── Selection / drawing ───────────────────────────────────────────────────
    private Tile                selectedTile;
    private Tile                destinationMove;
    private ArrayList           legalMoveTiles;
    private ArrayList           attackTiles;
    private ArrayList           analysisArrows   = new ArrayList<>();
    private ArrayList           analysisMoves    = new ArrayList<>();
    private ArrayList           analysisLines    = new ArrayList<>();
    private ArrayDeque          materialStack    = new ArrayDeque<>();
    private Boolean             boardFlipped;
    Boolean                     changed;
    private boolean             analysing;
    StringBuffer blackCaptures;
    int blackMaterialLead;
    int lineCount2;

    // ── Engine state ──────────────────────────────────────────────────────────
    private String    engineName;
    private EngineState engineState;
    private String    bestMoveText;
    private int       bestFromSquare;
    private int       bestToSquare;
    private int       nextMoveFrom;
    private int       nextMoveTo;
    private String    bestLine;
    private int       bestDepth;
    private int       bestScore;
    private String    blackEvaluation;
    private String    lastMoveSource;
    private int       lastPriority;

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
        OFF;
    }

    /**
     * Validates a FEN string and returns "OK" or an error message string.
     */
    private String validateFen(String fen) {
        // castle records the last castling letter accepted, in the order K=0, Q=1, k=2, q=3; -1
        // means none yet.
        int castle = -1;
        // rank counts down from 7 as each '/' is read, and file counts the squares filled in the
        // current rank; a complete placement ends at rank 0, file 8.
        int rank = 7;
        int i = 0;
        int file = 0;
        // Stops at the first space, leaving i on it, or at the end of the string when no further
        // fields follow.
        for (; i < fen.length() && fen.charAt(i) != ' '; i++) {
            char c = fen.charAt(i);
            if (c == '/') {
                // A '/' is accepted only after exactly eight squares; otherwise the message names
                // the rank, 1-based.
                if (file == 8) { rank--; file = 0; }
                else return String.format(((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                        + ((CreateNewOpeningActivity) view).getResources().getString(2131755139), Integer.toString(rank + 1));
            } else if (c >= '1' && c <= '8') {
                int skip = c - '0';
                // A digit may not carry the rank past eight squares: with file 6, "2" is accepted
                // and "3" is not.
                if (file + skip <= 8) { for (int j = 0; j < skip; j++) file++; }
                else return String.format(((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                        + ((CreateNewOpeningActivity) view).getResources().getString(2131755139), Integer.toString(rank + 1));
            } else if ("rnbqkpRNBQKP".indexOf(c) != -1) { file++; }
            else return String.format(((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755201), Integer.toString(rank + 1), c);
        }
        // Exactly eight ranks with the last one full: "8/8/8/8/8/8/8/8" leaves rank 0 and file 8,
        // while seven ranks leave rank 1.
        if (!(rank == 0 && file == 8)) return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                + ((CreateNewOpeningActivity) view).getResources().getString(2131755240);
        int colorPos = i + 1;
        // The side field is checked only when a space and at least one more character follow; i
        // then moves past the colour letter to where the next space is expected.
        if (colorPos < fen.length() && fen.charAt(i) == ' ') {
            if ("wb".indexOf(fen.charAt(colorPos)) == -1)
                return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                        + ((CreateNewOpeningActivity) view).getResources().getString(2131755320);
            i += 2;
        }
        int castlingPos = i + 1;
        if (castlingPos < fen.length() && fen.charAt(i) == ' ') {
            if (fen.charAt(castlingPos) != '-') {
                while (castlingPos < fen.length() && fen.charAt(castlingPos) != ' ') {
                    char c = fen.charAt(castlingPos);
                    // Letters must come in the order K, Q, k, q. Each of Q, k and q is accepted
                    // only while no later letter has been seen, so "kQ" and "QQ" are rejected. Any
                    // other character, including '-' after a letter, ends validation with an
                    // error.
                    if      (c == 'K') castle = 0;
                    else if (c == 'Q' && castle < 1) castle = 1;
                    else if (c == 'k' && castle < 2) castle = 2;
                    else if (c == 'q' && castle < 3) castle = 3;
                    else return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                            + ((CreateNewOpeningActivity) view).getResources().getString(2131755199);
                    castlingPos++;
                }
            } else castlingPos = i + 2;
            // castlingPos now sits where the space after the castling field, or after "-", is
            // expected.
            int epPos = castlingPos + 1;
            if (epPos < fen.length() && fen.charAt(castlingPos) == ' ') {
                if (fen.charAt(epPos) != '-') {
                    // The square is the two characters after the space, e.g. "e3"; it is checked
                    // only when another character follows it.
                    int epEnd = castlingPos + 3;
                    if (epEnd < fen.length()) {
                        int ep = BoardUtils.getCoordinateAtPosition(fen.substring(epPos, epEnd));
                        // Only board indices 16 to 23 and 40 to 47 pass, two eight-square rows as
                        // numbered by BoardUtils; any other square is rejected.
                        if (!((ep >= 16 && ep <= 23) || (ep >= 40 && ep <= 47)))
                            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755200);
                        epPos = epEnd;
                    }
                } else epPos = castlingPos + 2;
                int clockPos = epPos + 1;
                // The halfmove clock is skipped without checking its characters; a space and at
                // least one more character must follow it for the fullmove field.
                if (clockPos < fen.length() && fen.charAt(epPos) == ' ') {
                    while (clockPos < fen.length() && fen.charAt(clockPos) != ' ') clockPos++;
                    if (clockPos + 1 < fen.length() && fen.charAt(clockPos) == ' ') {
                        // fields[0] is the placement field; trimming first keeps index 0 from
                        // being empty.
                        String[] fields = fen.trim().split("\\s+");
                        // King counts are checked before a Board is built, so the check tests
                        // below only see positions with one king per side.
                        if (CharMatcher.is('k').countIn(fields[0]) != 1)
                            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755214);
                        if (CharMatcher.is('K').countIn(fields[0]) != 1)
                            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755215);
                        Board board = FenUtils.boardFromFen(fen);
                        // The side not to move must not be in check: with black to move, a white
                        // king in check is rejected, and the reverse with white to move.
                        if (board.currentPlayer() == board.blackPlayer() && board.whitePlayer().isInCheck())
                            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755399);
                        if (board.currentPlayer() == board.whitePlayer() && board.blackPlayer().isInCheck())
                            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755068);
                        // Callers compare the result with the literal "OK". Every failure starts
                        // with the same prefix resource, followed by a message for the failing
                        // field when there is one.
                        return "OK";
                    }
                    // The fullmove field is absent, so only the prefix is returned.
                    return ((CreateNewOpeningActivity) view).getResources().getString(2131755213);
                }
                // Nothing follows the en passant field.
                return ((CreateNewOpeningActivity) view).getResources().getString(2131755213);
            }
            // Nothing follows the castling field.
            return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                    + ((CreateNewOpeningActivity) view).getResources().getString(2131755238);
        }
        // No castling field follows the side to move.
        return ((CreateNewOpeningActivity) view).getResources().getString(2131755213)
                + ((CreateNewOpeningActivity) view).getResources().getString(2131755237);
    }

    /**
     * Checks whether Google Play Services is available on this device and shows
     * an error dialog when it is not.
     */
    private boolean isEngineAvailable() {
        PlayServicesChecker psc = PlayServicesChecker.getInstance();
        int errorCode = psc.checkAvailability((CreateNewOpeningActivity) view);
        // Any non-zero availability code counts as unavailable. The two messages differ only in
        // whether the checker reports the error as one the user can resolve.
        if (errorCode != 0) {
            if (psc.isUserResolvableError(errorCode))
                showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(2131755186),
                        ((CreateNewOpeningActivity) view).getResources().getString(2131755187));
            else
                showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(2131755186),
                        ((CreateNewOpeningActivity) view).getResources().getString(2131755188));
            return false;
        }
        return true;
    }

    /**
     * Clears the engine analysis results, sets the engine state to power-on and
     * launches the engine.
     */
    private void resetState() {
        // -1 marks no square for the best and next move squares, and "--" is shown until the
        // engine reports.
        bestLine        = null;
        bestDepth       = 0;
        bestMoveText    = "--";
        blackEvaluation = "--";
        bestFromSquare  = -1;
        bestToSquare    = -1;
        bestScore       = 0;
        lastMoveSource  = null;
        lastPriority    = 0;
        nextMoveFrom    = -1;
        nextMoveTo      = -1;
        // The state is set before the thread starts, so the new thread begins from
        // POWER_ON_INITIATED.
        engineState     = EngineState.POWER_ON_INITIATED;
        launchEngineThread();
    }

    /**
     * Returns the position's labels without the label of the given board,
     * an empty string when the position has no labels, or null when the
     * opening has no moves.
     */
    private String buildLabelWithoutMove(PositionRecord previousPos, Board previousBoard) {
        // The board's label has its whitespace turned into underscores so it can equal one
        // whitespace-separated chunk of the position's labels.
        String moveText = FenUtils.labelFor(previousBoard, opening);
        moveText = moveText.replaceAll("\\s+", "_");
        StringBuilder updatedLabel = new StringBuilder("");
        if (opening.moveCount > 0) {
            if (previousPos.labels != null && previousPos.labels.length() > 0) {
                String[] labelChunks = previousPos.labels.split("\\s+");
                for (int i = 0; i < labelChunks.length; i++) {
                    // Every chunk equal to the label is dropped, duplicates included: labels "a
                    // b_c a" with label "a" give "b_c".
                    if (!labelChunks[i].equals(moveText)) {
                        updatedLabel.append(labelChunks[i]).append(" ");
                    }
                }
                // trim drops the space appended after the last kept chunk; when every chunk
                // matched, the result is "".
                return updatedLabel.toString().trim();
            }
            return "";
        }
        // null is returned whenever the opening has no moves, even when the position has labels.
        return null;
    }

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
                2131820794);
        builder.o(2131755122);
        builder.k(2131755405, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opening.moveCount > 0) {
                    // collectLinkedRecords returns three collections: index 0 a HashSet of move
                    // ids, index 1 a HashSet of position ids, index 2 a HashMap whose values are
                    // the positions to update.
                    ArrayList chains = new ArrayList<>();
                    chains = collectLinkedRecords(move);
                    Long[] moveChain = new Long[((HashSet) chains.get(0)).size()];
                    Iterator it = ((HashSet) chains.get(0)).iterator();
                    // The repository takes arrays, so each set is copied out; HashSet iteration
                    // order is unspecified, so the arrays come in no particular order.
                    for (int i = 0; i < moveChain.length; i++) moveChain[i] = (Long) it.next();
                    // Linked moves are deleted first, then their positions, then the remaining
                    // positions are updated, and the chosen move itself is deleted last.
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
                // Runs whether or not the opening has moves.
                repository.deleteMove(move);
                dialog.dismiss();
            }
        });
        builder.i(2131755283, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.d(false);
        AlertDialog popup = builder.a();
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
                2131820794);
        builder.p(((CreateNewOpeningActivity) view).getResources().getString(2131755076,
                from+1, to+1));
        builder.k(2131755405, new DialogInterface.OnClickListener() {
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
                    // Moving from 1 to 3 in a list of five gives priorities 1, 4, 2, 3, 5.
                    for (int k = from + 1; k <= to; k++) {
                        ((OpeningMove) expectedMoves.get(k)).priorityOrder = k;
                    }
                }
                // update
                OpeningMove[] moves = new OpeningMove[expectedMoves.size()];
                // Fresh objects carry only these seven fields to updateMoves; any other
                // OpeningMove field keeps its default in what is passed.
                for (int j = 0; j < expectedMoves.size(); j++) {
                    moves[j] = new OpeningMove();
                    moves[j].positionId = ((OpeningMove) expectedMoves.get(j)).positionId;
                    moves[j].openingId = ((OpeningMove) expectedMoves.get(j)).openingId;
                    moves[j].label = ((OpeningMove) expectedMoves.get(j)).label;
                    moves[j].occurrence = ((OpeningMove) expectedMoves.get(j)).occurrence;
                    moves[j].priorityOrder = ((OpeningMove) expectedMoves.get(j)).priorityOrder;
                    moves[j].tileCoordinateDestination = ((OpeningMove) expectedMoves.get(j)).tileCoordinateDestination;
                    moves[j].tileCoordinateSource = ((OpeningMove) expectedMoves.get(j)).tileCoordinateSource;
                }
                repository.updateMoves(moves);
                resetMoveSelection();
                dialog.dismiss();
            }
        });
        builder.i(2131755283, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
        });
        builder.d(false);
        AlertDialog popup = builder.a();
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
                2131820794);
        builder.o(2131755364);
        final CharSequence[] items = new CharSequence[3];
        items[0] = ((CreateNewOpeningActivity) view).getResources().getString(2131755228);
        items[1] = ((CreateNewOpeningActivity) view).getResources().getString(2131755286);
        items[2] = ((CreateNewOpeningActivity) view).getResources().getString(2131755194);
        // Stored value 1 preselects the first item and 5 the third; any other value preselects the
        // middle item.
        int selectedIndex = move.occurrence == 1 ? 0 :
                (move.occurrence == 5 ? 2 : 1);
        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is written into move as soon as it is tapped; only OK passes it to
                // the repository.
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
        builder.l("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repository.updateMove(move);
                dialog.dismiss();
            }
        });
        builder.d(false);
        AlertDialog popup = builder.a();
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
                2131820794);
        LayoutInflater inflater = (LayoutInflater) ((CreateNewOpeningActivity) view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View previewBoard = inflater.inflate(2131492928, null);
        builder.q(previewBoard);
        builder.k(2131755405, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove records if any from existing lines
                if (opening.moveCount > 0) {
                    ArrayList chains = new ArrayList<>();
                    // Linked records of moveToInsert are removed and moveToInsert is deleted
                    // before recordMove runs.
                    chains = collectLinkedRecords(moveToInsert);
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
                recordMove(finalMove, moveTransition);
                dialog.dismiss();
            }
        });
        builder.i(2131755283, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the pending selection. legalMoveTiles and attackTiles have no
                // initialiser, so they must already exist when this dialog is shown.
                selectedTile = null;
                destinationMove = null;
                legalMoveTiles.clear();
                attackTiles.clear();
                dialog.dismiss();
                resetMoveSelection();
            }
        });
        builder.d(false);
        AlertDialog popup = builder.a();
        popup.show();
    }

    /**
     * Shows a promotion piece selection dialog (Queen/Rook/Bishop/Knight).
     * On OK, makes the promotion move with the chosen piece and passes it to
     * {@link #applyPromotionMove(Move, MoveTransition, int, Boolean)}.
     *
     * @param previousToMove  the pending promotion {@link Move}
     */
    private void showPromotionDialog(Move previousToMove, int selectedMoveFiftyMovesCount, Boolean queenSideMove) {
        AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                2131820794);
        builder.o(2131755365);
        final CharSequence[] items = new CharSequence[4];
        items[0] = ((CreateNewOpeningActivity) view).getResources().getString(2131755318);
        items[1] = ((CreateNewOpeningActivity) view).getResources().getString(2131755319);
        items[2] = ((CreateNewOpeningActivity) view).getResources().getString(2131755316);
        items[3] = ((CreateNewOpeningActivity) view).getResources().getString(2131755317);
        // One-element arrays let the click listeners replace the pieces, since locals captured by
        // an anonymous class must be effectively final.
        final Piece[] movedPiece = new Piece[1];
        movedPiece[0] = previousToMove.getPromotionPiece();
        final Piece[] promotedPiece = new Piece[1];
        // The queen is preselected at index 0, so OK without a choice promotes to a queen.
        promotedPiece[0] = new Queen(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice builds the new piece with the alliance and square of the promotion
                // piece of previousToMove.
                switch (which) {
                    case 0:
                        movedPiece[0] = previousToMove.getPromotionPiece();
                        promotedPiece[0] = new Queen(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 1:
                        movedPiece[0] = previousToMove.getPromotionPiece();
                        promotedPiece[0] = new Rook(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 2:
                        movedPiece[0] = previousToMove.getPromotionPiece();
                        promotedPiece[0] = new Bishop(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    case 3:
                        movedPiece[0] = previousToMove.getPromotionPiece();
                        promotedPiece[0] = new Knight(movedPiece[0].getPieceAlliance(), movedPiece[0].getPiecePosition());
                        break;
                    default:
                        break;
                }
            }
        });
        builder.l("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Move.PromotionMove pMove = new Move.PromotionMove(previousToMove, promotedPiece[0]);
                // The promotion is made by currentBoard's player to move; the move count and
                // queenSideMove are only passed through.
                MoveTransition transition = currentBoard.currentPlayer().makeMove(pMove);
                applyPromotionMove(pMove, transition, selectedMoveFiftyMovesCount, queenSideMove);
                dialog.dismiss();
            }
        });
        builder.d(false);
        AlertDialog popup = builder.a();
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
        AlertDialog.Builder logBuilder = new AlertDialog.Builder(((CreateNewOpeningActivity) view),
                2131820794);
        LayoutInflater mental = (LayoutInflater) ((CreateNewOpeningActivity) view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmarView = mental.inflate(2131492904, null);
        logBuilder.q(confirmarView);
        logBuilder.k(2131755405, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove records if any from existing lines
                if (opening.moveCount > 0) {
                    ArrayList chains = new ArrayList<>();
                    // Same sequence as in showAddMoveDialog: linked records, then moveToInsert,
                    // then recordMove.
                    chains = collectLinkedRecords(moveToInsert);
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
                recordMove(finalMove, moveTransition);
                dialog.dismiss();
            }
        });
        logBuilder.i(2131755283, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // legalMoveTiles and attackTiles must already exist here as well.
                selectedTile = null;
                destinationMove = null;
                legalMoveTiles.clear();
                attackTiles.clear();
                dialog.dismiss();
                resetMoveSelection();
            }
        });
        logBuilder.d(false);
        AlertDialog popup = logBuilder.a();
        popup.show();
    }
}
