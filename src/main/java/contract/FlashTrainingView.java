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

    void updateBoard(Boolean whiteTurn, Board chessBoard, ArrayList whiteIds, ArrayList blackIds, int highlightedTile,
                     ArrayList darkIds, ArrayList lightIds, ArrayList flashIds);

    void showBestMoveHighlights(OpeningMove helperMove, OpeningMove secondHelperMove, Boolean showSecondMoveArrow,
                                Boolean blackOnTop, ArrayList bestMoveArrows, ArrayList secondMoveArrows,
                                ArrayList emptyArrows, int selectedTile);

    void setPositionTag(String tag);

    void setCueText(String cueString, int cueTextColor);

    void setMoveScore(String moveCount, int color);

    void setEcoInfo(String chapterLetter, String chapterName);

    void setResultBackgrounds(String results);

    void setCommentLanguage(String languageCode);

    void setFavoriteActive();

    void updateFavoriteButton();

    void enableHelpButton();

    void disableHelpButton();

    void showHintToast();

    void showNoMoreToast();

    void closeActivity();

    void onBoardTouch(int boardWidth, MotionEvent motionEvent);

    void onPositionSelected(int tile);

    void onUndo(int numberOfTiles);
}
