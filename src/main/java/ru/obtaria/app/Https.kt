/*
 * bounded reads a stream whole up to a size limit, and https builds an unconnected HTTPS request
 * from a checked base address and relative path, with redirects off and fixed timeouts.
 */
package ru.obtaria.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import javax.net.ssl.HttpsURLConnection

/**
 * Reads one byte past the limit to tell exactly maximum bytes from more: with maximum 4, a
 * five-byte stream fails the require.
 */
fun InputStream.bounded(maximum: Int) = readNBytesCompat(maximum + 1).also { require(it.size <= maximum) }
private fun InputStream.readNBytesCompat(maximum: Int) = ByteArrayOutputStream().also { output ->
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < maximum) {
        val read = read(buffer, 0, minOf(buffer.size, maximum - output.size())); if (read < 0) break
        output.write(buffer, 0, read)
    }
}.toByteArray()
fun https(base: String, path: String): HttpsURLConnection {
    URI(base).also { require(it.scheme == "https" && it.host != null && it.userInfo == null && it.query == null && it.fragment == null) }
    // For example, "releases/../latest.json" fails, while "a..b" passes because it is one segment.
    require(".." !in path.split('/') && !path.startsWith("/"))
    return (URI("${base.trimEnd('/')}/$path").toURL().openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false; connectTimeout = 10_000; readTimeout = 15_000; useCaches = false
    }
}
