/*
 * Shows a list of chess positions from an opening repertoire, one row per PositionRecord, each
 * with a mini board, a move arrow, a move label and a colour-coded pass rate. getView inflates
 * each new row once, builds its 64 tiles, sizes the board and computes tile centres; every call
 * then parses the record's FEN, redraws the pieces through drawBoard, finds the record's
 * OpeningMove and adds a MoveArrowView that draws that move. The adapter and the inner arrow view
 * share state: boardView, tileCenters, boardWidth and boardHeight are set in getView and read by
 * the MoveArrowView constructor, so they must be assigned before the arrow is built. The
 * needsRefresh flag lets the first arrow draw ask the adapter to rebind its rows once, after
 * layout has given the views real sizes.
 */
package app.opening.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

import app.pgn.FenUtils;
import model.OpeningMove;
import model.PositionRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw-typed ArrayAdapter whose items are PositionRecord objects; getView casts each item, and
 * positionEntries is cast to a list of OpeningMove when it is searched.
 */
public class PositionBoardAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Holds the same list object as positionRecords and the adapter's own backing list.
     */
    private List positionList;
    /**
     * Centres of the 64 tiles as Point objects in pixels relative to the board's top-left corner,
     * index 0 first and row by row; rebuilt whenever a new row view is inflated and read by
     * MoveArrowView to place arrows.
     */
    private ArrayList tileCenters;
    /**
     * Row view most recently bound in getView; the MoveArrowView constructor reads the board width
     * from it, so it must point to the current row before the arrow is created.
     */
    private View boardView;
    private ArrayList positionRecords;
    private ArrayList positionEntries;
    /**
     * Scratch values for the row being bound, overwritten on every getView call.
     */
    private int wins, losses;
    private OpeningMove selectedEntry;
    private int boardWidth, boardHeight;
    /**
     * Set when a new row is inflated and cleared by the first MoveArrowView draw that sees it, so
     * that draw triggers one notifyDataSetChanged.
     */
    private Boolean needsRefresh = false;
    private Boolean useUnicodePieces;
    private SharedPreferences preferences;
    /**
     * Piece set key read once at construction; drawBoard maps "1" to "4" to drawable families and
     * falls back to the default set for any other value or null.
     */
    private String pieceSet;

    /**
     * The preference is read here only, so a change to the piece set shows up only in a newly
     * created adapter.
     */
    public PositionBoardAdapter(Activity activity, ArrayList positionRecords, ArrayList positionEntries, Boolean useUnicodePieces) {
        super(activity, 0, positionRecords);
        this.positionRecords = positionRecords;
        this.positionEntries = positionEntries;
        this.activity = activity;
        this.positionList = positionRecords;
        this.useUnicodePieces = useUnicodePieces;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        pieceSet = preferences.getString("chess_pieces_set", "1");
    }

    /**
     * Returns 64 tile centres for a square board of edge boardWidth, so boardWidth must already
     * hold the current board size when this runs.
     */
    private ArrayList buildTileCenters(View convertView){
        //Compute square size from the board width
        FrameLayout boardFrame = convertView.findViewById(R.id.board_frame);
        ArrayList<Point> tileCenters = new ArrayList<>();
        // Square size is kept in hundredths of a pixel so the integer division by 8 keeps two
        // decimals; for boardWidth 378 this gives 4725, i.e. 47.25 px per square.
        int squareSize = (boardWidth * 100) / 8;
        //Generate positions of centers of tiles relevant to top left corner of boardFrame
        for (int k  = 0; k < 8*8; k++){
            // Matching the names, k % 8 is the horizontal position (x) and k / 8 the vertical one
            // (y).
            int column = k % 8;
            int row = k / 8;
            Point centre = new Point();
            // Half a square is added before scaling back down; with squareSize 4725, column 0
            // gives (0 + 2362) / 100 = 23 and column 7 gives (33075 + 2362) / 100 = 354.
            centre.x = ((column * squareSize) + (squareSize/2)) / 100;
            centre.y = ((row * squareSize) + (squareSize/2)) / 100;
            tileCenters.add(centre);
        }
        return tileCenters;
    }

    /**
     * Only changes the label when useUnicodePieces is true; otherwise the label is returned
     * unchanged.
     */
    private String formatMoveLabel(String moveLabel, Alliance allegiance){
        String formattedLabel = moveLabel;
        // Each of K, Q, R, B and N becomes the matching filled Unicode chess figure and every
        // other character is copied, so "Nf3" becomes "♞f3" while "e4" and "O-O" stay as they are.
        if (useUnicodePieces) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int l = 0; l < moveLabel.length(); l++) {
                char letter = moveLabel.charAt(l);
                switch (letter) {
                    case 'K':
                        stringBuilder.append("♚");
                        break;
                    case 'Q':
                        stringBuilder.append("♛");
                        break;
                    case 'R':
                        stringBuilder.append("♜");
                        break;
                    case 'B':
                        stringBuilder.append("♝");
                        break;
                    case 'N':
                        stringBuilder.append("♞");
                        break;
                    default:
                        stringBuilder.append(letter);
                }
            }
            formattedLabel = stringBuilder.toString();
        }
        return formattedLabel;
    }

    /**
     * Binds one row: one-time setup only when convertView is null, then on every call the pieces,
     * the arrow, the pass rate and the move label for the record at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PositionRecord positionRecord = (PositionRecord) getItem(position);
        // Setup below runs only for a freshly inflated row; recycled rows keep their tiles,
        // colours and size and go straight to rebinding.
        if (convertView == null) {
            //Show loading indicator
            View loadingIndicator = activity.findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.VISIBLE);
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.position_board_layout, parent, false);
            FrameLayout targetLayout = convertView.findViewById(R.id.board_layout);
            // The board layout is inflated into board_layout so that the tile ids tile0 to tile63
            // can be found under it.
            LayoutInflater.from(getContext()).inflate(R.layout.position_board, targetLayout, true);

            //Build tile layout
            FrameLayout[] tileDrawerLayouts = new FrameLayout[64];
            ImageView[] tilePieceViews = new ImageView[64];
            // For each tile id, found by name through getIdentifier, a tile_drawing layout is
            // inflated into the tile and its piece ImageView is kept for colouring.
            for (int i = 0; i < 64; i++) {
                // Create a tileLayout
                String tileIdName = "tile" + i;
                int tileID = getContext().getResources().getIdentifier(tileIdName, "id", getContext().getPackageName());
                FrameLayout tileLayout = targetLayout.findViewById(tileID);
                FrameLayout tileDrawerLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.tile_drawing, tileLayout, true);
                tileDrawerLayouts[i] = tileDrawerLayout;
                ImageView tilePiece = tileDrawerLayout.findViewById(R.id.tile_piece);
                tilePieceViews[i] = tilePiece;
            }

            //Set tile colors
            for (int j = 0; j < 64; j++) {
                TypedValue color = new TypedValue();
                int backgroundColor;
                // Tile colours alternate by row: in even rows (j / 8) even indices are light, in
                // odd rows they are dark, so j = 0 is light, j = 1 dark, j = 8 dark and j = 9
                // light.
                if ((j / 8) % 2 == 0) {
                    if (j % 2 == 0) {
                        getContext().getTheme().resolveAttribute(R.attr.lightSquareColor, color, true);
                    } else {
                        getContext().getTheme().resolveAttribute(R.attr.darkSquareColor, color, true);
                    }
                } else {
                    if (j % 2 == 0) {
                        getContext().getTheme().resolveAttribute(R.attr.darkSquareColor, color, true);
                    } else {
                        getContext().getTheme().resolveAttribute(R.attr.lightSquareColor, color, true);
                    }
                }
                backgroundColor = color.data;
                // The colour is set on both the piece view and its frame so the whole tile shows
                // the square colour.
                tilePieceViews[j].setBackgroundColor(backgroundColor);
                tileDrawerLayouts[j].setBackgroundColor(backgroundColor);
            }

            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // The top of the visible display frame is taken as the status bar height.
            int statusBarHeight = rectangle.top;
            int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            int boardLimit;
            // In portrait the screen width limits the board; in landscape the height minus the
            // content top and the status bar height does.
            if (height > width) {
                boardLimit = width;
            } else {
                boardLimit = height - (contentViewTop + statusBarHeight);
            }

            FrameLayout chessBoardLayout = convertView.findViewById(R.id.chessboard_layout);
            ViewGroup.LayoutParams params = chessBoardLayout.getLayoutParams();
            // Board edge is 35% of that limit; on a portrait screen 1080 px wide this gives 378 px
            // for width and height, which also feed tileCenters and the arrow shapes.
            params.height = (int) (boardLimit * 0.35);
            boardHeight = (int) (boardLimit * 0.35);
            params.width = (int) (boardLimit * 0.35);
            boardWidth = (int) (boardLimit * 0.35);
            chessBoardLayout.setLayoutParams(params);
            // Must come after boardWidth is set, since the centres are scaled from it.
            tileCenters = buildTileCenters(convertView);

            //to bypass unfilled tileCenters at time of first instantiation
            needsRefresh = true;

            //Hide loading indicator
            activity.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        }

        // Stored before the arrow view is built because the MoveArrowView constructor reads the
        // board width through this field.
        boardView = convertView;
        //Build position boards
        Board board = FenUtils.parseFen(positionRecord.fenNotation);
        FrameLayout boardLayout = convertView.findViewById(R.id.board_layout);
        // The board is turned over when Black is to move, so the side to move is at the bottom.
        drawBoard(boardLayout, board.currentPlayer().getAlliance() == Alliance.BLACK, board);

        selectedEntry = null;
        // Takes the first entry whose positionId equals the record id; if none matches,
        // selectedEntry stays null, and both the arrow and the move label below read its fields,
        // so every record is expected to have an entry.
        for (OpeningMove entry : (ArrayList<OpeningMove>) positionEntries) {
            if (positionRecord.id == entry.positionId) {
                selectedEntry = entry;
                break;
            }
        }
        //Build me some arrows
        FrameLayout arrowsTarget = convertView.findViewById(R.id.moves_cloud_layout);
        // Views added to the arrow layer on earlier binds are removed so a recycled row shows only
        // this position's arrow.
        arrowsTarget.removeAllViews();
        FrameLayout arrowSizeHolder = convertView.findViewById(R.id.chessboard_layout);
        Context arrowPaneContext = arrowSizeHolder.getContext();
        // The arrow uses the same flip test as the board so its squares line up with the turned
        // board.
        MoveArrowView moveArrowView = new MoveArrowView(
                arrowPaneContext,
                selectedEntry,
                board.currentPlayer().getAlliance() == Alliance.BLACK);
        arrowsTarget.addView(moveArrowView);

        //Build ratioTextView
        losses = positionRecord.failCounter;
        wins = positionRecord.passCounter;
        TextView ratioTextView = (TextView) convertView.findViewById(R.id.win_loss_ratio_container);
        int ratioColorId;
        // With no recorded attempts the row shows the new-move text on a transparent background
        // instead of a percentage.
        if (wins + losses > 0) {
            // calculate the pecentage
            int total = wins + losses;
            // Integer division truncates; 2 wins and 1 loss give 200 / 3 = 66, shown as "66%
            // (2/3)".
            int percentage = (wins * 100) / (total);
            String ratioText = String.valueOf(percentage) + "% (" + String.valueOf(wins) + "/" + String.valueOf(total) + ")";
            ratioTextView.setText(ratioText);

            //Pick a color for the win percentage
            if (percentage >= 65) {
                ratioColorId = R.color.color_20;
            } else {
                ratioColorId = R.color.color_10;
            }
            if (percentage >= 68) {
                ratioColorId = R.color.color_30;
            }
            if (percentage >= 71) {
                ratioColorId = R.color.color_40;
            }
            if (percentage >= 74) {
                ratioColorId = R.color.color_50;
            }
            if (percentage >= 77) {
                ratioColorId = R.color.color_60;
            }
            if (percentage >= 80) {
                ratioColorId = R.color.color_70;
            }
            if (percentage >= 83) {
                ratioColorId = R.color.color_80;
            }
            if (percentage >= 86) {
                ratioColorId = R.color.color_90;
            }
            if (percentage >= 89) {
                ratioColorId = R.color.color_100;
            }
            if (percentage >= 92) {
                ratioColorId = R.color.color_110;
            }
            if (percentage >= 95) {
                ratioColorId = R.color.color_120;
            }
            if (percentage >= 98) {
                ratioColorId = R.color.color_130;
            }
        } else {
            // new move
            ratioTextView.setText(R.string.new_move);
            ratioColorId = android.R.color.transparent;
        }
        convertView.findViewById(R.id.position_win_loss_ratio).
                setBackgroundColor(convertView.getResources().getColor(ratioColorId));
        TextView textView = convertView.findViewById(R.id.position_move_label);
        // The side to move is passed with the label but the symbols chosen depend only on the
        // letters.
        textView.setText(formatMoveLabel(
                selectedEntry.label,
                board.currentPlayer().getAlliance()));
        return convertView;
    }

    /**
     * Sets every tile's piece image from the board and turns the board to match shouldFlip;
     * expects boardLayout to contain views with ids tile0 to tile63, each holding a tile_piece
     * ImageView.
     */
    public void drawBoard(FrameLayout boardLayout, Boolean shouldFlip, Board board) {

        for (int i = 0; i < 64; i++) {
            String tileIdName = "tile" + i;
            // Tile views are looked up by name on every call, so board index i is drawn in the
            // view with id "tile" + i.
            int tileID = getContext().getResources().getIdentifier(tileIdName, "id", getContext().getPackageName());
            FrameLayout tileLayout = boardLayout.findViewById(tileID);
            ImageView tilePiece = tileLayout.findViewById(R.id.tile_piece);
            if (board.getTile(i).isTileOccupied()) {
                int currentTileDrawable;
                Piece piece = board.getTile(i).getPiece();
                // The drawable is chosen by alliance, then piece type, then piece set; a piece
                // type outside the six handled ones throws.
                if (piece.getPieceAlliance() == Alliance.WHITE) {
                    switch (piece.getPieceType()) {
                        case ROOK:
                            // A null piece set uses the default drawable, the same as an unknown
                            // key in the switch.
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_rook_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_rook_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_rook_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_rook_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_rook_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_rook_default;
                            break;
                        case KNIGHT:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_knight_default_elongated;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_knight_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_knight_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_knight_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_knight_default_elongated;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_knight_default_elongated;
                            break;
                        case BISHOP:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_bishop_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_bishop_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_bishop_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_bishop_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_bishop_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_bishop_default;
                            break;
                        case QUEEN:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_queen_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_queen_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_queen_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_queen_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_queen_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_queen_default;
                            break;
                        case KING:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_king_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_king_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_king_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_king_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_king_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_king_default;
                            break;
                        case PAWN:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.white_pawn_default_rounded;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.white_pawn_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.white_pawn_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.white_pawn_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.white_pawn_default_rounded;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.white_pawn_default_rounded;
                            break;
                        default:
                            throw new RuntimeException("Invalid piece");
                    }
                } else {
                    switch (piece.getPieceType()) {
                        case ROOK:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_rook_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_rook_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_rook_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_rook_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_rook_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_rook_default;
                            break;
                        case KNIGHT:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_knight_default_elongated;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_knight_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_knight_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_knight_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_knight_default_elongated;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_knight_default_elongated;
                            break;
                        case BISHOP:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_bishop_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_bishop_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_bishop_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_bishop_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_bishop_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_bishop_default;
                            break;
                        case QUEEN:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_queen_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_queen_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_queen_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_queen_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_queen_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_queen_default;
                            break;
                        case KING:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_king_default;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_king_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_king_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_king_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_king_default;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_king_default;
                            break;
                        case PAWN:
                            if (pieceSet != null)
                                switch (pieceSet) {
                                    case "1":
                                        currentTileDrawable = R.drawable.black_pawn_default_rounded;
                                        break;
                                    case "2":
                                        currentTileDrawable = R.drawable.black_pawn_alpha;
                                        break;
                                    case "3":
                                        currentTileDrawable = R.drawable.black_pawn_merida;
                                        break;
                                    case "4":
                                        currentTileDrawable = R.drawable.black_pawn_california;
                                        break;
                                    default:
                                        currentTileDrawable = R.drawable.black_pawn_default_rounded;
                                        break;
                                }
                            else
                                currentTileDrawable = R.drawable.black_pawn_default_rounded;
                            break;
                        default:
                            throw new RuntimeException("Invalid piece");
                    }
                }
                tilePiece.setImageResource(currentTileDrawable);
            } else {
                // Resource 0 clears the image, so a recycled tile never shows the piece of an
                // earlier position.
                tilePiece.setImageResource(0);
            }
            // Each piece is also turned 180 degrees so it stays upright once the whole board
            // layout is turned below.
            if (shouldFlip) {
                tilePiece.setRotation(180);
            } else {
                tilePiece.setRotation(0);
            }
        }
        // The whole board is turned rather than remapping tiles, so tile i keeps board index i and
        // a flipped board shows tile 0 at the bottom right.
        if (shouldFlip) {
            boardLayout.setRotation(180);
        } else {
            boardLayout.setRotation(0);
        }
    }

    /**
     * Draws one straight arrow with a triangular head from the move's source tile centre to its
     * destination tile centre; all geometry is built once in the constructor and onDraw only
     * paints it.
     */
    private class MoveArrowView extends View {

        private Paint arrowPaint;
        private OpeningMove move;
        private PathShape arrowShape;
        private ShapeDrawable lineDrawable;
        private ShapeDrawable arrowHeadDrawable;
        private Path arrowPath;
        /**
         * Line thickness in pixels, derived from the board width; the head size scales with it.
         */
        private int strokeWidth;

        public MoveArrowView(Context context, OpeningMove move, Boolean shouldFlip) {
            super(context);
            // One sixty-fourth of the board width, e.g. 378 / 64 = 5 px; a board that has not been
            // laid out yet reports width 0, which gives a stroke of 0.
            strokeWidth = ((FrameLayout) boardView.findViewById(R.id.board_layout)).getWidth() / 64;
            this.move = move;
            //Arrow paint for line and ArrowHead
            arrowPaint = new Paint();
            arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            arrowPaint.setStrokeWidth(strokeWidth);
            arrowPath = new Path();
            int startX, startY, endX, endY;
            // The arrow layer itself is not turned with the board, so for a flipped board each
            // index k is mirrored to 63 - k, whose centre is the point reflection through the
            // board centre; source 12 becomes 51.
            if (shouldFlip) {
                startX = ((Point) tileCenters.get(63 - this.move.tileCoordinateSource)).x;
                startY = ((Point) tileCenters.get(63 - this.move.tileCoordinateSource)).y;
                endX = ((Point) tileCenters.get(63 - this.move.tileCoordinateDestination)).x;
                endY = ((Point) tileCenters.get(63 - this.move.tileCoordinateDestination)).y;
            } else {
                startX = ((Point) tileCenters.get(this.move.tileCoordinateSource)).x;
                startY = ((Point) tileCenters.get(this.move.tileCoordinateSource)).y;
                endX = ((Point) tileCenters.get(this.move.tileCoordinateDestination)).x;
                endY = ((Point) tileCenters.get(this.move.tileCoordinateDestination)).y;
            }

            TypedValue arrowColor = new TypedValue();
            int color;
            context.getTheme().resolveAttribute(R.attr.arrowEmptyColor, arrowColor, true);
            color = arrowColor.data;
            arrowPaint.setColor(color);
            // Alpha 250 of 255 leaves the arrow almost opaque.
            arrowPaint.setAlpha(250);
            float arrowOriginX = startX;
            float arrowOriginY = startY;
            float arrowTerminusX = endX;
            float arrowTerminusY = endY;
            //Set line to be drawn
            arrowPath.moveTo(arrowOriginX, arrowOriginY);
            arrowPath.lineTo(arrowTerminusX, arrowTerminusY);
            // The path's reference size equals the drawable bounds below, so path coordinates map
            // to pixels one to one.
            arrowShape = new PathShape(arrowPath, boardWidth, boardHeight);
            lineDrawable = new ShapeDrawable(arrowShape);
            lineDrawable.getPaint().set(arrowPaint);
            lineDrawable.setBounds(0, 0, boardWidth, boardHeight);
            // Each barb is three strokes long, 15 px for a 5 px stroke.
            int arrowHeadLineLength = 3 * strokeWidth;
            //Set Arrowhead to be drawn
            arrowPath = buildArrowHead(arrowHeadLineLength, arrowPaint, arrowOriginX, arrowOriginY, arrowTerminusX, arrowTerminusY);
            arrowShape = new PathShape(arrowPath, boardWidth, boardHeight);
            arrowHeadDrawable = new ShapeDrawable(arrowShape);
            arrowHeadDrawable.getPaint().set(arrowPaint);
            arrowHeadDrawable.setBounds(0, 0, boardWidth, boardHeight);
        }

        /**
         * Returns a closed triangle with its tip at the terminus. Its two barbs point back along
         * the shaft, each barbLength long.
         */
        private Path buildArrowHead(int barbLength, Paint arrowPaint, float originX, float originY, float terminusX, float terminusY)
        {
            // Direction of the shaft from origin to terminus in radians; when both points coincide
            // atan2 gives 0, so the head points along +x.
            float shaftAngle = (float) Math.atan2(terminusY - originY, terminusX - originX);
            Path headPath = new Path();
            headPath.setFillType(Path.FillType.EVEN_ODD);
            headPath.moveTo(terminusX, terminusY);
            // The head's opening is 50 degrees in total, so each barb is 25 degrees off the
            // reversed shaft.
            float arrowAngle = (float) (50.0f * Math.PI / 180.0f);
            double rotatedAngle = shaftAngle - (arrowAngle / 2.0);
            // Barb points are stepped back from the tip; for a shaft pointing along +x with barbs
            // of 15, the two points are about 13.6 px back and 6.3 px to either side of the tip.
            headPath.lineTo((float) (terminusX - (barbLength * Math.cos(rotatedAngle))), (float) (terminusY - (barbLength * Math.sin(rotatedAngle))));
            rotatedAngle = shaftAngle + (arrowAngle / 2.0);
            headPath.lineTo((float) (terminusX - (barbLength * Math.cos(rotatedAngle))), (float) (terminusY - (barbLength * Math.sin(rotatedAngle))));
            // Closing the path joins the second barb back to the tip, giving the filled triangle.
            headPath.close();
            return headPath;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The first draw after a new row was inflated rebinds all rows once, so arrows are
            // rebuilt from views that now have real sizes; clearing the flag keeps this from
            // repeating on every draw.
            if (needsRefresh) {
                notifyDataSetChanged();
                needsRefresh = false;
            }
            super.onDraw(canvas);
            // The line is drawn before the head so the head covers the line's end.
            if (lineDrawable != null)
                lineDrawable.draw(canvas);
            if (arrowHeadDrawable != null)
                arrowHeadDrawable.draw(canvas);
        }
    }
}
