package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Points at the same XdService property as HomeUrlQueryProperty, namely homeUrl.
 */
internal val HomeUrlProperty15 = XdService::homeUrl
