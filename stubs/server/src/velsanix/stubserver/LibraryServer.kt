package velsanix.stubserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.jsonObject

/**
 * The stand-in library server (stubs/server), not part of the app: no real library server can be
 * had here, so this one answers the app's calls from data/library-data.json. It listens on the
 * loopback address, where the app's setting apiBaseUrl (http://localhost:8089/) points.
 *
 * Tests start it in-process with [start]; [main] starts it alone and blocks.
 */
object LibraryServer {
    /** A running server: [port] it listens on, [store] its state. */
    class Running internal constructor(private val server: HttpServer, val store: Store) {
        val port: Int get() = server.address.port

        fun stop() = server.stop(0)
    }

    /**
     * Starts the server on [port] (0 picks a free one) with the data of [dataFile], or of the
     * class-path resource /library-data.json when null.
     */
    fun start(port: Int = 8089, dataFile: String? = null): Running {
        val text = dataFile?.let { File(it).readText() }
            ?: LibraryServer::class.java.getResourceAsStream("/library-data.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
        val store = Store(Store.json.parseToJsonElement(text).jsonObject)
        val router = Router()
        registerCatalogRoutes(router, store)
        registerPatronRoutes(router, store)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { router.dispatch(it) }
        server.start()
        return Running(server, store)
    }

    /** The plain placeholder image served for covers and logos (class-path resource /placeholder.png). */
    fun placeholderPng(): ByteArray =
        LibraryServer::class.java.getResourceAsStream("/placeholder.png")!!.use { it.readBytes() }
}

/**
 * Starts the server and blocks. Arguments: [port] (default 8089) and [data file] (default the
 * class-path resource /library-data.json).
 */
fun main(args: Array<String>) {
    val running = LibraryServer.start(args.getOrNull(0)?.toInt() ?: 8089, args.getOrNull(1))
    Runtime.getRuntime().addShutdownHook(Thread { running.stop() })
    println("Library stand-in server listening on http://localhost:${running.port}/")
    Thread.currentThread().join()
}
