/*
 * Builds a log text from a shared mutable ref, reading the key only when invoked, so a key
 * assigned later still appears.
 */
package jetbrains.jetpass.dao.dnq.api

import kotlin.jvm.internal.Ref

internal class GeneratedKeyMessage(private val key: Ref.ObjectRef<String?>) : ()->String {
    override fun invoke() = "Generated key: ${key.element}"
}
