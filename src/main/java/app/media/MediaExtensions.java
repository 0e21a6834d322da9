/*
 * Supplies the fixed list of lower-case audio extensions for the file pickers.
 */
package app.media;

/**
 * Audio file extensions the pickers offer, without the dot.
 */
public final class MediaExtensions {

    /**
     * Not instantiable, because all access is static.
     */
    private MediaExtensions() {
    }

    /**
     * A new array on each call, so callers may change it.
     */
    public static String[] getExtensions() {
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }
}
