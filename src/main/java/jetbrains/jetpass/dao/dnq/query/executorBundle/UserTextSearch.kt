package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor
import kotlinx.dnq.query.XdQuery

/**
 * Returns an [XdQuery] with all the [XdBaseUser]s
 * that match user query.
 */
val userTextSearch: (String) -> XdQuery<XdBaseUser> = { query: String ->
    HubTextProcessor.get().find(XdBaseUser, query, true)
}
