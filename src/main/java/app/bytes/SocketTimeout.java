/*
 * Ties an okio AsyncTimeout to a socket. When the timeout fires, timedOut closes the socket so
 * that I/O blocked on it fails, and newTimeoutException supplies the exception that the waiting
 * caller then sees.
 */
package app.bytes;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import kotlin.jvm.internal.Intrinsics;
import okio.AsyncTimeout;
import okio.Okio;

public final class SocketTimeout extends AsyncTimeout {

    public final Socket socket;

    public SocketTimeout(Socket socket) {
        Intrinsics.checkNotNullParameter(socket, "socket");
        this.socket = socket;
    }

    @Override
    public IOException newTimeoutException(IOException cause) {
        // The message is fixed. The triggering IOException, when present, is attached as the cause
        // so its stack trace is kept.
        SocketTimeoutException socketTimeoutException = new SocketTimeoutException("timeout");
        if (cause != null) {
            socketTimeoutException.initCause(cause);
        }
        return socketTimeoutException;
    }

    @Override
    public void timedOut() {
        Logger logger;
        Level level;
        StringBuilder sb;
        try {
            this.socket.close();
        } catch (Exception e) {
            // A failure to close is logged at WARNING with the socket's description and is not
            // rethrown, so timedOut returns normally.
            logger = Logger.getLogger("okio.Okio");
            level = Level.WARNING;
            sb = new StringBuilder();
            sb.append("Failed to close timed out socket ");
            sb.append(this.socket);
            logger.log(level, sb.toString(), e);
        } catch (AssertionError error) {
            // Only assertion errors accepted by isAndroidGetsocknameError are logged; any other is
            // rethrown.
            if (Okio.isAndroidGetsocknameError(error)) {
                logger = Logger.getLogger("okio.Okio");
                level = Level.WARNING;
                sb = new StringBuilder();
                sb.append("Failed to close timed out socket ");
                sb.append(this.socket);
                logger.log(level, sb.toString(), error);
                return;
            }
            throw error;
        }
    }
}
