/*
 * Declares the operations on PositionRecord rows, and builds bulk deleteAll and updateAll as loops
 * over the single-item deleteById and update that a subclass supplies.
 */
package app.openings.db;

import androidx.lifecycle.LiveData;

import model.PositionRecord;

public abstract class PositionDao {

    public abstract void deleteById(long positionId);

    /**
     * Each id is unboxed, so a null element throws NullPointerException; an empty array makes no
     * calls.
     */
    public void deleteAll(Long... positionIds) {
        for (Long id : positionIds) {
            deleteById(id);
        }
    }

    public abstract void insertAll(PositionRecord... positions);

    public abstract void insert(PositionRecord position);

    public abstract long insertAndReturnId(PositionRecord position);

    public abstract LiveData getPositionsByOpening(long openingId);

    public abstract void update(PositionRecord position);

    public void updateAll(PositionRecord... positionRecords) {
        for (PositionRecord position : positionRecords) {
            update(position);
        }
    }
}
