/*
 * Runs an activity screen that lists, adds, renames, copies and deletes chess openings, using a
 * repository view model and dialogs. The view is cast to EditOpeningsActivity in nearly every
 * method, so attachView must run before anything else touches the view or the view model.
 * reloadOpenings observes the openings once, then observes each opening's positions once, and
 * refreshOpenings pushes a name-sorted copy to the view when openingsLoaded, positionsLoaded and
 * readyToReload are all true. A copy chains SaveOpeningTask, a moves observer, SavePositionsTask
 * and RecreateTask on the serial executor. A delete starts RecreateTask directly, and both flows
 * end by recreating the activity.
 */
package com.talvazo.chessrepertoiretrainer.ui.editopening;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;

import app.pgn.FenUtils;

import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;

import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import presenter.EditOpeningsView;
import presenter.OpeningsPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The fields below are written both by UI callbacks and by AsyncTask background methods;
 * SaveOpeningTask and savePositions read and write them off the main thread.
 */
class EditOpeningPresenter implements OpeningsPresenter {
    private EditOpeningsView view;
    private OpeningRepository viewModel;
    private TrainingViewModelFactory viewModelFactory;
    private Intent intent;
    /**
     * Unsorted openings from the most recent delivery of getOpenings. The duplicate-name checks,
     * the color and variation checks in delete, and the three-opening limit in onAddClicked and
     * onCopyClicked all read this list, not displayedOpenings.
     */
    private ArrayList openings = new ArrayList();
    private ArrayList loadedMoves = new ArrayList();
    /**
     * Maps an opening id to an ArrayList of its PositionRecord rows, one entry per opening, filled
     * by the per-opening observers in reloadOpenings. SaveOpeningTask reads the source opening's
     * entry from here, and refreshOpenings hands the whole map to the view.
     */
    private LongSparseArray positionsByOpeningId = new LongSparseArray();
    /**
     * openingsLoaded and positionsLoaded are two of the three flags that must all be true before
     * refreshOpenings runs; reloadOpenings sets both back to false at its start.
     */
    private Boolean openingsLoaded = false;
    private Boolean positionsLoaded = false;
    private LongSparseArray cachedPositions = new LongSparseArray();
    /**
     * Row currently selected through toggleSelection, or -1 for none. Every flow that disables the
     * action buttons also sets it back to -1.
     */
    private int selectedIndex = -1;
    /**
     * Static, so it is shared by all presenter instances and outlives recreate(). The positions
     * passed to onDeleteClicked, onRenameClicked, onOpenClicked and showCopyDialog index into this
     * name-sorted list.
     */
    private static ArrayList displayedOpenings = new ArrayList();
    /**
     * pendingName, pendingVariation and selectedOpening are set by the copy dialog on the UI
     * thread and read by SaveOpeningTask on a background thread, so they must be assigned before
     * that task starts.
     */
    private String pendingName;
    private String pendingVariation;
    private Opening selectedOpening;
    /**
     * Source positions and source moves for a copy; SaveOpeningTask fills sourcePositions and the
     * moves observer fills moves, and savePositions consumes both.
     */
    private ArrayList sourcePositions = new ArrayList();
    private ArrayList moves = new ArrayList();
    /**
     * Set true in SaveOpeningTask.doInBackground and cleared by the first moves delivery, so at
     * most one SavePositionsTask starts per copy.
     */
    private Boolean sourcePositionsReady = false;
    /**
     * canSave is false while a copy or delete is in progress, and onBackPressed closes the view
     * only when it is true.
     */
    private Boolean canSave;
    /**
     * While false, the positions observers in reloadOpenings skip refreshOpenings and leave the
     * progress indicator showing. It starts true, goes false in SaveOpeningTask and returns to
     * true after savePositions flushes its last batch.
     */
    private Boolean readyToReload;
    /**
     * Id returned by saveOpening for the new copy; savePositions writes it into every copied
     * position and move.
     */
    private long savedOpeningId;
    /**
     * Holds only the add dialog, so onReset can reapply its soft-input mode while it is showing.
     */
    private AlertDialog dialog;
    private OpeningColor selectedColor;
    /**
     * Sorted distinct variation names used as autocomplete suggestions; it is null until the first
     * openings delivery in reloadOpenings fills it.
     */
    private String[] variationNames;
    /**
     * Set to true just before another activity is started from this screen; while true, every
     * reloadOpenings call begins by recreating the activity.
     */
    private boolean openingEdited = false;
    /**
     * startTime is taken in milliseconds when the view attaches, loadedTime when the first
     * non-empty load reaches refreshOpenings, and loadDuration is their difference. loadDuration
     * is added to the delay before recreating after a copy: a 350 ms load gives a 2350 ms wait.
     */
    private long startTime = 0;
    private long loadedTime = 2000;
    private long loadDuration = 0;

    /**
     * canSave and readyToReload start true, so back navigation works at once and the first reload
     * is allowed to refresh the list.
     */
    public EditOpeningPresenter(TrainingViewModelFactory viewModelFactory, Intent intent) {
        canSave = true;
        readyToReload = true;
        this.viewModelFactory = viewModelFactory;
        this.intent = intent;
    }

    /**
     * Builds a non-cancelable dialog whose only button dismisses it, with the message in a
     * TextView wrapped in a LinearLayout.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(title);
        TextView messageView = new TextView(((EditOpeningsActivity)view));
        messageView.setText(message);

        LinearLayout layout = new LinearLayout(((EditOpeningsActivity)view));
        messageView.setTextAppearance(((EditOpeningsActivity)view), android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 24 density-independent pixels to pixels using the display density; at density
        // 2.0 the margin is 48 px on each side.
        int margin = (int)(24*((EditOpeningsActivity)view).getResources().getDisplayMetrics().density);
        params.setMargins(margin,margin,margin,margin);

        layout.addView(messageView);
        messageView.setLayoutParams(params);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        if(!((EditOpeningsActivity)view).isFinishing() || ((EditOpeningsActivity)view).isDestroyed()) {
            alertDialog.show();
        }

    }

    /**
     * Returns true when no opening with a different id has the same color, meaning the given
     * opening is the last of its color. With openings {id 1 WHITE, id 2 BLACK}, checking id 2
     * finds no other BLACK and returns true. The opening itself may still be in openings, because
     * the id comparison skips it.
     */
    private Boolean isColorAvailable(Opening opening) {
        Boolean unavailable = false;

        for (Object item : openings) {
            if (((Opening) item).id != opening.id) {
                if (((Opening) item).openingColor == opening.openingColor) {
                    unavailable = true;
                    break;
                }
            }
        }

        return unavailable ? false : true;
    }

    /**
     * Returns true when no other opening shares the given opening's variation, compared
     * case-sensitively with equals. Openings with a null variation are skipped, and when the given
     * opening's variation is null the inner check never runs, so the result is true.
     */
    private Boolean isVariationNameAvailable(Opening opening) {
        Boolean unavailable = false;

        for (Object item : openings) {
            if (((Opening) item).openingFolder == null) {
                continue;
            }

            if(opening.openingFolder != null) {
                if (((Opening) item).id != opening.id) {
                    if (((Opening) item).openingFolder.equals(opening.openingFolder)) {
                        unavailable = true;
                        break;
                    }
                }
            }
        }

        return unavailable ? false : true;

    }

    /**
     * Checks a FEN string field by field with one cursor i that moves from space to space, showing
     * a toast that names the first problem and returning false. The halfmove and fullmove checks
     * return false without a toast. After the text checks, the position is parsed and tested for
     * king count and for a check on the side not to move.
     */
    private Boolean isValidFen(String fen) {
        //Is there whitespace? How much?
        //Does the fen contain the correct number of ranks?
        //Does each of the ranks contain a valid representation?
        //Is whose turn mentioned?
        //Is castling information included?
        //Is en passant info included?
        //Is halfmove clock info included?
        //Is fullmove counter info included?

        int rankCount = 0;
        int fileCount = 0;
        int i =0;
        String err;

        // Scans the piece placement field up to the first space; fileCount counts squares in the
        // current rank and rankCount counts the slashes seen so far.
        for(; i < fen.length() && fen.charAt(i) != ' '; i++) {
            char ch = fen.charAt(i);
            if (ch == '/') {
                if (fileCount != 8) {
                    // A slash after fewer than 8 squares is rejected. The rank reported is 8 -
                    // rankCount, so a short first segment reports 8 and a short second segment
                    // reports 7. The two strings are joined before String.format fills in the
                    // placeholders.
                    err = String.format(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error)+
                            ((EditOpeningsActivity)view).getResources().getString(R.string.not_enough_squares), Integer.toString(8 - rankCount));
                    view.showToast(err);
                    return false;
                }
                fileCount = 0;
                rankCount++;
                continue;
            }
            // A digit stands for that many empty squares and must not push the rank past 8: "4p4"
            // reaches 4, then 5, then 9 and is rejected at the last digit.
            if (ch >= '1' && ch <= '8'){
                int skip = ch - '0';
                if(fileCount + skip > 8) {
                    err = String.format(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error)+
                            ((EditOpeningsActivity)view).getResources().getString(R.string.not_enough_squares), Integer.toString(8 - rankCount));

                    view.showToast(err);
                    return false;
                }
                // Adds the digit's value one square at a time, which gives the same result as
                // fileCount += skip.
                for(int skipCount = 0; skipCount < skip; skipCount++) {
                    fileCount++;
                }
                continue;
            }
            // Any character other than a slash, a digit from 1 to 8 or one of the twelve piece
            // letters is rejected, and the rank and the character are formatted into the message.
            if ("rnbqkpRNBQKP".indexOf(ch) == -1) {
                err = String.format(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error)+
                        ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_piece_symbol), Integer.toString(8 - rankCount), Character.valueOf(ch));

                view.showToast(err);
                return false;
            }
            fileCount++;
        }

        // The last rank is not followed by a slash, so it is checked here: a full placement has
        // exactly 7 slashes and ends with 8 squares in the final rank.
        if(rankCount != 7 || fileCount != 8) {
            view.showToast( ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.incomplete_fen));
            return false;
        }

        // i now sits on the space after the placement, or at the end of the string; indexOfChar
        // points at the side-to-move character.
        int indexOfChar = i + 1;

        //whose turn to move?
        if (i < fen.length() && fen.charAt(i) == ' ' && indexOfChar < fen.length()) {
            // The side to move must be w or b. If nothing follows the placement, this block is
            // skipped, i stays put, and the castling check below reports the missing field
            // instead.
            CharSequence turnCharacters = "wb";

            if(turnCharacters.toString().indexOf(fen.charAt(indexOfChar)) == -1) {
                view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                        ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_turn));
                return false;
            }
            // Assumes a one-character turn field, so i lands on the space before castling: in "...
            // w KQkq", i moves from the first space to the second.
            i += 2;
        }
        // indexOfChar now points at the first character of the castling field.
        indexOfChar = i + 1;

        // castling rights, expected in KQkq order
        int castlingOrder = -1;
        // Castling is either '-' or letters in KQkq order. Q, k and q are each accepted only if no
        // letter later in that order came before them. "KQkq" walks castlingOrder through 0, 1, 2, 3;
        // "qk" fails at the k.
        if(i < fen.length() && fen.charAt(i) == ' ' && indexOfChar < fen.length()) {
            // A '-' means no castling rights, and i + 2 lands on the space that follows it.
            if(fen.charAt(indexOfChar) == '-') {
                indexOfChar = i + 2;
            }
            else {
                // The loop ends at the next space or at the end of the string, leaving indexOfChar
                // on the character after the castling letters.
                for(; indexOfChar < fen.length() && fen.charAt(indexOfChar) != ' '; indexOfChar++) {
                    char ch = fen.charAt(indexOfChar);
                    if(ch == 'K'){
                        castlingOrder = 0;
                    } else if(ch == 'Q' && castlingOrder < 1) {
                        castlingOrder = 1;
                    } else if(ch == 'k' && castlingOrder < 2) {
                        castlingOrder = 2;
                    } else if(ch == 'q' && castlingOrder < 3) {
                        castlingOrder = 3;
                    }
                    else{
                        view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                                ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_castling_data));
                        return false;
                    }
                }
            }
            // Moves i to the space after castling so the en passant field can be read the same
            // way.
            i = indexOfChar;
            indexOfChar = i + 1;
        }

        else{
            // Reached when the string ends right after the turn field, or the character at i is
            // not a space.
            view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.castling_not_mentioned));
            return false;
        }

        // En passant is either '-' or a two-character square such as e3, taken as the substring
        // from i + 1 up to i + 3 and converted to a board coordinate by BoardUtils.
        if(i < fen.length() && fen.charAt(i) == ' ' && indexOfChar < fen.length()) {
            if(fen.charAt(indexOfChar) == '-') {
                indexOfChar = i + 2;
            }
            else{
                // enPassantEnd is the index just past the two-character square and becomes the
                // next field separator.
                int enPassantEnd = i + 3;

                if (enPassantEnd < fen.length()) {
                    String enPassantPos = fen.substring(indexOfChar, enPassantEnd);

                    int coord = BoardUtils.getCoordinateAtPosition(enPassantPos);

                    // the en passant target must lie on one of the two en passant ranks
                    if (!(coord >= 16 && coord <= 23) && !(coord >= 40 && coord <= 47)) {
                        view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                                ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_en_passant_square));
                        return false;
                    }

                    indexOfChar = enPassantEnd;
                }
            }
            i = indexOfChar;
            indexOfChar = i + 1;

        }
        else{
            view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.en_passant_not_mentioned));
            return false;
        }

       // Only the presence of a halfmove clock is required; its characters are skipped unread, and
       // a missing field returns false with no toast.
       if(i < fen.length() && fen.charAt(i) == ' ' && indexOfChar < fen.length()) {

            while(indexOfChar < fen.length() && fen.charAt(indexOfChar) != ' ') {
                indexOfChar++;
            }

            i = indexOfChar;
        }
        else{
            return false;
        }

        // Requires a space followed by at least one more character for the fullmove number, whose
        // content is not checked.
        if(!(i + 1 < fen.length() && fen.charAt(i) == ' ')) {
            return false;
        }
        // Splits on runs of whitespace so the first field is the placement text used for counting
        // kings.
        String[] fenFields = fen.trim().split("\\s+");

        String placement =  fenFields[0];

        int blackKing = 0;
        int whiteKing = 0;

        // Each side needs exactly one king; the standard start position has one 'k' and one 'K'.
        // Black is checked first, so a placement with no kings at all reports the black-king
        // message.
        blackKing = CharMatcher.is('k').countIn(placement);
        whiteKing =  CharMatcher.is('K').countIn(placement);

        if (blackKing != 1) {
            view.showToast(((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.need_one_black_king));
            return false;
        }
        else if (whiteKing != 1) {
            err = ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.need_one_white_king);
            view.showToast(err);
            return false;
        }

        // The side that just moved cannot be left in check: with black to move and the white king
        // attacked, the position is rejected as white in check, and the reverse case as black in
        // check.
        Board board = FenUtils.parseFen(fen);

        if (board.currentPlayer() == board.blackPlayer() &&
                board.whitePlayer().isInCheck()){
            err = ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.white_is_in_check);
            view.showToast(err);
            return false;
        }
        else if (board.currentPlayer() == board.whitePlayer() &&
                board.blackPlayer().isInCheck()){

            err = ((EditOpeningsActivity)view).getResources().getString(R.string.invalid_fen_error) +
                    ((EditOpeningsActivity)view).getResources().getString(R.string.black_is_in_check);
            view.showToast(err);
            return false;
        }

        return true;
    }

    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS. Otherwise it shows one of two
     * messages, chosen by whether the error is user-resolvable, and returns false without starting
     * any resolution flow.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability playServicesChecker  = GoogleApiAvailability.getInstance();
        int resultCode = playServicesChecker.isGooglePlayServicesAvailable(((EditOpeningsActivity)view));
        if(resultCode != ConnectionResult.SUCCESS) {
            if(playServicesChecker.isUserResolvableError(resultCode)) {
                showErrorDialog(((EditOpeningsActivity)view).getResources().getString(R.string.supported_device_dialog_title),
                        ((EditOpeningsActivity)view).getResources().getString(R.string.supported_device_dialog_message));
            } else {
                showErrorDialog(((EditOpeningsActivity)view).getResources().getString(R.string.supported_device_dialog_title),
                        ((EditOpeningsActivity)view).getResources().getString(R.string.unsupported_device_dialog_message));
            }

            return false;
        }

        return true;
    }

    /**
     * Rebuilds the static displayedOpenings from openings, so the positions used by the click
     * handlers match the order shown.
     */
    private void refreshOpenings() {
        displayedOpenings.clear();
        displayedOpenings.addAll(openings);
        // String.compareTo orders by UTF-16 code units, so capitals sort before lowercase: "Zebra"
        // comes before "alpha".
        Collections.sort(displayedOpenings, new Comparator<Opening>() {
            public int compare(Opening opening1, Opening opening2)
            {
                return opening1.openingName.compareTo(opening2.openingName);
            }
        });

        // With no openings left, every selection index on the activity and its adapter is reset so
        // nothing points past the empty list.
        if(displayedOpenings.size() == 0) {
            ((EditOpeningsActivity)view).selectedChildPosition = -1;
            ((EditOpeningsActivity)view).openingsAdapter.setSelectedChildPosition(-1);
            ((EditOpeningsActivity)view).selectedChild = -1;
            ((EditOpeningsActivity)view).openingsAdapter.setSelectedChild(-1);
            ((EditOpeningsActivity)view).selectedParent = -1;
            ((EditOpeningsActivity)view).openingsAdapter.setSelectedGroup(-1);
        }
        // The view gets an immutable copy of the sorted list together with the live positions map.
        view.showOpenings(ImmutableList.copyOf(displayedOpenings), positionsByOpeningId);
    }

    /**
     * Confirms a delete and then runs it. The confirm path clears the selection, deletes through
     * the view model, locks back navigation and touch input, and recreates the activity after a
     * fixed 2000 ms wait.
     */
    private void showDeleteDialog(Opening opening) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.delete_priorities);

        dialogBuilder.setPositiveButton(R.string.confirm_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The child position is always cleared. The child is cleared when the deleted
                // opening was the last one with its variation, and the child and parent group are
                // cleared when it was the last of its color.
                selectedIndex = -1;

                ((EditOpeningsActivity)view).selectedChildPosition = -1;
                ((EditOpeningsActivity)view).openingsAdapter.setSelectedChildPosition(-1);

                if(isVariationNameAvailable(opening)) {
                    ((EditOpeningsActivity)view).selectedChild = -1;
                    ((EditOpeningsActivity)view).openingsAdapter.setSelectedChild(-1);
                }

                if(isColorAvailable(opening)) {
                    ((EditOpeningsActivity)view).selectedChild = -1;
                    ((EditOpeningsActivity)view).openingsAdapter.setSelectedChild(-1);
                    ((EditOpeningsActivity)view).selectedParent = -1;
                    ((EditOpeningsActivity)view).openingsAdapter.setSelectedGroup(-1);
                }

                view.showProgress();
                // The delete is issued before the buttons are disabled and the window is locked;
                // none of these steps waits for the delete to complete.
                viewModel.deleteOpening(opening);
                view.disableEditButton();
                view.disableDeleteButton();
                view.disableRenameButton();
                view.disableCopyButton();

                dialog.dismiss();

                // canSave = false makes onBackPressed ignore back presses, and FLAG_NOT_TOUCHABLE
                // stops all touch input on this window until the activity is recreated.
                canSave = false;
                ((EditOpeningsActivity)view).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The Integer 2000 becomes objects[0] in RecreateTask, which sleeps that many
                // milliseconds before recreating.
                new RecreateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, 2000);
            }
        });
        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        if(!((EditOpeningsActivity)view).isFinishing() || ((EditOpeningsActivity)view).isDestroyed()) {
            alertDialog.show();
        }

    }

    /**
     * Runs on a background thread from SavePositionsTask. Each position in sourcePositions is copied
     * under savedOpeningId with review and error counts reset to 0. Moves whose positionId equals
     * the old position id are then copied and pointed at the newly inserted id.
     */
    private void savePositions() {
        // Accumulates copied moves across positions and is emptied each time a batch is inserted.
        List pendingMoves = new ArrayList();
        pendingMoves.clear();

        int currentIndex = 0;
        for(Object sourcePosition: sourcePositions) {
            currentIndex++;
            PositionRecord copiedPosition = new PositionRecord();
            copiedPosition.passCounter = 0;
            copiedPosition.failCounter = 0;
            copiedPosition.openingId = savedOpeningId;
            copiedPosition.fenNotation = ((PositionRecord)sourcePosition).fenNotation;
            copiedPosition.tag = ((PositionRecord)sourcePosition).tag;
            // insertPosition returns the new row id, which the copied moves use in place of the
            // source position id.
            long id = viewModel.insertPosition(copiedPosition);
            // Every source move is scanned for every position, so 50 positions and 400 moves take
            // 20,000 comparisons.
            for(Object sourceMove: moves) {
                if(((OpeningMove)sourceMove).positionId == ((PositionRecord)sourcePosition).id) {
                    OpeningMove move = new OpeningMove();
                    move.positionId = id;
                    move.openingId = savedOpeningId;
                    move.label = ((OpeningMove)sourceMove).label;
                    move.occurrence = ((OpeningMove)sourceMove).occurrence;
                    move.priorityOrder = ((OpeningMove)sourceMove).priorityOrder;
                    move.tileCoordinateDestination = ((OpeningMove)sourceMove).tileCoordinateDestination;
                    move.tileCoordinateSource = ((OpeningMove)sourceMove).tileCoordinateSource;
                    pendingMoves.add(move);
                    // Moves are inserted in batches of 1000: with 2500 matching moves, two full
                    // batches go out when the threshold is reached, and the remaining 500 go out
                    // after the last position.
                    if(pendingMoves.size() == 1000) {
                        // The batch holds fresh OpeningMove objects copied field by field, so
                        // clearing pendingMoves afterwards does not affect what was handed to
                        // insertMoves.
                        OpeningMove[] batch = new OpeningMove[1000];
                        for (int i = 0; i < pendingMoves.size(); i++) {
                            batch[i] = new OpeningMove();
                            batch[i].positionId = ((OpeningMove) pendingMoves.get(i)).positionId;
                            batch[i].openingId = ((OpeningMove) pendingMoves.get(i)).openingId;
                            batch[i].label = ((OpeningMove) pendingMoves.get(i)).label;
                            batch[i].occurrence = ((OpeningMove) pendingMoves.get(i)).occurrence;
                            batch[i].priorityOrder = ((OpeningMove) pendingMoves.get(i)).priorityOrder;
                            batch[i].tileCoordinateDestination = ((OpeningMove) pendingMoves.get(i)).tileCoordinateDestination;
                            batch[i].tileCoordinateSource = ((OpeningMove) pendingMoves.get(i)).tileCoordinateSource;
                        }
                        viewModel.insertMoves(batch);
                        pendingMoves.clear();
                    }
                }
            }
            // The remaining moves are flushed only after the last position, and only then is
            // readyToReload set back to true. If sourcePositions is empty, nothing is inserted and
            // readyToReload stays false.
            if(currentIndex == sourcePositions.size()) {
                // The final batch may be empty when the last position has no pending moves, and
                // insertMoves is still called with a zero-length array.
                OpeningMove[] batch = new OpeningMove[pendingMoves.size()];
                for (int i = 0; i < pendingMoves.size(); i++) {
                    batch[i] = new OpeningMove();
                    batch[i].positionId = ((OpeningMove) pendingMoves.get(i)).positionId;
                    batch[i].openingId = ((OpeningMove) pendingMoves.get(i)).openingId;
                    batch[i].label = ((OpeningMove) pendingMoves.get(i)).label;
                    batch[i].occurrence = ((OpeningMove) pendingMoves.get(i)).occurrence;
                    batch[i].priorityOrder = ((OpeningMove) pendingMoves.get(i)).priorityOrder;
                    batch[i].tileCoordinateDestination = ((OpeningMove) pendingMoves.get(i)).tileCoordinateDestination;
                    batch[i].tileCoordinateSource = ((OpeningMove) pendingMoves.get(i)).tileCoordinateSource;
                }
                viewModel.insertMoves(batch);

                pendingMoves.clear();
                readyToReload = true;
            }
        }
    }

    /**
     * Edits the name and variation of an existing opening in a non-cancelable dialog that uses the
     * same layout as the copy and add dialogs.
     */
    private void showRenameDialog(Opening opening) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.edit_opening);

        LayoutInflater inflater = (LayoutInflater) ((EditOpeningsActivity)view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.opening_edit_layout, null);
        dialogBuilder.setView(dialogLayout);

        // Prefills the current name; the variation is prefilled only when it is non-null and has
        // at least one non-whitespace character.
        final EditText nameInput = dialogLayout.findViewById(R.id.editOpeningName);
        nameInput.setText(opening.openingName);
        AutoCompleteTextView variationInput = dialogLayout.findViewById(R.id.editOpeningVariation);

        if(opening.openingFolder != null) {
            if (!opening.openingFolder.replaceAll("\\s+", "").equals("")) {
                variationInput.setText(opening.openingFolder);
            }
        }

        // Suggestions come from variationNames, and threshold 1 shows them after one typed
        // character.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>((EditOpeningsActivity)view,
                android.R.layout.simple_dropdown_item_1line, variationNames);
        variationInput.setThreshold(1);
        variationInput.setAdapter(adapter);

        // The builder's OK listener is empty on purpose. The real handler is attached to the
        // button after show(), because getButton returns null before the dialog is shown, and this
        // lets validation failures keep the dialog open.
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(!((EditOpeningsActivity)view).isFinishing() || ((EditOpeningsActivity)view).isDestroyed()) {
            alertDialog.show();
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean wantToCloseDialog = false;

                    if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                        view.showEditFailedToast();
                    }

                    if (!TextUtils.isEmpty(nameInput.getText().toString().trim())) {

                        Boolean duplicate = false;

                        // A rename fails when another opening of the same color already has the
                        // trimmed name, ignoring case. Renaming "Italian" to "italian" passes,
                        // because its own id is skipped, but it fails if a different white opening
                        // is named "ITALIAN".
                        for (Object item : ImmutableList.copyOf(openings)) {
                            if (((Opening) item).openingName.toUpperCase().equals(nameInput.getText().toString().trim().toUpperCase())) {
                                if (((Opening) item).openingColor == opening.openingColor && ((Opening) item).id != opening.id) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }

                        if (!duplicate) {
                            // The Opening object from the list is changed in place before
                            // updateOpening, so the displayed entry shows the new name before the
                            // reload. A blank variation is stored as an empty string, not as null.
                            opening.openingName = nameInput.getText().toString().trim();
                            opening.openingFolder = variationInput.getText().toString().trim();
                            viewModel.updateOpening(opening);
                            view.disableEditButton();
                            view.disableDeleteButton();
                            view.disableRenameButton();
                            view.disableCopyButton();

                            wantToCloseDialog = true;
                            selectedIndex = -1;

                            ((EditOpeningsActivity)view).selectedChildPosition = -1;
                            ((EditOpeningsActivity)view).openingsAdapter.setSelectedChildPosition(-1);
                            // The selection is cleared first so that no stale row index survives
                            // the reload.
                            reloadOpenings();
                        } else {
                            view.showRenameFailedToast();
                        }
                    }

                    if (wantToCloseDialog) {
                        alertDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Offered instead of the add or copy dialog once three or more openings exist; Yes opens the
     * URI from the market_link resource with ACTION_VIEW.
     */
    private void showRateDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.rate_dialog_title);

        dialogBuilder.setIcon(R.drawable.ic_googleplay);
        final TextView messageView = new TextView(((EditOpeningsActivity)view));
        messageView.setText(R.string.rate_dialog_message);

        final LinearLayout layout = new LinearLayout(((EditOpeningsActivity)view));
        messageView.setTextAppearance(((EditOpeningsActivity)view), android.R.style.TextAppearance_Medium);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int)(24*((EditOpeningsActivity)view).getResources().getDisplayMetrics().density);
        params.setMargins(margin,margin,margin,margin);

        layout.addView(messageView);
        messageView.setLayoutParams(params);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.setData(Uri.parse(((EditOpeningsActivity)view).getResources().getString(R.string.market_link)));
                // The market intent is started only when Play services check out. openingEdited is
                // set before startActivity, so the next reloadOpenings recreates this activity,
                // and any exception thrown by startActivity shows an error dialog instead.
                if(checkPlayServices()) {
                    try {
                        openingEdited = true;
                        ((EditOpeningsActivity)view).startActivity(marketIntent);
                    } catch (Exception ex) {
                        showErrorDialog(((EditOpeningsActivity)view).getResources().getString(R.string.network_error_title),
                                ((EditOpeningsActivity)view).getResources().getString(R.string.market_error_message));
                    }
                }
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

            }
        });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        if(!((EditOpeningsActivity)view).isFinishing() || ((EditOpeningsActivity)view).isDestroyed()) {
            alertDialog.show();
        }

    }

    /**
     * Clears the selection and the action buttons, keeps the add dialog resizing for the keyboard
     * if it is open, and reloads the list.
     */
    @Override
    public void onReset(){
        selectedIndex = -1;
        ((EditOpeningsActivity)view).selectedChildPosition = -1;
        ((EditOpeningsActivity)view).openingsAdapter.setSelectedChildPosition(-1);
        view.disableCopyButton();
        view.disableEditButton();
        view.disableDeleteButton();
        view.disableRenameButton();

        if(dialog != null) {
            if(dialog.isShowing()) {
                Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }

        reloadOpenings();
    }

    /**
     * Must run before any other presenter method, because it stores the view and creates the view
     * model that every flow uses.
     */
    @Override
    public void attachView(EditOpeningsView view) {
        // Millisecond timestamp from the monotonic clock; it is the start of the loadDuration
        // measurement.
        startTime = System.nanoTime() / 1000000;
        this.view = view;
        // Scoping the provider to the activity returns the same OpeningRepository instance while
        // the activity's ViewModelStore lives.
        viewModel = new ViewModelProvider((EditOpeningsActivity)this.view, viewModelFactory).get(OpeningRepository.class);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((EditOpeningsActivity)this.view));
        String themeColor = prefs.getString("theme_color", "1");

        Boolean darkMode = prefs.getBoolean("dark_mode_on", false);

        // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_YES together cover the same bits as
        // UI_MODE_NIGHT_MASK, so masking uiMode with darkFlag isolates the night-mode state.
        int darkFlag = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_NIGHT_YES;
        // Night mode is forced only when the preference is on and the current configuration is
        // day; Boolean & int comparison uses the non-short-circuit logical AND.
        if(darkMode & (((EditOpeningsActivity)this.view).getResources().getConfiguration().uiMode & darkFlag) == Configuration.UI_MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

        // Values "2" to "7" pick a color theme; "1", which is the preference default, and any
        // unrecognized value fall through to Blue.
        switch (themeColor) {
            case "2":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Indigo);
                break;
            case "3":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Orange);
                break;
            case "4":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Green);
                break;
            case "5":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Teal);
                break;
            case "6":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Purple);
                break;
            case "7":
                ((EditOpeningsActivity)this.view).setTheme(R.style.Deep_Orange);
                break;
            default:
                ((EditOpeningsActivity)this.view).setTheme(R.style.Blue);
                break;
        }
    }

    /**
     * The position indexes the static name-sorted displayedOpenings, not openings; a negative
     * position means nothing is selected.
     */
    @Override
    public void onDeleteClicked(int selectedOpeningPosition) {
        if(selectedOpeningPosition >= 0) {
            showDeleteDialog((Opening)displayedOpenings.get(selectedOpeningPosition));
        }
        else{
            view.showDeleteFailedToast();
        }
    }

    @Override
    public void onRenameClicked(int selectedOpeningPosition) {
        if(selectedOpeningPosition >= 0) {
            showRenameDialog((Opening)displayedOpenings.get(selectedOpeningPosition));
        }
        else{
            view.showDeleteFailedToast();
        }
    }

    /**
     * Passes the opening's name and color code to the stored intent and starts it. putExtras
     * merges into the same intent, so each call overwrites the previous values for both keys.
     */
    @Override
    public void onOpenClicked(int selectedOpeningPosition) {
        if(selectedOpeningPosition >= 0) {
            Bundle args = new Bundle();
            args.putString("opening_name", ((Opening)displayedOpenings.get(selectedOpeningPosition)).openingName.toString() );
            args.putInt("opening_color", ColorCode.toCode(((Opening)displayedOpenings.get(selectedOpeningPosition)).openingColor));
            intent.putExtras(args);
            openingEdited = true;
            ((EditOpeningsActivity)view).startActivity(intent);
        }
        else{
            view.showDeleteFailedToast();
        }
    }

    /**
     * With two openings the add dialog opens; with three or more the rate dialog opens instead.
     * Nothing happens if openings is null.
     */
    @Override
    public void onAddClicked() {
        if(openings != null) {
            if (openings.size() >= 3) {
                showRateDialog();
            } else {
                showAddDialog();
            }
        }

    }

    @Override
    public void onBackPressed() {
        if(canSave) {
            view.exitScreen();
        }
    }

    /**
     * First stage of a copy. In the background it inserts a new Opening built from the pending
     * name and variation plus the source opening's color, version and initial FEN, and it
     * snapshots the source positions. Its onPostExecute then observes the source moves.
     */
    private class SaveOpeningTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            Opening copiedOpening = new Opening();
            copiedOpening.openingName = pendingName;
            copiedOpening.openingFolder = pendingVariation;
            copiedOpening.openingColor = selectedOpening.openingColor;
            copiedOpening.version = selectedOpening.version;
            copiedOpening.initialPositionFen = selectedOpening.initialPositionFen;
            // saveOpening returns the new row id, which savePositions later stamps into every
            // copied position and move.
            savedOpeningId =  viewModel.saveOpening(copiedOpening);

            sourcePositions.clear();
            // Reads the source opening's positions from the map filled by reloadOpenings; the copy
            // dialog is reachable only from the displayed list, which refreshOpenings shows once
            // every opening's positions have arrived.
            for (Object position : ImmutableList.copyOf((Collection) positionsByOpeningId.get(selectedOpening.id))) {
                sourcePositions.add((PositionRecord) position);
            }

            // sourcePositionsReady lets the moves observer act exactly once. readyToReload = false blocks
            // the list refresh in reloadOpenings until savePositions has finished.
            sourcePositionsReady = true;
            readyToReload = false;
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the UI thread, where a LiveData observer can be registered with the activity
            // as its lifecycle owner.
            loadedMoves.clear();
            viewModel.getOpeningMoves(selectedOpening.id).observe((EditOpeningsActivity)view, new Observer<List<OpeningMove>>() {
                @Override
                public void onChanged(final List<OpeningMove> list) {
                    handleMoves(list);
                }

                public void handleMoves(final List<OpeningMove> list) {

                    // The observer can deliver more than once. Clearing sourcePositionsReady on the first
                    // delivery keeps a second SavePositionsTask from inserting the positions
                    // twice.
                    if(sourcePositionsReady) {
                        sourcePositionsReady = false;

                        loadedMoves.clear();
                        loadedMoves.addAll(list);

                        moves.clear();
                        for (OpeningMove move : (ArrayList<OpeningMove>) loadedMoves) {
                            // Only moves that belong to the source opening are kept for
                            // savePositions.
                            if(move.openingId == selectedOpening.id) {
                                moves.add(move);
                            }
                        }

                        // The serial executor makes SavePositionsTask, and the RecreateTask it
                        // starts, run one after another.
                        new SavePositionsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            });
        }
        /**
         * Disables the action buttons before the background insert starts, so no second action can
         * target the selection during the copy.
         */
        @Override
        protected void onPreExecute() {
            view.disableEditButton();
            view.disableRenameButton();
            view.disableDeleteButton();
            view.disableCopyButton();
            selectedIndex = -1;
        }
    }


    /**
     * Second stage of a copy: inserts the copied positions and moves in the background, then
     * schedules a recreate.
     */
    private class SavePositionsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            savePositions();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The wait is the measured first-load time plus 2000 ms; with loadDuration 350 the
            // activity recreates after 2350 ms.
            new RecreateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ((int)loadDuration + 2000));
        }
    }

    /**
     * Sleeps on a background thread for the given number of milliseconds, then recreates the
     * activity on the UI thread, with progress shown and buttons disabled in the meantime.
     */
    private class RecreateTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // objects[0] must be the boxed Integer passed to executeOnExecutor; the (int) cast
            // unboxes it.
            SystemClock.sleep((int)objects[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            ((EditOpeningsActivity)view).recreate();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            view.showProgress();
            view.disableEditButton();
            view.disableDeleteButton();
            view.disableRenameButton();
            view.disableCopyButton();
        }
    }

    /**
     * Copies the opening at the given position under a new name; the position refers to
     * displayedOpenings, which is snapshotted here.
     */
    public void showCopyDialog(final int selectedOpeningPosition) {

        // The snapshot keeps the position and the duplicate check stable even if displayedOpenings
        // is rebuilt while the dialog is open.
        final ImmutableList openingsCopy = ImmutableList.copyOf(displayedOpenings);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.copy_opening);

        LayoutInflater inflater = (LayoutInflater) ((EditOpeningsActivity)view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.opening_edit_layout, null);
        dialogBuilder.setView(dialogLayout);

        final EditText nameInput = dialogLayout.findViewById(R.id.editOpeningName);
        // The suggested name is the source name with "2" appended, so "Italian" is offered as
        // "Italian2".
        nameInput.setText(String.format("%s2", ((Opening) openingsCopy.get(selectedOpeningPosition)).openingName));
        final AutoCompleteTextView variationInput = dialogLayout.findViewById(R.id.editOpeningVariation);

        if(((Opening)openingsCopy.get(selectedOpeningPosition)).openingFolder != null) {
            if (!((Opening) openingsCopy.get(selectedOpeningPosition)).openingFolder.replaceAll("\\s+", "").equals("")) {
                variationInput.setText(((Opening) openingsCopy.get(selectedOpeningPosition)).openingFolder);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>((EditOpeningsActivity)view,
                android.R.layout.simple_dropdown_item_1line, variationNames);

        variationInput.setThreshold(1);
        variationInput.setAdapter(adapter);

        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(!((EditOpeningsActivity)view).isFinishing() || ((EditOpeningsActivity)view).isDestroyed()) {
            alertDialog.show();
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean wantToCloseDialog = false;

                    if (TextUtils.isEmpty(nameInput.getText().toString())) {
                        view.showEditFailedToast();
                    }

                    if (!TextUtils.isEmpty(nameInput.getText().toString())) {

                        Boolean duplicate = false;

                        // Unlike the rename dialog, no id is skipped here and the input is not
                        // trimmed, so the source opening's own name counts as a duplicate.
                        for (Object item : openingsCopy) {
                            if (((Opening) item).openingName.toUpperCase().equals(nameInput.getText().toString().toUpperCase())) {
                                if (((Opening) item).openingColor == ((Opening) openingsCopy.get(selectedOpeningPosition)).openingColor) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }

                        // On success the copy inputs are stored for SaveOpeningTask, and the name
                        // and variation are kept exactly as typed, without trimming.
                        if (!duplicate) {
                            pendingName = nameInput.getText().toString();
                            pendingVariation = variationInput.getText().toString();
                            selectedOpening = (Opening) openingsCopy.get(selectedOpeningPosition);

                            view.showProgress();
                            // Back navigation and touch input stay blocked until RecreateTask
                            // rebuilds the activity at the end of the copy chain.
                            canSave = false;
                            ((EditOpeningsActivity)view).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            new SaveOpeningTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                            wantToCloseDialog = true;
                            ((EditOpeningsActivity)view).selectedChildPosition = -1;
                            ((EditOpeningsActivity)view).openingsAdapter.setSelectedChildPosition(-1);
                        } else {
                            view.showRenameFailedToast();
                        }
                    }

                    if (wantToCloseDialog) {
                        alertDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Creates a new opening from a name, an optional variation, a required color and an optional
     * starting FEN, then opens the opening in the activity held by the stored intent.
     */
    public void showAddDialog() {

        // selectedColor is reset on every open, so a color picked in an earlier dialog does not
        // carry over.
        selectedColor = null;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((EditOpeningsActivity)view, R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.add_opening);
        LayoutInflater inflater = (LayoutInflater) ((EditOpeningsActivity)view).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.opening_edit_layout, null);
        dialogBuilder.setView(dialogLayout);
        final EditText nameInput = dialogLayout.findViewById(R.id.editOpeningName);
        AutoCompleteTextView variationInput = dialogLayout.findViewById(R.id.editOpeningVariation);
        TextView pgnLabel = dialogLayout.findViewById(R.id.pgnLabel);
        final EditText pgnInput = dialogLayout.findViewById(R.id.pgnInput);

        pgnLabel.setVisibility(View.VISIBLE);
        pgnInput.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>((EditOpeningsActivity)view,
                android.R.layout.simple_dropdown_item_1line, variationNames);
        variationInput.setThreshold(1);
        variationInput.setAdapter(adapter);

        // No item is preselected (-1), so selectedColor stays null until White or Black is tapped.
        dialogBuilder.setSingleChoiceItems(new CharSequence[]{((EditOpeningsActivity)view).getResources().getString(R.string.white),
                ((EditOpeningsActivity)view).getResources().getString(R.string.black)}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0:
                        selectedColor = OpeningColor.WHITE;
                        break;
                    case 1:
                        selectedColor = OpeningColor.BLACK;
                        break;
                }
            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.setCancelable(false);
        // Stored in the dialog field so onReset can reach it later.
        dialog = dialogBuilder.create();
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        if(!((EditOpeningsActivity)view).isFinishing() && !((EditOpeningsActivity)view).isDestroyed()) {
            dialog.show();
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean wantToCloseDialog = false;

                    if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                        view.showEditFailedToast();
                    }

                    // The empty-name toast and the no-color toast are checked separately, so both
                    // can appear from a single tap.
                    if (selectedColor == null) {
                        view.showNewOpeningToast();
                    }

                    // Duplicates are checked against openings by trimmed name, ignoring case, and
                    // by the chosen color; a new opening has no id of its own to skip.
                    if (!TextUtils.isEmpty(nameInput.getText().toString().trim()) && selectedColor != null) {
                        Boolean duplicate = false;

                        for (Object item : openings) {
                            if (((Opening) item).openingName.toUpperCase().equals(nameInput.getText().toString().trim().toUpperCase())) {
                                if (((Opening) item).openingColor == selectedColor) {
                                    duplicate = true;
                                    break;
                                }
                            }
                        }

                        if (!duplicate) {
                            // The field under the PGN label is read as a FEN starting position.
                            String fen = pgnInput.getText().toString().trim();

                            // An empty or whitespace-only field falls back to the standard initial
                            // position.
                            if (fen.replaceAll("\\s+", "").trim().equals("")) {
                                fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
                            }
                            // When isValidFen rejects the FEN, it has usually shown a toast
                            // already, and the dialog stays open.
                            if (isValidFen(fen)) {
                                Opening addedOpening = new Opening();
                                addedOpening.openingName = nameInput.getText().toString().trim();
                                addedOpening.openingFolder = variationInput.getText().toString().trim();
                                addedOpening.openingColor = selectedColor;
                                addedOpening.version = 1;
                                // isValidFen has already required the placement, turn, castling
                                // and en passant fields, so indexes 0 to 3 exist. The clocks are
                                // replaced, so "... b - - 12 40" is stored as "... b - - 0 1".
                                String[] movesSplit = fen.trim().split("\\s+");
                                String fullFen = movesSplit[0] + " " +
                                        movesSplit[1] + " " +
                                        movesSplit[2] + " " +
                                        movesSplit[3] + " " +
                                        "0 1";

                                // The rebuilt FEN is parsed into a Board and written back through
                                // FenUtils.toFen with the new opening before it is saved.
                                addedOpening.initialPositionFen = FenUtils.toFen(FenUtils.parseFen(fullFen), addedOpening);
                                viewModel.insertOpening(addedOpening);
                                Bundle args = new Bundle();
                                args.putString("opening_name", nameInput.getText().toString().trim());
                                args.putInt("opening_color", ColorCode.toCode(selectedColor));
                                intent.putExtras(args);
                                // openingEdited is set so that returning to this screen triggers a
                                // recreate in reloadOpenings.
                                openingEdited = true;
                                ((EditOpeningsActivity)view).startActivity(intent);
                                wantToCloseDialog = true;
                            }
                        } else {
                            view.showRenameFailedToast();
                        }
                    }

                    if (wantToCloseDialog) {
                        dialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Toggles the row selection and returns the new selection. With row 2 selected,
     * toggleSelection(2) clears it and returns -1, toggleSelection(5) selects row 5 and returns 5,
     * and toggleSelection(-1) always clears.
     */
    @Override
    public int toggleSelection(int rowNumber) {
        if((selectedIndex == rowNumber && selectedIndex != -1) || rowNumber == -1) {
            view.clearSelection();
            selectedIndex = -1;
            view.disableEditButton();
            view.disableDeleteButton();
            view.disableRenameButton();
            view.disableCopyButton();
        }
        else {
            selectedIndex = rowNumber;
            view.enableEditButton();
            view.enableDeleteButton();
            view.enableRenameButton();
            view.enableCopyButton();
        }

        return selectedIndex;
    }

    /**
     * Reloads openings and then every opening's positions through LiveData. Each observer removes
     * itself after its first non-null list, so each list is taken once per reload. synchronized
     * keeps two calls on this presenter from running at the same time.
     */
    public synchronized void reloadOpenings() {

        // After another activity was launched from here, the activity is recreated first; the rest
        // of the reload still runs on this instance.
        if(openingEdited) {
            ((EditOpeningsActivity)view).recreate();
        }

        // Resets the view model before observing, then clears both loaded flags and the in-memory
        // list.
        viewModel.reset();

        openingsLoaded = positionsLoaded = false;

        cachedPositions.clear();

        if(openings != null) {
            openings.clear();
        }

        viewModel.getOpenings().observe((EditOpeningsActivity)view, new Observer<List<Opening>>() {
            @Override
            public void onChanged(final List<Opening> list) {
                handleOpenings(list);
            }

            public void handleOpenings(final List<Opening> list) {

                openings.clear();

                if(list != null) {
                    // Removing the observer after the first non-null list means later database
                    // changes do not re-run this handler; a new reload is needed to see them.
                    viewModel.getOpenings().removeObservers((EditOpeningsActivity)view);
                    openings.addAll(list);
                    openingsLoaded = true;

                    // Autocomplete suggestions are the distinct non-null variations, sorted.
                    // variationNames stays null until this first delivery, and the add, rename and
                    // copy dialogs pass it to their adapters.
                    HashSet variationSet = new HashSet<String>();
                    // A HashSet drops repeated variations; null is filtered out next, but an empty
                    // string stored by rename or copy stays in the list.
                    for (Object item : openings) {
                        variationSet.add(((Opening) item).openingFolder);
                    }
                    List filteredVariations = new ArrayList();
                    filteredVariations.clear();
                    for (Object variation : variationSet) {
                        if(variation != null) {
                            filteredVariations.add(variation);
                        }
                    }

                    // Natural String order, so capitalized variations come before lowercase ones.
                    Collections.sort(filteredVariations);

                    variationNames = new String[filteredVariations.size()];
                    int count = 0;
                    for (Object variation : filteredVariations) {
                        variationNames[count] = ((String) variation);
                        count++;
                    }

                    // Positions are reloaded from scratch for each openings delivery, so the map
                    // holds only current openings.
                    positionsLoaded = false;
                    cachedPositions.clear();
                    positionsByOpeningId.clear();

                    // One positions observer is registered per opening in a snapshot of the list,
                    // so the count compared below cannot change while the positions arrive.
                    if(openings.size() > 0) {

                        final ImmutableList openingsCopy = ImmutableList.copyOf(openings);

                        for (Object item : openingsCopy) {
                            {
                                final Opening opening = (Opening) item;
                                viewModel.getPositions(opening.id).observe((EditOpeningsActivity)view, new Observer<List<PositionRecord>>() {
                                    @Override
                                    public void onChanged(final List<PositionRecord> list) {
                                        handlePositions(list);
                                    }

                                    public void handlePositions(final List<PositionRecord> list) {
                                        if (list != null) {
                                            viewModel.getPositions(opening.id).removeObservers((EditOpeningsActivity)view);
                                            positionsByOpeningId.put(opening.id, new ArrayList<PositionRecord>(list));
                                            // positionsLoaded becomes true only when the map holds
                                            // one entry per opening: with 3 openings it turns true
                                            // after the third distinct id arrives.
                                            positionsLoaded = positionsByOpeningId.size() == openingsCopy.size() ? true : false;

                                            ((EditOpeningsActivity)view).runOnUiThread(new Runnable() {
                                                public void run() {
                                                    // The list is refreshed and back navigation
                                                    // re-enabled only when everything has loaded and no
                                                    // copy is in progress; during a copy the progress
                                                    // stays visible until the activity is recreated.
                                                    if (openingsLoaded && positionsLoaded && readyToReload) {
                                                        refreshOpenings();
                                                        canSave = true;
                                                        view.hideProgress();

                                                        // The load time is recorded only once per presenter,
                                                        // on the first refresh, and logged in milliseconds.
                                                        if(loadDuration == 0) {
                                                            loadedTime = System.nanoTime() / 1000000;
                                                            loadDuration = (loadedTime - startTime);
                                                            Log.v("CRT", Long.toString(loadDuration));
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else{
                        // With no openings there are no positions to wait for, so positionsLoaded
                        // is set directly. loadDuration is not measured on this path and stays 0.
                        positionsLoaded = true;
                        ((EditOpeningsActivity)view).runOnUiThread(new Runnable() {
                            public void run() {
                                if (openingsLoaded && positionsLoaded && readyToReload) {
                                    refreshOpenings();
                                    canSave = true;
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                }
                else{
                    // A null delivery leaves the observer registered, so the next non-null list is
                    // still handled.
                    openingsLoaded = false;
                }
            }
        });
    }

    /**
     * Copying counts toward the same limit as adding: with three or more openings the rate dialog
     * opens instead of the copy dialog.
     */
    @Override
    public void onCopyClicked(int selectedOpeningPosition) {
        if(selectedOpeningPosition >= 0) {
            if (openings.size() >= 3) {
                showRateDialog();
            } else {
                showCopyDialog(selectedOpeningPosition);
            }
        }
        else{
            view.showDeleteFailedToast();
        }
    }
}
