package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager;
import com.talvazo.chessrepertoiretrainer.pgn.ParsePGNException;
import app.pgn.PgnParser;
import model.Opening;
import viewmodel.TrainingViewModelFactory;
import contract.BoardListener;
import contract.OpeningView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class CreateNewOpeningPresenter implements BoardListener {

    private static String CMD_IS_READY = "isready\n";

    private OpeningView view;
    private EngineState engineState;

    private Uri importUri;
    private String bestMoveText;
    private PgnParser.MoveComments commentData;
    private Opening opening;

    private String startFen;
    private ArrayList bookMoves;

    private Boolean boardFlipped2;
    private float boardScale;

    private Boolean finished;
    private Boolean busy;
    private int chunkIndex;
    private int chunkCount;
    private int chunkSize;
    private int linesToImport;
    private int moveIndex;

    private FileInputStream commentStream;

    private ObjectInputStream commentReader;

    private FileInputStream fenFileStream;
    private ObjectInputStream fenObjectStream;
    private FileInputStream bookFileStream;
    private ObjectInputStream bookObjectStream;
    private TrainingViewModelFactory analysisListener;

    private int hashSizeMb;

    /**
     * Imports the chosen PGN off the UI thread, then opens the cached game data on the UI thread.
     * Every method here casts view to CreateNewOpeningActivity, so view must be that activity.
     */
    private class LoadTask extends AsyncTask {

        private Boolean failed = false;
        private Exception error;

        @Override
        protected Void doInBackground(Object[] objects) {
            // -1 stays when no opening is set to import into
            chunkCount = -1;
            try {
                if (opening != null) {
                    busy = false;
                    // Returns the number of chunks written. 0 means the file gave no games to
                    // import, which is reported apart from the -1 case.
                    chunkCount = PgnParser.importPgnFile(importUri, view, chunkSize, linesToImport, opening.moveSink);
                }
            } catch (IOException | ParsePGNException e) {
                busy = true;
                failed = true;
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (!failed) {
                busy = false;
                super.onPostExecute(o);
                // Each early-return path shows a dialog, hides the busy indicator and restores
                // touch input on the window so the dialog can be dismissed.
                if (chunkCount == 0) {
                    showErrorDialog(((CreateNewOpeningActivity) view).getString(2131755151), ((CreateNewOpeningActivity) view).getString(2131755163));
                    view.setBusy(false);
                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    busy = true;
                    return;
                } else if (chunkCount == -1) {
                    showErrorDialog(((CreateNewOpeningActivity) view).getString(2131755151), ((CreateNewOpeningActivity) view).getString(2131755387));
                    view.setBusy(false);
                    ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    busy = true;
                    return;
                }

                // Reset before advanceGame so reading starts at the first chunk and the first
                // move.
                chunkIndex = 0;
                moveIndex = 0;
                finished = true;

                view.setProgressMessage(((CreateNewOpeningActivity) view).getString(2131755207));
                // Progress counts single games, so 4 chunks of 50 give a maximum of 200.
                view.setProgressMax(chunkCount * chunkSize);
                view.setProgress(0);
                try {
                    // The three cache files are opened in the same order each time. Each stream is
                    // read for its first object only and stays open in a field after this method
                    // returns.
                    fenFileStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_fen.dat"));
                    fenObjectStream = new ObjectInputStream(fenFileStream);
                    startFen = (String)fenObjectStream.readObject();
                    bookFileStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_book.dat"));
                    bookObjectStream = new ObjectInputStream(bookFileStream);
                    bookMoves = (ArrayList)bookObjectStream.readObject();

                    commentStream = new FileInputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_comments.dat"));
                    commentReader = new ObjectInputStream(commentStream);
                    commentData = (PgnParser.MoveComments)commentReader.readObject();

                    advanceGame();

                } catch (ClassCastException | ClassNotFoundException | IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                // The exception message is appended directly to the localized prefix text.
                showErrorDialog(((CreateNewOpeningActivity) view).getString(2131755151), ((CreateNewOpeningActivity) view).getString(2131755167) + error.getMessage());
                view.setBusy(false);
                ((CreateNewOpeningActivity) view).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                busy = true;
            }
        }
    }
}
