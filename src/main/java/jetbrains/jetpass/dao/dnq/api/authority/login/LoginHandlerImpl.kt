package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.auth.module.dnq.authentication.login.OneTimeMessage
import jetbrains.jetpass.core.store.OneTimeStore

/**
 * Top-level private value, so one store serves the whole file.
 */
private val messageListStore = OneTimeStore<List<OneTimeMessage>>()
