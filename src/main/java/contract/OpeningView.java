/*
 * Describes what the create-opening screen exposes: board and arrow drawing, the move list,
 * opening details, engine state, import progress, toasts, and paired enable and disable calls for
 * each navigation and editing control. Board input comes back through its final three methods.
 * getAppContext supplies an Android Context to callers.
 */
package contract;

import android.content.Context;
import android.view.MotionEvent;

import com.google.common.collect.ImmutableList;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import java.util.ArrayList;

/**
 * The create-opening screen as its presenter (and PgnParser's import progress) sees it; the board
 * fragment hands its touches, taps and long presses to it too.
 */
public interface OpeningView {

    Context getAppContext();

    void drawBoard(Boolean flip, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkTile,
                   ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles);

    /**
     * Unlike FlashTrainingView, moves arrive as source and destination tile pairs. The move list
     * and its selected and reorder indices come too, with colored arrow lists and a drop tile.
     */
    void showMoveArrows(int bestMoveSource, int bestMoveDest,
                        int secondMoveSource, int secondMoveDest, ImmutableList moves, int selectedMoveIndex,
                        Boolean isFlipped, int reorderMoveIndex, ArrayList greenArrows,
                        ArrayList yellowArrows, ArrayList redArrows, int dropTile);

    /**
     * Gets the move labels with the selected and reorder indices, matching the index parameters on
     * BoardListener's move calls.
     */
    void showMoves(ArrayList moveLabels, int selectedIndex, int reorderMoveIndex);

    void clearMoveSelection();

    void setBoardLabels(Boolean isFlipped);

    void setTakenPieces(String bottomTakenPieces, String topTakenPieces, Boolean isFlipped);

    void setPositionTag(String tag);

    void setLanguage(String language);

    void setFavorite(int favoriteId);

    void setEco(String eco, String ecoName);

    void setOpeningName(String name, String subtitle);

    void setPlayerToMove(String playerToMove, String cue);

    void setEngineScores(String score1, String score2);

    /**
     * The four progress setters report the import's progress: value, maximum, message and
     * visibility.
     */
    void setProgressValue(int progressValue);

    void setProgressMax(int progressMaxValue);

    void setProgressMessage(String message);

    void setProgressBarVisible(Boolean visible);

    /**
     * Each control has its own enable and disable pair, so no single call toggles them all.
     */
    void enablePreviousPosition();

    void disablePreviousPosition();

    void enableFirstPosition();

    void disableFirstPosition();

    void enablePreviousBranch();

    void disablePreviousBranch();

    void enableNextPosition();

    void disableNextPosition();

    void enableDeleteMove();

    void disableDeleteMove();

    void enableMoveOccurrence();

    void disableMoveOccurrence();

    void enableEngineButton();

    void startEngineAnimation();

    void setEngineReady();

    void setEngineIdle();

    void closeScreen();

    void showTurnToast(Alliance player);

    void showImportToast();

    void showSaveToast();

    void showAlreadyExistsToast();

    void showNoMovesToast();

    /**
     * Takes the tile and event only, while BoardListener.onBoardTouch also takes a square size.
     */
    void onBoardTouch(int tile, MotionEvent event);

    void onTileClicked(int tileId);

    void onTileLongPressed(int tileId);
}
