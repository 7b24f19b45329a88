package app.bytes;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Destination for bytes taken from a Buffer2, bounded by its timeout.
 */
public interface Sink extends Closeable, Flushable {
    @Override
    void close();

    @Override
    void flush();

    Timeout timeout();

    void write(Buffer2 source, long byteCount);
}
