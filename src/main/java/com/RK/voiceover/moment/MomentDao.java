/*
 * Room access to the Moment table: inserts and updates whole rows, changes the flags by id, and
 * exposes the whole table as LiveData ordered by id.
 */
package com.RK.voiceover.moment;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface MomentDao {

    /**
     * ABORT makes an insert that hits an existing moment_id throw instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(Moment moment);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(Moment moment);

    @Query("UPDATE Moment SET moment_downloaded=:moment_downloaded WHERE moment_id = :moment_id")
    void update(boolean moment_downloaded, int moment_id);

    @Query("UPDATE Moment SET moment_downloaded=:moment_downloaded, moment_locked=:moment_locked WHERE moment_id = :moment_id")
    void update(boolean moment_downloaded, boolean moment_locked, int moment_id);

    /**
     * Sets the lock flag on every moment with an id above last_free_moment. With 3, ids 4 and up
     * change and ids 1 to 3 keep their state.
     */
    @Query("UPDATE Moment SET moment_locked=:moment_locked WHERE moment_id > :last_free_moment")
    void togglePremiumMomentsLock(boolean moment_locked, int last_free_moment);

    @Query("SELECT * FROM Moment ORDER BY moment_id")
    LiveData<List<Moment>> getMomentList();
}
