package D0;

import I0.o_2;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class b_2 implements o_2.a_2 {
    private final o_2.a_2 a;
    private final List b;

    public b_2(o_2.a_2 decoder, List decoders) {
        this.a = decoder;
        this.b = decoders;
    }

    @Override
    public a_2 a(Uri uri, InputStream inputStream) throws IOException {
        a_2 result = (a_2) this.a.a(uri, inputStream);
        List list = this.b;
        // Skipped when the list is null or empty; the first decoder's result is then returned
        // unchanged.
        if (list != null && !list.isEmpty()) {
            result = (a_2) result.a(this.b);
        }
        return result;
    }
}
