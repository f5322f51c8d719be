package com.talvazo.chessrepertoiretrainer.ui.newopening;

import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece;
import contract.BoardListener;
import contract.OpeningView;
import model.Opening;
import model.OpeningColor;
import model.PositionRecord;
import repository.OpeningRepository;
import app.pgn.FenUtils;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Presenter for building a new opening: it receives board events and keeps the board, the view and
 * the repository in step.
 */
public class CreateNewOpeningPresenter implements BoardListener {

    private static String CMD_POSITION_FEN_PREFIX = "position fen ";

    private OpeningView view;
    private Board board;
    private OpeningRepository repository;
    /**
     * The top entry holds the material counts for the current position; each recorded move pushes
     * a fresh map.
     */
    private ArrayDeque materialStack = new ArrayDeque();

    private PositionRecord currentPosition;

    private boolean analysing;
    private float splitRatio;

    private String cachedFen;
    private Boolean fanOn;

    private Opening opening;

    private ArrayList analysisLines = new ArrayList();
    private ArrayList analysisMoves = new ArrayList();
    private ArrayList analysisArrows = new ArrayList();

    private ArrayList drawnArrows = new ArrayList();
    private ArrayList drawnCircles = new ArrayList();
    private ArrayList drawnSquares = new ArrayList();

    private int moveIndex;

    // Starts from the full set of each side and takes off every piece still on the board;
    // a piece beyond the starting set counts for the other side instead.
    private ArrayDeque createMaterialStack(){

        ArrayDeque materialStack = new ArrayDeque();

        // Uppercase keys count White and lowercase keys count Black; kings are not tracked. After
        // the loop each value is how many of that piece are off the board, so White with seven
        // pawns leaves "P" at 1.
        HashMap<String,Integer> totals = new HashMap<>();
        totals.put("Q",1);
        totals.put("R",2);
        totals.put("B",2);
        totals.put("N",2);
        totals.put("P",8);
        totals.put("q",1);
        totals.put("r",2);
        totals.put("b",2);
        totals.put("n",2);
        totals.put("p",8);

        // counts is the same map as totals, not a copy; totals is not read again.
        HashMap<String, Integer> counts = totals;

        for (Piece piece : board.getAllPieces()) {

            Piece.PieceType pieceType = piece.getPieceType();

            if(piece.getPieceAlliance() == Alliance.WHITE) {

                switch (pieceType) {
                    case QUEEN:
                        if (counts.getOrDefault("Q", 0) > 0) {
                            counts.put("Q", counts.getOrDefault("Q", 0) - 1);
                        } else {
                            // A white piece beyond the starting set, such as a second queen,
                            // raises the Black key instead, so "q" becomes 1 while "Q" stays 0.
                            counts.put("q", counts.getOrDefault("q", 0) + 1);
                        }
                        break;
                    case ROOK:
                        if (counts.getOrDefault("R", 0) > 0) {
                            counts.put("R", counts.getOrDefault("R", 0) - 1);
                        } else {
                            counts.put("r", counts.getOrDefault("r", 0) + 1);
                        }
                        break;
                    case BISHOP:
                        if (counts.getOrDefault("B", 0) > 0) {
                            counts.put("B", counts.getOrDefault("B", 0) - 1);
                        } else {
                            counts.put("b", counts.getOrDefault("b", 0) + 1);
                        }
                        break;
                    case KNIGHT:
                        if (counts.getOrDefault("N", 0) > 0) {
                            counts.put("N", counts.getOrDefault("N", 0) - 1);
                        } else {
                            counts.put("n", counts.getOrDefault("n", 0) + 1);
                        }
                        break;
                    case PAWN:
                        if (counts.getOrDefault("P", 0) > 0) {
                            counts.put("P", counts.getOrDefault("P", 0) - 1);
                        } else {
                            counts.put("p", counts.getOrDefault("p", 0) + 1);
                        }
                        break;
                    default:
                        break;

                }
            }
            else{

                switch (pieceType){

                    case QUEEN:
                        if (counts.getOrDefault("q",0) > 0){
                            counts.put("q",counts.getOrDefault("q",0)-1);
                        } else {
                            counts.put("Q",counts.getOrDefault("Q",0)+1);
                        }
                        break;
                    case ROOK:
                        if (counts.getOrDefault("r",0) > 0){
                            counts.put("r",counts.getOrDefault("r",0)-1);
                        } else {
                            counts.put("R",counts.getOrDefault("R",0)+1);
                        }
                        break;
                    case BISHOP:
                        if (counts.getOrDefault("b",0) > 0){
                            counts.put("b",counts.getOrDefault("b",0)-1);
                        } else {
                            counts.put("B",counts.getOrDefault("B",0)+1);
                        }
                        break;
                    case KNIGHT:
                        if (counts.getOrDefault("n",0) > 0){
                            counts.put("n",counts.getOrDefault("n",0)-1);
                        } else {
                            counts.put("N",counts.getOrDefault("N",0)+1);
                        }
                        break;
                    case PAWN:
                        if (counts.getOrDefault("p",0) > 0){
                            counts.put("p",counts.getOrDefault("p",0)-1);
                        } else {
                            counts.put("P",counts.getOrDefault("P",0)+1);
                        }
                        break;
                    default:
                        break;

                }

            }
        }

        // The returned stack holds exactly one map, the base that recordMoveMaterial copies from.
        materialStack.clear();
        materialStack.push(counts);

        return materialStack;

    }

    /**
     * Rebuilds the position comment from the current square annotations and the given text, drops
     * leading and trailing blanks, saves the record, and only then resets the move selection.
     */
    private void saveNodeComment(String id, String text) {
        String coloredSquares = squareAnnotations();

        String moveNumber = moveNumberText();
        String lineNumber = lineNumberText();

        String pref = formatPrefix(lineNumber, moveNumber);
        String anno = buildAnnotationSuffix(coloredSquares, text);

        String highlightTag = buildHighlightTag(coloredSquares, id, anno);

        currentPosition.comment = pref.concat(moveNumber).concat(highlightTag);
        currentPosition.comment = currentPosition.comment.trim();
        repository.save(currentPosition);

        resetMoveSelection();

    }

    /**
     * Total number of strings across all sets; 0 for an empty map.
     */
    private int totalSetSize(HashMap<String, HashSet<String>> map) {
        int total = 0;
        for (Map.Entry<String, HashSet<String>> e : map.entrySet()) {
            total += e.getValue().size();
        }
        return total;
    }

    /**
     * Returns null when the opening has no moves, which is distinct from the "" returned when
     * there is no board. Whitespace in the SAN becomes underscores so the move stays a single
     * token in the space-separated moveText.
     */
    private String buildMoveAnnotation(PositionRecord currentPosition, Board board) {

        if (opening.moveCount > 0 && currentPosition.moveText != null) {
            if (currentPosition.moveText.length() > 0) {
                if (board != null) {

                    String move = FenUtils.toSan(board, opening).replaceAll("\\s+", "_");

                    // Exact whitespace-based split
                    String[] tokens = currentPosition.moveText.split("\\s+");

                    for (String token : tokens) {
                        if (token.equals(move)) {
                            return currentPosition.moveText; // already exists
                        }
                    }

                    return currentPosition.moveText + " " + move;
                }

                else {
                    return currentPosition.moveText;
                }

            }
            else {
                if (board != null) {
                    return FenUtils.toSan(board, opening).replaceAll("\\s+", "_");
                }
                else {
                    return "";
                }
            }
        }
        else if (opening.moveCount > 0) {
            if (board != null) {
                return FenUtils.toSan(board, opening).replaceAll("\\s+", "_");
            }
            else {
                return "";
            }
        }

        else {
            return null;
        }
    }

    // Reads the colored squares and arrows of the current position's comment and shows the comment.
    private void parseAnnotations() {

        // All six lists are cleared first so a position without a comment shows no leftover marks.
        analysisArrows.clear();
        analysisMoves.clear();
        analysisLines.clear();

        drawnSquares.clear();
        drawnCircles.clear();
        drawnArrows .clear();

        if (this.currentPosition == null || this.currentPosition.comment == null || this.currentPosition.comment.equals(""))
        {
            view.showComment("");
            return;
        }

        String coloredSquares = squareAnnotations();

        if (!coloredSquares.equals("")) {
            String[] tokens = coloredSquares.split(",");

            for (String token : tokens) {

                token = token.trim();

                // Tokens are a color letter followed by a square, e.g. "Ge4", and the letter is
                // matched case-insensitively. Each token must be non-empty after trimming, since
                // charAt(0) is read unconditionally.
                char color = token.toUpperCase().charAt(0);


                switch (color) {
                    case 'G':
                        analysisArrows.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    case 'R':
                        analysisLines.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    case 'Y':
                        analysisMoves.add(BoardUtils.getCoordinateAtPosition(token.substring(1)));
                        break;

                    default:
                        // An unknown color letter empties all three square lists, dropping tokens
                        // already read; later tokens are still added.
                        analysisArrows.clear();
                        analysisMoves.clear();
                        analysisLines.clear();
                        break;
                }
            }

        }

        String arrows = arrowAnnotations();

        if (!arrows.equals("")) {

            String[] tokens = arrows.split(",");

            for (String token : tokens) {

                token = token.trim();

                // Arrow tokens carry two squares after the color, e.g. "Re2e4": characters 1 and 2
                // are the start square and the rest is the end square.
                char color = token.toUpperCase().charAt(0);

                switch (color) {
                    case 'G':
                        ArrayList greenSquareCoords = new ArrayList();
                        greenSquareCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        greenSquareCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        drawnSquares.add(greenSquareCoords);
                        break;

                    case 'R':
                        ArrayList redArrowCoords = new ArrayList();
                        redArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        redArrowCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        drawnArrows.add(redArrowCoords);
                        break;

                    case 'Y':
                        ArrayList yellowCircleCoords = new ArrayList();
                        yellowCircleCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(1,3)));
                        yellowCircleCoords.add(BoardUtils.getCoordinateAtPosition(token.substring(3)));
                        drawnCircles.add(yellowCircleCoords);
                        break;

                    default:
                        // As above, an unknown color empties all three drawn lists, while later
                        // tokens are still added.
                        drawnSquares.clear();
                        drawnCircles.clear();
                        drawnArrows.clear();
                        break;
                }
            }
        }



        view.showComment(currentPosition.comment);
    }

    /**
     * With FAN on, the letters K, Q, R, B and N become the solid figurines U+265A to U+265E, so
     * "Nf3" becomes "♞f3"; every other character passes through. With FAN off the text is returned
     * as is.
     */
    private String toUnicodeSymbols(String text, OpeningColor pov) {

        if (fanOn) {

            StringBuilder result = new StringBuilder("");

            for (int i = 0; i < text.length(); i++) {
                char Q = text.charAt(i);

                switch (Q) {

                    case 'K':
                        result.append("\u265a");
                        break;
                    case 'Q':
                        result.append((char) 0x265b); // ♛
                        break;
                    case 'R':
                        result.append((char) 0x265c); // ♜
                        break;
                    case 'B':
                        result.append((char) 0x265d); // ♝
                        break;
                    case 'N':
                        result.append((char) 0x265e); // ♞
                        break;

                    default:
                        result.append(Q);

                }
            }

            text = result.toString();
        }


        return text;
    }

    /**
     * Pushes a new count map for this move onto materialStack, copying the previous top so earlier
     * entries stay unchanged. The board must still hold the position before the move, because a
     * capture is detected by the destination tile being occupied.
     */
    private void recordMoveMaterial(Move move) {

        // Start from previous counts if they exist, else start fresh
        HashMap<String, Integer> counts;
        // With an empty stack the counts start from nothing, so they then reflect only this move.
        if (this.materialStack.peek() != null) {
            counts = new HashMap<>((Map<String, Integer>) this.materialStack.peek());
        } else {
            counts = new HashMap<>();
        }

        // A promoting pawn is counted as gone from its side, and the new piece is added to the
        // opponent's queen key, the same way createMaterialStack books a piece beyond the starting
        // set.
        if (move.isPawnPromotionMove()) {
            if (move.getPromotionPiece().getPieceAlliance() == Alliance.WHITE) {
                counts.put("P", counts.getOrDefault("P", 0) + 1);
                counts.put("q", counts.getOrDefault("q", 0) + 1);
            } else {
                counts.put("p", counts.getOrDefault("p", 0) + 1);
                counts.put("Q", counts.getOrDefault("Q", 0) + 1);
            }
        }


        // A destination outside 0 to 63 skips the capture check, but the copied counts are still
        // pushed.
        if (move.getDestinationCoordinate() >= 0 && move.getDestinationCoordinate() < 64) {

            // The en passant target is the square the pawn passed over on its two-square advance,
            // one rank behind it.
            boolean isEnPassant = (board.getEnPassantPawn() != null &&
                    board.getEnPassantPawn().getPiecePosition() +
                            board.getEnPassantPawn().getPieceAlliance().getOppositeDirection() * 8 ==
                            move.getDestinationCoordinate());

            Piece capturedPiece;


            // The captured piece raises its own side's key by one; a king falls through to the
            // default case.
            if (board.getTile(move.getDestinationCoordinate()).isTileOccupied() || isEnPassant) {

                if (isEnPassant) {
                    capturedPiece = board.getEnPassantPawn();
                } else {
                    capturedPiece = board.getTile(move.getDestinationCoordinate()).getPiece();
                }

                Piece.PieceType capturedPieceType = capturedPiece.getPieceType();

                if (capturedPiece.getPieceAlliance() == Alliance.WHITE) {
                    switch (capturedPieceType) {

                        case QUEEN:
                            counts.put("Q", counts.getOrDefault("Q", 0) + 1);
                            break;
                        case ROOK:
                            counts.put("R", counts.getOrDefault("R", 0) + 1);
                            break;
                        case BISHOP:
                            counts.put("B", counts.getOrDefault("B", 0) + 1);
                            break;
                        case KNIGHT:
                            counts.put("N", counts.getOrDefault("N", 0) + 1);
                            break;
                        case PAWN:
                            counts.put("P", counts.getOrDefault("P", 0) + 1);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (capturedPieceType) {

                        case QUEEN:
                            counts.put("q", counts.getOrDefault("q", 0) + 1);
                            break;
                        case ROOK:
                            counts.put("r", counts.getOrDefault("r", 0) + 1);
                            break;
                        case BISHOP:
                            counts.put("b", counts.getOrDefault("b", 0) + 1);
                            break;
                        case KNIGHT:
                            counts.put("n", counts.getOrDefault("n", 0) + 1);
                            break;
                        case PAWN:
                            counts.put("p", counts.getOrDefault("p", 0) + 1);
                            break;
                        default:
                            break;
                    }
                }

            }

        }

        this.materialStack.push(counts);

    }

    /**
     * Both the map and each set are new, so changes to the copy leave the source untouched; the
     * strings themselves are shared.
     */
    private HashMap<String, HashSet<String>> copySetMap(HashMap<String, HashSet<String>> src) {
        HashMap<String, HashSet<String>> dst = new HashMap<>();
        for (HashMap.Entry<String, HashSet<String>> e : src.entrySet()) {
            // new HashSet so future edits don't alias the original
            HashSet<String> s = new HashSet<>(e.getValue());
            dst.put(e.getKey(), s);
        }
        return dst;
    }
}
