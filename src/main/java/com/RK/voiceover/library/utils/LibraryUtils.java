/*
 * Keeps one eagerly built shared instance and a static, mutable selected-media path readable from
 * anywhere.
 */
package com.RK.voiceover.library.utils;

//modified Singleton pattern
public class LibraryUtils {
   public static String LibrarySelectedMediaPath=null;

    private LibraryUtils() {
    }

    private static final LibraryUtils ourInstance = new LibraryUtils();

    public static LibraryUtils getInstance() {
        return ourInstance;
    }
}
