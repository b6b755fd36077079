/*
 * Packs an IPv4 or IPv6 address into two longs and a version flag, giving a compact map key that
 * compares by value, and turns it back into text. fromString parses the string and picks a packer
 * by address class. toStringAddress rebuilds the bytes in the same big-endian order.
 */
package jetbrains.jetpass.dao.dnq.throttling.inetAddress

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.nio.ByteBuffer
import org.xbill.DNS.Address

data class InetAddressHolder(private val lo: Long, private val hi: Long, private val isIp6:Boolean) {
    fun toStringAddress(): String {
        val bs = if (!isIp6) {
            ByteBuffer.allocate(Integer.BYTES).putInt(lo.toInt()).array()
        } else {
            // lo carries address bytes 0–7 and hi carries bytes 8–15, so joining them in this
            // order restores the 16-byte address.
            val bytesLo = ByteBuffer.allocate(java.lang.Long.BYTES).putLong(lo).array()
            val bytesHi = ByteBuffer.allocate(java.lang.Long.BYTES).putLong(hi).array()
            bytesLo + bytesHi
        }
        return InetAddress.getByAddress(bs).hostAddress
    }

    companion object {
        fun fromString(address: String): InetAddressHolder =
                Address.getByName(address.trim()).let {
                    when (it) {
                        is Inet4Address -> fromIp4(it)
                        is Inet6Address -> fromIp6(it)
                        else -> throw UnsupportedOperationException("Addresses of [${it.javaClass}] type is not supported")
                    }
                }

        private fun fromIp4(value: Inet4Address): InetAddressHolder {
            val bytes = value.address
            val int = ByteBuffer.wrap(bytes).int
            return InetAddressHolder(int.toLong(), 0, false)
        }

        private fun fromIp6(value: Inet6Address): InetAddressHolder {
            val bytes = value.address
            val bytesLo = bytes.copyOfRange(0, java.lang.Long.BYTES)
            val bytesHi = bytes.copyOfRange(java.lang.Long.BYTES, java.lang.Long.BYTES * 2)
            val lo = ByteBuffer.wrap(bytesLo).long
            val hi = ByteBuffer.wrap(bytesHi).long

            return InetAddressHolder(lo, hi, true)
        }
    }
}
