/*
 * Wraps a one-argument query function in a class that passes calls through.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import kotlinx.dnq.query.XdQuery

class UnaryQueryFunctionWrapper(private val fn:  (Any?) -> XdQuery<*>) : (Any?) -> XdQuery<*> {
    override fun invoke(f: Any?) = fn(f)
}
