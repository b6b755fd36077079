/*
 * Registers, when the Spring component is built, the fields, sort keys and query handlers used to
 * find and order XdAuthModule entities. The init block fills the inherited field sets, then passes
 * each handler to methods inherited from XdFieldExecutorBundle. Each handler turns a value or flag
 * into an XdAuthModule query.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf

import org.springframework.stereotype.Component

@Component
class AuthModuleFieldExecutorBundle : XdFieldExecutorBundle<XdAuthModule>(XdAuthModule) {

    init {
        primaryFields.addAll(listOf("is", "name", "type"))
        identityFields.addAll(listOf("id", "name"))

        sort(XdAuthModule::ordinal)
        sort(XdAuthModule::name)

        queryUUID(XdAuthModule, "Auth module")
        queryPropertyEquals(XdAuthModule::name, QValue.authModuleName, "Auth module with the given name")
        queryIs("disabled", "All disabled auth providers") {
            XdAuthModule.all().query(XdAuthModule::disabled eq true)
        }
        query("user", QValue.user, "All auth modules that provide user details for the given user") {
            // Only an XdUser has details to map; any other value gives an empty query instead of
            // failing.
            if (it is XdUser) {
                it.details.mapDistinct(XdBaseUserDetails::authSetting)
            } else {
                XdAuthModule.emptyQuery()
            }
        }
        queryHas("user", "Auth providers that have associated users") {
            // Taking distinct authSetting values means a module shared by many users appears once.
            XdBaseUserDetails.all().mapDistinct(XdBaseUserDetails::authSetting)
        }
        // Type matching ignores letter case and runs in memory: every auth module is loaded,
        // filtered, then wrapped in a new query.
        query("type", QValue.authModuleType, "Auth modules of the given type") { value ->
            queryOf(XdAuthModule,
                    *XdAuthModule.all().asSequence().filter { authModule -> authModule.type.equals(value, true) }.toList().toTypedArray())
        }
        // The url property belongs to the XdExternalAuthModule subtype and is exposed under the UI
        // name serverUrl.
        queryPropertyEquals(XdExternalAuthModule::url, QValue.authModuleServerUrl, "Auth modules with the given server URL",
                uiFieldName = "serverUrl")
    }

}
