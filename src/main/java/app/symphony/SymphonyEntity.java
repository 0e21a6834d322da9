/*
 * Holds one Symphony row: id, display name, bucket, file URI, and the locked and downloaded flags.
 * Values are set only in the constructor and read through getters.
 */
package app.symphony;

public class SymphonyEntity {

    private int id;
    private String name;
    private String bucket;
    private String uri;
    private boolean locked;
    private boolean downloaded;

    /**
     * Parameter order matches how SymphonyDaoImpl builds entities from the cursor, so reordering
     * these parameters means changing that call too.
     */
    public SymphonyEntity(int id, String name, String bucket, String uri, boolean locked, boolean downloaded) {
        this.id = id;
        this.name = name;
        this.bucket = bucket;
        this.uri = uri;
        this.locked = locked;
        this.downloaded = downloaded;
    }

    public String getBucket() {
        return bucket;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public int getId() {
        return id;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isLocked() {
        return locked;
    }
}
