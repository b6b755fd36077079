/*
 * Extension helpers that add entries to an XdFieldExecutorBundle's filter and sort tables.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.sortedBy

fun <E : XdUUIDObject> XdFieldExecutorBundle<E>.queryUUID(uuidObjectEntityType: XdUUIDObjectNaturalEntityType<E>, typePresentation: String) {
    query("id", QValue.value, "$typePresentation with the given ID") {
        // Resolves the filter value through the entity type, then wraps that result as a query.
        queryOf(uuidObjectEntityType, uuidObjectEntityType.resolve(it))
    }
}

/**
 * Inline with reified T, so T::class is available at runtime for sorting.
 */
private inline fun <XD : XdEntity, reified T : XdEntity, V : Comparable<*>> XdFieldExecutorBundle<XD>.sort(
        linkProperty: KProperty1<XD, T?>,
        property: KProperty1<T, V?>,
        uiFieldName: String = linkProperty.name,
        ascByDefault: Boolean = true) {
    // Replaces any sort already stored under this name; if the request gives no direction,
    // ascByDefault decides.
    sorts[uiFieldName] = Sort { input, asc ->
        input.sortedBy(entityClass, linkProperty, T::class, property, asc ?: ascByDefault)
    }
}
