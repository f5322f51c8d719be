/*
 * Wraps OpeningsRepository for the screens. Reads are DAO LiveData queries memoised in a
 * string-keyed map; writes are queued on the repository's single writer thread. Each query gets
 * its own key prefix plus its id, so a second call to getPositions(7) returns the same object, and
 * a screen can remove its observers from it. Most writes return at once. saveOpening and
 * insertPosition block their caller until every write queued before them, and then their own, has
 * run.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Opening;
import model.OpeningColor;
import model.OpeningMove;
import model.PositionRecord;
import repository.OpeningsRepository;

/**
 * The screens' access to the openings database. Each query gives the same LiveData for the same
 * key until reset(), so that observers can be removed through a second call. Writes run in order
 * on the repository's background thread.
 */
@SuppressWarnings("unchecked")
public class OpeningRepository extends ViewModel {
    private final OpeningsRepository repository;
    /**
     * Values are raw LiveData so that one map holds every query type; each getter converts back
     * without a check, and the class suppresses that warning. The prefixes keep keys apart, for
     * example "moves 7" and "position moves 7".
     */
    private final Map<String, LiveData> cache = new HashMap<>();

    public OpeningRepository(OpeningsRepository repository) {
        this.repository = repository;
    }

    public LiveData<List<Opening>> getOpenings() {
        return cache.computeIfAbsent("openings", key -> repository.openingDao.getAll());
    }

    public LiveData<Opening> getOpening(String name, OpeningColor color) {
        // The enum name comes before the opening name: BLACK with "Sicilian" gives "opening BLACK
        // Sicilian", so a name containing spaces cannot collide with a key for the other color.
        return cache.computeIfAbsent("opening " + color + " " + name,
                key -> repository.openingDao.findByNameAndColor(name, color));
    }

    public LiveData<List<PositionRecord>> getPositions(long openingId) {
        return cache.computeIfAbsent("positions " + openingId,
                key -> repository.positionDao.getPositionsByOpening(openingId));
    }

    public LiveData<List<OpeningMove>> getOpeningMoves(long openingId) {
        return cache.computeIfAbsent("moves " + openingId, key -> repository.moveDao.getMovesByOpening(openingId));
    }

    public LiveData<List<OpeningMove>> getMovesFromPosition(long positionId) {
        return cache.computeIfAbsent("position moves " + positionId,
                key -> repository.moveDao.getMovesByPosition(positionId));
    }

    /**
     * Later calls run their query again and return a new LiveData; callers still holding an old
     * one keep it.
     */
    public void reset() {
        cache.clear();
    }

    public void insertOpening(Opening opening) {
        repository.execute(() -> repository.openingDao.insert(opening));
    }

    /** Inserts the opening and returns its new id. */
    public long saveOpening(Opening opening) {
        // Blocks until the insert has run on the writer thread. An exception from the DAO comes
        // back wrapped in IllegalStateException.
        return repository.call(() -> repository.openingDao.insertAndReturnId(opening));
    }

    public void updateOpening(Opening opening) {
        repository.execute(() -> repository.openingDao.update(opening));
    }

    /** Deletes the opening; its positions and their moves go with it. */
    public void deleteOpening(Opening opening) {
        repository.execute(() -> repository.openingDao.delete(opening));
    }

    /** Inserts the position and returns its new id, or -1 when its FEN is already in the opening. */
    public long insertPosition(PositionRecord position) {
        return repository.call(() -> repository.positionDao.insertAndReturnId(position));
    }

    public void insertPositions(PositionRecord... positions) {
        repository.execute(() -> repository.positionDao.insertAll(positions));
    }

    public void updatePosition(PositionRecord position) {
        repository.execute(() -> repository.positionDao.update(position));
    }

    public void updatePositions(PositionRecord... positions) {
        repository.execute(() -> repository.positionDao.updateAll(positions));
    }

    public void deletePositions(Long... positionIds) {
        repository.execute(() -> repository.positionDao.deleteAll(positionIds));
    }

    public void insertMove(OpeningMove move) {
        repository.execute(() -> repository.moveDao.insert(move));
    }

    public void insertMoves(OpeningMove... moves) {
        repository.execute(() -> repository.moveDao.insertAll(moves));
    }

    public void updateMove(OpeningMove move) {
        repository.execute(() -> repository.moveDao.update(move));
    }

    public void updateMoves(OpeningMove... moves) {
        // All updates run in one task, so no other queued write runs between them; if one update
        // throws, the rest are skipped.
        repository.execute(() -> {
            for (OpeningMove move : moves) {
                repository.moveDao.update(move);
            }
        });
    }

    public void deleteMove(OpeningMove move) {
        repository.execute(() -> repository.moveDao.delete(move));
    }

    public void deleteMoves(Long... moveIds) {
        repository.execute(() -> repository.moveDao.deleteByIds(moveIds));
    }
}
