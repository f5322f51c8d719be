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

    void drawBoard(Boolean flip, Board board, ArrayList tileedges, ArrayList debugTiles, int selectedTileId,
                   ArrayList selectedPieceLegalTileIds, ArrayList attackingTileIds, ArrayList lastMoveTileIds);

    void showMoveArrows(int lastMoveTileCoordinateSource, int lastMoveTileCoordinateDestination,
                        int boardMoveSource, int boardMoveDest, ImmutableList moveDTOs, int moveDTOsIndex,
                        Boolean isFlipped, int moveDTOsIndexForward, ArrayList forwardArrowsLevel1,
                        ArrayList forwardArrowsLevel2, ArrayList forwardArrowsLevel3, int checkTileForThreeFold);

    void showMoves(ArrayList fenDTOs, int selectedIndex, int overwriteMoveSelectedIndex);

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

    void setProgressValue(int progressValue);

    void setProgressMax(int progressMaxValue);

    void setProgressMessage(String message);

    void setProgressBarVisible(Boolean visible);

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

    void onBoardTouch(int tile, MotionEvent event);

    void onTileClicked(int tileId);

    void onTileLongPressed(int tileId);
}
