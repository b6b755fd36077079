@file:JvmName("Transactions")

package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.XdModel

/**
 * Runs [block] in a transaction of the entity store and returns its value. The block joins the
 * transaction current on this thread, if any, so that it sees the caller's changes; with no
 * current transaction a new one is opened, committed at the end and aborted when the block
 * throws. This holds for both values of [createNewTransaction]: callers pass false to stay in
 * their own transaction, and also from outside any transaction. [isNew] runs the block in a
 * separate transaction of its own even inside another one. A [readonly] transaction refuses
 * writes.
 */
fun <T> legacyTransactional(
        readonly: Boolean = false,
        isNew: Boolean = false,
        @Suppress("UNUSED_PARAMETER") createNewTransaction: Boolean = true,
        block: (TransientStoreSession) -> T
): T = XdModel.store.transactional(readonly, isNew, block)
