/*
 * Exposes a PNG file as a media source by forwarding Media3's Extractor calls to one
 * SingleSampleExtractor, which is built with the expected leading file signature, the number of
 * signature bytes and the image/png MIME type. sniff, init, read and seek pass straight through
 * and return its results, so detection, track setup and the single-sample output all come from
 * that delegate. The usual Extractor order of init before read applies to it. release is the one
 * call not forwarded and leaves the delegate untouched.
 */
package app.media.png;

import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

import java.io.EOFException;
import java.io.InterruptedIOException;

import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.UdpDataSource;

public final class PngExtractor implements Extractor {
    
    
	/**
	 * One delegate per instance, so each PngExtractor keeps its own sniff, read and seek state.
	 */
	private final SingleSampleExtractor pngTrack = new SingleSampleExtractor( 35152, 2, "image/png");
   
    @Override
    public void seek(long position, long timeUs){
        pngTrack.seek(position, timeUs);
    }
    
    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException, java.io.IOException {
        return pngTrack.read(input, seekPosition);
    }
    
    @Override
    public boolean sniff(ExtractorInput input) throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException, java.io.IOException {
        return pngTrack.sniff(input);
    }
    
    @Override
    public void release(){
        // Do nothing.
    }
    
    @Override
    public void init(ExtractorOutput output){
        pngTrack.init(output);
    }
}
