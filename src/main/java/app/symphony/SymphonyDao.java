package app.symphony;

import androidx.lifecycle.s_2;

public interface SymphonyDao {

    s_2 getAllSymphonies();

    void insertSymphony(SymphonyEntity symphony);

    /**
     * Sets both flags together on the row whose id matches.
     */
    void updateDownloadAndLock(boolean downloaded, boolean locked, int id);
}
