// Stand-in for an outside sign-in service, the server an external password auth module asks at
// its server URL. A small local HTTP server: `POST /authenticate` with `{"login", "password"}` is
// answered 200 with `{"login", "name", "email", "emailVerified"}` for a user it was given at
// start with that password, else 401.
package signin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class SignInServer(users: List<User>) : AutoCloseable {
    data class User(val login: String, val password: String, val name: String? = null, val email: String? = null, val emailVerified: Boolean = false)

    private val mapper = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/authenticate") { exchange ->
            val request = exchange.requestBody.use { mapper.readTree(it) }
            val user = users.find { it.login == request.path("login").asText() && it.password == request.path("password").asText() }
            val body = user?.let { mapper.writeValueAsBytes(mapOf("login" to it.login, "name" to it.name, "email" to it.email, "emailVerified" to it.emailVerified)) }
            exchange.sendResponseHeaders(if (body != null) 200 else 401, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        start()
    }

    /** The address modules are given as their server URL. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
