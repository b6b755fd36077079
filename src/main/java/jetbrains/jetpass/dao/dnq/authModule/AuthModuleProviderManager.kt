package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.authority.module.AuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.GenericTypeResolver
import org.springframework.stereotype.Component

/**
 * Finds the provider of an auth module kind among the provider beans, by the API type and entity
 * type each provider is declared for. When several fit, the one for the most specific type wins.
 */
@Component
class AuthModuleProviderManager {

    @Autowired(required = false)
    var providers: List<AuthModuleProvider<*, *>> = emptyList()

    /**
     * Each provider with the API type and the entity type it is declared for.
     */
    private val typedProviders by lazy {
        providers.map { provider ->
            val types = GenericTypeResolver.resolveTypeArguments(provider.javaClass, AuthModuleProvider::class.java)
                ?: throw IllegalStateException("Auth module provider ${provider.javaClass.name} does not declare its types")
            Triple(provider, types[0], types[1])
        }
    }

    fun getProvider(clazz: Class<out AuthModule>): AuthModuleProvider<AuthModule, XdAuthModule> = getProvider<XdAuthModule, AuthModule>(clazz)

    @JvmName("getTypedProvider")
    @Suppress("UNCHECKED_CAST")
    fun <XD : XdAuthModule, I : AuthModule> getProvider(clazz: Class<out AuthModule>): AuthModuleProvider<I, XD> =
        mostSpecific(typedProviders.map { it.first to it.second }.filter { it.second.isAssignableFrom(clazz) }) as AuthModuleProvider<I, XD>?
            ?: throw DataAccessException("Auth modules of type ${clazz.simpleName} are not supported")

    @Suppress("UNCHECKED_CAST")
    fun getProvider(xd: XdAuthModule): AuthModuleProvider<AuthModule, XdAuthModule> =
        mostSpecific(typedProviders.map { it.first to it.third }.filter { it.second.isInstance(xd) }) as AuthModuleProvider<AuthModule, XdAuthModule>?
            ?: throw DataAccessException("Auth modules of type ${xd.javaClass.simpleName} are not supported")

    private fun mostSpecific(candidates: List<Pair<AuthModuleProvider<*, *>, Class<*>>>): AuthModuleProvider<*, *>? =
        candidates.firstOrNull { (_, type) -> candidates.none { (_, other) -> other != type && type.isAssignableFrom(other) } }?.first
}
