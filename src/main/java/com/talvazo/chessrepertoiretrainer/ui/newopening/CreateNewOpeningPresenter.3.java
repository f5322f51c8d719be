package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import model.ColorCode;
import model.MoveOccurrence;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import repository.OpeningRepository;
import repository.TrainingViewModelFactory;
import view.BoardListener;
import view.OpeningView;
import app.pgn.FenUtils;
import app.pgn.PgnParser.MoveComments;

import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Presenter for the screen that builds a new opening. It reacts to board events, edits the
 * annotation tags kept in a position's comment, and replays imported games move by move. The
 * resulting pending positions and moves are written to the repository in batches of 100.
 */
public class CreateNewOpeningPresenter implements BoardListener {

    private TrainingViewModelFactory analysisListener;
    StringBuffer blackCaptures;
    /**
     * FEN of each board reached through applyMove, newest first. Its size sets the move number of
     * imported positions.
     */
    private ArrayDeque fenHistory = new ArrayDeque<>();
    private ArrayDeque materialStack = new ArrayDeque<>();
    private Board currentBoard;
    private Board previousBoard;
    private Piece lastMovedPiece;
    private ArrayList legalMoveTiles = new ArrayList<>();
    private ArrayList attackTiles = new ArrayList<>();
    private float boardScale;
    private MediaPlayer mediaPlayer;
    private int kingPosition;
    private Tile selectedTile;
    private Tile lastTile;
    private Boolean boardFlipped;
    private PositionRecord currentPosition;
    private Opening opening;
    private OpeningColor openingColor;
    private String openingName;
    private OpeningRepository repository;
    private EngineState engineState;
    private Thread engineThread;
    private OpeningView view;
    private String startFen;
    private List pendingPositions;
    private List positions;
    private List openingLines;
    private List pendingMoves;
    private List expectedMoves;
    private Boolean busy;
    private int totalPositionCount;
    private boolean pendingReset;
    private int moveIndex;
    private int chunkIndex;
    private int chunkSize;
    int lineCount;
    private String bestMoveText;
    private int hashSizeMb;
    private String annotationText = "";
    private Boolean awaitingHighlight;
    private Boolean awaitingArrowStart;
    private Boolean awaitingArrowEnd;
    private ArrayList selectedCoordinates;
    private ArrayList targetCoordinates;
    private ArrayList bookMoves;
    private MoveComments commentData;
    private MoveComments annotatedGame;
    private ArrayList currentMoves;
    private int moveIndex2;
    private int lineCount2;
    private int chunkCount;
    private FileInputStream fenFileStream;
    private FileInputStream bookFileStream;
    private FileInputStream commentStream;
    private ObjectInputStream fenObjectStream;
    private ObjectInputStream bookObjectStream;
    private ObjectInputStream commentReader;
    private Boolean lastMoveWasTransition;
    private Boolean importPending;
    private BufferedReader engineReader;
    /**
     * UCI command prefix. The trailing space lets a FEN be appended directly.
     */
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";

    /**
     * Builds a [%csl ...] tag from the entries already present. With an empty arrowBase the new
     * entry is appended: "a1" plus "b2" gives "[%csl a1,b2]", and an empty existingTags gives
     * "[%csl b2]". Otherwise every occurrence of arrowBase in existingTags is replaced by
     * newSquare.
     */
    private String buildHighlightTag(String existingTags, String newSquare, String arrowBase) {
        if (arrowBase.equals("")) {
            if (existingTags.equals("")) return "[%csl ".concat(newSquare).concat("]");
            return "[%csl ".concat(existingTags).concat(",").concat(newSquare).concat("]");
        }
        return "[%csl ".concat(existingTags.replace(arrowBase, newSquare)).concat("]");
    }

    /**
     * Same rules as buildHighlightTag, but produces a [%cal ...] tag.
     */
    private String buildArrowTag(String existingTags, String newSquare, String arrowBase) {
        if (arrowBase.equals("")) {
            if (existingTags.equals("")) return "[%cal ".concat(newSquare).concat("]");
            return "[%cal ".concat(existingTags).concat(",").concat(newSquare).concat("]");
        }
        return "[%cal ".concat(existingTags.replace(arrowBase, newSquare)).concat("]");
    }

    private void openImportPicker() {
        // One-element array so the anonymous listeners can store the choice. -1 means nothing has
        // been picked yet, since the list starts with no checked item.
        int[] position = new int[]{-1};
        // Every dialog here casts view to CreateNewOpeningActivity, so view must be that activity
        // or these calls throw ClassCastException.
        AlertDialog.Builder builder1 = new AlertDialog.Builder((CreateNewOpeningActivity) view, 2131820794);
        builder1.o(2131755204);
        builder1.setSingleChoiceItems(new CharSequence[]{((CreateNewOpeningActivity) view).getResources().getString(2131755219),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755218)}, -1, new DialogInterface.OnClickListener() {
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
        builder1.k(2131755303, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder1.i(2131755075, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder1.d(false);

        AlertDialog alertDialog = builder1.a();
        // Showing a dialog for a finishing or destroyed activity can fail with a bad window token,
        // so the dialog is skipped then.
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
            // getButton returns null until the dialog is shown, so this listener is attached after
            // show(). It keeps the dialog open while nothing is selected and dismisses it only
            // after an import path has been started.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean ok = false;
                    if (position[0] == -1) {
                        CreateNewOpeningPresenter.this.view.showSelectionRequired();
                    } else if (position[0] == 0) {
                        importFromPgn();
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

    private void showLinkDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder((CreateNewOpeningActivity) view, 2131820794);
        builder2.o(2131755226);
        builder2.f(2131230997);

        TextView textView = new TextView((CreateNewOpeningActivity) view);

        textView.setText(2131755126);
        ViewGroup layout = new android.widget.LinearLayout((CreateNewOpeningActivity) view);
        //noinspection deprecation
        textView.setTextAppearance((CreateNewOpeningActivity) view, android.R.style.TextAppearance_Medium);
        // Converts 24 dp to pixels and truncates, e.g. density 2.75 gives 66 px. The value is used
        // as the margin on all four sides.
        int leftRightPadding = (int) (24 * ((CreateNewOpeningActivity) view).getResources().getDisplayMetrics().density);
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftRightPadding, leftRightPadding, leftRightPadding, leftRightPadding);
        layout.addView(textView);
        textView.setLayoutParams(layoutParams);

        builder2.q(layout);
        builder2.k(2131755073, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                dateFormat.format(new Date());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(((CreateNewOpeningActivity) view).getResources().getString(2131755182)));
                // The link is opened only when isEngineAvailable() returns true. The dialog is
                // dismissed in both cases.
                if (isEngineAvailable()) {
                    // startActivity throws when no installed app can handle the view intent, so an
                    // error dialog is shown instead.
                    try {
                        ((CreateNewOpeningActivity) view).startActivity(intent);
                    } catch (Exception e) {
                        showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(2131755151),
                                ((CreateNewOpeningActivity) view).getResources().getString(2131755189));
                    }
                }
                dialog.dismiss();
            }
        });
        builder2.i(2131755075, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder2.d(false);

        AlertDialog alertDialog = builder2.a();
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
        }
    }

    private void handleTileTap(final int tileCoordinate) {
        // Starts at 0 to match the initially checked item, so confirming without touching the list
        // copies the FEN.
        int[] position = new int[1];
        position[0] = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder((CreateNewOpeningActivity) view, 2131820794);
        builder.o(2131755321);
        builder.setSingleChoiceItems(new CharSequence[]{((CreateNewOpeningActivity) view).getResources().getString(2131755111),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755232),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755047),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755051),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755049),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755048),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755052),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755050),
                ((CreateNewOpeningActivity) view).getResources().getString(2131755121)}, 0, new DialogInterface.OnClickListener() {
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
        builder.k(2131755303, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.i(2131755075, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.d(false);

        final AlertDialog alertDialog = builder.a();
        if (((CreateNewOpeningActivity) view).isFinishing() ||
                ((CreateNewOpeningActivity) view).isDestroyed()) {
            // do nothing
        } else {
            alertDialog.show();
            // Cancel is attached after show() so that it also clears any half-made annotation
            // selection before closing.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedCoordinates.clear();
                    targetCoordinates.clear();
                    selectedTile = null;
                    lastTile = null;
                    resetMoveSelection();
                    alertDialog.dismiss();
                }
            });
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Square name of the tapped tile. It becomes the annotation text, or the tag
                    // passed to saveNodeComment once a letter is prefixed.
                    String position1 = BoardUtils.getPositionAtCoordinate(tileCoordinate);
                    switch (position[0]) {
                        case 0:
                            // Copy the FEN of the current position
                            if (currentPosition != null) {
                                ClipboardManager clipboard = (ClipboardManager) CreateNewOpeningPresenter.this.view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", currentPosition.fen);
                                clipboard.setPrimaryClip(clip);
                            }
                            break;
                        case 1:
                            if (currentPosition != null) {
                                // Toggles between 0 and 1, and any other non-zero value also
                                // becomes 0. The change is saved immediately.
                                if (currentPosition.marked == 0) {
                                    currentPosition.marked = 1;
                                } else {
                                    currentPosition.marked = 0;
                                }
                                CreateNewOpeningPresenter.this.view.showMarked(currentPosition.marked);
                                repository.updatePosition(currentPosition);
                            }
                            break;
                        // Cases 2 to 4 start a two-step annotation. The tapped tile becomes the
                        // first selected coordinate, and a different awaiting flag records which
                        // kind was chosen. annotationText keeps the square so a later tap can
                        // complete the tag.
                        case 2:
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            lastTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedCoordinates.add(tileCoordinate);
                            awaitingArrowStart = true;
                            annotationText = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.view.refreshBoard();
                            break;
                        case 3:
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            lastTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedCoordinates.add(tileCoordinate);
                            awaitingHighlight = true;
                            annotationText = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.view.refreshBoard();
                            break;
                        case 4:
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            lastTile = null;
                            selectedTile = currentBoard.getTile(tileCoordinate);
                            selectedCoordinates.add(tileCoordinate);
                            awaitingArrowEnd = true;
                            annotationText = position1;
                            resetMoveSelection();
                            CreateNewOpeningPresenter.this.view.refreshBoard();
                            break;
                        // Cases 5 to 7 differ only in the letter placed before the square name.
                        case 5: {
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            selectedTile = null;
                            lastTile = null;
                            String tag = "G".concat(position1);
                            saveNodeComment(tag, position1);
                            break;
                        }
                        case 6: {
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            selectedTile = null;
                            lastTile = null;
                            String tag = "Y".concat(position1);
                            saveNodeComment(tag, position1);
                            break;
                        }
                        case 7: {
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            selectedTile = null;
                            lastTile = null;
                            String tag = "R".concat(position1);
                            saveNodeComment(tag, position1);
                            break;
                        }
                        case 8:
                            selectedCoordinates.clear();
                            targetCoordinates.clear();
                            selectedTile = null;
                            lastTile = null;
                            loadPositionFrom(position1);
                            break;
                    }
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * previousBoard must be set before currentBoard is replaced, because advanceGame passes it to
     * buildMoveAnnotation as the board before the move. The FEN is pushed after the move, so
     * fenHistory grows by one per applied move.
     */
    private void applyMove(Move move) {
        MoveTransition transition = currentBoard.currentPlayer().makeMove(move);
        this.previousBoard = currentBoard;
        this.currentBoard = transition.getToBoard();

        recordMoveMaterial(move);
        fenHistory.push(FenUtils.toFen(this.currentBoard, this.opening));

        view.updateBoard();
        view.updateMoveList();
        view.updateControls();
    }

    /**
     * Processes one book move of the game held in currentMoves. It then reposts itself, or flushes
     * pending positions and moves once lastMoveWasTransition is false. Games are read in step from
     * three object streams (start FEN, move list, comments), so every chunk needs one entry in
     * each stream.
     */
    private void advanceGame() {

        if (this.chunkIndex == 0) {
            annotatedGame.clearComments();
            annotatedGame.addComments(commentData.getComments());
            this.currentMoves.clear();
            // A null move list in the first chunk ends the import at once: all streams are closed
            // and the board is reset.
            if (bookMoves != null) {
                this.currentMoves.addAll(bookMoves);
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
                lastMoveWasTransition = false;
                resetBoard();
                return;
            }
        }
        // Each game is replayed from a fresh board.
        if(moveIndex == 0) {
            resetBoard();
        }
        int side = currentSideCode();
        OpeningMove bookMove = (OpeningMove) this.currentMoves.get(this.moveIndex);
        Move move = toBoardMove(bookMove);
        // Progress counts moves across chunks, e.g. chunkSize 40, chunkIndex 2 and moveIndex 5
        // give 85.
        view.setImportProgress(this.chunkIndex * this.chunkSize + this.moveIndex);
        // Set to "" so the equals calls below cannot throw on a null starting FEN.
        if (opening.startingFen == null) {
            opening.startingFen = "";
        }
        Boolean shouldAdd = true;

        // A game is used only if it starts from the opening's starting FEN, or if the opening
        // starts from the standard position and the game has no start FEN. Otherwise the rest of
        // the game is skipped by moving moveIndex to the end.
        if (this.opening.startingFen.equals(this.startFen) || (opening.startingFen.equals(FenUtils.toFen(Board.createStandardBoard(), this.opening)) &&
                this.startFen.equals(""))) {

            // First move of the game, played by white, in a white opening. If expected moves
            // exist, the game goes on only when this move matches the first one by source and
            // destination; a different move ends the game. Nothing is recorded in either case.
            if (this.moveIndex == 0 && side == ColorCode.fromColor(OpeningColor.WHITE) && side == ColorCode.fromColor(this.opening.color)) {
                if (expectedMoves.size() > 0) {
                    OpeningMove expectedOpeningMove = (OpeningMove) this.expectedMoves.get(0);

                    if(expectedOpeningMove.tileCoordinateSource == move.getCurrentCoordinate() &&
                            expectedOpeningMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                        applyMove(move);
                    } else {
                        this.moveIndex = this.currentMoves.size();
                    }
                    shouldAdd = false;
                } else {
                    recordMove(move, side, true);
                    applyMove(move);
                }
            } else if (side != ColorCode.fromColor(this.opening.color)) {
                // Opponent move. A move matching any expected move is applied without being
                // recorded, and any other move is recorded as new and then applied.
                Boolean found = false;
                ImmutableList tempMoves = ImmutableList.copyOf(this.expectedMoves);
                // This local iterator walks a copy of the list and shadows the expectedMoves field
                // inside the loop.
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
                    applyMove(move);
                    shouldAdd = false;
                } else {
                    recordMove(move, side, false);
                    applyMove(move);
                }
            } else {
                // Own-side move after the first one. The same rule as above applies, checked only
                // against the first expected move.
                if(expectedMoves.size() > 0) {
                    OpeningMove expectedOpeningMove = (OpeningMove) this.expectedMoves.get(0);

                    if(expectedOpeningMove.tileCoordinateSource == move.getCurrentCoordinate() &&
                            expectedOpeningMove.tileCoordinateDestination == move.getDestinationCoordinate()) {
                        applyMove(move);
                    } else {
                        this.moveIndex = this.currentMoves.size();
                    }
                    shouldAdd = false;
                } else {
                    recordMove(move, side, false);
                    applyMove(move);
                }
            }
        } else {
            this.moveIndex = this.currentMoves.size();
            shouldAdd = false;
        }

        // Built from the board after this step. If the game was skipped, currentBoard is unchanged
        // and the FEN is that of the last applied move.
        PositionRecord position = new PositionRecord();
        position.openingId = opening.id;
        position.fen = FenUtils.toFen(this.currentBoard, opening);
        // The label uses the 1-based move index, taken before moveIndex advances below.
        position.comment = buildMoveLabel(annotatedGame, this.moveIndex + 1);
        position.successCount = 0;
        position.failureCount = 0;
        // Converts plies to full moves, e.g. 3 FENs in history give (3 + 1) / 2 = 2.
        position.moveNumber = (fenHistory.size() + 1) / 2;
        position.marked = 0;

        // Advances within the game, then to the next chunk, then finishes. The final branch closes
        // all six streams and clears lastMoveWasTransition, which makes this call the last one.
        if (moveIndex < this.currentMoves.size() - 1) {
            this.moveIndex++;
        } else if(this.chunkIndex < this.chunkCount-1) {
            this.chunkIndex++;
            this.moveIndex = 0;
            try {
                // The three streams are read in the same order. A read error is only printed, and
                // any value not yet read keeps its previous content.
                this.startFen = (String) this.fenObjectStream.readObject();
                this.bookMoves = (ArrayList) this.bookObjectStream.readObject();
                this.commentData = (MoveComments) this.commentReader.readObject();
                annotatedGame.clearComments();
                annotatedGame.addComments(commentData.getComments());
                this.currentMoves.clear();
                this.currentMoves.addAll(bookMoves);
            } catch (ClassCastException | ClassNotFoundException | IOException | NullPointerException e) {
                e.printStackTrace();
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
            lastMoveWasTransition = false;
            resetBoard();
        }

        Boolean found = false;

        // Matches against stored positions, so an existing FEN is never added again. Its
        // annotation is rewritten only for a newly recorded move when annotationDepth > 0.
        ImmutableList tempPositions = ImmutableList.copyOf(this.positions);

        for (Iterator<PositionRecord> iterator = tempPositions.iterator(); iterator.hasNext(); ) {
            PositionRecord tempPosition = iterator.next();
            if (position.fen.equals(tempPosition.fen)) {
                found = true;
                if(shouldAdd && opening.annotationDepth > 0) {
                    position.annotation = buildMoveAnnotation(position, this.previousBoard);
                    this.repository.updatePosition(position);
                }
            }
        }

        int positionIndex = -1;
        int tempTotal = 1;

        // Matches against pending positions. positionIndex ends as the index of the last
        // re-annotated match, and that entry is replaced by the annotated record.
        for (Iterator<PositionRecord> iterator = this.pendingPositions.iterator();
             iterator.hasNext();
        ) {
            PositionRecord tempPosition = iterator.next();
            if (position.fen.equals(tempPosition.fen)) {
                found = true;
                if(shouldAdd && opening.annotationDepth > 0) {
                    tempPosition.annotation = buildMoveAnnotation(tempPosition, this.previousBoard);
                    positionIndex = tempTotal - 1;
                    position = tempPosition;
                }
            }
            tempTotal++;
        }
        if (found) {
            this.selectedTile = null;
            this.lastTile = null;
            selectedCoordinates.clear();
            targetCoordinates.clear();

            if (positionIndex != -1) this.pendingPositions.set(positionIndex, position);
        } else {

            this.selectedTile = null;
            this.lastTile = null;
            selectedCoordinates.clear();
            targetCoordinates.clear();

            if(opening.annotationDepth > 0) {
                position.annotation = buildMoveAnnotation(position, this.previousBoard);
            } else {
                position.annotation = null;
            }

            // Temporary negative ids (-1 for the first pending position, -2 for the second) keep
            // new records distinct until they are inserted.
            position.id = -this.pendingPositions.size() - 1;
            this.pendingPositions.add(position);
        }

        resetMoveSelection();

        // While the import continues, the next move is posted to the handler rather than called
        // directly. Each move therefore runs in its own message, and progress can redraw between
        // moves.
        if (!this.lastMoveWasTransition) {

            if(this.pendingPositions.size() > 0) {
                this.view.setImportMax(this.pendingPositions.size());
                this.view.setImportMessage(((CreateNewOpeningActivity) this.view).getString(2131755403));
                this.view.showImportProgress(true);
                this.view.setImportProgress(0);
            } else if (this.pendingMoves.size() > 0) {
                OpeningMove[] moves;
                List chunk = new ArrayList<>();

                for (Iterator<OpeningMove> iterator = this.pendingMoves.iterator();
                     iterator.hasNext();
                ) {
                    // Next element in the list.
                    OpeningMove tempMove = iterator.next();
                    chunk.add(tempMove);
                    // Moves are inserted in batches of 100, with the remainder in one last call. A
                    // failing batch stops the loop.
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
                // Nothing is left to write, so progress is hidden, the window accepts touches
                // again, and pendingMoves is cleared.
                this.view.showImportProgress(false);
                ((CreateNewOpeningActivity) this.view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                this.busy = true;
                this.pendingMoves.clear();
            }

            List chunk = new ArrayList<>();
            // Totals are taken before the batches below are written.
            this.totalPositionCount = tempPositions.size() + this.pendingPositions.size();
            this.moveIndex2 = this.openingLines.size() + this.pendingMoves.size();

            for (Iterator<PositionRecord> iterator = this.pendingPositions.iterator();
                 iterator.hasNext();
            ) {
                // Next element in the list.
                PositionRecord tempMove = iterator.next();
                chunk.add(tempMove);
                // Uses the same batching as for moves, e.g. 250 pending positions give inserts of
                // 100, 100 and 50, and exactly 200 ends with an empty insert. Only the listed
                // fields are copied, so the temporary negative id is not passed to the repository.
                if (chunk.size() == 100) {
                    // Declare the Array from size of array data
                    PositionRecord[] moves = new PositionRecord[100];
                    for (int j = 0; j < chunk.size(); j++) {
                        moves[j] = new PositionRecord();
                        moves[j].fen = ((PositionRecord) chunk.get(j)).fen;
                        moves[j].openingId = ((PositionRecord) chunk.get(j)).openingId;
                        moves[j].failureCount = ((PositionRecord) chunk.get(j)).failureCount;
                        moves[j].successCount = ((PositionRecord) chunk.get(j)).successCount;
                        moves[j].comment = ((PositionRecord) chunk.get(j)).comment;
                        moves[j].marked = ((PositionRecord) chunk.get(j)).marked;
                        moves[j].moveNumber = ((PositionRecord) chunk.get(j)).moveNumber;
                        moves[j].annotation = ((PositionRecord) chunk.get(j)).annotation;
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
                moves[j].fen = ((PositionRecord) chunk.get(j)).fen;
                moves[j].openingId = ((PositionRecord) chunk.get(j)).openingId;
                moves[j].failureCount = ((PositionRecord) chunk.get(j)).failureCount;
                moves[j].successCount = ((PositionRecord) chunk.get(j)).successCount;
                moves[j].comment = ((PositionRecord) chunk.get(j)).comment;
                moves[j].marked = ((PositionRecord) chunk.get(j)).marked;
                moves[j].moveNumber = ((PositionRecord) chunk.get(j)).moveNumber;
                moves[j].annotation = ((PositionRecord) chunk.get(j)).annotation;
            }
            // Bulk Insert
            this.repository.insertPositions(moves);
            chunk.clear();

        } else {
            // A Handler built without arguments posts to the current thread's Looper, so this code
            // must run on a thread that has one.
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
     * Queues a move from the current position for insertion, so currentPosition must not be null.
     * Moves by the opening's own colour get HIGH occurrence and the opponent's get NORMAL.
     */
    private void recordMove(Move move, int side, Boolean addToAlternates) {
        OpeningMove openingMove = new OpeningMove();
        openingMove.openingId = opening.id;
        openingMove.positionId = currentPosition.id;
        openingMove.tileCoordinateSource = move.getCurrentCoordinate();
        openingMove.tileCoordinateDestination = move.getDestinationCoordinate();
        openingMove.label = move.toString();
        openingMove.occurrence = MoveOccurrence.NORMAL.getValue();
        if (side == ColorCode.fromColor(opening.color)) openingMove.occurrence = MoveOccurrence.HIGH.getValue();
        pendingMoves.add(openingMove);
    }

    /**
     * Rebuilds the position comment as the combined node text, then the arrow tag, then the node
     * opening tag. It trims the result, saves it and clears the move selection.
     */
    private void appendAnnotation(String primaryUpdate, String secondary, String fallbackTag) {
        String nodeTag = nodeOpenTag();
        String baseSquare = arrowBaseSquare();
        String merged = combineComment(nodeTag, nodeCloseTag());
        String arrowTag = buildArrowTag(baseSquare, primaryUpdate, resolveArrowSquare(baseSquare, secondary, fallbackTag));
        currentPosition.comment = merged.concat(arrowTag).concat(nodeTag).trim();
        repository.updatePosition(currentPosition);
        resetMoveSelection();
    }
}
