package app.bytes;

import java.io.Closeable;
import java.io.IOException;
import okio.Buffer;
import okio.Timeout;

/**
 * Origin of bytes read into a Buffer, bounded by its timeout.
 */
public interface Source extends Closeable {
    @Override
    void close() throws IOException;

    Timeout timeout();

    long read(Buffer sink, long byteCount);
}
