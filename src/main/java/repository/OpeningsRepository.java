package repository;

import app.openings.db.MoveDao;
import app.openings.db.OpeningDao;
import app.openings.db.PositionDao;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The three DAOs, with the one background thread that runs every write of the app, in the order
 * given.
 */
public class OpeningsRepository {
    public final OpeningDao openingDao;
    public final PositionDao positionDao;
    public final MoveDao moveDao;
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public OpeningsRepository(OpeningDao openingDao, PositionDao positionDao, MoveDao moveDao) {
        this.openingDao = openingDao;
        this.positionDao = positionDao;
        this.moveDao = moveDao;
    }

    public void execute(Runnable write) {
        writer.execute(write);
    }

    /**
     * Runs the write on the background thread and waits for its result.
     */
    public <T> T call(Callable<T> write) {
        try {
            return writer.submit(write).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
