/*
 * Builds a log text only when invoked, showing the id and key of the service being created.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.Service

internal class CreatingServiceMessage(private val service: Service):()->String {
    override fun invoke() = "Creating service. Service(id=${service.id}, key=${service.key}"
}
