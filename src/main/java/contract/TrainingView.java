/*
 * Declares everything a training presenter can do to its screen: toasts, the play, help and
 * checkmark buttons, the depth and repeat labels, the opening, score and cue texts, and the board
 * with its highlighted tiles and move arrows. The last three input methods run the other way, from
 * the board fragment. TrainingPresenter has matching onBoardTouch and onSquareSelected methods.
 */
package contract;

import android.content.Context;
import android.view.MotionEvent;

import com.talvazo.chessrepertoiretrainer.engine.board.Board;

import java.util.ArrayList;

import model.OpeningMove;

/**
 * The training screen as its presenter sees it; the board fragment hands its touches and taps to it
 * too.
 */
public interface TrainingView {

    Context getAppContext();

    void showTileErrorFenToast();

    void showNoMoveToast();

    void showBoardErrorToast();

    void showMaxDepthToast();

    void showTrainingDoneToast();

    void showToast(String message, int length);

    void enablePlayButton();

    void disablePlayButton();

    void startPlayButtonBlink();

    void resumePlayButton();

    void highlightPlayButton();

    void enableHelpButton();

    void disableHelpButton();

    void resetHelpButton();

    void enableCheckmarkButton();

    void disableCheckmarkButton();

    void setMinDepthText(String text);

    void setMaxDepthText(String text);

    void setRepeatText(String text);

    void showPositionTag(String positionTag);

    void showOpening(String ecoCode, String ecoName);

    void showMoveScore(String score, int colorCode);

    void showCue(String cue, int cueColor);

    void showTakenPieces(String whiteSpareString, String blackSpareString, Boolean flipped);

    void setCommentLanguage(String commentLanguage);

    /**
     * The whole board is redrawn from one call. The tile lists are raw ArrayLists, so the compiler
     * does not check their element type; caller and implementer must agree on it.
     */
    void updateBoard(Boolean flipped, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkSquare,
                     ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles);

    void showMoveArrows(OpeningMove currentMove, OpeningMove hintMove, Boolean showHintMove,
                        Boolean flipped, ArrayList greenArrows, ArrayList yellowArrows, ArrayList redArrows,
                        int selectedSquareNumber);

    /**
     * Unlike the presenter's onBoardTouch, this one carries no square size.
     */
    void onBoardTouch(int tile, MotionEvent motionEvent);

    void onSquareSelected(int tile);

    void onBoardEvent(int event);

    void exitActivity();
}
