/*
 * Wraps a two-argument query function in a class that passes each call through unchanged.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import kotlinx.dnq.query.XdQuery

class BinaryQueryFunctionWrapper(private val fn: (Any?, Any?) -> XdQuery<*>) : (Any?, Any?) -> XdQuery<*> {
    override fun invoke(f1: Any?, f2: Any?) = fn(f1, f2)
}
