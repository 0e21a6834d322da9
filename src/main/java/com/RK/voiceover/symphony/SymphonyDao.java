/*
 * The Room access interface for Symphony rows: whole-entity insert and update, flag updates by id,
 * and two reads ordered by id.
 */
package com.RK.voiceover.symphony;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface SymphonyDao {


    // insert and update operations, no need to write raw SQL
    @Insert
    void insert(Symphony symphony);

    @Update
    void update(Symphony symphony);

    @Query("UPDATE Symphony SET symphony_downloaded=:flag WHERE symphony_id = :id")
    void update(boolean flag, int id);

    @Query("UPDATE Symphony SET symphony_downloaded=:downloaded, symphony_locked=:locked WHERE symphony_id = :id")
    void update(boolean downloaded, boolean locked, int id);

    /**
     * Sets the locked flag on every row whose id is strictly greater than id: with id 3, rows 4
     * and up change and rows 1 to 3 keep their flag.
     */
    @Query("UPDATE Symphony SET symphony_locked=:flag WHERE symphony_id > :id")
    void togglePremiumSymphonyLock(boolean flag, int id);

    /**
     * An observable list that re-emits when the table changes; the bucket overload is a one-shot
     * synchronous read.
     */
    @Query("SELECT * FROM symphony  ORDER BY symphony_id")
    LiveData<List<Symphony>> getSymphonyList();

    @Query("SELECT * FROM symphony WHERE symphony_bucket= :bucketName ORDER BY symphony_id")
    List<Symphony> getSymphonyList(String bucketName);

}
