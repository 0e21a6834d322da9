/*
 * Wraps another manifest parser. It parses the stream with the inner parser and, when a non-empty
 * list was given, returns the manifest's copy built from that list instead of the parsed manifest.
 */
package D0;

import androidx.media3.exoplayer.upstream.ParsingLoadable;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class b_2 implements ParsingLoadable.Parser {
    private final ParsingLoadable.Parser a;
    private final List b;

    public b_2(ParsingLoadable.Parser decoder, List decoders) {
        this.a = decoder;
        this.b = decoders;
    }

    @Override
    public androidx.media3.exoplayer.offline.FilterableManifest parse(Uri uri, InputStream inputStream) throws IOException {
        // The cast assumes the inner parser yields a FilterableManifest; any other result throws
        // ClassCastException here.
        androidx.media3.exoplayer.offline.FilterableManifest result = (androidx.media3.exoplayer.offline.FilterableManifest) this.a.parse(uri, inputStream);
        List list = this.b;
        // A null or empty list returns the inner result unchanged, so no copy is made.
        if (list != null && !list.isEmpty()) {
            result = (androidx.media3.exoplayer.offline.FilterableManifest) result.copy(this.b);
        }
        return result;
    }
}
