/*
 * Plain holder that is filled field by field through setters and then read by a cloud file list
 * for display.
 */
package app.model;

/**
 * One row of a cloud file list: the remote file's id, name, formatted size and date (blank
 * where the provider gives none).
 */
public class CloudFileItem {
    /**
     * Each field stays null until its setter runs, and id is written but not read by this class.
     */
    private String id;
    private String name;
    private String size;
    private String date;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
