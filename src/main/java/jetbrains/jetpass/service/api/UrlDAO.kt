package jetbrains.jetpass.service.api

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.inject.Inject
import javax.inject.Named
import kotlin.math.absoluteValue

/**
 * Builds the server's links to user avatars and project icons.
 */
@Named
class UrlDAO @Inject constructor(private val mainApp: JetPassMainApp) {

    /**
     * The avatar of the user, scaled to [size] pixels when given; [version] changes the link when
     * the picture changes.
     */
    fun getUserAvatarLink(userUuid: String, size: Int?, version: String?): String =
            link("avatar", userUuid, size, version)

    fun getProjectIconLink(projectUuid: String, size: Int?, version: String?): String =
            link("project-icon", projectUuid, size, version)

    /**
     * A picture for users without one: the initials of [visibleName] on a colour chosen by the
     * name, as an SVG data URI of [size] pixels (64 when not given).
     */
    fun getDefaultAvatar(visibleName: String, size: Int?, background: String?): URI {
        val initials = visibleName.split(' ', '.', '_', '-').filter { it.isNotBlank() }.take(2)
                .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
        val color = background ?: AVATAR_COLORS[visibleName.hashCode().absoluteValue % AVATAR_COLORS.size]
        val px = size ?: 64
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="$px" height="$px" viewBox="0 0 64 64">""" +
                """<rect width="64" height="64" fill="$color"/><text x="32" y="41" font-family="sans-serif" font-size="24" """ +
                """fill="#fff" text-anchor="middle">${initials.escapeXml()}</text></svg>"""
        return URI("data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toByteArray(StandardCharsets.UTF_8)))
    }

    private fun link(kind: String, uuid: String, size: Int?, version: String?): String {
        val query = listOfNotNull(size?.let { "size=$it" }, version?.let { "v=" + URLEncoder.encode(it, StandardCharsets.UTF_8) })
        return "${mainApp.baseUrl}/api/rest/$kind/${URLEncoder.encode(uuid, StandardCharsets.UTF_8)}" +
                if (query.isEmpty()) "" else query.joinToString("&", "?")
    }

    private fun String.escapeXml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        private val AVATAR_COLORS = listOf("#5c6bc0", "#26a69a", "#ef6c00", "#8d6e63", "#ab47bc", "#42a5f5", "#66bb6a", "#ec407a")
    }
}
