/*
 * Abstract data access contract for openings: insert (optionally returning the new id), update,
 * delete, and LiveData for all openings or one looked up by name and color.
 */
package app.openings.db;

import androidx.lifecycle.LiveData;

import model.Opening;
import model.OpeningColor;

public abstract class OpeningDao {
    public abstract long insertAndReturnId(Opening opening);

    public abstract void insert(Opening opening);

    public abstract LiveData findByNameAndColor(String name, OpeningColor color);

    public abstract LiveData getAll();

    public abstract void update(Opening opening);

    public abstract void delete(Opening opening);
}
