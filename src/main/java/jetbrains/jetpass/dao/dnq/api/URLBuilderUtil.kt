/*
 * Appends a query parameter; the value fills a template, so build encodes it.
 */
package jetbrains.jetpass.dao.dnq.api

import java.net.URI

import javax.ws.rs.core.UriBuilder

fun URI.appendQueryParameter(key: String, value: String?): URI {
    return UriBuilder.fromUri(this).queryParam(key, "{value}").build(value)
}
