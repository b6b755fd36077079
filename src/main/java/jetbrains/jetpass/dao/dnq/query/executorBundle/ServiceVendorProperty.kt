/*
 * Wraps XdService.vendor as a mutable property reference object, reading it through get and
 * writing it through set on an XdService receiver.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to XdService.vendor
internal object ServiceVendorProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  override val name: String = "vendor"

  override fun getSignature(): String = "getVendor()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).vendor

  /**
   * Unlike ServiceVendorProperty2, the non-null cast rejects a null value, so vendor cannot be
   * cleared through this reference.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).vendor = value as String
  }
}
