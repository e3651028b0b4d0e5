// Test stand-in for the short-link services' web servers, which can't be reached from here. It
// listens on 127.0.0.1 and is reached as the JVM's HTTP proxy, so each request line carries the
// whole short link; a link in its table answers 301 with the target as Location, any other 404.
package net.galnolix.android.yuzu

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class ShortLinkServer {

    val links = mutableMapOf<String, String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val target = links[exchange.requestURI.toString()]
            if (target != null) {
                exchange.responseHeaders.add("Location", target)
            }
            exchange.sendResponseHeaders(if (target != null) 301 else 404, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

}
