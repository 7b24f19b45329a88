/*
 * Closes the handler's channel and opens a new non-blocking one using the constructor's binding
 * rule: the stored port, unless it is -1 or 0 or already taken, in which case the system picks a
 * port and that port is saved for later binds.
 */
package app.network.server

import app.data.settings.Registry
import java.net.BindException
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

suspend fun ConnectionHandler.recreateSocket() {
    channel.close()
    val registry = Registry.storageManager;
    val port = registry.getSocketPort();

    channel = DatagramChannel.open()

    var bound = false;
    if (port != -1 && port != 0) {
        try {
            channel.socket().bind(InetSocketAddress(port))
            bound = true;
        } catch (e: BindException) {
            channel.socket().bind(InetSocketAddress(0))
        }
    } else {
        channel.socket().bind(InetSocketAddress(0))
    }

    if (!bound) {
        val addr = channel.socket().localSocketAddress as InetSocketAddress
        registry.setSocketPort(addr.port)
    }

    channel.configureBlocking(false)
}
