/*
 * Talks to a remote widget repository over HTTP and turns its JSON widget manifests into
 * WidgetImpl objects. getWidgets lists widgets, narrowed by optional key and version plus the
 * version of every registered XdService, while getIconUrl and downloadArchive build URLs and fetch
 * archives under the same base URL. findLatestVersion picks the highest semantic version from a
 * listing. widgetFromManifest validates one manifest map and copies its fields into a widget. All
 * requests share one Jersey client, and WIDGET_REPOSITORY_URL is read on every call, so changing
 * it redirects later requests.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import com.fasterxml.jackson.module.kotlin.readValue
import com.github.zafarkhaja.semver.Version
import java.io.InputStream
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.FieldException
import jetbrains.jetpass.dao.api.widget.WidgetException
import jetbrains.jetpass.pojo.api.widget.WidgetImpl
import jetbrains.jetpass.rest.dto.ErrorJSON
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider
import org.glassfish.jersey.client.ClientConfig
import org.glassfish.jersey.uri.UriComponent

object PluginRepositoryClient : KLogging() {

    var WIDGET_REPOSITORY_URL: String = "https://plugins.jetbrains.com/api/hub"

    /**
     * hasIconUrl is true whenever the manifest's iconUrl value is a string, even a blank one.
     */
    data class WidgetMetadata(val widget: WidgetImpl, val hasIconUrl: Boolean)

    /**
     * Built once with the Apache connector and cookie handling, and reused by every request in
     * this object.
     */
    private val client: Client = run {
        val builder = ClientBuilder
                .newBuilder()
                .withConfig(ClientConfig().connectorProvider(ApacheConnectorProvider()))
                .property("jersey.config.apache.client.handleCookies", true)

        // Default trust managers and hostname verification are used
        val context = SSLContext.getInstance("TLSv1.2")
        context.init(null, null, SecureRandom())
        builder.sslContext(context).build()
    }

    private const val METADATA_FIELD_KEY = "key"
    private const val METADATA_FIELD_NAME = "name"
    private const val METADATA_FIELD_DESCRIPTION = "description"
    private const val METADATA_FIELD_VERSION = "version"
    private const val METADATA_FIELD_AUTHOR = "author"
    private const val METADATA_FIELD_APPLICATIONS = "dependencies"
    private const val METADATA_FIELD_APPLICATIONS_DEPRECATED = "services"
    private const val METADATA_FIELD_CAPABILITIES = "capabilities"
    private const val METADATA_FIELD_ICON = "iconUrl"

    /**
     * Returns the parsed widget list on a 2xx answer, or an empty list if that body cannot be
     * parsed. Transport failures and non-2xx answers become WidgetException.
     */
    fun getWidgets(key: String? = null, version: String? = null): List<Map<String, Any?>> {
        var target = client
                .target(WIDGET_REPOSITORY_URL)
                .path("widgets")
                .unlessNull(key) { queryParam("widgetKey", UriComponent.encodeTemplateNames(it)) }
                .unlessNull(version) { queryParam("version", UriComponent.encodeTemplateNames(it)) }

        // Each service adds its application name as a query parameter, so a name held by two
        // services is sent twice.
        getServiceVersions().forEach { (applicationName, serviceVersion) ->
            target = target.queryParam(applicationName, serviceVersion)
        }

        val response = try {
            target
                    .request()
                    .get()
        } catch (ex: Exception) {
            throw WidgetException.repositoryFailed(ex)
        }

        if (response.statusInfo.family == Response.Status.Family.SUCCESSFUL) {
            return try {
                val widgetsJSON = response.readEntity(String::class.java)
                objectMapper.readValue<List<Map<String, Any>>>(widgetsJSON)
            } catch (ex: Exception) {
                logger.error(ex) { "Failed to read a successful response with a list of repository widgets" }
                emptyList()
            }
        } else {
            logger.debug { "Request to ${target.uri} failed" }

            val json = try {
                response.readEntity(ErrorJSON::class.java)
            } catch (ex: Exception) {
                logger.warn(ex) { "Failed to deserialize widget repository error response" }
                throw WidgetException.repositoryFailed(ex)
            }

            // Prefers error_description, then error, then error_developer_message.
            val errorReason = json.error_description ?: json.error ?: json.error_developer_message

            if (errorReason == null) {
                logger.warn { "Got no apparent error reason from the widget repository: ${objectMapper.writeValueAsString(json)}" }
            }

            throw WidgetException.repositoryError(errorReason ?: "No error info available")
        }

    }

    /**
     * Only services with both an application name and a version are used. A version with no
     * leading digits is dropped, and the rest are cut to their numeric prefix by semverRegex.
     */
    private fun getServiceVersions(): Sequence<Pair<String, String>> =
            XdService.query(
                    (XdService::applicationName ne null) and
                            (XdService::version ne null)
            ).asSequence()
                    .map { it.applicationName.orEmpty() to it.version.orEmpty() }
                    .mapNotNull { (applicationName, version) ->
                        semverRegex.matchEntire(version)
                                ?.let { it.destructured.match.groupValues[1] }
                                ?.let { applicationName to it }
                    }

    /**
     * Group 1 keeps either one number or a full major.minor.patch, because minor and patch are
     * optional only together. For example "2.1.3-beta" gives "2.1.3", but "2.1" gives "2".
     */
    private val semverRegex = "(\\d+(\\.\\d+(\\.\\d+))?).*".toRegex()

    /**
     * Applies body only when value is non-null, so optional query parameters can be chained
     * without branching.
     */
    private inline fun <T, V> T.unlessNull(value: V?, body: T.(V) -> T) =
            if (value != null) body(this, value) else this


    /**
     * Builds the URL without sending a request, and omits the version parameter when version is
     * null.
     */
    fun getIconUrl(key: String, version: String?): String = UriBuilder.fromUri(WIDGET_REPOSITORY_URL)
            .path("icon")
            .queryParam("widgetKey", UriComponent.encodeTemplateNames(key))
            .unlessNull(version) { queryParam("version", UriComponent.encodeTemplateNames(it)) }
            .build()
            .toASCIIString()

    /**
     * On success the caller owns the returned stream and must close it.
     */
    fun downloadArchive(key: String, version: String): InputStream? {
        val response = client.target(WIDGET_REPOSITORY_URL)
                .path("download")
                .queryParam("widgetKey", UriComponent.encodeTemplateNames(key))
                .queryParam("version", UriComponent.encodeTemplateNames(version))
                .property("jersey.config.client.followRedirects", true)
                .request("application/zip")
                .get()

        // A missing archive is reported as an unresolved version field, so callers can point at
        // the version. A failure answer is closed first, giving its connection back.
        if (response.statusInfo.family != Response.Status.Family.SUCCESSFUL) response.close()
        // A 404 names the "version" field of Widget as unresolved. Any other non-2xx status
        // becomes a download failure.
        if (response.status == Response.Status.NOT_FOUND.statusCode) {
            throw FieldException("unresolved", Widget::class.java.simpleName, "version")
        } else if (response.statusInfo.family != Response.Status.Family.SUCCESSFUL) {
            throw WidgetException.downloadFailed()
        }

        return response.readEntity(InputStream::class.java)
    }

    /**
     * Returns null for an empty input. It throws if a version is missing or not a string, or if
     * Version.valueOf rejects it, so "1.10.0" correctly beats "1.9.0".
     */
    fun findLatestVersion(widgets: Iterable<Map<String, Any?>>): String? =
            widgets.map { it[METADATA_FIELD_VERSION] as String }
                    .maxByOrNull { Version.valueOf(it) }


    /**
     * Throws WidgetException when key, version, name, description or author is missing or blank.
     */
    fun widgetFromManifest(metadataMap: Map<String, Any?>): WidgetMetadata {
        val widget = WidgetImpl().apply {

            manifest = objectMapper.writeValueAsString(metadataMap)

            key = getStringMetadataField(metadataMap, MANIFEST_FILENAME, METADATA_FIELD_KEY)

            version = getStringMetadataField(metadataMap, MANIFEST_FILENAME, METADATA_FIELD_VERSION)

            applicationNames = getApplicationNames(metadataMap)

            capabilities = getCapabilities(metadataMap)

            // These results are discarded, so the calls only check that the fields are present and
            // non-blank.
            getStringMetadataField(metadataMap, MANIFEST_FILENAME, METADATA_FIELD_NAME)
            getStringMetadataField(metadataMap, MANIFEST_FILENAME, METADATA_FIELD_DESCRIPTION)
            getStringMetadataField(metadataMap, MANIFEST_FILENAME, METADATA_FIELD_AUTHOR)
        }

        return WidgetMetadata(widget, hasIconUrl = getMetadataFieldOrNull<String>(metadataMap, METADATA_FIELD_ICON) != null)
    }

    /**
     * A non-string value counts as missing, as do null and whitespace-only strings.
     */
    private fun getStringMetadataField(
            metadata: Map<String, Any?>,
            metadataFileName: String,
            fieldName: String
    ): String = getMetadataFieldOrNull<String>(metadata, fieldName)
            .takeUnless { it.isNullOrBlank() }
            ?: throw WidgetException.emptyMetadataFieldException(metadataFileName, fieldName)

    /**
     * The cast is checked only against the erased class, so a Map with wrongly typed values still
     * passes here.
     */
    private inline fun <reified T> getMetadataFieldOrNull(
            metadata: Map<String, Any?>,
            fieldName: String
    ): T? = metadata[fieldName] as? T

    /**
     * Keeps only the capabilities set to true, so {"a": true, "b": false} gives ["a"]. Returns
     * null when the field is absent or not a map.
     */
    private fun getCapabilities(metadata: Map<String, Any?>): List<String>? {
        return try {
            // Because of erasure, a non-Boolean value fails only inside filterValues, and that
            // ClassCastException is rethrown as a format error.
            getMetadataFieldOrNull<Map<String, Boolean>>(metadata, METADATA_FIELD_CAPABILITIES)
                    ?.filterValues { it }
                    ?.keys
                    ?.toList()
        } catch (ex: ClassCastException) {
            throw WidgetException.capabilitiesWrongFormat(ex)
        }
    }

    /**
     * Application names are the keys of the dependency map. The older "services" field is used
     * only when "dependencies" is absent or not a map, so an empty "dependencies" map yields an
     * empty list without falling back.
     */
    private fun getApplicationNames(metadata: Map<String, Any?>): List<String>? {
        fun getDependencies(fieldName: String) = getMetadataFieldOrNull<Map<String, Any?>>(metadata, fieldName)
                ?.keys
                ?.toList()

        return getDependencies(METADATA_FIELD_APPLICATIONS) ?: getDependencies(METADATA_FIELD_APPLICATIONS_DEPRECATED)
    }
}
