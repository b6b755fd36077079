/*
 * Leaky-bucket map keyed by packed addresses; it reports each key in its textual address form.
 */
package jetbrains.jetpass.dao.dnq.throttling.inetAddress

import jetbrains.jetpass.core.throttling.LeakyBucketMap

class InetAddressMap(settings: LeakyBucketMap.Settings) : LeakyBucketMap<InetAddressHolder>(settings) {
    override fun keyToString(key: InetAddressHolder): String {
        return key.toStringAddress()
    }
}
