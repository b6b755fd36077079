/*
 * Wraps XdService.applicationName as a mutable property reference object, so code that takes a
 * Kotlin property reference can read it with get and write it with set on any XdService receiver.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to XdService.applicationName
internal object ServiceApplicationNameProperty2 : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  override val name: String = "applicationName"

  override fun getSignature(): String = "getApplicationName()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).applicationName

  /**
   * Null passes the nullable cast and clears the value.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).applicationName = value as String?
  }
}
