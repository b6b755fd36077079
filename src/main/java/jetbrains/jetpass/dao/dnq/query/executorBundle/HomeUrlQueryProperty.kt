/*
 * Holds the XdService homeUrl property reference whose database name HomeUrlQuery looks up.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val HomeUrlQueryProperty = XdService::homeUrl
