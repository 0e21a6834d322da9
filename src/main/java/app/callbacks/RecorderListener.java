/*
 * Callback contract for pushing recorder settings (quality, gain, output path, metadata) and
 * resetting.
 */
package app.callbacks;

public interface RecorderListener {
    void setQuality(int quality);
    void setGain(int gain);
    void reset();
    void setOutputPath(String outputPath);
    void setTitle(String title);
    void setArtist(String artist);
}
