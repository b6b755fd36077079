package jetbrains.jetpass.core.threading

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose value is kept per thread. A thread that never set it reads [initialValue].
 * With [inheritable] true, a new thread starts with the value of the thread that created it.
 */
class ThreadLocalProperty<T>(
        private val name: String?,
        inheritable: Boolean? = null,
        initialValue: () -> T
) : ReadWriteProperty<Any?, T> {

    private val local: ThreadLocal<T> = if (inheritable == true) {
        object : InheritableThreadLocal<T>() {
            override fun initialValue(): T = initialValue()
        }
    } else {
        ThreadLocal.withInitial(initialValue)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = local.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = local.set(value)

    override fun toString() = "ThreadLocalProperty(${name ?: "?"}: ${local.get()})"
}
