/*
 * Resolves one redirect hop. It sends a GET with automatic redirects off and a fixed User-Agent,
 * then turns the Location header into a Uri. It returns null for a null input, a connection or
 * read failure, or a response without Location. The body is read only when Location is absent, and
 * expand never uses it.
 */
package net.galnolix.android.yuzu

import android.net.Uri
import android.util.Log

import java.io.IOException

class SimpleAdapter {

    companion object {

        private const val USER_AGENT = "curl/7.43.0"

    }

    fun expand(uri: Uri?): Uri? {
        val response = getHttpResponse(uri)
        if (uri != null && response != null && response.hasLocation()) {
            return parseLocation(uri, response.location)
        }
        return null
    }

    private fun parseLocation(baseUri: Uri?, location: String): Uri? {
        if (baseUri == null) {
            return null
        }
        // Only a value beginning with "/" is resolved against the base; any other form goes
        // straight to Uri.parse.
        return if (location.startsWith("/")) baseUri.withPath(location) else Uri.parse(location)
    }

    private fun getHttpResponse(uri: Uri?): HttpResponse? {
        if (uri == null) {
            return null
        }
        val conn = try {
            val connection = uri.openHttpConnection()
            connection.requestMethod = "GET"
            // Redirects are read manually from the Location header
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.connect()
            connection
        } catch (e: IOException) {
            Log.d("Yuzu", "Failed to expand url(1)", e)
            return null
        }

        try {
            val location = conn.getHeaderField("Location")
            val body = if (location == null) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                ""
            }
            // A missing header becomes "", so hasLocation is false and expand returns null.
            return HttpResponse(location ?: "", body)
        } catch (e: IOException) {
            Log.d("Yuzu", "Failed to expand url(2)", e)
        } finally {
            // Runs after both success and an IOException.
            conn.disconnect()
        }
        return null
    }

    private class HttpResponse(val location: String, val body: String) {
        fun hasLocation() = location.length > 0
    }

}
