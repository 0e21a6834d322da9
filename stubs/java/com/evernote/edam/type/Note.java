/*
 * Stand-in for the Evernote Android SDK (com.evernote:android-sdk, not served here): only the
 * members the app calls. No Evernote account can be signed in, so no note is ever listed.
 */
package com.evernote.edam.type;

/** One note: its id and title. */
public class Note {
    private String guid;
    private String title;

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }
}
