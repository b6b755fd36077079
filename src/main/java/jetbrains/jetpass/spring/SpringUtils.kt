package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

/**
 * Access to the beans of the running Spring context.
 */
object SpringUtils {
    /**
     * The running context; set by [SpringContextHolder] when the context creates it, or by the
     * code that starts the context.
     */
    @Volatile
    var context: ApplicationContext? = null

    /**
     * A property that looks the bean up on every read, by [name] when given, otherwise by type.
     * With [required] false a missing bean (or a missing context) reads as null, which only
     * fails where the value is used.
     */
    inline fun <reified T : Any> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
            BeanProperty(T::class.java, name, required)

    fun <T : Any> lookup(type: Class<T>, name: String?, required: Boolean): T? {
        val ctx = context ?: if (required) {
            throw IllegalStateException("No Spring context is running, cannot get bean ${name ?: type.name}")
        } else return null
        return when {
            required && name != null -> ctx.getBean(name, type)
            required -> ctx.getBean(type)
            name != null -> if (ctx.containsBean(name)) ctx.getBean(name, type) else null
            else -> ctx.getBeanProvider(type).ifAvailable
        }
    }
}

/**
 * The same lookup as [SpringUtils.bean].
 */
inline fun <reified T : Any> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
        SpringUtils.bean(name, required)

class BeanProperty<T>(private val type: Class<out Any>, private val name: String?, private val required: Boolean) :
        ReadOnlyProperty<Any?, T> {

    // T has no non-null bound, so a missing optional bean passes this cast as null
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = SpringUtils.lookup(type, name, required) as T
}

/**
 * Hands the context that creates it to [SpringUtils].
 */
@Component
class SpringContextHolder : ApplicationContextAware {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        SpringUtils.context = applicationContext
    }
}
