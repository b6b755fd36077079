/*
 * Maps an XdHistoryUUID entity to its uuid string through a plain lambda.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

internal val historyUuid: (XdHistoryUUID) -> String = { it.uuid }
