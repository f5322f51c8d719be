package com.talvazo.chessrepertoiretrainer.ui.newopening;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.board.Tile;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import com.google.common.collect.E_2;

import contract.BoardListener;
import contract.OpeningView;
import model.ColorCode;
import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import app.pgn.FenUtils;
import app.pgn.PgnParser;
import theme.NightMode;
import viewmodel.OpeningRepository;
import viewmodel.TrainingViewModelFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewOpeningPresenter implements BoardListener
{
    private TrainingViewModelFactory analysisListener;
    private final Handler handler;
    private OpeningView view;
    private OpeningRepository repository;
	/**
	 * The trailing space is needed because the FEN is appended directly after this UCI command.
	 */
	private static String CMD_PROMPT = "position fen ";
	private static String CMD_QUIT = "quit\n";

    private Board currentBoard;
    private Board previousBoard;
    /**
     * Head of the deque is the current position and the bottom entry is the start position. push
     * and pop both act on the head, and the start FEN is kept whenever only one entry remains.
     */
    private ArrayDeque<String> fenHistory = new ArrayDeque<>();
    private List positions;
    private Tile selectedTile;
    private Tile destinationMove;
    private List expectedMoves;
    private Piece lastMovedPiece;
    private Opening opening;
    private String openingName;
    private OpeningColor openingColor;
    private List addedMoves;
    private Boolean boardFlipped;
    private int processorCount;
    private Boolean isSoundOn;
    private int chunkSize;
    private int hashSizeMb;
    private List extraLines;
    private int engineDepth;
    private int engineMaxTime;
    private List openingLines;
    private HashMap ecoOpenings;
    private Boolean fanOn;
    private String blackEvaluation;
    private String bestMoveText;
    private int bestFromSquare;
    private int bestToSquare;
    private int nextMoveFrom;
    private int nextMoveTo;
    private PositionRecord currentPosition;
    private Boolean isOccurrenceOff;
    private float boardScale;
	private int legalMoveCount;
    private boolean pendingReset;
    private String startFen;
    private int lineCount2;
    private Boolean boardFlipped2;
    private ArrayDeque materialStack = new ArrayDeque<>();
    private Boolean finished;
    private ArrayList analysisLines = new ArrayList<>();
    private ArrayList analysisMoves = new ArrayList<>();
    private ArrayList analysisArrows = new ArrayList<>();
    private ArrayList drawnArrows = new ArrayList<>();
    private ArrayList drawnCircles = new ArrayList<>();
    private ArrayList drawnSquares = new ArrayList<>();
    private String annotationText = "";
	private Boolean awaitingArrowStart;
	private Boolean awaitingArrowEnd;
	private Boolean awaitingHighlight;
	private ArrayList legalMoveTiles;
    private ArrayList attackTiles;
    private int kingPosition;
    private PgnParser.MoveComments commentData;
	int moveIndex2;
	private int castleFlags;
	private int dropTile;
	private ArrayList bookMoves;
    private ArrayList tileHighlights;
	private int linesToImport;
    private OutputStream engineInput;

    @Override
    public void refresh() {
        // Set before the picker opens, so it is already in place when an import result arrives.
        boardFlipped2 = true;
        openImportPicker();
    }

    // Engine-thread
    private Thread engineThread;
    private Handler engineHandler;
    private Boolean busy;
	private EngineCommand engineCommand;
	private EngineState engineState;

	private enum EngineCommand {
        START, STOP
    }

    @Override
    public void resetToStart() {
        currentPosition = null;
        bestMoveText = "--";
        blackEvaluation = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        nextMoveFrom = -1;
        nextMoveTo = -1;
        // Drops every FEN above the bottom one, so the board returns to the start position
        // whatever the depth.
        while (fenHistory.size() > 1) {
            fenHistory.pop();
        }
        previousBoard = null;
        currentBoard = FenUtils.fromFen(fenHistory.peek());
        materialStack.clear();
        materialStack = createMaterialStack();
        // With no lines yet, the opening starts from the custom start position when one is set
        if (fenHistory.size() == 1 && openingLines.size() == 0 && extraLines.size() == 0 && finished) {
            String openingFen = opening.startingFen;
            if (openingFen != null) {
                // An empty starting FEN, or one equal to the standard board, counts as having no
                // custom start. Then startFen replaces it, but only when startFen is non-empty.
                if ((openingFen.equals("")
                        || opening.startingFen.equals(FenUtils.toFen(Board.createStandardBoard(), opening)))
                        && !startFen.equals("")) {
                    currentBoard = FenUtils.fromFen(startFen);
                    fenHistory.pop();
                    fenHistory.push(startFen);
                    // The chained assignment writes the same FEN to the opening and to the first
                    // position record, which is taken as the root. Both are saved so they stay
                    // equal.
                    opening.startingFen = ((PositionRecord) positions.get(0)).fen = startFen;
                    repository.updatePosition((PositionRecord) positions.get(0));
                    repository.updateOpening(opening);
                }
            } else if (!startFen.equals("")) {
                currentBoard = FenUtils.fromFen(startFen);
                fenHistory.pop();
                fenHistory.push(startFen);
                opening.startingFen = ((PositionRecord) positions.get(0)).fen = startFen;
                repository.updatePosition((PositionRecord) positions.get(0));
                repository.updateOpening(opening);
            }
        }
        // Overlays are cleared only while the opening is not finished.
        if (!finished) {
            view.clearHighlights();
            view.clearArrows();
            view.redrawBoard();
        }
        selectedTile = null;
        destinationMove = null;
        legalMoveTiles.clear();
        attackTiles.clear();
        resetMoveSelection();
    }

    @Override
    public void resumeEngine() {
        // Only restarts when the last command was START. From OFF the state is moved to
        // POWER_ON_INITIATED, and any other state is kept as it is.
        if (engineCommand == EngineCommand.START) {
            if (engineState == EngineState.OFF) {
                engineState = EngineState.POWER_ON_INITIATED;
            }
            startEngine();
        }
    }

    @Override
    public void attach(OpeningView view) {

		this.view = view;
        // The view must be a CreateNewOpeningActivity, because every cast in this class relies on
        // that.
        repository = new ViewModelProvider((CreateNewOpeningActivity) view, analysisListener).get(OpeningRepository.class);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((CreateNewOpeningActivity) view);
        // Dark mode is forced only when the preference is on and the system is in day mode. The
        // single & evaluates both sides.
        if (sharedPreferences.getBoolean("dark_mode_on", false) & ((((CreateNewOpeningActivity) view).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)) {
            NightMode.setDefaultMode(2);
		}

		// Unknown or missing values fall back to the green theme, the same as "1".
		switch (sharedPreferences.getString("theme_color", "1")) {
			case "1":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_green);
				break;
			case "2":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_blue);
				break;
			case "3":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_orange);
				break;
			case "4":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_orange_red);
				break;
			case "5":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_beige);
				break;
			case "6":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_red);
				break;
			case "7":
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_pink);
				break;
			default:
				((CreateNewOpeningActivity) view).setTheme(R.style.theme_green);
				break;
		}
		// Applied after the colour theme. Unknown values fall back to the green board.
		switch (sharedPreferences.getString("board_color", "1")) {
			case "1":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_green);
				break;
			case "2":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_blue);
				break;
			case "3":
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_brown);
				break;
			default:
				((CreateNewOpeningActivity) view).setTheme(R.style.board_color_green);
				break;
		}

		// Engine properties
		int processors = Runtime.getRuntime().availableProcessors();
		if ((processorCount = processors / 2) < 1) {
			processorCount = 1;
		}
		processorCount = processors;
		ActivityManager activityManager = (ActivityManager) ((CreateNewOpeningActivity) view).getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Converts available bytes to MiB and takes a quarter. For example, 4 GiB available gives
		// 4096 / 4 = 1024, so hashSizeMb becomes 1024.
		long megaBytes = memoryInfo.availMem / 0x100000L / 4;
		// 16 is the floor. Each later threshold that is reached overwrites the value, so the
		// largest one reached applies, up to 2048.
		hashSizeMb = 16;
		if (megaBytes >= 32) {
			hashSizeMb = 32;
		}
		if (megaBytes >= 64) {
			hashSizeMb = 64;
		}
		if (megaBytes >= 128) {
			hashSizeMb = 128;
		}
		if (megaBytes >= 256) {
			hashSizeMb = 256;
		}
		if (megaBytes >= 512) {
			hashSizeMb = 256;
		}
		if (megaBytes >= 1024) {
			hashSizeMb = 1024;
		}
		if (megaBytes >= 1536) {
			hashSizeMb = 1536;
		}
		if (megaBytes >= 2048) {
			hashSizeMb = 2048;
		}

		try {
			// setup the json
			String json = readEcoJson();
			JSONObject obj = new JSONObject(json);

			JSONArray ecoOpeningsJson = obj.getJSONArray("eco_openings");

			ecoOpenings = new HashMap();

			for (int i = 0; i < ecoOpeningsJson.length(); i++) {
				JSONObject jsonObject = ecoOpeningsJson.getJSONObject(i);
				String fen = jsonObject.getString("fen");
				String name = jsonObject.getString("name");
				String eco = jsonObject.getString("eco");
				String moves = jsonObject.getString("moves");
				ArrayList ecoOpeningsList = new ArrayList();
				ecoOpeningsList.add(eco);
				ecoOpeningsList.add(name);
				ecoOpeningsList.add(moves);

				// Keyed by FEN, with the value list in the order eco, name, moves. A repeated FEN
				// keeps the last entry.
				ecoOpenings.put(fen, ecoOpeningsList);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    public String getFileNameFromUri(Context context, Uri uri) {
        String result = "";

		if (uri.getScheme().equals("content")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null) {
					// Only the DISPLAY_NAME column is read. A null cursor or an exception shows an
					// error dialog and leaves the result empty.
					int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					cursor.moveToFirst();
					result = cursor.getString(nameIndex);
				} else {
					showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error_title), ((CreateNewOpeningActivity) view).getString(R.string.pgn_file_path_null_error_message));
				}
			} catch (Exception e) {
				showErrorDialog(((CreateNewOpeningActivity) view).getString(R.string.error_title), ((CreateNewOpeningActivity) view).getString(R.string.pgn_file_not_exist_error_message));
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			result = null;
		}
		// Non-content URIs, or a null display name, fall back to the last segment of the URI path.
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
        return result;
    }

    @Override
    public void selectExpectedMove(int index) {
		// A negative index means no choice was made and only clears the selection.
		if (index >= 0) {
			OpeningMove expectedMove = (OpeningMove) expectedMoves.get(index);
			showOccurrenceDialog(expectedMove);
		} else {
			view.clearExpectedSelection();
		}
	}

    @Override
    public void onIdle() {
    }

	public String readEcoJson() {
        try {
            InputStream is = view.getActivity().getAssets().open("eco/eco.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Returns null on read failure, which attach then passes to the JSON parser.
            return null;
		}
	}

    @Override
    public void selectCastleFlag(int tileId) {
        // Tapping the flagged tile again clears the flag. -1 means no flag is set.
        if (castleFlags == tileId && castleFlags != -1) {
            castleFlags = -1;
        } else {
            view.prepareSelection();
            castleFlags = tileId;
        }

        view.resetSelection();
        view.clearLegalMoves();
        view.clearTileHighlights();
		view.clearAnnotations();

		if (expectedMoves.size() == 1) {
            view.highlightCandidate();
		}

        view.clearTileHighlights();
        if (pendingReset) {
            pendingReset = false;
            legalMoveCount = -1;
        }

        view.updateSelection(tileHighlights, legalMoveCount, castleFlags);
        view.drawBoard(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, -1);
    }

	public void showPgnImportDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((CreateNewOpeningActivity) view, R.style.AccentDlgTheme);
		alertDialogBuilder.o(R.string.create_new_opening_pgn_file_instruction);
		alertDialogBuilder.k(R.string.dialog_proceed_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/x-chess-pgn");
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					((CreateNewOpeningActivity) view).startActivityForResult(intent, 42);
				} catch (Exception e) {
					showErrorDialog(((CreateNewOpeningActivity) view).getResources().getString(R.string.error_title), e.getMessage());
				}
			}
		});
		alertDialogBuilder.i(R.string.dialog_cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.d(false);
		AlertDialog alertDialog = alertDialogBuilder.a();
		alertDialog.show();
	}

    @Override
    public void selectSourceTile(int tileId) {
        // legalMoveCount holds the selected source tile here, with -1 meaning none. Tapping the
        // same tile again deselects it.
        if (legalMoveCount == tileId && legalMoveCount != -1) {
            view.resetSelection();
            legalMoveCount = -1;
            view.clearLegalMoves();
            view.clearTileHighlights();
			view.clearAnnotations();
			if (expectedMoves.size() == 1) {
				view.highlightCandidate();
			}
        } else if (castleFlags != tileId && castleFlags != -1) {
            showReorderDialog(castleFlags, tileId);
        } else {
            legalMoveCount = tileId;
            view.markSelectedSource();
            view.highlightCandidate();
            Alliance alliance = currentBoard.currentPlayer().getAlliance();
            OpeningColor displayColor = (alliance == Alliance.BLACK) ? OpeningColor.BLACK : OpeningColor.WHITE;
            if (opening.color == displayColor) {
                view.clearTileHighlights();
            } else {
                view.showWrongSideHint();
            }
        }
        // Set on the first pass through this method and consumed in selectCastleFlag, which then
        // clears the source selection.
        if (pendingReset == false) {
            pendingReset = true;
            castleFlags = -1;
            view.updateSelection(tileHighlights, legalMoveCount, castleFlags);
        }

        view.drawBoard(bestFromSquare, bestToSquare, nextMoveFrom, nextMoveTo, E_2.copyOf(expectedMoves), legalMoveCount, boardFlipped, castleFlags, drawnSquares, drawnCircles, drawnArrows, -1);
    }

    @Override
    public boolean undo() {
        bestMoveText = "--";
        blackEvaluation = "--";
        bestFromSquare = -1;
        bestToSquare = -1;
        nextMoveFrom = -1;
        nextMoveTo = -1;

        boolean continueBack = false;
        // Walks back until the head FEN is a position with two or more recorded moves from it, or
        // only the start FEN remains. If the position two plies back has two replies, one undo
        // stops there, so single-move stretches are skipped in one step.
        while (!continueBack && fenHistory.size() > 1) {
            fenHistory.pop();
            // The material stack is popped in step with the FEN history, so it must hold at least
            // as many entries as FENs above the start.
            materialStack.pop();
            // Loops over copies of the lists, so changes to positions or openingLines during the
            // scan do not affect it.
            for (Object positionObject : E_2.copyOf(positions)) {
                PositionRecord rec = (PositionRecord) positionObject;
                if (rec.fen.equals(fenHistory.peek())) {
                    int countForPosition = 0;
                    for (Object moveObject : E_2.copyOf(openingLines)) {
                        if (((OpeningMove) moveObject).positionId == rec.id) {
                            countForPosition++;
                        }
                    }
                    if (countForPosition >= 2) {
                        continueBack = true;
                        break;
                    }
                }
            }
        }

        previousBoard = null;
        currentBoard = FenUtils.fromFen(fenHistory.peek());

        // Overlays are cleared only when back at the start position.
        if (fenHistory.size() == 1) {
            view.clearHighlights();
            view.clearArrows();
            view.redrawBoard();
        }

        selectedTile = null;
        destinationMove = null;
        legalMoveTiles.clear();
        attackTiles.clear();
        resetMoveSelection();
        return true;
    }

    @Override
    public void onTileClicked(int tileId) {
        // Taps count only while the board matches the stored current position. Otherwise they are
        // dropped without touching the selection.
        if (currentPosition != null && currentPosition.fen.equals(FenUtils.toFen(currentBoard, opening))) {
            if (selectedTile == null) {
                // Nothing selected yet; pick source tile
                selectTile(tileId);
            } else if (selectedTile.getTileCoordinate() == tileId) {
                // Tapped the same tile again; toggle it off
                selectedTile = null;
                destinationMove = null;
                legalMoveTiles.clear();
                attackTiles.clear();
            } else if (awaitingArrowStart || awaitingArrowEnd || awaitingHighlight) {
                // Create annotation
                String position = BoardUtils.getPositionAtCoordinate(tileId);
                String annotation = "";
                // If more than one mode flag is set, the last check wins, so R overrides Y and Y
                // overrides G.
                if (awaitingArrowStart) {
                    annotation = "G".concat(annotationText).concat(position).trim();
                }
                if (awaitingArrowEnd) {
                    annotation = "Y".concat(annotationText).concat(position).trim();
                }
                if (awaitingHighlight) {
                    annotation = "R".concat(annotationText).concat(position).trim();
                }
                appendAnnotation(annotation, annotationText, position);
                // Reset annotation flags
                awaitingArrowStart = awaitingArrowEnd = awaitingHighlight = false;
                // Reset move selection
                attackTiles.clear();
                legalMoveTiles.clear();
                destinationMove = selectedTile = null;
                resetMoveSelection();
            } else {
                // Select destination tile
                destinationMove = currentBoard.getTile(tileId);
                Move move =
                        Move.MoveFactory.createMove(
                                currentBoard, selectedTile.getTileCoordinate(), destinationMove.getTileCoordinate());
                MoveTransition transition = currentBoard.currentPlayer().makeMove(move);

                if (transition.getMoveStatus().isDone()) {
                    // Legal move
                    int movingTurn = sideToMoveCode();
                    // From the standard start, with the opening side to move, only the first
                    // expected move counts as correct. A mismatch opens the add-move dialog here
                    // but the edit-move dialog elsewhere. Moves by the other side are always
                    // committed.
                    if (currentPosition.fen.equals(FenUtils.toFen(Board.createStandardBoard(), opening)) && expectedMoves.size() > 0 && ColorCode.toCode(opening.color) == movingTurn) {
                        OpeningMove om1 = (OpeningMove) expectedMoves.get(0);
                        if (om1.tileCoordinateSource == move.getCurrentCoordinate() && om1.tileCoordinateDestination == move.getDestinationCoordinate()) {
                            // Correct move
                            commitMove(move, transition);
                        } else {
                            showAddMoveDialog(move, transition, om1);
                        }
                    } else if (expectedMoves.size() > 0 && movingTurn == ColorCode.toCode(opening.color)) {
						OpeningMove om1 = (OpeningMove) expectedMoves.get(0);
						if (om1.tileCoordinateSource == move.getCurrentCoordinate() && om1.tileCoordinateDestination == move.getDestinationCoordinate()) {
                            // Correct move
                            commitMove(move, transition);
						} else {
                            showEditMoveDialog(move, transition, om1);
						}
					} else {
                        commitMove(move, transition);
					}
				} else {
                    // Not a legal move; treat as new source selection
                    selectTile(tileId);
				}
			}
            // Update view
            updateView();
		}
	}

    @Override
    public void stopEngineIfEnabled() {
        if (busy) {
            selectedTile = null;
            try {
                // The newline ends the UCI quit command. Write failures are only logged so that
                // shutdown still goes on.
                engineInput.write(CMD_QUIT.getBytes());
                engineInput.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs while engineThread still refers to the posted runnable. Android's
            // removeCallbacks ignores null, so clearing the field first would leave the runnable
            // queued.
            engineHandler.removeCallbacks(engineThread);
            engineThread = null;
            engineCommand = EngineCommand.STOP;
            view.onEngineStopped();
        }
    }

	@Override
	public void initialize(Intent intent) {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences((CreateNewOpeningActivity) view);

        // Set properties
        isSoundOn = sharedPreferences.getBoolean("sound_on", true);
        fanOn = sharedPreferences.getBoolean("fan_on", true);
        // The stored value is doubled, so the default of 8 gives 16.
        chunkSize = sharedPreferences.getInt("moves_to_import2", 8) * 2;
        linesToImport = sharedPreferences.getInt("lines_to_import", 600);
        engineDepth = sharedPreferences.getInt("engine_max_depth", 25);
        engineMaxTime = sharedPreferences.getInt("engine_max_time", 0);
        isOccurrenceOff = sharedPreferences.getBoolean("occurence_off", true);

        // The board starts flipped only for black openings. A missing extra reads as code 0.
        boardFlipped = ColorCode.fromCode(intent.getIntExtra("opening_color", 0)) == OpeningColor.BLACK;

        // Fresh stacks discard any history from an earlier session.
        fenHistory = new ArrayDeque<>();
        materialStack = new ArrayDeque<>();
        currentBoard = Board.createStandardBoard();
        bookMoves = null;
        commentData = null;

        openingName = intent.getStringExtra("opening_name");
        openingColor = ColorCode.fromCode(intent.getIntExtra("opening_color", 0));

        view.clearHighlights();
        view.clearArrows();
        view.redrawBoard();
        // Reset selection/attack overlays
        view.clearLegalMoves();
        view.clearTileHighlights();

        // Block touch input on the window
        ((CreateNewOpeningActivity) view).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		refreshBoard();
	}

    @Override
    public void stopEngineAndNotify() {
        selectedTile = null;
        try {
			engineInput.write(CMD_QUIT.getBytes());
			engineInput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
        engineHandler.removeCallbacks(engineThread);
        engineThread = null;
        engineCommand = EngineCommand.STOP;
        view.onEngineIdle();
    }

    @Override
    public void destroy() {
        try {
			engineInput.write(CMD_QUIT.getBytes());
			engineInput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
        engineHandler.removeCallbacks(engineThread);
        engineThread = null;
        engineCommand = EngineCommand.STOP;
        view.onEngineIdle();
    }

    @Override
    public void updateView() {
        // Set correct king tile
        if (currentBoard.currentPlayer().isInCheck()) {
            // kingPosition is -1 when the side to move is not in check, so no king tile is marked.
            kingPosition = currentBoard.currentPlayer().getPlayerKing().getPiecePosition();
        } else {
            kingPosition = -1;
        }
        view.renderBoard(boardFlipped, currentBoard, legalMoveTiles, attackTiles, kingPosition, analysisArrows, analysisMoves, analysisLines);
    }

    /**
     * Lifecycle stages of the engine. resumeEngine moves only OFF to POWER_ON_INITIATED.
     */
    private enum EngineState {
		POWER_ON_INITIATED, ON, CONFIGURING_UCI, CONFIGURING_IS_READY, CONFIGURING_OPTIONS, CONFIGURED, ANALYSING_INITIATED, ANALYSING, RESTART_INITIATED, STOP_INITIATED, IDLE, SHUTDOWN_INITIATED, OFF
    }
}
