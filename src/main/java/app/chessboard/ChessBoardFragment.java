/*
 * Builds an 8x8 grid of ImageViews in eight weighted rows and keeps the latest board, flip flag,
 * check tile and marked-square lists that drawBoard receives. render needs both the views and a
 * board. It paints square backgrounds through paintSquares and sets piece images. Every screen
 * position is turned into a board tile by tileAt. Touches, taps and long presses are forwarded by
 * testing the hosting activity against the opening, flash-training and training contracts, in that
 * order.
 */
package app.chessboard;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;

import java.util.ArrayList;

import contract.FlashTrainingView;
import contract.OpeningView;
import contract.TrainingView;

/**
 * The 8x8 board that a screen puts into its board frame. It draws the Board given to drawBoard with its
 * highlights, and hands each touch, tap and long press on a square (index 0 = a8), and the redrawing, to the
 * hosting activity.
 */
public class ChessBoardFragment extends Fragment {

    /**
     * Indexed by screen position, row * 8 + column counted from the top-left. tileAt turns that
     * index into a board tile. The array is filled in onCreateView, so a null squares[0] means the
     * views do not exist yet.
     */
    private final ImageView[] squares = new ImageView[64];
    /**
     * Held as a Boolean, and a null value counts as not flipped in tileAt.
     */
    private Boolean flip = false;
    private Board board;
    /**
     * The marked-square lists are held by reference as drawBoard passes them. paintSquares reads
     * whatever they hold when it runs, and a null list counts as empty.
     */
    private ArrayList selectedTiles = new ArrayList();
    private ArrayList legalTiles = new ArrayList();
    private int checkTile = -1;
    private ArrayList greenTiles = new ArrayList();
    private ArrayList yellowTiles = new ArrayList();
    private ArrayList redTiles = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout boardView = new LinearLayout(inflater.getContext());
        boardView.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < 8; row++) {
            LinearLayout rank = new LinearLayout(inflater.getContext());
            // Zero height with weight 1 for each rank, and zero width with weight 1 for each
            // square, share the board's space equally.
            boardView.addView(rank, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int column = 0; column < 8; column++) {
                // square is the screen position. tileAt runs only when an event fires, so a later
                // change of flip also applies to views built earlier.
                final int square = row * 8 + column;
                ImageView squareView = new ImageView(inflater.getContext());
                squareView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                squareView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // The events of one gesture go to the view it started on, so every event
                        // is reported with the tile of the starting square, even when the finger
                        // moves on.
                        onSquareTouched(tileAt(square), event);
                        return true;
                    }
                });
                squareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSquareClicked(tileAt(square));
                    }
                });
                squareView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        onSquareLongPressed(tileAt(square));
                        return true;
                    }
                });
                squares[square] = squareView;
                rank.addView(squareView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
        return boardView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // drawBoard may have run before the views existed, in which case render returned early.
        // The stored board is drawn here.
        render();
    }

    /**
     * Shows the board, flipped so that a8 is at the bottom right when flip is true, with the selected squares,
     * the legal destinations, the king in check (-1 for none) and the green, yellow and red marked squares.
     */
    public void drawBoard(Boolean flip, Board board, ArrayList selectedTiles, ArrayList legalTiles, int checkTile,
                          ArrayList greenTiles, ArrayList yellowTiles, ArrayList redTiles) {
        this.flip = flip;
        this.board = board;
        this.selectedTiles = selectedTiles;
        this.legalTiles = legalTiles;
        this.checkTile = checkTile;
        this.greenTiles = greenTiles;
        this.yellowTiles = yellowTiles;
        this.redTiles = redTiles;
        render();
        // A screen may refill the marked-square lists in place after this call (the create-opening screen
        // does), so the squares are painted again from the lists as they stand when the board is drawn.
        if (squares[0] != null) {
            squares[0].post(this::paintSquares);
        }
    }

    private int tileAt(int square) {
        // Mapping an index to 63 minus itself is its own inverse. With flip on, screen square 0
        // (top-left) shows tile 63 (h1), and tile 63 maps back to screen square 0.
        return Boolean.TRUE.equals(flip) ? 63 - square : square;
    }

    private void render() {
        // Whichever of onViewCreated and drawBoard runs last produces the full draw.
        if (squares[0] == null || board == null) {
            return;
        }
        paintSquares();
        for (int square = 0; square < 64; square++) {
            Piece piece = board.getTile(tileAt(square)).getPiece();
            if (piece == null) {
                // An empty tile has its image cleared, so a piece that has moved away is not left
                // drawn.
                squares[square].setImageDrawable(null);
            } else {
                squares[square].setImageResource(pieceImage(piece));
            }
        }
        // The training screen puts its arrows back on top of a board drawn anew.
        if (getActivity() instanceof TrainingView) {
            ((TrainingView) getActivity()).onBoardEvent(0);
        }
    }

    private void paintSquares() {
        // A posted repaint can run after the fragment has left its activity, and without a context
        // the theme cannot be read.
        if (getContext() == null) {
            return;
        }
        // Square colours come from the theme attributes, with built-in fallbacks when the theme
        // sets none.
        TypedArray colors = requireContext().obtainStyledAttributes(new int[]{R.attr.lightSquareColor, R.attr.darkSquareColor});
        int light = colors.getColor(0, Color.rgb(238, 238, 210));
        int dark = colors.getColor(1, Color.rgb(118, 150, 86));
        colors.recycle();
        for (int square = 0; square < 64; square++) {
            int tile = tileAt(square);
            // The light and dark pattern follows screen position. 63 - square keeps (row + column)
            // even or odd, so flipping leaves each tile its own colour, and the top-left square is
            // light either way.
            int color = (square / 8 + square % 8) % 2 == 0 ? light : dark;
            // Later checks overwrite earlier ones, so priority runs check, selected, legal, red,
            // yellow, green. A tile that is both red and a legal destination shows the legal
            // colour.
            if (contains(greenTiles, tile)) color = getResources().getColor(R.color.square_green);
            if (contains(yellowTiles, tile)) color = getResources().getColor(R.color.square_yellow);
            if (contains(redTiles, tile)) color = getResources().getColor(R.color.square_red);
            if (contains(legalTiles, tile)) color = getResources().getColor(R.color.square_legal);
            if (contains(selectedTiles, tile)) color = getResources().getColor(R.color.square_selected);
            if (tile == checkTile) color = getResources().getColor(R.color.square_check);
            squares[square].setBackgroundColor(color);
        }
    }

    private static boolean contains(ArrayList tiles, int tile) {
        // The int is boxed for the lookup, so the lists must hold Integer tile numbers for a
        // match.
        return tiles != null && tiles.contains(tile);
    }

    private static int pieceImage(Piece piece) {
        boolean white = piece.getPieceAlliance() == Alliance.WHITE;
        switch (piece.getPieceType()) {
            case PAWN:
                return white ? R.drawable.white_pawn_default_rounded : R.drawable.black_pawn_default_rounded;
            case KNIGHT:
                return white ? R.drawable.white_knight_default_elongated : R.drawable.black_knight_default_elongated;
            case BISHOP:
                return white ? R.drawable.white_bishop_default : R.drawable.black_bishop_default;
            case ROOK:
                return white ? R.drawable.white_rook_default : R.drawable.black_rook_default;
            case QUEEN:
                return white ? R.drawable.white_queen_default : R.drawable.black_queen_default;
            // Any type not listed above, which is the king, gets a king image.
            default:
                return white ? R.drawable.white_king_default : R.drawable.black_king_default;
        }
    }

    private void onSquareTouched(int tile, MotionEvent event) {
        // Only the first matching contract in this chain is told. A detached fragment has no
        // activity, so the event is dropped.
        if (getActivity() instanceof OpeningView) {
            ((OpeningView) getActivity()).onBoardTouch(tile, event);
        } else if (getActivity() instanceof FlashTrainingView) {
            ((FlashTrainingView) getActivity()).onBoardTouch(tile, event);
        } else if (getActivity() instanceof TrainingView) {
            ((TrainingView) getActivity()).onBoardTouch(tile, event);
        }
    }

    private void onSquareClicked(int tile) {
        // On the opening screen a tap becomes onTileClicked, and on both training screens it
        // becomes onSquareSelected.
        if (getActivity() instanceof OpeningView) {
            ((OpeningView) getActivity()).onTileClicked(tile);
        } else if (getActivity() instanceof FlashTrainingView) {
            ((FlashTrainingView) getActivity()).onSquareSelected(tile);
        } else if (getActivity() instanceof TrainingView) {
            ((TrainingView) getActivity()).onSquareSelected(tile);
        }
    }

    private void onSquareLongPressed(int tile) {
        // On the training screen a long press becomes onBoardEvent with the tile, the same
        // callback that render calls with 0.
        if (getActivity() instanceof OpeningView) {
            ((OpeningView) getActivity()).onTileLongPressed(tile);
        } else if (getActivity() instanceof FlashTrainingView) {
            ((FlashTrainingView) getActivity()).onSquareLongPressed(tile);
        } else if (getActivity() instanceof TrainingView) {
            ((TrainingView) getActivity()).onBoardEvent(tile);
        }
    }
}
