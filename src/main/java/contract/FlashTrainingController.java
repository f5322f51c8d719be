package contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * What the flash-card screen hands to its presenter: its lifecycle, the board's touches and taps,
 * and its buttons.
 */
public interface FlashTrainingController {

    void attachView(FlashTrainingView view);

    void loadFromIntent(Intent intent);

    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle savedInstanceState);

    void start();

    void refreshBoardView();

    void resumeSound();

    void suppressSound();

    void allowSound();

    void stop();

    void destroy();

    void onTileTouched(int tile, int tileSize, MotionEvent event);

    void onTileClicked(int tile);

    void copyFenToClipboard();

    void revealBestMove();

    void toggleFavorite();

    void onMaxDepthClicked();

    void cancelDelay();

    void closeTraining();
}
