package app.bytes;

import java.io.Closeable;
import java.io.Flushable;
import okio.Buffer;
import okio.Timeout;

/**
 * Destination for bytes taken from a Buffer, bounded by its timeout.
 */
public interface Sink extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush();

    Timeout timeout();

    void write(Buffer source, long byteCount);
}
