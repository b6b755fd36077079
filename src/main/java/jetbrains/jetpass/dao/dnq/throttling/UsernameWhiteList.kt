/*
 * White list of usernames, built as a concurrent key map over plain strings.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.KeysConcurrentMap

class UsernameWhiteList: KeysConcurrentMap<String>()
