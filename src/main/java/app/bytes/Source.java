package app.bytes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Origin of bytes read into a Buffer2, bounded by its timeout.
 */
public interface Source extends Closeable {
    @Override
    void close() throws IOException;

    Timeout timeout();

    long read(Buffer2 sink, long byteCount);
}
