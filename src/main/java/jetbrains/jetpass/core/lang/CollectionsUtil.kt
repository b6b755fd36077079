@file:JvmName("CollectionsUtil")

package jetbrains.jetpass.core.lang

import kotlin.reflect.KCallable

/**
 * Splits the sequence into lists of [size] elements; the last list may be shorter.
 */
fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> = windowed(size, size, partialWindows = true)

/**
 * Null-tolerant membership test: null is never contained.
 */
fun <T> Collection<T>.contains(element: T?): Boolean = element != null && element in this

/**
 * Concatenates the sources that are not null.
 */
fun <T> joinNotNull(vararg sources: Iterable<T>?): List<T> = sources.flatMap { it ?: emptyList() }

/**
 * The field name behind an accessor: the get/is/set prefix is removed and the next letter is
 * lower-cased, e.g. `getMaxAttempts` gives `maxAttempts`. Other names are returned unchanged.
 */
@get:JvmName("strippedNameOf")
val KCallable<*>.strippedName: String
    get() {
        val prefix = ACCESSOR_PREFIXES.firstOrNull { name.length > it.length && name.startsWith(it) && name[it.length].isUpperCase() }
                ?: return name
        return name.substring(prefix.length).replaceFirstChar { it.lowercaseChar() }
    }

fun KCallable<*>.getStrippedName(): String = strippedName

private val ACCESSOR_PREFIXES = listOf("get", "is", "set")
