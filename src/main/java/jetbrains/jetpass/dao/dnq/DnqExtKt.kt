package jetbrains.jetpass.dao.dnq

import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

/**
 * Query node that matches entities whose link is not empty.
 */
private inline fun <reified XD : XdEntity, V : XdEntity> KProperty1<XD, XdQuery<V>>.isNotEmpty(): NodeBase {
  // The link is resolved by its stored name for XD's entity type, not by the Kotlin property name.
  return LinkNotNull(getDBName(XD::class.entityType))
}
