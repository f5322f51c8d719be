/*
 * Describes what a flash-card presenter can do to its screen: draw the board and arrows, set texts
 * and scores, and toggle buttons and toasts. The board fragment sends input back through the same
 * interface, and getAppContext supplies an Android Context.
 */
package contract;

import android.content.Context;
import android.view.MotionEvent;

import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import java.util.ArrayList;

import model.OpeningMove;

/**
 * The flash-card screen as its presenter sees it; the board fragment hands its touches, taps and
 * long presses to it too.
 */
public interface FlashTrainingView {

    Context getAppContext();

    /**
     * Tile groups arrive as raw ArrayLists, while checkTile is a single tile number.
     */
    void updateBoard(Boolean flipped, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkTile,
                     ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles);

    /**
     * The best and second moves arrive as OpeningMove objects rather than as source and
     * destination tiles.
     */
    void showBestMoveHighlights(OpeningMove helperMove, OpeningMove secondHelperMove, Boolean showSecondMoveArrow,
                                Boolean blackOnBottom, ArrayList greenArrows, ArrayList yellowArrows,
                                ArrayList redArrows, int selectedTile);

    void setPositionTag(String tag);

    void setCueText(String cueString, int cueTextColor);

    void setMoveScore(String score, int color);

    void setEcoInfo(String ecoCodeString, String ecoNameString);

    void setResultBackgrounds(String results);

    void setCommentLanguage(String languageCode);

    void setFavoriteActive();

    void updateFavoriteButton();

    void enableHelpButton();

    void disableHelpButton();

    void showFenCopiedToast();

    void showNoMoreToast();

    void closeActivity();

    /**
     * Takes only the tile and event, while FlashTrainingController.onTileTouched also receives a
     * tile size.
     */
    void onBoardTouch(int tile, MotionEvent motionEvent);

    void onSquareSelected(int tile);

    void onSquareLongPressed(int tile);
}
