/*
 * Checked error that AudioDecoder.open raises for a header it cannot decode.
 */
package audio;

/**
 * The stream is not audio that AudioDecoder can read.
 */
public class AudioDecodeException extends Exception {

    public AudioDecodeException(String message) {
        super(message);
    }
}
