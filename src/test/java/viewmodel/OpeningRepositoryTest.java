/*
 * Drives OpeningRepository against a real database under Robolectric. open builds the view model
 * through the same factory chain the app uses, and await pumps the main looper until a LiveData
 * value passes a check. The tests cover adding, listing, changing and deleting rows, including
 * removal of positions and moves with their opening. They also cover what the unique keys make an
 * insert do, and the caching of each query's LiveData until reset. open and await are public
 * static so OpeningsDatabaseModuleTest reuses them on its own module.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.function.Predicate;

import javax.inject.Provider;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import openings.di.DatabaseFactory;
import openings.di.MoveDaoFactory;
import openings.di.OpeningDaoFactory;
import openings.di.OpeningsDatabaseModule;
import openings.di.PositionDaoFactory;
import openings.di.RepositoryFactory;
import openings.di.TrainerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpeningRepositoryTest {

    /** The view model as a screen gets it, on the factories chained as the app chains them. */
    public static OpeningRepository open(OpeningsDatabaseModule module) {
        // Each provider is built from the ones before it: database, then the three DAOs, then the
        // repository.
        Provider database = DatabaseFactory.create(module);
        Provider repository = RepositoryFactory.create(module, OpeningDaoFactory.create(module, database),
                PositionDaoFactory.create(module, database), MoveDaoFactory.create(module, database));
        // The trainer provider yields a view model factory, which then makes the repository view
        // model.
        TrainingViewModelFactory factory = (TrainingViewModelFactory) TrainerFactory.create(module, repository).get();
        return factory.create(OpeningRepository.class);
    }

    /** Observes the data and runs the main looper until its value passes the check. */
    public static <T> T await(LiveData<T> data, Predicate<T> check) throws InterruptedException {
        // An observer keeps the LiveData active; without one it would never get a value to read.
        data.observeForever(value -> { });
        // Up to 1000 rounds of idling and 5 ms sleeps, a few seconds in all, before giving up.
        for (int i = 0; i < 1000; i++) {
            // Runs the tasks posted to the main thread, which is where values computed on
            // background threads are set.
            shadowOf(Looper.getMainLooper()).idle();
            T value = data.getValue();
            if (value != null && check.test(value)) {
                return value;
            }
            Thread.sleep(5);
        }
        // The last value seen goes in the message to show how far the data got.
        throw new AssertionError("no matching value: " + data.getValue());
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own module and view model.
     */
    private final OpeningRepository viewModel = open(new OpeningsDatabaseModule(RuntimeEnvironment.getApplication()));

    private static Opening opening(String name, OpeningColor color) {
        Opening opening = new Opening();
        opening.openingName = name;
        opening.openingColor = color;
        opening.version = 1;
        return opening;
    }

    private static PositionRecord position(long openingId, String fen) {
        PositionRecord position = new PositionRecord();
        position.openingId = openingId;
        position.fenNotation = fen;
        return position;
    }

    private static OpeningMove move(long openingId, long positionId, int source, int destination) {
        OpeningMove move = new OpeningMove();
        move.openingId = openingId;
        move.positionId = positionId;
        move.tileCoordinateSource = source;
        move.tileCoordinateDestination = destination;
        return move;
    }

    @Test
    public void openingsPositionsAndMovesAreAddedListedChangedAndDeleted() throws Exception {
        Opening sicilian = opening("Sicilian", OpeningColor.BLACK);
        // The id returned by the save goes back into the object, so the later update and delete
        // find the same row.
        sicilian.id = viewModel.saveOpening(sicilian);
        long start = viewModel.insertPosition(position(sicilian.id, "start"));
        long afterE4 = viewModel.insertPosition(position(sicilian.id, "e4"));
        OpeningMove e4 = move(sicilian.id, start, 52, 36);
        // Two moves in one call: one from the start position and one from the position after e4.
        viewModel.insertMoves(e4, move(sicilian.id, afterE4, 10, 26));

        List<Opening> openings = await(viewModel.getOpenings(), list -> list.size() == 1);
        assertEquals(OpeningColor.BLACK, openings.get(0).openingColor);
        assertEquals(2, await(viewModel.getPositions(sicilian.id), list -> list.size() == 2).size());
        List<OpeningMove> fromStart = await(viewModel.getMovesFromPosition(start), list -> list.size() == 1);
        assertEquals(36, fromStart.get(0).tileCoordinateDestination);

        sicilian.openingName = "Najdorf";
        viewModel.updateOpening(sicilian);
        // The rename is confirmed by looking the opening up under its new name and checking that
        // the id is unchanged.
        await(viewModel.getOpening("Najdorf", OpeningColor.BLACK), found -> found.id == sicilian.id);
        // Reads the value directly, which works only because await above already observed this
        // same cached LiveData and filled it.
        PositionRecord played = viewModel.getPositions(sicilian.id).getValue().get(0);
        played.passCounter = 3;
        viewModel.updatePosition(played);
        await(viewModel.getPositions(sicilian.id), list -> list.stream().anyMatch(p -> p.passCounter == 3));
        OpeningMove stored = fromStart.get(0);
        stored.occurrence = 5;
        viewModel.updateMove(stored);
        await(viewModel.getMovesFromPosition(start), list -> list.get(0).occurrence == 5);
        viewModel.deleteMove(stored);
        // The move from the start is gone, and the one from the other position is left.
        await(viewModel.getOpeningMoves(sicilian.id), list -> list.size() == 1);

        // Deleting the opening also clears its positions and moves, as the next two waits show.
        viewModel.deleteOpening(sicilian);
        await(viewModel.getOpenings(), List::isEmpty);
        await(viewModel.getPositions(sicilian.id), List::isEmpty);
        await(viewModel.getOpeningMoves(sicilian.id), List::isEmpty);
    }

    @Test
    public void uniqueKeysDecideWhatAnInsertDoes() throws Exception {
        // An opening with the same name and colour replaces the old one under a new id.
        long first = viewModel.saveOpening(opening("French", OpeningColor.WHITE));
        // Same name and colour: the old row is replaced, and the new one has a different id.
        long second = viewModel.saveOpening(opening("French", OpeningColor.WHITE));
        // Another colour is another key, so both French openings are listed.
        viewModel.insertOpening(opening("French", OpeningColor.BLACK));
        List<Opening> openings = await(viewModel.getOpenings(), list -> list.size() == 2);
        assertTrue(second != first && openings.stream().anyMatch(o -> o.id == second));

        // A FEN already in the opening is ignored; -1 says so.
        long position = viewModel.insertPosition(position(second, "e4 e6"));
        // The second insert of the same FEN in one opening is ignored and returns -1, not a new
        // id.
        assertEquals(-1, viewModel.insertPosition(position(second, "e4 e6")));

        // A move with the same source and destination from one position replaces the old one.
        OpeningMove d4 = move(second, position, 51, 35);
        d4.label = "d4";
        OpeningMove again = move(second, position, 51, 35);
        again.label = "d2d4";
        viewModel.insertMove(d4);
        // Same source, destination and position as d4, so it replaces that row, and the label d2d4
        // is what remains.
        viewModel.insertMove(again);
        // A different destination adds a second row, making two in all.
        viewModel.insertMove(move(second, position, 52, 36));
        List<OpeningMove> moves = await(viewModel.getOpeningMoves(second), list -> list.size() == 2);
        assertTrue(moves.stream().anyMatch(m -> "d2d4".equals(m.label)));
    }

    @Test
    public void eachQueryKeepsItsLiveDataUntilReset() {
        LiveData<List<PositionRecord>> positions = viewModel.getPositions(7);
        // Asking again with the same id returns the very same LiveData.
        assertSame(positions, viewModel.getPositions(7));
        assertTrue(positions != viewModel.getPositions(8));
        viewModel.reset();
        // After reset, the same query is built anew, giving a different object.
        assertTrue(positions != viewModel.getPositions(7));
    }
}
