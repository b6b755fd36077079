/*
 * Exposes the action property of XdHistoryUUID as a reusable property reference.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID

internal val historyUuidAction = XdHistoryUUID::action
