package jetbrains.jetpass.service.api

import java.util.Hashtable
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.jetpass.userManagement.persistence.dnq.initRoots
import javax.management.ObjectName
import kotlin.reflect.full.companionObjectInstance
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import mu.KLogging
import org.springframework.beans.factory.ObjectFactory
import org.springframework.beans.factory.config.Scope
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.env.MapPropertySource
import org.springframework.core.type.filter.AssignableTypeFilter
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.jmx.support.RegistrationPolicy

/**
 * The server's start: a new in-memory entity store with every entity type of `jetbrains.jetpass`
 * registered and the roots made, then a Spring context created by component scan of
 * `jetbrains.jetpass` around it. [settings] are the `jetpass.*` properties [JetPassMainApp] reads.
 */
class JetPassServer(settings: Map<String, Any> = emptyMap()) : AutoCloseable {

    val persistentStore = PersistentEntityStoreImpl()
    val store = TransientEntityStore(persistentStore)
    val context = AnnotationConfigApplicationContext()

    /** The admin user the roots were made with. */
    val admin: XdUser

    init {
        XdModel.register(*entityTypes().toTypedArray())
        XdModel.init(store)
        admin = initRoots()
        context.environment.propertySources.addFirst(MapPropertySource("jetpass", settings))
        context.beanFactory.registerScope("local", LocalScope())
        context.beanFactory.registerSingleton("persistentEntityStore", persistentStore)
        context.beanFactory.registerSingleton("transientEntityStore", store)
        context.beanFactory.registerSingleton("eventsMultiplexerProxy", EventsMultiplexerProxy(store))
        context.registerBean(AnnotationMBeanExporter::class.java, Supplier { AnnotationMBeanExporter().apply {
            // The beans name a type ("Login.Throttling"); the bean name tells two of a type apart.
            setNamingStrategy { bean, name ->
                val type = bean.javaClass.getAnnotation(ManagedResource::class.java)?.objectName ?: bean.javaClass.simpleName
                ObjectName(ROOT_PACKAGE, Hashtable(mapOf("type" to type, "name" to name)))
            }
            setRegistrationPolicy(RegistrationPolicy.REPLACE_EXISTING)
        } })
        context.scan(ROOT_PACKAGE)
        context.refresh()
        context.getBean(JetPassEventListener::class.java).startListen()
        // Scoped beans are made on first use: this one keeps the permission cache fresh and starts the constraints.
        context.getBean(PermissionCacheUpdater::class.java)
        logger.info { "Started with ${context.beanDefinitionCount} beans" }
    }

    val container: JetPassDAOContainer get() = context.getBean(JetPassDAOContainer::class.java)

    val principalManager: HubPrincipalManager get() = context.getBean(HubPrincipalManager::class.java)

    /** Runs [block] as the admin user. */
    fun <T> asAdmin(block: () -> T): T = principalManager.runAs(admin, block)

    override fun close() {
        context.close()
        store.close()
    }

    /** One instance of each bean per container, as long as the container lives. */
    private class LocalScope : Scope {
        private val beans = ConcurrentHashMap<String, Any>()
        override fun get(name: String, objectFactory: ObjectFactory<*>): Any = beans[name] ?: objectFactory.`object`.let { beans.putIfAbsent(name, it) ?: it }
        override fun remove(name: String): Any? = beans.remove(name)
        override fun registerDestructionCallback(name: String, callback: Runnable) {}
        override fun resolveContextualObject(key: String): Any? = null
        override fun getConversationId(): String? = null
    }

    companion object : KLogging() {
        const val ROOT_PACKAGE = "jetbrains.jetpass"

        /** The companions of all entity classes under [ROOT_PACKAGE], abstract ones included. */
        fun entityTypes(): List<XdEntityType<*>> = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = beanDefinition.metadata.isIndependent
        }.apply { addIncludeFilter(AssignableTypeFilter(XdEntity::class.java)) }
                .findCandidateComponents(ROOT_PACKAGE)
                .mapNotNull { Class.forName(it.beanClassName).kotlin.companionObjectInstance as? XdEntityType<*> }
    }
}
