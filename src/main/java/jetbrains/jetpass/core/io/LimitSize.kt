@file:JvmName("LimitSize")

package jetbrains.jetpass.core.io

import java.io.FilterInputStream
import java.io.FilterReader
import java.io.InputStream
import java.io.Reader

/**
 * Wraps the stream so that reading more than [maxBytes] bytes throws the exception made by
 * [onExceeded]; the limit applies while reading, before the whole stream is consumed.
 */
fun InputStream.limitSize(maxBytes: Long, onExceeded: () -> Throwable): InputStream = object : FilterInputStream(this) {
    private val counted = Counter(maxBytes, onExceeded)

    override fun read(): Int = super.read().also { if (it >= 0) counted(1) }
    override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len))
    override fun skip(n: Long): Long = counted(super.skip(n))
}

/**
 * Wraps the reader so that reading more than [maxChars] characters throws the exception made by
 * [onExceeded].
 */
fun Reader.limitSize(maxChars: Long, onExceeded: () -> Throwable): Reader = object : FilterReader(this) {
    private val counted = Counter(maxChars, onExceeded)

    override fun read(): Int = super.read().also { if (it >= 0) counted(1) }
    override fun read(cbuf: CharArray, off: Int, len: Int): Int = counted(super.read(cbuf, off, len))
    override fun skip(n: Long): Long = counted(super.skip(n))
}

/** Adds up what was read and throws the exception made by [onExceeded] once [max] is passed. */
private class Counter(private val max: Long, private val onExceeded: () -> Throwable) {
    private var count = 0L

    operator fun <N : Number> invoke(n: N): N = n.also {
        if (it.toLong() > 0) {
            count += it.toLong()
            if (count > max) throw onExceeded()
        }
    }
}
