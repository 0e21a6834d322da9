/*
 * Holds one moment's id, display name, source uri and its looping and downloaded flags. All are
 * fixed by the constructor and read back through getters, so a changed flag needs a new instance.
 */
package app.moment;

public class Moment {
    private int id;
    private String name;
    private String uri;
    private boolean looping;
    private boolean downloaded;
    public Moment(int id, String name, String uri, boolean looping,boolean downloaded) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.looping = looping;
        this.downloaded = downloaded;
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

    public boolean isLooping() {
        return looping;
    }
}
