/*
 * Room entity for one row of the Moment table: an id, a name, a URI, and the lock and download
 * flags that MomentAdapter uses to pick which button a row shows.
 */
package com.RK.voiceover.moment;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Moment")
public class Moment {
    /**
     * An id of 0 becomes NULL on insert, so SQLite assigns the next id; any other value is stored
     * as given.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "moment_id")
    private int _ID;

    @ColumnInfo(name = "moment_name")
    private String Name;

    @ColumnInfo(name = "moment_uri")
    private String Uri;

    @ColumnInfo(name = "moment_locked")
    private boolean Locked;

    @ColumnInfo(name = "moment_downloaded")
    private boolean Downloaded;

    /**
     * Room rebuilds each row through this constructor when reading, passing every column in this
     * order.
     */
    public Moment(int id, String name, String uri, boolean isLocked, boolean isDownloaded){
        this._ID = id;
        this.Name = name;
        this.Uri = uri;
        this.Locked = isLocked;
        this.Downloaded = isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded){
        Downloaded = isDownloaded;
    }

    public int get_ID() {
        return _ID;
    }

    public void set_ID(int id) {
        this._ID = id;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setUri(String url) {
        this.Uri = url;
    }

    public void setLocked(boolean locked) {
        this.Locked = locked;
    }

    public String getName() {
        return Name;
    }

    public String getUri() {
        return Uri;
    }

    public boolean isLocked() {
        return Locked;
    }

    public boolean isDownloaded(){
        return Downloaded;
    }
}
