package contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * What the training screen hands to its presenter: its lifecycle, the board's touches and taps, and
 * its buttons.
 */
public interface TrainingPresenter {

    void attachView(TrainingView view);

    void initFromIntent(Intent intent);

    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle savedInstanceState);

    void start();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onPostCreate();

    void destroy();

    void onBackPressed();

    void onBoardTouch(int tile, int squareSize, MotionEvent motionEvent);

    void onSquareSelected(int tile);

    void handleBoardEvent();

    void flipBoard();

    void onHelpClick();

    void onPlayClick();

    boolean onPlayLongClick();

    void onCheckmarkClick();

    void onRepeatClick();

    void onMinDepthClick();

    void onMaxDepthClick();
}
