package ru.obtaria.app

import StubServer
import com.sun.net.httpserver.HttpsServer
import java.net.URI
import java.nio.file.Path

/** stubs/StubServer.java on BuildConfig's port, started once for the test JVM (sandboxes included). */
val stub: HttpsServer
    get() = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("stub.server") {
            StubServer.start(URI(BuildConfig.OBTARIA_API).port, Path.of("stubs"), Path.of("target/release.apk"), System.getProperty("release.versionCode").toLong())
        } as HttpsServer
    }

/** Runs [block] while the stub answers [path] with [status] and [body] instead of its own route. */
fun <T> overriding(path: String, status: Int, body: ByteArray, block: () -> T): T {
    val context = stub.createContext(path) { exchange -> exchange.sendResponseHeaders(status, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
    try { return block() } finally { stub.removeContext(context) }
}
