/*
 * Bridges android.net.Uri and java.net: it opens an HttpURLConnection and rebuilds a Uri with a
 * new path.
 */
package net.galnolix.android.yuzu

import android.net.Uri

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

@Throws(IOException::class)
fun Uri.openHttpConnection() = URL(this.toString()).openConnection() as HttpURLConnection

fun Uri.withPath(path: String): Uri {
    val url = URI(scheme, userInfo, host, port, "", null, null).toString()
    return Uri.parse(url + path)
}
