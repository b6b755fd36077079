package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * A reference to XdService.key; calling it on a service returns that key.
 */
val serviceKeyProperty = XdService::key
