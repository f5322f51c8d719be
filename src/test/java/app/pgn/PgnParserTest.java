/*
 * Writes PGN text to a file in the activity's cache folder, imports it with
 * PgnParser.importPgnFile, and reads back the serialized records that the import leaves in
 * games_book.dat, games_comments.dat and games_fen.dat. The records, lines and comments helpers
 * read the same cache folder, so importPgn has to run before them. Each import replaces the
 * earlier files, so a second import in one test is checked on its own. Each test compares the
 * returned line count with the book records, comment indices, move labels and starting positions.
 */
package app.pgn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.talvazo.chessrepertoiretrainer.ui.newopening.CreateNewOpeningActivity;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.OpeningColor;
import model.OpeningMove;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PgnParser.importPgnFile on PGN text, read back from the three files it writes. */
@RunWith(RobolectricTestRunner.class)
public class PgnParserTest {
    private CreateNewOpeningActivity activity;

    @Before
    public void setUp() {
        // The extras name the opening "Test" with colour code 0; the activity only serves as the
        // Android context and cache folder for the import.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateNewOpeningActivity.class)
                .putExtra("opening_name", "Test").putExtra("opening_color", 0);
        activity = Robolectric.buildActivity(CreateNewOpeningActivity.class, intent).setup().get();
    }

    /**
     * plies and thousandsOfLines go through unchanged, and every test passes 20 and 1. Each call
     * overwrites in.pgn, and the colour is always White.
     */
    private int importPgn(String pgn, int plies, int thousandsOfLines) throws Exception {
        File file = new File(activity.getCacheDir(), "in.pgn");
        Files.write(file.toPath(), pgn.getBytes(StandardCharsets.UTF_8));
        return PgnParser.importPgnFile(Uri.fromFile(file), activity, plies, thousandsOfLines, OpeningColor.WHITE);
    }

    /** Every record of games_<name>.dat. */
    private List<Object> records(String name) throws Exception {
        List<Object> records = new ArrayList<>();
        // ObjectInputStream gives no record count, so the loop reads until the stream ends and the
        // EOFException returns what was read, which may be an empty list.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(activity.getCacheDir(), "games_" + name + ".dat")))) {
            while (true) {
                records.add(in.readObject());
            }
        } catch (EOFException end) {
            return records;
        }
    }

    /** The stored lines, each as its move labels joined by spaces. */
    private List<String> lines() throws Exception {
        List<String> lines = new ArrayList<>();
        for (Object line : records("book")) {
            StringBuilder labels = new StringBuilder();
            // Unchecked cast: each book record is read as a list of OpeningMove, one per ply.
            for (OpeningMove move : (List<OpeningMove>) line) {
                labels.append(labels.length() == 0 ? "" : " ").append(move.label);
            }
            lines.add(labels.toString());
        }
        return lines;
    }

    private String comments(int line) throws Exception {
        return ((PgnParser.MoveComments) records("comments").get(line)).getComments().toString();
    }

    @Test
    public void variationsCommentsAndSanForms() throws Exception {
        // The variation (2. Bc4 Nf6) branches after 1... e5 and becomes its own line, so two lines
        // come back. Annotations such as !, $1 and the result 1-0 do not appear in the labels.
        assertEquals(2, importPgn("[Event \"Test\"]\n\n1. e4! {King's pawn} e5 2. Nf3 (2. Bc4 Nf6 {Two knights})\n"
                + "2... Nc6 $1 3. Bb5 d6 4. Bxc6+ bxc6 5. d4 Ne7 1-0\n", 20, 1));
        assertEquals(List.of("e4 e5 Nf3 Nc6 Bb5 d6 Bxc6+ bxc6 d4 Ne7", "e4 e5 Bc4 Nf6"), lines());
        // A comment is keyed by the number of plies played before it: {King's pawn} follows e4, so
        // its key is 1. In the variation, {Two knights} follows e4 e5 Bc4 Nf6, so its key is 4.
        assertEquals("[[1, King's pawn]]", comments(0));
        assertEquals("[[4, Two knights]]", comments(1));
        // Without a FEN tag, each line's fen record is an empty string.
        assertEquals(List.of("", ""), records("fen"));
        // Two pieces that reach the square: the letter of the file picks one.
        assertEquals(1, importPgn("1. Nf3 d5 2. Nc3 e6 3. Nb5 a6 4. Nbd4 *", 20, 1));
        assertEquals(List.of("Nf3 d5 Nc3 e6 Nb5 a6 Nbd4"), lines());
    }

    @Test
    public void castlingAndPromotionInBothSpellings() throws Exception {
        // Black moves first here.
        String fen = "r3k2r/P7/8/8/8/8/8/R3K2R b KQkq - 0 1";
        // The FEN gives Black the move, so the line opens with "1...". 0-0 with zeros is read as
        // castling, and a8N without "=" is stored as a8=N.
        assertEquals(1, importPgn("[FEN \"" + fen + "\"]\n1... O-O-O 2. 0-0 Rd2 3. a8N *", 20, 1));
        assertEquals(List.of("O-O-O O-O Rd2 a8=N"), lines());
        // The FEN tag is stored for the line exactly as written.
        assertEquals(List.of(fen), records("fen"));
    }

    @Test
    public void lineWhoseFirstMoveCannotBePlayedIsSkipped() throws Exception {
        // 1. e5 is not legal from the start, so the first game gives no line and the count is 1.
        assertEquals(1, importPgn("1. e5 e6 *\n\n1. d4 d5 *\n", 20, 1));
        assertEquals(List.of("d4 d5"), lines());
    }
}
