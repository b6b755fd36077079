/*
 * Keeps a concurrent collection of IP addresses given as strings, wrapping each in an
 * InetAddressHolder before handing it to the inherited put, remove and contains. Adding and
 * removing reject text that Guava does not accept as an IP literal, while contains skips that
 * check.
 */
package jetbrains.jetpass.dao.dnq.throttling.inetAddress

import com.google.common.net.InetAddresses
import jetbrains.jetpass.core.throttling.KeysConcurrentMap
import org.jetbrains.annotations.NotNull

public class InetAddressWhiteList() : KeysConcurrentMap<InetAddressHolder>() {

    public fun add(@NotNull address : String): Boolean {
        assertAddress(address)
        return put(InetAddressHolder.fromString(address))
    }

    public fun remove(@NotNull address : String) : Boolean  {
        assertAddress(address)
        return remove(InetAddressHolder.fromString(address))
    }

    public fun contains(@NotNull address : String) : Boolean  {
        return contains(InetAddressHolder.fromString(address))
    }

    public fun asStrings() : List<String> {
        // Turns each stored holder back into text through toStringAddress.
        return this.map {it.toStringAddress()}
    }

    private fun assertAddress(@NotNull address: String) {
        if (!InetAddresses.isInetAddress(address))
            throw IllegalArgumentException("[$address] is not recognized as an IP address representation")
    }

}
