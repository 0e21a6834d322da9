/*
 * Contract for the Symphony table: observe all rows, insert one, and update a row's flags.
 */
package app.symphony;

import androidx.lifecycle.LiveData;

public interface SymphonyDao {

    LiveData getAllSymphonies();

    void insertSymphony(SymphonyEntity symphony);

    void updateDownloadAndLock(boolean downloaded, boolean locked, int id);
}
