/*
 * Wraps XdService.vendor as a mutable property reference object, matching ServiceVendorProperty
 * except that set accepts null.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to XdService.vendor
internal object ServiceVendorProperty2 : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  override val name: String = "vendor"

  override fun getSignature(): String = "getVendor()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).vendor

  /**
   * The nullable cast lets null through to clear vendor, while a value that is neither null nor a
   * String still fails the cast.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).vendor = value as String?
  }
}
