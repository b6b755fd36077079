/*
 * A leaky bucket map keyed by string usernames.
 */
package jetbrains.jetpass.dao.dnq.throttling

import jetbrains.jetpass.core.throttling.LeakyBucketMap

class UsernameLeakyBucketMap(settings: LeakyBucketMap.Settings) : LeakyBucketMap<String>(settings)
