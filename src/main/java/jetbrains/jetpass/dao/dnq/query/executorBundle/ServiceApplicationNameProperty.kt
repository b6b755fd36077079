package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Property reference to XdService.applicationName
internal object ServiceApplicationNameProperty : MutablePropertyReference1() {
  override fun getOwner(): KDeclarationContainer =
    Reflection.getOrCreateKotlinClass(XdService::class.java)

  /**
   * Same property name as ServiceApplicationNameProperty2.
   */
  override val name: String = "applicationName"

  override fun getSignature(): String = "getApplicationName()Ljava/lang/String;"

  override fun get(receiver: Any?): Any? = (receiver as XdService).applicationName

  /**
   * The nullable cast lets null through to clear applicationName, as in
   * ServiceApplicationNameProperty2.
   */
  override fun set(receiver: Any?, value: Any?): Unit {
      (receiver as XdService).applicationName = value as String?
  }
}
