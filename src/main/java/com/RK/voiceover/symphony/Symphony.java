/*
 * A Room entity for one row of the Symphony table: an auto-assigned id plus name, bucket and URI
 * strings and locked and downloaded flags, each mapped to a symphony_* column. The DAO rebuilds
 * rows through the six-argument constructor.
 */
package com.RK.voiceover.symphony;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class Symphony {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "symphony_id")
    private int _ID;

    @ColumnInfo(name = "symphony_name")
    private String Name;

    @ColumnInfo(name = "symphony_bucket")
    private String Bucket;

    @ColumnInfo(name = "symphony_uri")
    private String Uri;

    @ColumnInfo(name = "symphony_locked")
    private boolean Locked;

    @ColumnInfo(name = "symphony_downloaded")
    private boolean Downloaded;

    public void setDownloaded(boolean downloaded) {
        Downloaded = downloaded;
    }

    /**
     * Takes values in the order the DAO reads the columns: id, name, bucket, uri, locked,
     * downloaded.
     */
    public Symphony(int id, String name, String bucket, String uri,boolean locked,boolean downloaded ) {
        _ID = id;
        Name = name;
        Bucket = bucket;
        Uri = uri;
        Locked = locked;
        Downloaded = downloaded;
    }

    public int get_ID() {
        return _ID;
    }

    public void set_ID(int __ID) {
        _ID = __ID;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setUri(String uri) {
        Uri = uri;
    }

    public void setLocked(boolean locked) {
        Locked = locked;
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

    public boolean isDownloaded() {
        return Downloaded;
    }

    public String getBucket() {
        return Bucket;
    }

    public void setBucket(String bucket) {
        Bucket = bucket;
    }
}
