/*
 * Stand-in for the Evernote Android SDK (com.evernote:android-sdk, not served here): only the
 * members the app calls. No Evernote account can be signed in, so no note is ever listed.
 */
package com.evernote.edam.notestore;

import com.evernote.edam.type.Note;

import java.util.ArrayList;
import java.util.List;

/** A page of notes. */
public class NoteList {
    private final List<Note> notes = new ArrayList<>();

    public List<Note> getNotes() {
        return notes;
    }
}
