/*
 * Holds constants shared by the library screens: counts, ids for three delete-confirmation
 * dialogs, a loader id, and MediaStore sort clauses.
 */
package com.RK.voiceover.library.constants;

import android.provider.MediaStore;

public class LibraryConstants {
	public static final int LIBRARY_COUNT = 3;
	public static final int MOVIE_GRIDVIEW_COLUMN_COUNT = 2;
	public static final int LIBRARY_DELETE_AUDIO_FILE_DIALOG = 1;
	public static final int LIBRARY_DELETE_VIDEO_FILE_DIALOG = 2;
	public static final int LIBRARY_DELETE_DIRECTORY_DIALOG = 3;
	public static final int MEDIASTORE_LOADER_ID = 0;

	/**
	 * Each value is a column name plus a direction, the form that a MediaStore query's sortOrder
	 * argument takes.
	 */
	public static final String SORT_BY_NAME_ASC = MediaStore.Video.Media.TITLE + " ASC";
	public static final String SORT_BY_NAME_DESC = MediaStore.Video.Media.TITLE + " DESC";
	public static final String SORT_BY_DATE_ADDED_ASC = MediaStore.Video.Media.DATE_ADDED + " ASC";
	public static final String SORT_BY_DATE_ADDED_DESC = MediaStore.Video.Media.DATE_ADDED + " DESC";
}
