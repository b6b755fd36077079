/*
 * Exposes a service's redirect URI property as a function-typed reference.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceRedirectUriProperty = XdService::redirectUri
