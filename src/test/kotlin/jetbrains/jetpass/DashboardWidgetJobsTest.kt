/*
 * Drives the dashboard and widget DAOs of the shared test server. Dashboards are created by one
 * principal from the DashboardItem and UserShare inputs, then shared, read, edited and deleted
 * under other principals switched with asPrincipal, with boards() listing what the current
 * principal sees. Widgets come either as archives built by widgetArchive from manifest(),
 * previewed through upload() and installed by passing the preview's archiveId to create, or from a
 * repository addressed by the global PluginRepositoryClient.WIDGET_REPOSITORY_URL. The two
 * repository tests repoint that global and put the old value back in finally, so later tests see
 * the original address even when an assertion fails.
 */
package jetbrains.jetpass

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import jetbrains.jetpass.TestServer.api
import jetbrains.jetpass.TestServer.asAdmin
import jetbrains.jetpass.TestServer.asPrincipal
import jetbrains.jetpass.TestServer.storedUser
import jetbrains.jetpass.TestServer.transaction
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.UserDashboardPermission
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.SecurityViolationException
import jetbrains.jetpass.dao.api.widget.WidgetException
import jetbrains.jetpass.dao.dnq.api.dashboard.JetPassDashboard
import jetbrains.jetpass.dao.dnq.api.widget.PluginRepositoryClient
import jetbrains.jetpass.dao.dnq.api.widget.widgetArchive
import jetbrains.jetpass.pojo.api.widget.WidgetImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.plugins.repository.WidgetRepositoryServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DashboardWidgetJobsTest {

    /**
     * Input-only dashboard whose fields all default to null; the test expects update to leave null
     * fields as they were, so an update with just ordinal or favorite keeps the name.
     */
    private class DashboardItem(private val name: String? = null, private val data: String? = null,
                                private val favorite: Boolean? = null, private val ordinal: Int? = null) : Dashboard {
        override val id get() = ""
        override fun getName() = name
        override fun getData() = data
        override fun getPermissions() = null
        override fun isFavorite() = favorite
        override fun getOrdinal() = ordinal
    }

    /**
     * A null user here is the missing target that addPermission refuses; updatePermission gets one
     * with a null user and only the new permission string.
     */
    private class UserShare(private val user: User?, private val permission: String?, override val id: String = "") : UserDashboardPermission {
        override fun getUser() = user
        override fun getPermission() = permission
    }

    /**
     * Casts to JetPassDashboard for getAccess, and keeps only names containing board, which drops
     * the guest dashboard the next test stores as Guest's page.
     */
    private fun boards() = api.dashboardDAO.allItems.toList().map { it as JetPassDashboard }.filter { it.name.contains("board") }

    @Test
    fun `a user's dashboards come first in order, a shared one is viewed, then edited, never deleted by the sharer`() {
        val owner = TestServer.server.admin
        val reader = storedUser("board-reader")
        val readerItem = asAdmin { api.userDAO.get(transaction { reader.uuid })!! }
        val (first, second) = asPrincipal(owner) {
            listOf("First board", "Second board").map { api.dashboardDAO.create(DashboardItem(it, "{}")) }
        }
        asPrincipal(owner) {
            // Giving second ordinal 0 moves it ahead of first, which was created earlier.
            api.dashboardDAO.update(second.id, DashboardItem(ordinal = 0))
            assertEquals(listOf("Second board", "First board"), boards().map { it.name })
            assertThrows<DataAccessException> { api.dashboardDAO.addPermission(first, UserShare(null, "VIEW")) }.let {
                assertEquals("Dashboard sharing target is required", it.message)
            }
        }
        val share = asPrincipal(owner) { api.dashboardDAO.addPermission(first, UserShare(readerItem, "VIEW")) }
        asPrincipal(reader) {
            // The reader sees just the one shared board, with VIEW access.
            assertEquals(listOf("First board" to "VIEW"), boards().map { it.name to it.getAccess() })
            assertThrows<SecurityViolationException> { api.dashboardDAO.update(first.id, DashboardItem("Renamed board")) }
            // Renaming needs more than VIEW, but marking the board favorite is accepted under
            // VIEW.
            api.dashboardDAO.update(first.id, DashboardItem(favorite = true))
        }
        // The share is changed in place to EDIT; the reader keeps it, and the favorite flag set
        // under VIEW is still there after the rename.
        asPrincipal(owner) { api.dashboardDAO.updatePermission(first, share, UserShare(null, "EDIT")) }
        asPrincipal(reader) {
            api.dashboardDAO.update(first.id, DashboardItem("Renamed board"))
            assertEquals(listOf(true), boards().map { it.isFavorite })
            assertThrows<SecurityViolationException> { api.dashboardDAO.delete(first.id) }
        }
        asPrincipal(owner) { api.dashboardDAO.removePermission(first, share) }
        asPrincipal(reader) { assertTrue(boards().isEmpty()) }
        asPrincipal(owner) {
            api.dashboardDAO.delete(second.id)
            // Second held ordinal 0; once it is deleted the remaining board is expected at ordinal
            // 0 rather than at its old place after it.
            assertEquals(listOf("Renamed board" to 0), boards().map { it.name to it.ordinal })
        }
    }

    @Test
    fun `the guest dashboard is edited by an admin of the global project and hidden from plain users`() {
        // Stored straight through persistence in a transaction, bypassing the DAO, with the guest
        // user as owner.
        transaction { XdDashboard.new("Guest's page", XdGuestUser.instance, "{}") }
        asAdmin { assertEquals("EDIT", (api.dashboardDAO.guestDashboard as JetPassDashboard).getAccess()) }
        asPrincipal(storedUser("guest-board-reader")) {
            assertTrue(api.dashboardDAO.allItems.toList().isEmpty())
            // A plain user sees no dashboards, and asking for the guest dashboard fails instead of
            // returning it.
            assertThrows<DataAccessException> { api.dashboardDAO.guestDashboard }
        }
    }

    /**
     * Values are raw JSON fragments: strings carry their own quotes and dependencies is an object,
     * so extra pairs must be encoded the same way, as the blank author is. mapOf keeps the last
     * value for a repeated key, so an extra author replaces J15.
     */
    private fun manifest(key: String, version: String, vararg extra: Pair<String, String>) =
            mapOf("key" to "\"$key\"", "version" to "\"$version\"", "name" to "\"Clock\"", "description" to "\"Tells the time\"",
                    "author" to "\"J15\"", "dependencies" to "{\"jetpass\": \"^2.0.0\"}", *extra)

    /**
     * Every archive gets an index.html holding <html/> unless files repeat that name; the DAO
     * returns a preview whose archiveId create or update then takes.
     */
    private fun upload(manifest: Map<String, String>?, vararg files: Pair<String, String>) =
            api.widgetDAO.previewArchive(widgetArchive(manifest, mapOf("index.html" to "<html/>", *files)))

    @Test
    fun `an uploaded widget archive is validated, installed, read by anyone, kept to its key and deleted`() {
        val widget = asAdmin {
            // Capabilities a:true and b:false; the reader below expects only a, so false entries
            // are dropped, and the jetpass dependency key turns up as the application name.
            val preview = upload(manifest("j15-notes", "1.0.0", "capabilities" to "{\"a\": true, \"b\": false}"))
            assertEquals(listOf("jetpass"), preview.applicationNames)
            api.widgetDAO.create(WidgetImpl().apply { archiveId = preview.archiveId })
        }
        asPrincipal(storedUser("widget-reader")) {
            assertEquals(listOf("a"), api.widgetDAO.get("j15-notes")!!.capabilities.toList())
            assertEquals("<html/>", api.widgetDAO.getFileFromArchive(widget.id, "/./index.html").reader().readText())
            // A plain user may read the widget but not preview a new version of it.
            assertThrows<SecurityViolationException> { upload(manifest("j15-notes", "1.0.1")) }
        }
        asAdmin {
            val other = upload(manifest("j15-other", "1.0.0"))
            // The other archive carries key j15-other, which may not replace j15-notes.
            assertThrows<WidgetException> { api.widgetDAO.update(widget.id, WidgetImpl().apply { archiveId = other.archiveId }) }
                    .let { assertEquals("widget-key-mismatch", it.code) }
            // A blank WidgetImpl, with no archiveId set, is refused as an empty field.
            assertThrows<EmptyFieldException> { api.widgetDAO.create(WidgetImpl()) }
            api.widgetDAO.delete(widget.id)
            // get is given the key here, and after delete it finds nothing.
            assertNull(api.widgetDAO.get("j15-notes"))
        }
    }

    @Test
    fun `a widget archive with a nested manifest, no index, a blank field or too many files is refused`() = asAdmin {
        // No root manifest, only one under w/, so the manifest is not at the archive root.
        val nested = widgetArchive(null, mapOf("w/index.html" to "", "w/manifest.json" to "{}"))
        assertEquals("widget-manifest-not-at-root", assertThrows<WidgetException> { api.widgetDAO.previewArchive(nested) }.code)
        // Built without upload, so nothing adds index.html and the file is missing.
        val noIndex = widgetArchive(manifest("j15-x", "1"), emptyMap())
        assertEquals("widget-file-not-found", assertThrows<WidgetException> { api.widgetDAO.previewArchive(noIndex) }.code)
        assertEquals("widget-metadata-field-empty", assertThrows<WidgetException> { upload(manifest("j15-x", "1", "author" to "\" \"")) }.code)
        // 1001 extra files plus the index.html that upload adds are expected to exceed the archive
        // file limit.
        val many = (1..1001).associate { "f$it.txt" to "" }.toList().toTypedArray()
        assertEquals("widget-archive-files-exceeded", assertThrows<WidgetException> { upload(manifest("j15-x", "1"), *many) }.code)
    }

    @Test
    fun `widgets are browsed in and installed from the repository by a low-level admin`() {
        val folder = Files.createTempDirectory("j15-repository").toFile()
        // Each archive's index.html holds its own version text, so reading the file later shows
        // which version is installed.
        listOf("1.0.0", "1.10.0", "1.9.0").forEach { version ->
            File(folder, "clock-$version.zip").outputStream().use {
                widgetArchive(manifest("j15-clock", version, "iconUrl" to "\"icon.png\""), mapOf("index.html" to version)).copyTo(it)
            }
        }
        val defaultUrl = PluginRepositoryClient.WIDGET_REPOSITORY_URL
        try {
            WidgetRepositoryServer(folder).use { repository ->
                PluginRepositoryClient.WIDGET_REPOSITORY_URL = repository.url
                asAdmin {
                    val all = api.jetPassWidgetDAO.getRepositoryWidgets("j15-clock", null)
                    // Versions sort by number, newest first: compared as strings, 1.9.0 would come
                    // before 1.10.0.
                    assertEquals(listOf("1.10.0", "1.9.0", "1.0.0"), all.map { it.version }.toList())
                    assertTrue(all.all { it.latestVersion == "1.10.0" && it.installedVersion == null && it.repositoryIconUrl!!.startsWith(repository.url) })
                    // With a key and version but no archiveId, create fetches the archive from the
                    // repository.
                    val installed = api.widgetDAO.create(WidgetImpl().apply { key = "j15-clock"; version = "1.9.0" })
                    assertTrue(installed.isInstalledFromRepository)
                    assertEquals("1.10.0", installed.latestVersion)
                    // Passing true leaves a single entry, the installed one, at 1.9.0.
                    assertEquals(listOf("1.9.0"), api.jetPassWidgetDAO.getRepositoryWidgets("j15-clock", null, true).map { it.installedVersion }.toList())
                    api.widgetDAO.update(installed.id, WidgetImpl().apply { version = "1.10.0" })
                    assertEquals("1.10.0", api.widgetDAO.getFileFromArchive("j15-clock", "index.html").reader().readText())
                    // The repository has no 2.0.0, so the update is refused as a field error.
                    assertThrows<FieldException> { api.widgetDAO.update(installed.id, WidgetImpl().apply { version = "2.0.0" }) }
                    // The download left no temporary file with this prefix under the system temp
                    // directory.
                    assertTrue(File(System.getProperty("java.io.tmpdir")).list()!!.none { it.startsWith("hub-widget-j15-clock-repo-") })
                    val uploaded = api.widgetDAO.create(WidgetImpl().apply { archiveId = upload(manifest("j15-local", "1.0.0")).archiveId })
                    assertNull(api.widgetDAO.get(uploaded.id)!!.latestVersion)
                    api.widgetDAO.delete(uploaded.id)
                }
                asPrincipal(storedUser("repository-reader")) {
                    // A plain user is shown no latestVersion and may not browse the repository.
                    assertNull(api.widgetDAO.get("j15-clock")!!.latestVersion)
                    assertThrows<SecurityViolationException> { api.jetPassWidgetDAO.getRepositoryWidgets(null, null) }
                }
            }
            // The server is closed now: the repository can't be reached.
            asAdmin { assertEquals("widget-repository-failed", assertThrows<WidgetException> { api.jetPassWidgetDAO.getRepositoryWidgets(null, null) }.code) }
        } finally {
            PluginRepositoryClient.WIDGET_REPOSITORY_URL = defaultUrl
        }
    }

    @Test
    fun `an error answer of the repository is reported with its message`() {
        val body = "{\"error\": \"server_error\", \"error_description\": \"Index is rebuilding\"}".toByteArray()
        // Port 0 lets the system pick a free port, read back from failing.address when the URL is
        // set.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers 500 with the JSON body, its length given up front.
            createContext("/") { it.responseHeaders.add("Content-Type", "application/json"); it.sendResponseHeaders(500, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
            start()
        }
        val defaultUrl = PluginRepositoryClient.WIDGET_REPOSITORY_URL
        try {
            PluginRepositoryClient.WIDGET_REPOSITORY_URL = "http://127.0.0.1:${failing.address.port}"
            val error = asAdmin { assertThrows<WidgetException> { api.jetPassWidgetDAO.getRepositoryWidgets(null, null) } }
            // The repository's error_description comes back as the error parameter of the
            // widget-repository-error exception.
            assertEquals("widget-repository-error" to "Index is rebuilding", error.code to error.parameters!!["error"])
        } finally {
            PluginRepositoryClient.WIDGET_REPOSITORY_URL = defaultUrl
            failing.stop(0)
        }
    }
}
