package com.talvazo.chessrepertoiretrainer.ui.newopening;
import static android.app.Activity.RESULT_OK;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.google.common.collect.E_2;

import contract.BoardListener;
import contract.OpeningView;
import data.OpeningRepository;
import data.TrainingViewModelFactory;
import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import app.pgn.FenUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presenter for building a new opening on a board. It handles taps and drags, steps forward and
 * back through moves kept as a FEN stack, tracks captured material, edits position comments,
 * imports and exports PGN, and drives the analysis engine.
 */
public class CreateNewOpeningPresenter implements BoardListener {
    private OpeningView view;
    private Boolean boardFlipped;
    private Tile selectedTile, destinationMove;
    private List<OpeningMove> expectedMoves;
    private PositionRecord currentPosition;
    private HashMap visitedFens;

    int lineCount2, blackMaterialLead;
    private int lineCount;
    private String openingName;
    private String startFen;
    private OpeningColor openingColor;

    StringBuffer whiteCaptures, blackCaptures;

    private ArrayDeque fenHistory = new ArrayDeque();
    private ArrayDeque materialStack = new ArrayDeque();
    private ArrayList analysisLines = new ArrayList();
    private ArrayList analysisMoves = new ArrayList();
    private ArrayList analysisArrows = new ArrayList();
    private ArrayList drawnArrows = new ArrayList();
    private ArrayList drawnCircles = new ArrayList();
    private ArrayList drawnSquares = new ArrayList();
    private float boardScale;

    private TrainingViewModelFactory service;

    private String bestMoveText;
    private int bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, chunkCount, chunkIndex, moveIndex, engineDepth, engineMaxTime ;
    private int dropTile;
    private ArrayList legalMoveTiles, attackTiles;
    private int legalMoveCount, castleFlags, chunkSize, linesToImport;
    private Board currentBoard, previousBoard;
    private Boolean finished, validationFlag, isViewSimilarFenMoves, isSoundOn, fanOn;

    private Boolean isOccurrenceOff;
    private Opening opening;
    private String annotationText = "";
    private Boolean awaitingArrowStart, awaitingArrowEnd, awaitingHighlight;
    private Uri importUri;
    private InputStream importStream;
    private BufferedReader importReader;
    private MediaPlayer mediaPlayer;
    private boolean analysing;
    private float releaseX,releaseY;
    private final Handler handler;
    private Runnable longPressRunnable;
    /**
     * Prefix of the UCI command that sets the engine position from a FEN string.
     */
    private static String CMD_POSITION_FEN_PREFIX = "position fen ";
    private String blackEvaluation;
    private float touchStartY;
    private float touchY;
    private float splitRatio;
    private OpeningRepository repository;
    private EngineCommand engineCommand;
    private EngineState engineState;

    private boolean isEngineReady;



    /**
     * Life cycle of the engine process, from power-on through UCI configuration and analysis to
     * shutdown.
     */
    private enum EngineState{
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
     * Stored user request for the engine, kept across state save and restore, that decides whether
     * start() launches it.
     */
    private enum EngineCommand{
        START,STOP
    }







    @Override
    public void restoreState(Bundle savedInstanceState) {
        
        this.isSoundOn = savedInstanceState.getBoolean("is_sound_on");
        this.fanOn = savedInstanceState.getBoolean("is_fan_on");
        this.engineCommand = (EngineCommand) savedInstanceState.getSerializable("is_engine_process_command_start");
        this.chunkSize = savedInstanceState.getInt("number_of_moves_to_import" );
        this.linesToImport = savedInstanceState.getInt("number_of_lines_to_import");
        this.engineDepth = savedInstanceState.getInt("engine_depth");
        this.engineMaxTime = savedInstanceState.getInt("engine_time");

        this.isOccurrenceOff = savedInstanceState.getBoolean("is_occurrence_off");
        this.boardFlipped = savedInstanceState.getBoolean("is_board_flipped");
        this.isViewSimilarFenMoves = savedInstanceState.getBoolean("is_view_similar_fen_moves");
        this.fenHistory = (ArrayDeque) savedInstanceState.getSerializable("board_fen_stack");
        this.materialStack = (ArrayDeque) savedInstanceState.getSerializable("taken_pieces_stack");

        // Toolbar buttons are enabled whenever any FEN is on the history.
        if(fenHistory.size() > 0){
            view.enableTakeBackButton();
            view.enableResetButton();
            view.enableSaveButton();
            view.enableExportButton();
            view.enableCommentButton();
        }else{
            view.disableTakeBackButton();
            view.disableResetButton();
            view.disableSaveButton();
            view.disableExportButton();
            view.disableCommentButton();
        }

        // fenHistory is used as a stack: push and peek work on the head, so peek() gives the
        // latest position.
        this.currentBoard = FenUtils.createBoardFromFen((String) fenHistory.peek());
        // -1 is the stored marker for "no tile", written by saveState when the tile is null.
        this.selectedTile = savedInstanceState.getInt("source_tile") != -1 ? this.currentBoard.getTile(savedInstanceState.getInt("source_tile")) : null;
        this.destinationMove = savedInstanceState.getInt("destination_tile") != -1 ? this.currentBoard.getTile(savedInstanceState.getInt("destination_tile")) : null;
        this.legalMoveTiles = savedInstanceState.getIntegerArrayList("selected_tiles");
        this.attackTiles = savedInstanceState.getIntegerArrayList("legal_tiles");
        this.openingName = savedInstanceState.getString("opening_name");
        this.openingColor = ColorCode.fromCode(savedInstanceState.getInt("opening_color"));
        this.chunkCount = savedInstanceState.getInt("game_book_size");
        this.chunkIndex = savedInstanceState.getInt("game_index");
        this.moveIndex = savedInstanceState.getInt("move_index");
        this.finished = savedInstanceState.getBoolean("auto_mode");
        this.validationFlag = savedInstanceState.getBoolean("import_button_clicked");
        this.annotationText = savedInstanceState.getString("arrow_start");
        this.awaitingArrowStart = savedInstanceState.getBoolean("draw_green_arrow");
        this.awaitingArrowEnd = savedInstanceState.getBoolean("draw_yellow_arrow");
        this.awaitingHighlight = savedInstanceState.getBoolean("draw_red_arrow");

        refreshBoard();
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putBoolean("is_sound_on", this.isSoundOn);
        outState.putBoolean("is_fan_on", this.fanOn);
        outState.putSerializable("is_engine_process_command_start", this.engineCommand);
        // This key stores half of chunkSize, while restoreState reads the stored value straight
        // into chunkSize.
        outState.putInt("number_of_moves_to_import", this.chunkSize /2);
        outState.putInt("number_of_lines_to_import", this.linesToImport);
        outState.putInt("engine_time", this.engineMaxTime);
        outState.putInt("engine_depth", this.engineDepth);

        outState.putBoolean("is_occurrence_off", this.isOccurrenceOff);
        outState.putBoolean("is_board_flipped", this.boardFlipped);
        outState.putBoolean("is_view_similar_fen_moves", this.isViewSimilarFenMoves);
        outState.putSerializable("board_fen_stack", this.fenHistory);
        outState.putSerializable("taken_pieces_stack", this.materialStack);

        // -1 is written as a marker for a null tile, because a Bundle int cannot hold null.
        if(this.selectedTile != null){
            outState.putInt("source_tile", this.selectedTile.getTileCoordinate());
        }else{
            outState.putInt("source_tile", -1);
        }
        if(this.destinationMove != null){
            outState.putInt("destination_tile", this.destinationMove.getTileCoordinate());
        }else{
            outState.putInt("destination_tile", -1);
        }

        outState.putIntegerArrayList("selected_tiles", this.legalMoveTiles);
        outState.putIntegerArrayList("legal_tiles", this.attackTiles);
        outState.putString("opening_name", this.openingName);
        outState.putInt("opening_color", ColorCode.toCode(this.openingColor));

        outState.putInt("game_book_size", this.chunkCount);
        outState.putInt("game_index", this.chunkIndex);
        outState.putInt("move_index", this.moveIndex);
        outState.putBoolean("auto_mode", this.finished);
        outState.putBoolean("import_button_clicked", this.validationFlag);
        outState.putString("arrow_start", this.annotationText);
        outState.putBoolean("draw_green_arrow", this.awaitingArrowStart);
        outState.putBoolean("draw_yellow_arrow", this.awaitingArrowEnd);
        outState.putBoolean("draw_red_arrow", this.awaitingHighlight);
    }



    @Override
    public void onBoardTouch(int piecePosition, int dragViewWidth, MotionEvent motionEvent) {

        if(motionEvent.getAction()== MotionEvent.ACTION_DOWN) {
            splitRatio =  motionEvent.getX();
            touchStartY =  motionEvent.getY();

            lineCount = piecePosition;
            // The long-press action fires after the system long-press timeout unless a move past
            // the drag threshold or the release cancels it.
            handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
            // Any drop highlight left from an earlier drag is cleared.
            dropTile = -1;
            view.updateBoardHighlights(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, dropTile);
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE ){
            boardScale = motionEvent.getX();
            touchY = motionEvent.getY();
            // a drag starts once the finger has moved more than 20 pixels
            if(Math.sqrt(Math.pow(boardScale-splitRatio, 2)+Math.pow(touchY-touchStartY,2))>20){
                handler.removeCallbacks(longPressRunnable);

            // The source tile is selected only once per gesture, on the first move event past the
            // threshold. The flag is cleared again on ACTION_UP.
            if(!analysing){
                onTileClicked(lineCount);
                analysing=true;
            }
            Piece movedPiece= currentBoard.getTile(lineCount).getPiece();
            // Drop squares are only tracked while the touched piece belongs to the side to move.
            if (movedPiece != null &&   movedPiece.getPieceAlliance() == currentBoard.currentPlayer().getAlliance()){
                int col = 0;
                int row = 0;
                dropTile = -1;

                if(boardScale-splitRatio <0){
                    // The offset from the touch-down point is rounded to the nearest whole tile,
                    // away from zero, by adding or subtracting half a tile width before the int
                    // cast truncates. Worked example with 100-pixel tiles: +160 gives (160+50)/100
                    // = 2.1, so 2 tiles; -160 gives -2.1, so -2 tiles; +40 gives 0.9, so 0 tiles.
                    col = (int) ((boardScale-splitRatio-dragViewWidth/2) / dragViewWidth);
                }  else col =(int) ((boardScale-splitRatio+dragViewWidth/2) / dragViewWidth); 

                if(touchY-touchStartY <0){
                    row = (int) ((touchY-touchStartY-dragViewWidth/2) /dragViewWidth);
                } else  row =(int) ((touchY-touchStartY+dragViewWidth/2) / dragViewWidth);

                int rank = piecePosition / 8;
                int file = piecePosition % 8;

                // On a flipped board, screen offsets run opposite to board coordinates, so they
                // are subtracted. Rank and file come from the touched index (rank = index / 8,
                // file = index % 8).
                if (boardFlipped){
                    rank -= row;
                    file -= col;
                }else{
                    rank += row;
                    file += col;
                }

                // A drop point off the board leaves dropTile at -1, so no drop square is
                // highlighted and release falls back to the source tile.
                if (rank < 0 || rank > 7 || file < 0 || file > 7) {

                }else{

                    dropTile =8*rank+file;
                }


            view.updateBoardHighlights(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, dropTile);
        }

            }
    }
        else if (motionEvent.getAction() == MotionEvent.ACTION_UP){
            releaseX = motionEvent.getX();
            releaseY = motionEvent.getY();

            handler.removeCallbacks(longPressRunnable);
            // A release within 20 pixels of the touch-down point counts as a plain tap on the
            // source tile, even if the finger wandered in between.
            if(Math.sqrt(Math.pow(releaseX-splitRatio, 2)+Math.pow(releaseY-touchStartY,2))<=20) {
                dropTile = -1;
                onTileClicked(lineCount);
            }else{
                // Dropping back on the source tile, or outside the board, is treated as another
                // tap on the source tile, not as a move.
                if (dropTile != -1 && dropTile != lineCount) {

                    onTileClicked(dropTile);
                }
                else{

                    onTileClicked(lineCount);
                }
            }

            dropTile = -1;
            analysing=false;
            view.updateBoardHighlights(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, dropTile);
        }

    }
    @Override
    public void onTileTap(int tileCoordinate) {

        if (this.currentPosition != null){
            handleTileTap(tileCoordinate);
        }
    }

    /**
     * Derives the captured-piece strings and point leads from per-letter piece counts on top of
     * materialStack. Uppercase keys are compared with their lowercase pair, and for each type only
     * the surplus is shown, on the side that has more. Points are queen 9, rook 5, bishop 3,
     * knight 3, pawn 1. Kings are not counted. Example: Q=1, R=2 against q=1, r=1 gives
     * whiteCaptures with one rook glyph and lineCount2 = 5, while blackMaterialLead stays 0.
     */
    public void computeCaptures(){
        lineCount2 = 0;
        blackMaterialLead = 0;
        whiteCaptures = new StringBuffer("");
        blackCaptures = new StringBuffer("");

        HashMap currentMaterialStack;
        if(materialStack.peek() != null) {
            // The top map is copied before it is read, so the stack entry itself is never changed
            // here. With an empty stack every count is 0 and both strings stay empty.
            currentMaterialStack = new HashMap<>((Map<String, Integer>) materialStack.peek());
        } else {
            currentMaterialStack = new HashMap<>();
        }

        int numberOfPieces=0;
        // A missing key counts as zero pieces of that type.
        if((Integer) currentMaterialStack.get("Q") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("Q");
        }
        int blackNumberOfPieces=0;
        if((Integer) currentMaterialStack.get("q") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("q");
        }

        if(numberOfPieces!= blackNumberOfPieces){

            if(numberOfPieces>blackNumberOfPieces) {
                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265b");
                    lineCount2=lineCount2+9;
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
        if((Integer) currentMaterialStack.get("R") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("R");
        }
        blackNumberOfPieces=0;
        if((Integer) currentMaterialStack.get("r") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("r");
        }

        if(numberOfPieces!= blackNumberOfPieces){

            if(numberOfPieces>blackNumberOfPieces){
                for(int i = blackNumberOfPieces; i< numberOfPieces; i++){
                    whiteCaptures.append("\u265c");
                    lineCount2=lineCount2+5;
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
        if((Integer) currentMaterialStack.get("B") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("B");
        }
        blackNumberOfPieces=0;
        if((Integer) currentMaterialStack.get("b") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("b");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {
                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265d");
                    lineCount2 = lineCount2 + 3;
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
        if((Integer) currentMaterialStack.get("N") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("N");
        }
        blackNumberOfPieces=0;
        if((Integer) currentMaterialStack.get("n") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("n");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {

                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265e");
                    lineCount2 = lineCount2 + 3;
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
        if((Integer) currentMaterialStack.get("P") == null) {
        } else {
            numberOfPieces = (Integer) currentMaterialStack.get("P");
        }
        blackNumberOfPieces=0;
        if((Integer) currentMaterialStack.get("p") == null) {
        } else {
            blackNumberOfPieces = (Integer) currentMaterialStack.get("p");
        }

        if(numberOfPieces!= blackNumberOfPieces){
            if(numberOfPieces>blackNumberOfPieces) {

                for (int i = blackNumberOfPieces; i < numberOfPieces; i++) {
                    whiteCaptures.append("\u265f");
                    lineCount2 = lineCount2 + 1;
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
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Request code 42 is the import picker result and 43 is the export target. The view is
        // cast to CreateNewOpeningActivity, so it must be that activity.
        importUri = null;
        if (resultCode == RESULT_OK) {
            if (requestCode == 42
                    && resultData != null) {
                importUri = resultData.getData();
                // An empty file name skips the import without an error dialog.
                if(!getFileNameFromUri(((CreateNewOpeningActivity)view), importUri).equals("")){
                    try {

                        importStream = ((CreateNewOpeningActivity)view).getContentResolver().openInputStream(importUri);
                        importReader = new BufferedReader(new InputStreamReader(importStream));
                        importGame();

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
                    if (printWriter != null) {
                        printWriter.close();
                    }
                }

            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // The picker opens only if an import was pending when permission was requested.
                // The flag is then cleared, so a later grant does not reopen it.
                if (validationFlag) {
                    openImportPicker();
                    validationFlag = false;
                }
            }
        }
    }

    @Override
    public void onFlipBoard() {
        boardFlipped = !boardFlipped;

        updateView();
        // -1 is passed as the drop tile, so no drop highlight is drawn after flipping.
        view.updateBoardHighlights(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, -1);

        view.setBoardFlipped(boardFlipped);
        // The last argument is !boardFlipped, so the sides of the captured-piece display follow
        // the board orientation.
        view.showCapturedPieces(whiteCaptures.toString(), blackCaptures.toString(), !boardFlipped);
    }

    @Override
    public void start() {

        // The engine thread is launched only while the stored command is START. An engine that was
        // OFF is moved to POWER_ON_INITIATED first.
        if( engineCommand == EngineCommand.START){

            if (engineState == EngineState.OFF) {
                engineState = EngineState.POWER_ON_INITIATED;
            }
            launchEngineThread();
        }
    }

    @Override
    public void onTakeBack() {
        // Any loaded position record and engine hint is cleared. "--" and -1 mean no best move,
        // evaluation or arrow squares are known.
        currentPosition = null;
        bestMoveText = "--";
        blackEvaluation = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        nextMoveFrom = -1;
        nextMoveTo =-1;
        // The oldest FEN is never popped, so the starting position always stays on the history and
        // peek() never returns null here.
        if (fenHistory.size() >1) {
            fenHistory.pop();
            previousBoard= null;
            this.currentBoard = FenUtils.createBoardFromFen(((String) this.fenHistory.peek()));
        }
        if (materialStack.size() >1) {
            materialStack.pop();
            // Once only one material entry remains, the stack is rebuilt from createMaterialStack
            // instead of being kept as is.
            if(materialStack.size()==1){
                materialStack = createMaterialStack();
            }



        }

        // With only the starting position left, there is nothing to take back, reset or save.
        if(fenHistory.size() == 1) {
            view.disableTakeBackButton();
            view.disableResetButton();
            view.disableSaveButton();
        }

        this.selectedTile = null;
        this.destinationMove = null;

        this.legalMoveTiles.clear();
        this.attackTiles.clear();

        resetMoveSelection();

    }

    @Override
    public void onPlayNextMove() {
        currentPosition = null;
        bestMoveText = "--";
        blackEvaluation = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        nextMoveFrom = -1;
        nextMoveTo =-1;

        if (expectedMoves.size() >0 ){

            // legalMoveCount is the index of the chosen entry in expectedMoves. At -1 (nothing
            // chosen) the first expected move is played and the tile highlights are cleared.
            if (legalMoveCount != -1){
                Move m = toBoardMove(expectedMoves.get(legalMoveCount));
                // Material is recorded before makeMove replaces currentBoard, while the move still
                // refers to the pre-move board.
                recordMoveMaterial(m);

                MoveTransition moveTransition = this.currentBoard.currentPlayer().makeMove(m);

                previousBoard= currentBoard;
                this.currentBoard = moveTransition.getToBoard();
                this.fenHistory.push(FenUtils.createFenFromBoard(this.currentBoard, opening));

                view.enableTakeBackButton();
                view.enableResetButton();
                view.enableSaveButton();

            } else{
                Move m = toBoardMove(expectedMoves.get(0));
                recordMoveMaterial(m);
                MoveTransition moveTransition = this.currentBoard.currentPlayer().makeMove(m);

                previousBoard= currentBoard;
                this.currentBoard = moveTransition.getToBoard();
                this.fenHistory.push(FenUtils.createFenFromBoard(this.currentBoard, opening));

                view.enableTakeBackButton();
                view.enableResetButton();
                view.enableSaveButton();

                this.attackTiles.clear();
                this.legalMoveTiles.clear();

            }

        }else{
            resetMoveSelection();
        }

        // A position record is inserted only for a FEN not already among visitedFens' values. The
        // move annotation is built only when the opening's moveAnnotationMode is above zero, using
        // previousBoard.
        if( !visitedFens.containsValue(FenUtils.createFenFromBoard(this.currentBoard,opening))){
            PositionRecord positionRecord = new PositionRecord();
            positionRecord.fen= FenUtils.createFenFromBoard(this.currentBoard,opening);
            positionRecord.openingId= opening.id;
            positionRecord.wrongCount=0;
            positionRecord.correctCount=0;
            positionRecord.comment="";
            positionRecord.reviewCount=0;
            // Move number from history depth, where fenHistory includes the starting position:
            // sizes 1 and 2 give 1, and sizes 3 and 4 give 2.
            positionRecord.moveNumber=(fenHistory.size()+1) /2;
            positionRecord.id=-1L;
            if (opening.moveAnnotationMode > 0){
                positionRecord.moveAnnotation = buildMoveAnnotation(positionRecord, previousBoard);
            } else{
                positionRecord.moveAnnotation = null;
            }
            repository.insertPosition(positionRecord);
        } else{
            resetMoveSelection();
        }
    }



    @Override
    public void onEditAnnotation() {
        // Editing is offered only when the loaded position record matches the board now shown.
        if (currentPosition != null && currentPosition.fen.equals(FenUtils.createFenFromBoard(this.currentBoard,opening))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(((CreateNewOpeningActivity)view), R.style.MyThemeOverlay_AlertDialog);
            builder.o(R.string.position_comment);
            final EditText editText = new EditText((CreateNewOpeningActivity)view);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            String csltags;
            String binaryTags = "";
            // the [%csl] and [%cal] tags are kept out of the editable text and appended again on save
            if (currentPosition.comment != null) {
                // Only the first [%csl ...] and first [%cal ...] tag are matched,
                // case-insensitively. The lazy .*? stops each match at the first closing bracket.
                // replace() then removes every exact copy of each matched tag from the editable
                // text.
                Pattern pattern = Pattern.compile("\\[%[Cc][Ss][Ll]\\s+.*?]");
                Matcher matcher = pattern.matcher(currentPosition.comment);
                if (matcher.find()) {
                    csltags = matcher.group();
                }
                else {
                    csltags = "";
                }
                pattern = Pattern.compile("\\[%[Cc][Aa][Ll]\\s+.*?]");
                matcher = pattern.matcher(currentPosition.comment);
                if (matcher.find()) {
                    binaryTags = matcher.group();
                }
                else {
                    binaryTags = "";
                }
                editText.setText(currentPosition.comment.replace(csltags, "").replace(binaryTags, ""));
            } else {
                csltags = "";
                editText.setText("");
            }
            builder.q(editText);
            final String finalBinaryTags = binaryTags;
            final String finalDynamicTags = csltags;
            builder.k(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (currentPosition != null) {
                        // Saved comment is the edited text followed by the [%cal] tag, then the
                        // [%csl] tag, so their order may differ from the original comment.
                        currentPosition.comment = editText.getText().toString() + finalBinaryTags + finalDynamicTags;
                        repository.updatePosition(currentPosition);
                        parseAnnotations();
                    }
                    dialog.dismiss();
                }
            });
            builder.i(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            builder.d(false);
            AlertDialog dialog = builder.a();
            dialog.show();
        }
    }
    @Override
    public void onToggleEngine() {
        // Switching to STOP shows the off state at once only if the engine is already OFF. A START
        // request is accepted only from OFF and is ignored in any other state.
        if( engineCommand == EngineCommand.START){
            this.engineCommand = EngineCommand.STOP;
            if (engineState == EngineState.OFF){
                view.showEngineOff();
            }
        }else{
            if (engineState == EngineState.OFF) {
                this.engineCommand = EngineCommand.START;
                resetState();

            }
        }

    }

    @Override
    public void onOpeningMoveSelected(int segmentIndex) {
        // A negative index means no move is selected and clears the selection.
        if (segmentIndex >= 0) {
            OpeningMove selection = expectedMoves.get(segmentIndex);
            selectOpeningMove(selection);
        } else {
            view.clearMoveSelection();
        }
    }

    private class MoveSoundTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... sound) {
            // With sound off, the clip still plays, at zero volume.
            float volume = isSoundOn ? 1.0f : 0.0f;
            // The previous player is released before a new one replaces it, so only one clip holds
            // player resources at a time.
            if(mediaPlayer!=null){
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(((CreateNewOpeningActivity)view), sound[0]);
            mediaPlayer.setVolume(volume,volume);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            return null;
        }
    }
}
