/*
 * Declares the calls that a CreateNewOpeningActivity makes on the create-opening presenter:
 * lifecycle and saved state, engine control, board input, and navigating and editing moves by
 * index. attach hands the presenter an OpeningView, which it can drive while these calls arrive.
 */
package contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Presenter of the create-opening screen: the calls that CreateNewOpeningActivity makes on it.
 */
public interface BoardListener {

    void attach(OpeningView view);

    void initialize(Intent intent);

    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle outState);

    void start();

    void resumeEngine();

    void stopEngineIfEnabled();

    void onIdle();

    void updateView();

    void stopEngineAndNotify();

    void destroy();

    /**
     * Takes a square size as well as the tile and raw event, unlike OpeningView.onBoardTouch,
     * which passes only the tile and event.
     */
    void onBoardTouch(int tile, int squareSize, MotionEvent motionEvent);

    void onTileClicked(int tileId);

    void onTileLongPressed(int tileId);

    void onActivityResult(int requestCode, int resultCode, Intent resultData);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onFlipBoard();

    void onTakeBack();

    void onPlayNextMove();

    boolean onPreviousBranch();

    void resetToStart();

    void onEditAnnotation();

    void onToggleEngine();

    void onImport();

    void selectMove(int moveIndex);

    void selectMoveToReorder(int moveIndex);

    void onMoveOccurrence(int moveIndex);

    void onDeleteMove(int moveIndex);
}
