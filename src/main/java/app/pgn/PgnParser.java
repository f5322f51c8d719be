/*
 * Imports chess games from a PGN file into cached opening lines. importPgnFile reads the file line
 * by line, gathers tags and move text per game, and passes each finished game to parseVariations,
 * which splits the main line from every parenthesized variation and ties brace comments to ply
 * counts. Each line is replayed on the engine board up to a ply limit, screened by
 * isUniqueOpening, and written as a FEN, an OpeningMove list and a MoveComments object to three
 * parallel cache files. The static seen-ply sets are cleared at the start of each import and grow
 * while it runs, so concurrent imports would share them.
 */
package app.pgn;

import android.net.Uri;

import contract.OpeningView;
import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.engine.Alliance;
import com.talvazo.chessrepertoiretrainer.engine.board.Board;
import com.talvazo.chessrepertoiretrainer.engine.board.BoardUtils;
import com.talvazo.chessrepertoiretrainer.engine.board.Move;
import com.talvazo.chessrepertoiretrainer.engine.board.MoveTransition;
import com.talvazo.chessrepertoiretrainer.engine.pieces.Piece.PieceType;
import com.talvazo.chessrepertoiretrainer.pgn.ParsePGNException;
import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivity;
import com.google.common.collect.ImmutableList;
import model.OpeningColor;
import model.OpeningMove;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declared abstract and holding only static members plus two nested types, so it serves as a
 * namespace: importPgnFile is the entry point and parseMoves the other public method.
 */
public abstract class PgnParser {

    /**
     * Matches a whole line holding one tag pair; group 1 is the tag name and group 2 the quoted
     * value, so [Event "Casual game"] gives Event and Casual game. importPgnFile and isTagLine
     * both rely on it, so any line of this shape counts as a tag line.
     */
    final private static Pattern tagPattern = Pattern.compile("^\\s*\\[\\s*(\\w+)\\s+\"(.*?)\"\\s*\\]\\s*$");
    /**
     * Matches a FEN tag in any letter case, even with no space between the name and the quote;
     * group 1 is the raw FEN text that importPgnFile trims and splits into fields.
     */
    final private static Pattern fenTagPattern = Pattern.compile("^\\s*\\[\\s*[Ff][Ee][Nn]\\s*\"(.*?)\"\\s*\\]\\s*$");
    /**
     * The castling patterns allow an optional mate sign and then an optional check sign after the
     * castle letters.
     */
    final private static Pattern kingsideCastlePattern = Pattern.compile("O-O#?\\+?");
    final private static Pattern queensideCastlePattern = Pattern.compile("O-O-O#?\\+?");
    /**
     * The pawn and piece move patterns anchor the whole token; the rank class runs from 0 to 8,
     * capture forms carry the x as a group of its own, and check and mate signs are optional
     * trailing groups.
     */
    final private static Pattern pawnMovePattern = Pattern.compile("^([a-h][0-8])(\\+)?(#)?$");
    final private static Pattern pawnCapturePattern = Pattern.compile("(^[a-h])(x)([a-h][0-8])(\\+)?(#)?$");
    /**
     * A piece token takes one piece letter and an optional single file or rank for disambiguation
     * before the destination square.
     */
    final private static Pattern pieceMovePattern = Pattern.compile("^(B|N|R|Q|K)([a-h]|[1-8])?([a-h][0-8])(\\+)?(#)?$");
    final private static Pattern pieceCapturePattern = Pattern.compile("^(B|N|R|Q|K)([a-h]|[1-8])?(x)([a-h][0-8])(\\+)?(#)?$");
    /**
     * The promotion patterns split a token at the equals sign, and also at the x for capturing
     * promotions; every group is lazy.
     */
    final private static Pattern equalsPattern = Pattern.compile("(.*?)=(.*?)");
    final private static Pattern promotionCapturePattern = Pattern.compile("(.*?)x(.*?)=(.*?)");
    /**
     * Paired prefix sets used by isUniqueOpening: for each depth, the set without the Black suffix
     * holds move prefixes that end with the book side's move, and the Black-suffixed set holds the
     * prefix one ply shorter that the book side answered. For a White book seenFirstPlies holds
     * just the first move. importPgnFile clears all ten at the start of an import.
     */
    private static HashSet<String> seenFirstPlies = new HashSet<>();
    private static HashSet<String> seenFirstPliesBlack = new HashSet<>();
    private static HashSet<String> seenSecondPlies = new HashSet<>();
    private static HashSet<String> seenSecondPliesBlack = new HashSet<>();
    private static HashSet<String> seenThirdPlies = new HashSet<>();
    private static HashSet<String> seenThirdPliesBlack = new HashSet<>();
    private static HashSet<String> seenFourthPlies = new HashSet<>();
    private static HashSet<String> seenFourthPliesBlack = new HashSet<>();
    private static HashSet<String> seenFifthPlies = new HashSet<>();
    private static HashSet<String> seenFifthPliesBlack = new HashSet<>();

    /**
     * Split the moves string into a list of moves.
     * <p>
     * If the moves string contains annotations, those are also discarded.
     * <p>
     * See {@link #stripVariationText}
     *
     * @param moves The standard PGN move notation string
     * @return The list of moves
     */
    private static List<String> splitMoves(String moves) {
        // Decides who moved first from the raw text: a leading number followed by three dots, as
        // in "12... Nf6", means Black starts; a leading number with a single dot means White
        // starts; text with no leading move number is handled like the Black case.
        boolean whiteMovesFirst = false;
        Pattern p = Pattern.compile("^[0-9]+\\s*\\.\\.\\.");
        Matcher m = p.matcher(moves);
        if (!m.find()) {
            p = Pattern.compile("^[0-9]+\\s*\\.");
            m = p.matcher(moves);
            if (m.find()) {
                whiteMovesFirst = true;
            }
        }
        // Variations and brace comments go first, then annotations and "N..." markers, and the
        // final split on move numbers leaves one part per full move. Example: "1. e4 e5 2. Nf3
        // Nc6" splits into "", " e4 e5" and " Nf3 Nc6", and the empty leading part is dropped
        // below.
        final String[] parts = stripVariationText(moves)
                .replaceAll("\\$[0-9]+[\\+]*\\s*", "") // Remove numeric annotations like $1
                .replaceAll("--", "") // Remove "--"
                .replaceAll("[0-9]+\\.*\\s*\\.\\.\\.", "") // Remove "12... " type strings
                .replaceAll("[!?]+", "") // Remove annotations like !?
                .replaceAll("\\+-", "") // Remove annotations like +-
                .replaceAll("\\+/-", "") // Remove annotations like +/-
                .replaceAll("-\\+", "") // Remove annotations like -+
                .replaceAll("-/\\+", "") // Remove annotations like -/+
                .split("\\s*[0-9]+" + Pattern.quote(".")); // Splits on a '.' prefixed by numbers
        // Only parts of length zero are dropped; a part made of spaces alone reaches the loop
        // below.
        final List<String> partsList = removeEmptyStrings(new LinkedList<>(Arrays.asList(parts)));
        String[] array = new String[partsList.size()];
        array = partsList.toArray(array);
        final ImmutableList.Builder<String> builder = new ImmutableList.Builder<>();
        // counter is the 1-based index of the current part and is used to spot the first and the
        // last part.
        int counter = 1;
        for (final String part : array) {
            final String[] halfMoves = normalizeWhitespace(part).split(" ");
            // A lone half-move is kept if it is the last part, such as a final White move with no
            // reply, which also ends the loop, or if it is Black's first move in a Black-first
            // line; a lone token in the middle of a White-first line is dropped. Example: "1... e5
            // 2. Nf3" loses its "1..." marker, so the first part is just "e5" and is kept.
            if (halfMoves.length == 1) {
                if (counter == array.length) {
                    builder.add(halfMoves[0]);
                    break;
                }
                if (!whiteMovesFirst && counter == 1) {
                    builder.add(halfMoves[0]);
                }
            } else if (halfMoves.length == 2) {
                if (!whiteMovesFirst && counter == 1) {
                    builder.add(halfMoves[1]);
                } else {
                    builder.add(halfMoves[0]);
                    builder.add(halfMoves[1]);
                }
            } else if (halfMoves.length >= 3) {
                builder.add(halfMoves[0]);
                builder.add(halfMoves[halfMoves.length - 1]);
            } else {
                // A part that yields no tokens abandons the whole result and returns an empty
                // list.
                return Collections.emptyList();
            }
            counter++;
        }
        return builder.build();
    }

    /**
     * Splits one game's move text into its lines and their comments by walking it character by
     * character. moveBuffers is a stack indexed by variationDepth that holds the text of each open
     * line, and moveComments keeps one MoveComments per depth; commentBuffers and
     * currentCommentPlies hold one text and one ply count per finished comment. Returns a
     * two-element list: the line strings at index 0, main line first, and the MoveComments list at
     * index 1 in the same order, so both share indices.
     */
    private static ArrayList parseVariations(String fullMoveString, OpeningView view, boolean whiteMovesFirst) throws ParsePGNException {
        ArrayList allVariations = new ArrayList(); //Stores all the game variations from the pgn provided by user
        ArrayList allMoveCommentVariations = new ArrayList(); //Stores the comments of each game variation
        ArrayList<StringBuffer> moveBuffers = new ArrayList(); //Stores current moves that are being parsed in each current game variation
        ArrayList<MoveComments> moveComments = new ArrayList<>(); //Stores the comments for each variation depth currently open
        ArrayList<StringBuffer> commentBuffers = new ArrayList<>(); //Stores current comment text that is being parsed for each move in the current moveBuffer
        ArrayList<Integer> currentCommentPlies = new ArrayList<>(); //Stores the number of plies played before each pending comment
        int variationDepth = 0; //Parentheses indicate variation depth. 0 is not in a variation.
        int commentDepth = 0; //The number of consecutive open curly brackets { encountered. 0 is not in a comment.

        allVariations.clear();
        allMoveCommentVariations.clear();
        moveBuffers.clear();
        moveComments.clear();
        currentCommentPlies.clear();

        // Create a buffer for the first game variation
        moveBuffers.add(new StringBuffer(""));

        // Iterate over the full move string looking for variations
        for (int i = 0; i < fullMoveString.length(); i++) {

            // Address the current game variation depth and reconstitute the current game line
            switch (fullMoveString.charAt(i)) {
                // An opening parenthesis outside a comment starts a variation one level deeper
                // than the current line.
                case '(':

                    // No curly braces encountered previously
                    if (0 == commentDepth) {

                        // Begin a new game variation
                        variationDepth++;

                        if (0 <= variationDepth) {

                            // Move cleanup and comment placement
                            String currentSetOfMoves = moveBuffers.get(variationDepth - 1).toString(); //reference the current set of moves
                            // The new variation's buffer is seeded with the parent line's text so
                            // far, with comments stripped and annotations cleaned, so each stored
                            // variation is a complete line from the start position that includes
                            // the move it replaces; splitMoves later drops that replaced move.
                            String parsedSetOfMoves = " " + stripBraceComments(currentSetOfMoves);
                            parsedSetOfMoves = (cleanMoveText(parsedSetOfMoves, whiteMovesFirst));
                            moveBuffers.add(new StringBuffer(parsedSetOfMoves));
                            MoveComments lineComments;
                            // Comments finished in the parent line so far move into the parent
                            // depth's MoveComments, which is created on first use, and the pending
                            // lists are cleared so they collect only the new variation's comments.
                            if (moveComments.size() > variationDepth - 1) {
                                lineComments = moveComments.get(variationDepth - 1);
                            } else {
                                moveComments.add(new MoveComments());
                                lineComments = moveComments.get(variationDepth - 1);
                            }
                            for (int j = 0; j < currentCommentPlies.size(); j++) {
                                lineComments.addComment(currentCommentPlies.get(j), commentBuffers.get(j).toString());
                            }
                            currentCommentPlies.clear();
                            commentBuffers.clear();

                        } else {
                            // view is cast to the activity only to read the localized import error
                            // text, which is wrapped in parentheses as the exception message.
                            throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
                        }

                    } else { //We are currently in a comment and thus this parenthesis should be counted as part of the comment not as a variation.
                        // Inside a comment a parenthesis is plain comment text.
                        commentBuffers.get(commentBuffers.size() - 1).append("(");
                    }
                    break;

                // A closing parenthesis outside a comment finishes the innermost open variation;
                // one with no open variation raises ParsePGNException.
                case ')':

                    if (0 == commentDepth) {

                        if (0 < variationDepth) {
                            // Split into game variations

                            String currentSetOfMoves = moveBuffers.get(variationDepth).toString(); //reference the current set of moves
                            String parsedSetOfMoves;

                            // Evaluate current game line if it exists
                            parsedSetOfMoves = stripBraceComments(currentSetOfMoves);
                            parsedSetOfMoves =
                                    (cleanMoveText(parsedSetOfMoves, whiteMovesFirst)).trim();
                            allVariations.add(parsedSetOfMoves);
                            // Popping this depth's buffer returns the stack to the parent line,
                            // whose buffer still holds its text from before the variation and
                            // continues after the parenthesis.
                            moveBuffers.remove(variationDepth);
                            MoveComments lineComments;
                            // Pending comments belong to this variation; they are added to its
                            // MoveComments, and a copy of all of them goes into
                            // allMoveCommentVariations, which keeps that list at one entry per
                            // stored line.
                            if (moveComments.size() > variationDepth) {
                                lineComments = moveComments.get(variationDepth);
                            } else {
                                moveComments.add(new MoveComments());
                                lineComments = moveComments.get(variationDepth);
                            }
                            for (int j = 0; j < currentCommentPlies.size(); j++) {
                                lineComments.addComment(currentCommentPlies.get(j), commentBuffers.get(j).toString());
                            }
                            allMoveCommentVariations.add(new MoveComments());
                            MoveComments tempCopy = (MoveComments) allMoveCommentVariations.get(allMoveCommentVariations.size() - 1);
                            tempCopy.addComments(lineComments.getComments());
                            // Removing the depth entry lets the next variation opened at this
                            // depth start with no comments.
                            moveComments.remove(variationDepth);
                            currentCommentPlies.clear();
                            commentBuffers.clear();
                            variationDepth--;

                        } else {
                            throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
                        }

                    } else {
                        commentBuffers.get(commentBuffers.size() - 1).append(")");
                    }
                    break;

                // Only the outermost brace starts a new comment buffer; nested braces stay in the
                // comment text.
                case '{':

                    if (commentDepth >= 1) {
                        commentBuffers.get(commentBuffers.size() - 1).append("{");
                    } else {
                        commentBuffers.add(new StringBuffer(""));
                    }

                    commentDepth++;
                    break;

                case '}':

                    // A nested closing brace stays in the text. Closing the outermost brace
                    // records the comment's ply: the number of moves parseMoves finds in the
                    // current line's text so far. Example: for "1. e4 {main move} e5" the buffer
                    // holds "1. e4 " at that point, which yields one move, so the comment is
                    // stored at ply 1. In a variation the count includes the seeded parent moves.
                    // A closing brace with no open comment raises ParsePGNException.
                    if (commentDepth > 1) {
                        commentBuffers.get(commentBuffers.size() - 1).append("}");

                    } else if (commentDepth == 1) {
                        //Represents last ply of non-comment move before comment began.
                        currentCommentPlies.add(parseMoves(cleanMoveText(stripBraceComments(moveBuffers.get(variationDepth).toString()), whiteMovesFirst).trim()).size());
                    } else {
                        throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
                    }
                    commentDepth--;
                    break;

                default:

                    // Appending new move
                    if (commentDepth > 0) {
                        // Comment characters go to the newest comment buffer; characters outside
                        // comments go to the buffer of the innermost open line.
                        commentBuffers.get(commentBuffers.size() - 1).append(fullMoveString.charAt(i));
                    }

                    if (0 == commentDepth) {

                        // Perform bounds check
                        if (0 <= variationDepth) {
                            moveBuffers.get(variationDepth).append(fullMoveString.charAt(i));

                        } else {
                            throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
                        }
                    }
                    if (commentDepth < 0) {
                        throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
                    }
                    break;
            }
        }


        // A parenthesis or brace still open when the text ends fails the whole game, not just one
        // line.
        if (0 != variationDepth || 0 != commentDepth) { // There is a mismatch in parentheses or curly braces
            throw new ParsePGNException("(" + ((CreateNewOpeningActivity) view).getString(R.string.import_pgn_error) + ")");
        } else { // Parentheses matched or no parentheses existed at all

            // Check that we have a last game variation to parse, or only one line exists
            String currentSetOfMoves = moveBuffers.get(0).toString(); //reference the current set of moves in our one buffer
            // The main line is finished last, from buffer 0, with its comments: those moved into
            // depth 0 when a variation opened plus those written after the last variation closed.
            String parsedSetOfMoves;

            // Evaluate game variation
            parsedSetOfMoves = stripBraceComments(currentSetOfMoves);
            parsedSetOfMoves = (cleanMoveText(parsedSetOfMoves, whiteMovesFirst)).trim();
            allVariations.add(parsedSetOfMoves);
            MoveComments lineComments;
            // A game without variations has no depth-0 entry yet, so a fresh MoveComments collects
            // its comments.
            if (moveComments.size() >= 1) {
                lineComments = moveComments.get(0);
            } else {
                lineComments = new MoveComments();
            }
            for (int j = 0; j < currentCommentPlies.size(); j++) {
                lineComments.addComment(currentCommentPlies.get(j), commentBuffers.get(j).toString());
            }
            allMoveCommentVariations.add(new MoveComments());
            MoveComments tempCopy = (MoveComments) allMoveCommentVariations.get(allMoveCommentVariations.size() - 1);
            tempCopy.addComments(lineComments.getComments());


            // Reversing both lists puts the main line first and keeps each line at the same index
            // as its comments.
            Collections.reverse(allVariations);
            Collections.reverse(allMoveCommentVariations);
            // The result is untyped: callers cast index 0 to a list of strings and index 1 to a
            // list of MoveComments.
            ArrayList returnParsedVar = new ArrayList(); //Returns a list of all moves and variations and relevant comments to client.
            returnParsedVar.add(allVariations);
            returnParsedVar.add(allMoveCommentVariations);

            return (returnParsedVar);
        }

    }

    /**
     * Imports the games in the PGN at uriToPgnLines and returns how many lines were written to the
     * cache. view must be a CreateNewOpeningActivity, since it is cast to one for the cache
     * directory, content resolver and error text; moveDepth is the number of plies recorded per
     * line; openingColor selects the side whose repertoire isUniqueOpening checks. A
     * ParsePGNException from any game ends the whole import, as does an IOException from file
     * access.
     */
    public static int importPgnFile(Uri uriToPgnLines, OpeningView view, int moveDepth, int thousandsOfLines, OpeningColor openingColor) throws ParsePGNException, IOException { //thousandsOfLines limits the number of lines read, in thousands

        ArrayList<OpeningMove> importedMoves = new ArrayList<>();
        ArrayList<String> initialFens = new ArrayList<>();

        //Each parsed opening is written to the cache files right away, so memory usage does not grow with the size of the PGN file.
        FileOutputStream gamesFen = new FileOutputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_fen.dat"), false);
        // Opening each cache file with append set to false empties it, and the plain
        // ObjectOutputStream writes the stream header once at the start; the appending streams
        // opened later rely on that header being present.
        ObjectOutputStream gamesFenStream = new ObjectOutputStream(gamesFen);
        FileOutputStream gamesBook = new FileOutputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_book.dat"), false);
        ObjectOutputStream gamesBookStream = new ObjectOutputStream(gamesBook);
        FileOutputStream gamesComments = new FileOutputStream(new File(((CreateNewOpeningActivity) view).getCacheDir() + "/games_comments.dat"), false);
        ObjectOutputStream gamesCommentsStream = new ObjectOutputStream(gamesComments);



        // The PGN is read through the activity's content resolver and decoded as UTF-8.
        final InputStream fin = ((CreateNewOpeningActivity)view).getContentResolver().openInputStream(uriToPgnLines);

        BufferedReader lineReader = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
        // header holds the current game's normalized FEN, or an empty string for the standard
        // start position.
        String header = "";
        // gameData gathers the current game's tags and is replaced after each finished game.
        PgnGame.PgnGameData gameData = new PgnGame.PgnGameData();
        StringBuilder moveText = new StringBuilder();
        // inGame is true from a game's first tag line until its result line, so header is reset
        // once per game rather than on every tag line.
        boolean inGame = false;
        String line = null;

        // The seen-ply sets are static, so each import starts from empty sets and is not judged
        // against an earlier file.
        seenFirstPlies.clear();
        seenFirstPliesBlack.clear();
        seenSecondPlies.clear();
        seenSecondPliesBlack.clear();
        seenThirdPlies.clear();
        seenThirdPliesBlack.clear();
        seenFourthPlies.clear();
        seenFourthPliesBlack.clear();
        seenFifthPlies.clear();
        seenFifthPliesBlack.clear();

        // Recomputed for each game from its FEN; this default only applies before the first game
        // is parsed.
        boolean whiteMovesFirst = true;

        //Below is for updating the progressbar
        int lineCounter = 0;
        // linesWritten counts stored lines and is the return value.
        int linesWritten = 0;
        // outputBufferCounter counts plies handled since the cache files were last reopened and
        // triggers the periodic flush.
        int outputBufferCounter = 0;

        // thousandsOfLines counts input lines in thousands. The limit is checked before
        // lineCounter is incremented, so with thousandsOfLines = 2 at most 2001 lines are processed.
        while ((line = lineReader.readLine()) != null && lineCounter <= thousandsOfLines*1000) {

            // A leading byte order mark would otherwise stop a first-line tag from matching, since
            // the tag pattern allows only whitespace before the bracket.
            line = stripByteOrderMark(line);

            line = line.trim();

            //Updating the progressbar
            lineCounter++;
            // Progress is reported per physical line read, including blank, comment and tag lines.
            view.setProgressValue(lineCounter);


            if (line.isEmpty()) {
                continue;
            } else if (isCommentLine(line)) {
                continue;
            } else if (isTagLine(line)) {

                //We are starting a new game
                if (!inGame) {
                    // A game's first tag line clears the FEN left by the previous game.
                    header = "";
                    inGame = true;
                }

                //Maintain the data associated with the current game being parsed
                final Matcher matcher = tagPattern.matcher(line);
                if (matcher.find()) {
                    // Every tag pair, FEN included, is added to the game data later passed to
                    // MoveGenerator.parseGame.
                    gameData.addTag(matcher.group(1), matcher.group(2));
                }

                final Matcher fenMatcher = fenTagPattern.matcher(line);
                if (fenMatcher.find()) {

                    //Keep the first 4 fields of the FEN header and reset the move counters.
                    String fenNotation = fenMatcher.group(1).trim();
                    // Only the placement, side to move, castling and en passant fields are kept;
                    // the halfmove clock and move number become 0 and 1. Example: a FEN ending in
                    // "b KQkq - 3 12" is stored ending in "b KQkq - 0 1". A FEN with fewer than
                    // four fields raises ParsePGNException with the FEN text.
                    String[] splitNotation = fenNotation.split("\\s+");
                    if (splitNotation.length < 4) {
                        throw new ParsePGNException(fenNotation);
                    }
                    StringBuilder fenNotationConcat = new StringBuilder();
                    fenNotationConcat.append(splitNotation[0].trim());
                    fenNotationConcat.append(" ");
                    fenNotationConcat.append(splitNotation[1]);
                    fenNotationConcat.append(" ");
                    fenNotationConcat.append(splitNotation[2]);
                    fenNotationConcat.append(" ");
                    fenNotationConcat.append(splitNotation[3]);
                    fenNotationConcat.append(" 0 1");
                    header = fenNotationConcat.toString().trim();
                }
            } else if (isGameTerminated(moveText.toString(), line)) {

                //We are finishing the current game. We have all the moves now except for the result which is at the end of the line
                String[] tokens = line.split(" ");
                // The result is taken as the last space-separated token of the line and removed
                // from it before the rest of the line joins the move text.
                String resultToken = tokens[tokens.length - 1];

                //Append the remaining token on our line
                moveText.append(line.replace(resultToken, ""));
                moveText.append(" ");

                // allMoves holds every non-tag line since the game began, joined with spaces,
                // comments and variations included.
                String allMoves = moveText.toString().trim();

                // A result with no moves ends the game without storing anything.
                if (!allMoves.isEmpty()) {

                    ArrayList allVariationsPlusComments = new ArrayList();

                    //Check that the initial fen string in the header is a valid position if it exists.
                    try {
                        // Parsing the FEN once here turns any runtime failure of FenUtils.parseFen
                        // into a ParsePGNException carrying the FEN.
                        if (!header.equals("")){FenUtils.parseFen(header);}
                    }
                    catch (RuntimeException e) {
                        throw new ParsePGNException(header);
                    }

                    //Check whether White moves first from the starting position
                    if (header.equals("") || (FenUtils.parseFen(header).currentPlayer().getAlliance() == Alliance.WHITE)){
                        whiteMovesFirst = true;
                    } else {
                        whiteMovesFirst = false;
                    }

                    allVariationsPlusComments = (parseVariations(allMoves, view, whiteMovesFirst));
                    // The casts restore the element types that parseVariations put into its
                    // untyped result.
                    ArrayList allVariations = (ArrayList<String>) allVariationsPlusComments.get(0);
                    ArrayList allMoveCommentsParsed = (ArrayList<MoveComments>) allVariationsPlusComments.get(1);

                    //Check for each possible variation here
                    int currentCommentVariationToParse = -1;
                    for (String currentVariation : (ArrayList<String>) allVariations) {
                        // Incremented before any skip, so it stays equal to the index of
                        // currentVariation even when a line is rejected.
                        currentCommentVariationToParse++;

                        // Each line is replayed from a fresh start position, the standard one or
                        // the game's FEN.
                        Board currentBoard = Board.createStandardBoard();

                        if (!header.equals("")) {
                            currentBoard = FenUtils.parseFen(header);
                        }

                        // MoveGenerator turns the line's text into move tokens using the game's
                        // tags and result; those tokens drive the replay below.
                        MoveResult moveParseResult = MoveGenerator.parseGame(gameData.build(), currentVariation, resultToken);

                        // isUniqueOpening is reached only for lines that parsed and have at least
                        // one move, so failed lines do not enter the seen-ply sets.
                        if (moveParseResult.isValid() && moveParseResult.getMoves().size() > 0
                                && isUniqueOpening(openingColor, currentVariation)) {

                            Alliance currentMovePlayer;
                            // plyCount counts the tokens of this line handled so far.
                            int plyCount = 0;
                            //Last played move that is still within the move depth
                            Move lastRecordedMove = null;
                            for (String token : moveParseResult.getMoves()) {
                                //Destination named by this token, if it names a valid square
                                String destinationPosition = null;

                                // Tokens are handled while plyCount is at most moveDepth, so one
                                // ply beyond the depth is played but, by the check after the move,
                                // not recorded. Example: with moveDepth 2 the first three tokens
                                // are played and the first two recorded; with moveDepth 0 one is
                                // played, none is recorded, and the line is skipped.
                                if (plyCount > moveDepth) {
                                    break;
                                } else {

                                    // tokenWithPly labels the move in error messages.
                                    String tokenWithPly = "";
                                    //Build the ply comment e.g. (1.e4) or (1...e5)
                                    if (whiteMovesFirst) {
                                        // In a White-first line even ply counts are White moves:
                                        // ply 0 gives "(1.e4)", ply 1 "(1...e5)", ply 2 "(2.Nf3)".
                                        if (plyCount % 2 == 0) {
                                            currentMovePlayer = Alliance.WHITE;
                                            tokenWithPly = "("+ String.valueOf(plyCount / 2 + 1) + "." + token +")";
                                        } else {
                                            currentMovePlayer = Alliance.BLACK;
                                            tokenWithPly = "("+ String.valueOf(plyCount / 2 + 1) + "..." + token +")";
                                        }
                                    } else {
                                        // In a Black-first line the count is shifted by one: ply 0
                                        // is Black and gives "(1...e5)", ply 1 is White and gives
                                        // "(2.Nf3)". Numbering starts at move 1 in both cases,
                                        // matching the move number written into the stored FEN.
                                        if ((plyCount + 1) % 2 == 0) {
                                            currentMovePlayer = Alliance.WHITE;
                                            tokenWithPly = "("+ String.valueOf((plyCount + 1) / 2 + 1) + "." + token +")";
                                        } else {
                                            currentMovePlayer = Alliance.BLACK;
                                            tokenWithPly = "("+ String.valueOf((plyCount + 1) / 2 + 1) + "..." + token +")";
                                        }
                                    }



                                    plyCount++;
                                    // Counts plies across lines toward the flush threshold of 20
                                    // below.
                                    outputBufferCounter++;
                                    Move currentMove = null;
                                    PieceType pieceType;
                                    // The first character selects the piece type; for pieces the
                                    // letter is removed so the rest of the token has the same
                                    // shape as a pawn move.
                                    switch (token.substring(0, 1)) {
                                        // Castling is accepted with the digit zero as well as the
                                        // letter O.
                                        case "0":
                                            pieceType = PieceType.KING;
                                            // Only plain castling and castling with a check sign
                                            // are recognized; the move is found as a legal
                                            // castling move landing on g1 or g8 for kingside and
                                            // c1 or c8 for queenside, chosen by the side to move.
                                            // Any other token starting with 0, one ending in a
                                            // mate sign included, raises ParsePGNException.
                                            if (token.equals("0-0") || token.equals("0-0+")) {
                                                int kingSideDestinationCoordinate;
                                                if (currentMovePlayer == Alliance.WHITE) {
                                                    kingSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("g1");
                                                } else {
                                                    kingSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("g8");
                                                }

                                                // If no legal castling move lands there, currentMove
                                                // stays null and the token falls through to the
                                                // generic parsing below, where its letters match no
                                                // part and ParsePGNException is raised.
                                                for (final Move currentLegalMove : currentBoard.getAllLegalMoves()) {
                                                    if ((currentLegalMove.isCastlingMove()) && (currentLegalMove.getDestinationCoordinate() == kingSideDestinationCoordinate)) {
                                                        currentMove = currentLegalMove;
                                                        break;
                                                    }
                                                }
                                            } else if (token.equals("0-0-0") || token.equals("0-0-0+")) {
                                                int queenSideDestinationCoordinate;
                                                if (currentMovePlayer == Alliance.WHITE) {
                                                    queenSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("c1");
                                                } else {
                                                    queenSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("c8");
                                                }

                                                for (final Move currentLegalMove : currentBoard.getAllLegalMoves()) {
                                                    if ((currentLegalMove.isCastlingMove()) && (currentLegalMove.getDestinationCoordinate() == queenSideDestinationCoordinate)) {
                                                        currentMove = currentLegalMove;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                throw new ParsePGNException(tokenWithPly);
                                            }
                                            break;

                                        // Same handling as the digit form, with the letter O.
                                        case "O":
                                            pieceType = PieceType.KING;
                                            if (token.equals("O-O") || token.equals("O-O+")) {
                                                int kingSideDestinationCoordinate;
                                                if (currentMovePlayer == Alliance.WHITE) {
                                                    kingSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("g1");
                                                } else {
                                                    kingSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("g8");
                                                }

                                                for (final Move currentLegalMove : currentBoard.getAllLegalMoves()) {
                                                    if ((currentLegalMove.isCastlingMove()) && (currentLegalMove.getDestinationCoordinate() == kingSideDestinationCoordinate)) {
                                                        currentMove = currentLegalMove;
                                                        break;
                                                    }
                                                }
                                            } else if (token.equals("O-O-O") || token.equals("O-O-O+")) {
                                                int queenSideDestinationCoordinate;
                                                if (currentMovePlayer == Alliance.WHITE) {
                                                    queenSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("c1");
                                                } else {
                                                    queenSideDestinationCoordinate = BoardUtils.getCoordinateAtPosition("c8");
                                                }

                                                for (final Move currentLegalMove : currentBoard.getAllLegalMoves()) {
                                                    if ((currentLegalMove.isCastlingMove()) && (currentLegalMove.getDestinationCoordinate() == queenSideDestinationCoordinate)) {
                                                        currentMove = currentLegalMove;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                throw new ParsePGNException(tokenWithPly);
                                            }
                                            break;

                                        case "B":
                                            pieceType = PieceType.BISHOP;

                                            //  Process the subsequent characters
                                            token = token.substring(1, token.length());
                                            break;

                                        case "N":
                                            pieceType = PieceType.KNIGHT;

                                            //  Process the subsequent characters
                                            token = token.substring(1, token.length());
                                            break;

                                        case "R":
                                            pieceType = PieceType.ROOK;

                                            //  Process the subsequent characters
                                            token = token.substring(1, token.length());
                                            break;

                                        case "Q":
                                            pieceType = PieceType.QUEEN;

                                            //  Process the subsequent characters
                                            token = token.substring(1, token.length());
                                            break;

                                        case "K":
                                            pieceType = PieceType.KING;

                                            //  Process the subsequent characters
                                            token = token.substring(1, token.length());
                                            break;

                                        default:
                                            // This is a pawn move, the token has no piece prefix
                                            pieceType = PieceType.PAWN;
                                            break;
                                    }

                                    // Parse the token when no castling move was found
                                    if (currentMove == null) {

                                        // Perform bounds check
                                        if (token.length() < 2) {
                                            throw new ParsePGNException(tokenWithPly);
                                        }

                                        // Disambiguation token (optional)
                                        String startingPositionFile = null;
                                        String startingPositionRank = null;
                                        String promotionPiece = null;

                                        // Disambiguation is read from the front of the token: a
                                        // file followed by a file or x ("bd2" from Nbd2, or "xd5"
                                        // after the file of exd5), a rank followed by a file or x
                                        // ("1d2" from N1d2), or a full square followed by a file
                                        // or x ("h4e1" from Qh4e1). Each recognized prefix is
                                        // removed from the token.
                                        String possibleDisambiguation = token.substring(0, 2);
                                        final Pattern disambiguationFilePattern = Pattern.compile("^[a-h][a-hx]$");
                                        final Pattern disambiguationRankPattern = Pattern.compile("^[1-8][a-hx]$");
                                        final Pattern disambiguationPattern = Pattern.compile("^[a-h][1-8][a-hx]$");
                                        if (disambiguationFilePattern.matcher(possibleDisambiguation).find()) {
                                            startingPositionFile = token.substring(0, 1);
                                            token = token.substring(1, token.length());
                                        } else if (disambiguationRankPattern.matcher(possibleDisambiguation).find()) {
                                            startingPositionRank = token.substring(0, 1);
                                            token = token.substring(1, token.length());
                                        } else if (token.length() >= 3) {
                                            possibleDisambiguation = token.substring(0, 3);
                                            if (disambiguationPattern.matcher(possibleDisambiguation).find()) {
                                                startingPositionFile = token.substring(0, 1);
                                                startingPositionRank = token.substring(1, 2);
                                                token = token.substring(2, token.length());
                                            }
                                        }

                                        // Capture character (optional)
                                        if (token.length() < 1) {
                                            throw new ParsePGNException(tokenWithPly);
                                        }

                                        String captureCharacter = token.substring(0, 1);
                                        // An x left at the front marks a capture and is removed;
                                        // captures are matched by destination alone.
                                        if (Pattern.compile("^x$").matcher(captureCharacter).find()) {
                                            token = token.substring(1, token.length());
                                        }

                                        // Destination Position
                                        if (token.length() < 2) {
                                            throw new ParsePGNException(tokenWithPly);
                                        }
                                        // The next two characters must form a square; if they do
                                        // not, destinationPosition stays null.
                                        String possibleDestination = token.substring(0, 2);
                                        final Pattern destinationPositionPattern = Pattern.compile("^[a-h][1-8]$");
                                        if (destinationPositionPattern.matcher(possibleDestination).find()) {
                                            token = token.substring(2, token.length());
                                            destinationPosition = possibleDestination;
                                        }

                                        // Promotion piece (optional)
                                        if (token.length() >= 1) {
                                            possibleDisambiguation = token.substring(0, 1);
                                            final Pattern promotionPiecePattern = Pattern.compile("^=$");
                                            if (promotionPiecePattern.matcher(possibleDisambiguation).find()) {

                                                // Process the =
                                                if (token.length() < 2) {
                                                    throw new ParsePGNException(tokenWithPly);
                                                }
                                                promotionPiece = token.substring(1, 2);
                                                token = token.substring(2, token.length());
                                            }

                                            if (Pattern.compile("^[QRNB]$").matcher(possibleDisambiguation).find()) {
                                                // Process the promotion
                                                if (token.length() < 1) {
                                                    throw new ParsePGNException(tokenWithPly);
                                                }

                                                promotionPiece = token.substring(0, 1);
                                                token = token.substring(1, token.length());
                                            }
                                        }

                                        //Optional Check character
                                        if (token.length() >= 1) {
                                            // A trailing check or mate sign is dropped; whether
                                            // the move gives check is left to the board.
                                            possibleDisambiguation = token.substring(0, 1);
                                            if (Pattern.compile("[+#]$").matcher(possibleDisambiguation).find()) {
                                                // Process the check
                                                token = token.substring(1, token.length());
                                            }
                                        }

                                        // Anything still left, such as a second suffix or unknown
                                        // characters, makes the token invalid.
                                        if (token.length() >= 1) {
                                            throw new ParsePGNException(tokenWithPly);
                                        }

                                        final int destinationCoordinate = BoardUtils.getCoordinateAtPosition(destinationPosition);

                                        // Iterate over legal moves to find the matching move
                                        for (final Move currentLegalMove : currentBoard.getAllLegalMoves()) {

                                            // Performance increase
                                            if ((currentLegalMove.getMovedPiece().getPieceType() == pieceType)
                                                    && (currentLegalMove.getDestinationCoordinate() == destinationCoordinate)
                                                    && (currentLegalMove.getMovedPiece().getPieceAlliance() == currentMovePlayer)) {

                                                // A promoting legal move whose promotion piece text
                                                // differs from the token's letter is skipped, so a
                                                // token without a promotion letter matches none of
                                                // the promoting moves.
                                                if ((currentLegalMove.getPromotionPiece() != null) && (!currentLegalMove.getPromotionPiece().toString().equals(promotionPiece))) {
                                                    continue;
                                                }

                                                // movePiecePosition is the square name of the
                                                // candidate's origin, used by the disambiguation
                                                // checks.
                                                String movePiecePosition = BoardUtils.getPositionAtCoordinate(currentLegalMove.getCurrentCoordinate());

                                                // Disambiguation check(s)
                                                if ((startingPositionFile == null) && (startingPositionRank == null)) {

                                                    // Without disambiguation, a promotion token also
                                                    // confirms the promotion piece type; any other
                                                    // candidate is taken as is.
                                                    if (promotionPiece != null) {
                                                        switch (promotionPiece) {
                                                            case "Q":
                                                                if (((Move.PromotionMove) currentLegalMove).getPromotionPiece().getPieceType() == PieceType.QUEEN) {
                                                                    currentMove = currentLegalMove;
                                                                }
                                                                break;
                                                            case "R":
                                                                if (((Move.PromotionMove) currentLegalMove).getPromotionPiece().getPieceType() == PieceType.ROOK) {
                                                                    currentMove = currentLegalMove;
                                                                }
                                                                break;
                                                            case "N":
                                                                if (((Move.PromotionMove) currentLegalMove).getPromotionPiece().getPieceType() == PieceType.KNIGHT) {
                                                                    currentMove = currentLegalMove;
                                                                }
                                                                break;
                                                            case "B":
                                                                if (((Move.PromotionMove) currentLegalMove).getPromotionPiece().getPieceType() == PieceType.BISHOP) {
                                                                    currentMove = currentLegalMove;
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    } else {
                                                        currentMove = currentLegalMove;
                                                    }

                                                    // Ensure that the matching move is not put into check
                                                    final MoveTransition moveTransition = currentBoard.currentPlayer().makeMove(currentMove);
                                                    // The candidate is tried on the board and accepted
                                                    // only if the move completes; if it does not, for
                                                    // example when the piece is pinned, the search goes
                                                    // on with the next candidate.
                                                    if (moveTransition.getMoveStatus().isDone()) {
                                                        break;
                                                    }

                                                } else {
                                                    // With disambiguation, the candidate's origin file
                                                    // and rank are compared with those given in the
                                                    // token, and the first candidate whose origin fits
                                                    // is taken without a trial move.
                                                    String movedPieceFile = movePiecePosition.substring(0, 1);
                                                    String movedPieceRank = movePiecePosition.substring(1, 2);

                                                    Pattern movePieceLocationFilePattern = Pattern.compile("^" + movedPieceFile + "$");
                                                    Pattern movePieceLocationRankPattern = Pattern.compile("^" + movedPieceRank + "$");

                                                    if (startingPositionFile != null && startingPositionRank != null) {
                                                        if (movePieceLocationFilePattern.matcher(startingPositionFile).find() && movePieceLocationRankPattern.matcher(startingPositionRank).find()) {
                                                            currentMove = currentLegalMove;
                                                            break;
                                                        }
                                                    } else if (startingPositionFile != null) {
                                                        if (movePieceLocationFilePattern.matcher(startingPositionFile).find()) {
                                                            currentMove = currentLegalMove;
                                                            break;
                                                        }
                                                    } else {
                                                        if (movePieceLocationRankPattern.matcher(startingPositionRank).find()) {
                                                            currentMove = currentLegalMove;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    //Transition to the next board state
                                    MoveTransition transition = currentBoard.currentPlayer().makeMove(currentMove);
                                    // Only a completed move advances currentBoard; a move that
                                    // cannot be played ends this line, and the plies already
                                    // recorded are still stored.
                                    if (transition.getMoveStatus().isDone()) {
                                        // Move is valid
                                        currentBoard = transition.getToBoard();

                                        // plyCount was already advanced, so this records plies 1
                                        // through moveDepth.
                                        if (plyCount <= moveDepth) {
                                            lastRecordedMove = currentMove;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }

                            // A line whose first move cannot be played has nothing to store.
                            if (lastRecordedMove == null) {
                                continue;
                            }

                            //Valid and unique opening.
                            //Get the list of moves used in this opening and the fen strings for this new line
                            linesWritten++;

                            // stagedGamesMoves is built back to front by following each move back
                            // to the position it was played from.
                            ArrayList<OpeningMove> stagedGamesMoves = new ArrayList<>();
                            stagedGamesMoves.clear();
                            // startingBoard is rebuilt from the same FEN so its text can be
                            // compared during the walk back.
                            Board startingBoard = Board.createStandardBoard();
                            if (!header.trim().equals("")) {
                                startingBoard = FenUtils.parseFen(header);
                            }

                            //Walk back from the last recorded move to the starting position
                            while (!lastRecordedMove.getBoard().toString().equals(startingBoard.toString())) { //Get OpeningMoves in reverse order

                                // The walk compares board text, not object identity: each step
                                // prepends the move and continues with the transition move stored
                                // on that move's board, stopping at the move whose board text
                                // equals the start position's. That move, the first of the line,
                                // is added after the loop.
                                OpeningMove currentGeneratedMove = new OpeningMove();

                                // label is the engine move's text form; source and destination are
                                // the engine's board coordinates for the move.
                                currentGeneratedMove.label = lastRecordedMove.toString();
                                currentGeneratedMove.tileCoordinateSource = lastRecordedMove.getCurrentCoordinate();
                                currentGeneratedMove.tileCoordinateDestination = lastRecordedMove.getDestinationCoordinate();

                                stagedGamesMoves.add(0, currentGeneratedMove);
                                lastRecordedMove = lastRecordedMove.getBoard().getTransitionMove();
                            }

                            //Add the first move, played from the starting position
                            OpeningMove currentGeneratedMove = new OpeningMove();

                            currentGeneratedMove.label = lastRecordedMove.toString();
                            currentGeneratedMove.tileCoordinateSource = lastRecordedMove.getCurrentCoordinate();
                            currentGeneratedMove.tileCoordinateDestination = lastRecordedMove.getDestinationCoordinate();

                            stagedGamesMoves.add(0, currentGeneratedMove);

                            // One object goes to each file per stored line, in the same order, so
                            // the n-th FEN, move list and comment object of the three files belong
                            // together; an empty FEN string marks the standard start.
                            gamesFenStream.writeObject(header);
                            gamesBookStream.writeObject(stagedGamesMoves);
                            // currentCommentVariationToParse picks the comments parsed for this
                            // same line.
                            gamesCommentsStream.writeObject(allMoveCommentsParsed.get(currentCommentVariationToParse));

                            //Periodically flush and close the output, then re-open it in appending mode
                            if (outputBufferCounter >= 20){

                                // After 20 or more plies since the last reopen, each file is
                                // flushed, synced to storage, closed and reopened in append mode.
                                // HeaderlessObjectOutputStream writes no new stream header, so
                                // each file stays readable as a single object stream; a second
                                // header in the middle would break ordinary ObjectInputStream
                                // reading.
                                gamesFenStream.flush();
                                gamesFen.getFD().sync();
                                gamesFen.close();
                                gamesFenStream.close();

                                gamesBookStream.flush();
                                gamesBook.getFD().sync();
                                gamesBook.close();
                                gamesBookStream.close();

                                gamesCommentsStream.flush();
                                gamesComments.getFD().sync();
                                gamesComments.close();
                                gamesCommentsStream.close();

                                // Append mode set to true keeps the objects already written and
                                // adds new ones after them.
                                gamesFen = new FileOutputStream(new File(((CreateNewOpeningActivity)view).getCacheDir() + "/games_fen.dat"), true);
                                gamesFenStream = new HeaderlessObjectOutputStream(gamesFen);

                                gamesBook = new FileOutputStream(new File(((CreateNewOpeningActivity)view).getCacheDir() + "/games_book.dat"), true);
                                gamesBookStream = new HeaderlessObjectOutputStream(gamesBook);

                                gamesComments = new FileOutputStream(new File(((CreateNewOpeningActivity)view).getCacheDir() + "/games_comments.dat"), true);
                                gamesCommentsStream = new HeaderlessObjectOutputStream(gamesComments);

                                outputBufferCounter = 0;
                            }
                        }
                    }
                }
                // Each terminated game resets the move text, tags and flag, whether or not
                // anything was stored. header is kept until the next game's first tag line, so a
                // game with no tag lines reuses the previous game's FEN.
                moveText = new StringBuilder();
                gameData = new PgnGame.PgnGameData();
                inGame = false;
            } else {
                // Any other line is move text; lines are joined with a space so tokens at line
                // ends stay apart.
                moveText.append(line);
                moveText.append(" ");
            }
        }

        // A final flush, sync and close make the last stored lines reach the cache files before
        // the count is returned.
        gamesFenStream.flush();
        gamesFen.getFD().sync();
        gamesFen.close();
        gamesFenStream.close();

        gamesBookStream.flush();
        gamesBook.getFD().sync();
        gamesBook.close();
        gamesBookStream.close();

        gamesCommentsStream.flush();
        gamesComments.getFD().sync();
        gamesComments.close();
        gamesCommentsStream.close();


        line = lineReader.readLine();
        // Closing the reader also closes the content stream beneath it.
        lineReader.close();
        return(linesWritten);
    }

    /**
     * True for lines starting with %, which PGN uses as escape lines.
     */
    private static boolean isCommentLine(final String line) {
        // First character indicates a comment line
        return line.startsWith("%");
    }

    /**
     * A game ends once the text gathered so far plus the current line ends with a result marker
     * and every opened brace is closed, so a result inside an unfinished comment does not end the
     * game. Example: a current line "e4 {White won 1-0" leaves one brace open and returns false.
     */
    private static boolean isGameTerminated(String parsedText, String currentLine) {
        String fullText = parsedText + " " + currentLine;
        if (!(fullText.trim().endsWith("1-0") || fullText.trim().endsWith("0-1") || fullText.trim().endsWith("1/2-1/2") || fullText.trim().endsWith("*"))) {
            return false;
        }

        char[] chars = fullText.toCharArray();
        int curlyBraces = 0;

        // Only braces are counted; parentheses do not affect termination.
        for (char c : chars) {
            if (c == '{') {
                curlyBraces++;
            }
            if (c == '}') {
                curlyBraces--;
            }
        }

        return curlyBraces == 0;
    }

    /**
     * Decides whether a line fits with the lines already accepted in this import, for the side
     * given by openingColor. Lines with fewer than ten move tokens are accepted without touching
     * the sets. Otherwise prefixes are checked from the shortest: a line is rejected when it
     * reaches a position the book side has already answered but plays a different answer there.
     * Prefixes checked before a rejection stay recorded.
     */
    private static boolean isUniqueOpening(OpeningColor openingColor, String moveInput) {
        List<String> fullMoveList = PgnParser.parseMoves(moveInput);
        // Ten tokens are needed because the Black branch reads prefixes up to the tenth ply.
        if (fullMoveList.size() > 9) {
            if (openingColor == OpeningColor.WHITE) { //if we're examining moves for White's opening book
                // In a White book every accepted long line must share the first move of the first
                // one accepted. Example: after a line starting e4, a line starting d4 is rejected.
                if (!seenFirstPlies.contains(fullMoveList.get(0)) && !seenFirstPlies.isEmpty()) {
                    return false; //a different first move than the one already seen
                } else {
                    seenFirstPlies.add(fullMoveList.get(0)); //add this opening if it doesn't exist already
                    //Check matching second plies
                    String secondPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1));
                    String secondPlyWhite = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2));
                    // Black's reply prefix, such as "e4 e5", seen before together with a new White
                    // continuation, such as "e4 e5 Bc4" when "e4 e5 Nf3" was stored, means a
                    // second White answer to the same position and rejects the line. The same test
                    // repeats for White's moves at plies five, seven and nine.
                    if (!seenSecondPlies.contains(secondPlyWhite) && seenSecondPliesBlack.contains(secondPly) && !seenSecondPlies.isEmpty()) {
                        return false; //a different reply to an already seen line
                    } else {
                        seenSecondPlies.add(secondPlyWhite); //add this opening if it doesn't exist already
                        seenSecondPliesBlack.add(secondPly); //add this opening if it doesn't exist already
                        //Check matching third plies
                        String thirdPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3));
                        String thirdPlyWhite = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4));
                        if (!seenThirdPlies.contains(thirdPlyWhite) && seenThirdPliesBlack.contains(thirdPly) && !seenThirdPlies.isEmpty()) {
                            return false; //a different reply to an already seen line
                        } else {
                            seenThirdPlies.add(thirdPlyWhite); //add this opening if it doesn't exist already
                            seenThirdPliesBlack.add(thirdPly); //add this opening if it doesn't exist already
                            //Check matching fourth plies
                            String fourthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5));
                            String fourthPlyWhite = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6));
                            if (!seenFourthPlies.contains(fourthPlyWhite) && seenFourthPliesBlack.contains(fourthPly) && !seenFourthPlies.isEmpty()) {
                                return false; //a different reply to an already seen line
                            } else {
                                seenFourthPlies.add(fourthPlyWhite); //add this opening if it doesn't exist already
                                seenFourthPliesBlack.add(fourthPly); //add this opening if it doesn't exist already
                                //Check matching fifth plies
                                String fifthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6)).concat(" ").concat(fullMoveList.get(7));
                                String fifthPlyWhite = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6)).concat(" ").concat(fullMoveList.get(7)).concat(" ").concat(fullMoveList.get(8));
                                if (!seenFifthPlies.contains(fifthPlyWhite) && seenFifthPliesBlack.contains(fifthPly) && !seenFifthPlies.isEmpty()) {
                                    return false; //a different reply to an already seen line
                                } else {
                                    seenFifthPlies.add(fifthPlyWhite); //add this opening if it doesn't exist already
                                    seenFifthPliesBlack.add(fifthPly); //add this opening if it doesn't exist already
                                    // A line that passes all five White checks is accepted.
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else { //If we're examining opening moves for Black's opening book

                // For Black the roles swap: the prefix ending with White's move is the answered
                // position and the one ending with Black's reply is the answer. Example: with "e4
                // c5" stored, "e4 e5" is rejected, while "d4 Nf6" passes because d4 was not
                // answered yet. The checks cover Black's moves at plies two, four, six, eight and
                // ten.
                String firstPly = fullMoveList.get(0);
                String secondPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1));
                if (!seenFirstPlies.contains(secondPly) && seenFirstPliesBlack.contains(firstPly) && !seenFirstPlies.isEmpty()) {
                    return false; //a different reply to an already seen line
                } else {
                    seenFirstPlies.add(secondPly); //add this opening if it doesn't exist already
                    seenFirstPliesBlack.add(firstPly); //add this opening if it doesn't exist already
                    //Check matching fourth plies
                    String thirdPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2));
                    String fourthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3));
                    if (!seenSecondPlies.contains(fourthPly) && seenSecondPliesBlack.contains(thirdPly) && !seenSecondPlies.isEmpty()) {
                        return false; //a different reply to an already seen line
                    } else {
                        seenSecondPlies.add(fourthPly); //add this opening if it doesn't exist already
                        seenSecondPliesBlack.add(thirdPly); //add this opening if it doesn't exist already
                        //Check matching sixth plies
                        String fifthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4));
                        String sixthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5));
                        if (!seenThirdPlies.contains(sixthPly) && seenThirdPliesBlack.contains(fifthPly) && !seenThirdPlies.isEmpty()) {
                            return false; //a different reply to an already seen line
                        } else {
                            seenThirdPlies.add(sixthPly); //add this opening if it doesn't exist already
                            seenThirdPliesBlack.add(fifthPly); //add this opening if it doesn't exist already
                            //Check matching eighth plies
                            String seventhPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6));
                            String eighthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6)).concat(" ").concat(fullMoveList.get(7));
                            if (!seenFourthPlies.contains(eighthPly) && seenFourthPliesBlack.contains(seventhPly) && !seenFourthPlies.isEmpty()) {
                                return false; //a different reply to an already seen line
                            } else {
                                seenFourthPlies.add(eighthPly); //add this opening if it doesn't exist already
                                seenFourthPliesBlack.add(seventhPly); //add this opening if it doesn't exist already
                                //Check matching tenth plies
                                String ninthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6)).concat(" ").concat(fullMoveList.get(7)).concat(" ").concat(fullMoveList.get(8));
                                String tenthPly = fullMoveList.get(0).concat(" ").concat(fullMoveList.get(1)).concat(" ").concat(fullMoveList.get(2)).concat(" ").concat(fullMoveList.get(3)).concat(" ").concat(fullMoveList.get(4)).concat(" ").concat(fullMoveList.get(5)).concat(" ").concat(fullMoveList.get(6)).concat(" ").concat(fullMoveList.get(7)).concat(" ").concat(fullMoveList.get(8)).concat(" ").concat(fullMoveList.get(9));
                                if (!seenFifthPlies.contains(tenthPly) && seenFifthPliesBlack.contains(ninthPly) && !seenFifthPlies.isEmpty()) {
                                    return false; //a different reply to an already seen line
                                } else {
                                    seenFifthPlies.add(tenthPly); //add this opening if it doesn't exist already
                                    seenFifthPliesBlack.add(ninthPly); //add this opening if it doesn't exist already
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached for short lines and for Black lines that pass every check.
        return true;
    }

    /**
     * A line is a tag line when the whole line, apart from surrounding spaces, has the shape of a
     * tag pair.
     */
    private static boolean isTagLine(final String line) {
        // Check if the line is a tag pair like [Event "..."]
        final Matcher matcher = PgnParser.tagPattern.matcher(line);

        return matcher.find();
    }

    /**
     * Parse a move string, and return a list of moves.
     *
     * @param moveString The move string to parse
     * @return List of moves parsed from the move string
     */
    public static List<String> parseMoves(String moveString) {
        // Empty text gives an empty list without going through splitMoves.
        if (moveString.isEmpty()) {
            return Collections.emptyList();
        } else {
            return splitMoves(moveString);
        }
    }

    /**
     * Remove all comments contained in braces, otherwise known as {}.
     *
     * @param str The String to be stripped of comments
     * @return The String without the comments contained in braces
     */
    private static String stripBraceComments(final String str) {
        // Braces nest: text is kept only while no brace is open, and the braces themselves are
        // dropped. Example: "e4 {a {b} c} e5" becomes "e4  e5".
        final StringBuilder newStr = new StringBuilder();
        int braceCount = 0;
        final char[] chars = str.toCharArray();
        for (final char c : chars) {
            if (c == '{') {
                ++braceCount;
            }
            if (c == '}') {
                --braceCount;
            }
            if (c == '{' || c == '}') {
                continue;
            }
            if (braceCount == 0) {
                newStr.append(c);
            }
        }
        return newStr.toString();
    }

    /**
     * Removes numeric annotation glyphs, ! and ? marks, evaluation signs and "N..." markers, cuts
     * the text at the first "--" and at the first "Z0", then collapses whitespace runs to single
     * spaces. Leading and trailing spaces are kept, so callers trim where needed.
     */
    private static String cleanMoveText(String moveText, boolean whiteMovesFirst) {

        moveText = moveText.replaceAll("\\$[0-9]+[\\+]*\\s*", "") // Remove numeric annotations like $1
                .replaceAll("[!?]+", "") // Remove annotations like !?
                .replaceAll("\\+-", "") // Remove annotations like +-
                .replaceAll("\\+/-", "") // Remove annotations like +/-
                .replaceAll("-\\+", "") // Remove annotations like -+
                .replaceAll("-/\\+", "") // Remove annotations like -/+
                .replaceAll("[0-9]+\\.*\\s*\\.\\.\\.", "") // Remove "12... " type strings
                .replaceAll("--.*", "") // Remove "--" and everything after it
                .replaceAll("Z0.*", ""); // Remove "Z0" and everything after it

        moveText = moveText.replaceAll("\\s+", " ");

        return moveText;
    }

    /**
     * Remove any empty strings from a list of Strings.
     *
     * @param strings The list of strings
     * @return The list of strings without any empties
     */
    private static List<String> removeEmptyStrings(final List<String> strings) {
        // Only strings of length zero are removed; whitespace-only strings are kept.
        final List<String> newStrings = new ArrayList<>();
        for (final String string : strings) {
            if (!string.isEmpty()) {
                newStrings.add(string);
            }
        }
        return newStrings;
    }


    /**
     * Strip out any variations or annotations contained in parentheses or
     * braces.
     *
     * @param str The String to be stripped
     * @return The String without parenthetical notation
     */
    private static String stripVariationText(final String str) {
        // Parentheses and braces share one counter, so a comment inside a variation or a variation
        // inside a comment is removed as a whole. Example: "e4 (d4 {x}) e5" becomes "e4  e5".
        final StringBuilder newStr = new StringBuilder();
        int parenCount = 0;
        final char[] chars = str.toCharArray();
        for (final char c : chars) {
            if (c == '(' || c == '{') {
                ++parenCount;
            }
            if (c == ')' || c == '}') {
                --parenCount;
            }
            if (c == '(' || c == '{' || c == ')' || c == '}') {
                continue;
            }
            if (parenCount == 0) {
                newStr.append(c);
            }
        }
        return newStr.toString();
    }

    private static String stripByteOrderMark(final String line) {
        // U+FEFF is the byte order mark, which Java's UTF-8 decoder passes through as a character;
        // only the first character of the line is checked.
        if (line.startsWith("\uFEFF")) {
            return line.substring(1);
        }
        return line;
    }

    /**
     * Replace all whitespace in the given string with a single space.
     *
     * @param string The string to normalize
     * @return The String with any whitespace replaced by a single space
     */
    private static String normalizeWhitespace(final String string) {
        // Trimming first means a split on a single space yields no empty leading or trailing
        // tokens.
        return string.trim().replaceAll("\\s+", " ");
    }

    /**
     * Holds one line's comments as [ply, text] pairs, where ply is the number of moves played
     * before the comment, kept as a string. It is Serializable because importPgnFile writes one
     * instance per stored line to the comments cache file.
     */
    public static class MoveComments implements Serializable {

        private final ArrayList<ArrayList<String>> comments = new ArrayList<>();

        /**
         * The ply is kept as its decimal text and the comment trimmed.
         */
        public void addComment(Integer ply, String text){
            ArrayList<String> pair = new ArrayList<>();
            pair.add(ply.toString());
            pair.add(text.trim());
            this.comments.add(pair);
        }

        /**
         * Copies each pair into a new list, so later changes to the pair lists of otherComments do
         * not reach this object; the strings themselves are shared.
         */
        public void addComments(ArrayList<ArrayList<String>> otherComments) {
            for (int i = 0; i<otherComments.size(); i++){
                ArrayList<String> pair = new ArrayList<>();
                pair.add(otherComments.get(i).get(0));
                pair.add(otherComments.get(i).get(1));
                this.comments.add(pair);
            }
        }

        public void clearComments() {
            this.comments.clear();
        }

        public ArrayList<String> getComment(int i) {
            return this.comments.get(i);
        }

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList<ArrayList<String>> getComments() {
            return this.comments;
        }

        /**
         * Removes the newest pair; on an empty list ArrayList raises IndexOutOfBoundsException.
         */
        public void removeLastComment() {
            this.comments.remove(this.comments.size() - 1);
        }

        /**
         * Stores the given list itself, without copying or trimming, unlike the other addComment.
         */
        public void addComment(ArrayList<String> comment) {
            this.comments.add(comment);
        }
    }

    //Appends to an existing object stream file without writing a second stream header
    public static class HeaderlessObjectOutputStream extends ObjectOutputStream {
        public HeaderlessObjectOutputStream(OutputStream out) throws IOException {
            super(out);
        }

        /**
         * Calls reset() in place of writing the magic number and version, so objects appended to
         * an existing file continue the stream begun by the first writer instead of starting a
         * second one.
         */
        @Override
        protected void writeStreamHeader() throws IOException {
            reset();
        }
    }

}
