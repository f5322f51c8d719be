/*
 * Abstract data access contract for opening moves: single and batch writes, LiveData lookups by
 * opening or position id, and deletion by id.
 */
package app.openings.db;

import androidx.lifecycle.LiveData;

import model.OpeningMove;

public abstract class MoveDao {
    public abstract void insert(OpeningMove move);

    public abstract void insertAll(OpeningMove... moves);

    public abstract void update(OpeningMove move);

    public abstract void delete(OpeningMove move);

    public abstract LiveData getMovesByOpening(long openingId);

    public abstract LiveData getMovesByPosition(long positionId);

    public abstract void deleteAll(OpeningMove... moves);

    public abstract void deleteById(long id);

    /**
     * Calls deleteById once per id, in argument order; an empty array does nothing, and a null
     * element fails when it is unboxed.
     */
    public void deleteByIds(Long... ids) {
        for (Long id : ids) {
            deleteById(id);
        }
    }
}
