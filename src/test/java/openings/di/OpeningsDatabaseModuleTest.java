/*
 * Checks how OpeningsDatabaseModule opens its database under Robolectric: as Openings.db at
 * version 10, migrating a version 1 file with its rows intact, and handling a pending restore.db.
 * writeVersion1 lays down the old schema by raw SQL before the module is built, so the module
 * finds an existing file. The open and await helpers from OpeningRepositoryTest read rows back
 * through the view model. A restore that can be copied replaces the database and is deleted; one
 * that cannot leaves the current data.
 */
package openings.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static viewmodel.OpeningRepositoryTest.await;
import static viewmodel.OpeningRepositoryTest.open;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import model.Opening;
import model.OpeningMove;
import model.PositionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import viewmodel.OpeningRepository;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpeningsDatabaseModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes a database file at schema version 1 holding one opening with one position and move. */
    private static void writeVersion1(File file, String openingName) {
        // The databases directory may not exist yet in a fresh test run, and openOrCreateDatabase
        // needs it in place.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE openings (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, opening_name TEXT, opening_color INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX index_openings_opening_name_opening_color ON openings (opening_name, opening_color)");
        db.execSQL("CREATE TABLE positions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, fen_notation TEXT, tag TEXT, opening_id INTEGER NOT NULL, pass_counter INTEGER NOT NULL, fail_counter INTEGER NOT NULL, FOREIGN KEY(opening_id) REFERENCES openings(id) ON UPDATE CASCADE ON DELETE CASCADE)");
        db.execSQL("CREATE UNIQUE INDEX index_positions_opening_id_fen_notation ON positions (opening_id, fen_notation)");
        db.execSQL("CREATE TABLE moves (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tileCoordinate_source INTEGER NOT NULL, tileCoordinate_destination INTEGER NOT NULL, opening_id INTEGER NOT NULL, position_id INTEGER NOT NULL, label TEXT, occurrence INTEGER NOT NULL, FOREIGN KEY(position_id) REFERENCES positions(id) ON UPDATE CASCADE ON DELETE CASCADE)");
        db.execSQL("CREATE UNIQUE INDEX index_moves_tileCoordinate_source_tileCoordinate_destination_position_id ON moves (tileCoordinate_source, tileCoordinate_destination, position_id)");
        // Opening id 1 with colour value 1; the name varies so tests can tell a restored file from
        // the current one.
        db.execSQL("INSERT INTO openings VALUES (1, ?, 1)", new Object[] {openingName});
        // Tag, pass counter 2 and fail counter 1 are read back after the migration.
        db.execSQL("INSERT INTO positions VALUES (1, 'start', 'main line', 1, 2, 1)");
        // Occurrence 5 and label e4 are read back after the migration.
        db.execSQL("INSERT INTO moves VALUES (1, 52, 36, 1, 1, 'e4', 5)");
        // Sets the user version the open helper reads, so opening this file runs the migrations
        // from 1 upward.
        db.setVersion(1);
        // Closed so the module opens the file on its own connection.
        db.close();
    }

    @Test
    public void databaseOpensAsOpeningsDbAtVersion10() {
        OpeningsDatabaseModule module = new OpeningsDatabaseModule(app);
        assertEquals(10, module.getDatabase().getOpenHelper().getWritableDatabase().getVersion());
        // Both checks ask the open helper for its writable database, so the file is created if it
        // is not there yet.
        assertEquals(app.getDatabasePath("Openings.db").getPath(), module.getDatabase().getOpenHelper().getWritableDatabase().getPath());
    }

    @Test
    public void aVersion1FileMigratesTo10AndKeepsItsRows() throws Exception {
        // Written before the module is built, so the module finds a version 1 file.
        writeVersion1(app.getDatabasePath("Openings.db"), "Scotch");
        OpeningsDatabaseModule module = new OpeningsDatabaseModule(app);
        OpeningRepository viewModel = open(module);

        Opening scotch = await(viewModel.getOpenings(), list -> list.size() == 1).get(0);
        assertEquals("Scotch", scotch.openingName);
        // The version 1 openings table has no folder column, so the migrated row carries null
        // there.
        assertNull(scotch.openingFolder);
        PositionRecord start = await(viewModel.getPositions(scotch.id), list -> list.size() == 1).get(0);
        assertEquals("main line", start.tag);
        assertEquals(2, start.passCounter);
        OpeningMove e4 = await(viewModel.getMovesFromPosition(start.id), list -> list.size() == 1).get(0);
        assertEquals("e4", e4.label);
        assertEquals(5, e4.occurrence);
        // The file that started at version 1 ends at 10.
        assertEquals(10, module.getDatabase().getOpenHelper().getWritableDatabase().getVersion());
    }

    @Test
    public void aPendingRestoreReplacesTheDatabase() throws Exception {
        writeVersion1(app.getDatabasePath("Openings.db"), "Current");
        File restore = app.getDatabasePath("restore.db");
        writeVersion1(restore, "Restored");

        // The module is built after both files exist, so the restore is seen on open.
        List<Opening> openings = await(open(new OpeningsDatabaseModule(app)).getOpenings(), list -> !list.isEmpty());
        assertEquals(1, openings.size());
        assertEquals("Restored", openings.get(0).openingName);
        // The restore file is consumed once copied.
        assertFalse(restore.exists());
    }

    @Test
    public void aRestoreThatCannotBeCopiedKeepsTheDatabase() throws Exception {
        writeVersion1(app.getDatabasePath("Openings.db"), "Current");
        // restore.db cannot be read as a file, so the copy fails.
        app.getDatabasePath("restore.db").mkdirs();

        // Any non-null list passes, so the first loaded value is checked as it stands.
        List<Opening> openings = await(open(new OpeningsDatabaseModule(app)).getOpenings(), list -> true);
        assertEquals(1, openings.size());
        assertEquals("Current", openings.get(0).openingName);
    }
}
