// Stand-in for the widget plugin repository (PluginRepositoryClient.WIDGET_REPOSITORY_URL): a local
// HTTP server answering GET /widgets (the manifests of the widget archives in a folder, filtered by
// widgetKey and version) and GET /download (the archive of a widgetKey and version, 404 if none).
package jetbrains.plugins.repository

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipFile

/** Serves the `*.zip` widget archives found in [folder] on a free localhost port. */
class WidgetRepositoryServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    /** The repository URL to set as `PluginRepositoryClient.WIDGET_REPOSITORY_URL`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=').decode() to it.substringAfter('=').decode()
        }
        val found = archives().filter { (_, manifest) ->
            (query["widgetKey"] ?: manifest["key"]) == manifest["key"] && (query["version"] ?: manifest["version"]) == manifest["version"]
        }
        when {
            exchange.requestMethod != "GET" -> exchange.reply(405, "application/json", error("invalid_request", "Only GET is served"))
            exchange.requestURI.path == "/widgets" -> exchange.reply(200, "application/json", mapper.writeValueAsBytes(found.map { it.second }))
            exchange.requestURI.path == "/download" && found.isNotEmpty() -> exchange.reply(200, "application/zip", found.first().first.readBytes())
            else -> exchange.reply(404, "application/json", error("not_found", "Not found: ${exchange.requestURI}"))
        }
    }

    /** Each archive of the folder with its manifest.json read; archives without one are left out. */
    private fun archives(): List<Pair<File, Map<*, *>>> = folder.listFiles { file -> file.name.endsWith(".zip") }.orEmpty().sorted().mapNotNull { file ->
        ZipFile(file).use { zip -> zip.getEntry("manifest.json")?.let { file to mapper.readValue(zip.getInputStream(it), Map::class.java) } }
    }

    private fun error(code: String, description: String) = mapper.writeValueAsBytes(mapOf("error" to code, "error_description" to description))

    private fun HttpExchange.reply(status: Int, type: String, body: ByteArray) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, body.size.toLong())
        responseBody.write(body)
    }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    override fun close() = server.stop(0)

    companion object {
        private val mapper = ObjectMapper()
    }
}
