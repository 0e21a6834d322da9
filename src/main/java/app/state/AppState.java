package app.state;

public class AppState {
    // singleton instance
    private static AppState instance;

    // application state variables
    private String title;
    private String url;

    // singleton class constructor
    private AppState() {}

    // getter for singleton instance
    public static AppState getInstance() {
        // Created on first call. Every later call returns the same object, so title and url are
        // shared by all callers.
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }


    // getters and setters for instance state variables

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
