/*
 * Extension helpers that copy incoming API values onto persistent entity properties only when a
 * value is supplied and differs from the stored one, running the given assertion callbacks just
 * before each write. Variants cover comparable values, nullable values, calendar times, data-URI
 * icons and key store references. The collection helpers reduce items to one per id and merge
 * items into a mutable query.
 */
package jetbrains.jetpass.dao.dnq.api

import java.util.Calendar
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.isDefined
import org.joda.time.DateTime

private inline fun <reified T : XdEntity, V : Comparable<*>> T.setIfDefined(field: KMutableProperty1<T, V>, value: V?, vararg assertions: () -> Unit) {
    // A null value means "leave unchanged"; an undefined property is always written.
    if (value != null && (!isDefined(field) || value != field.get(this))) {
        for (assertion in assertions) assertion()
        field.set(this, value)
    }
}

private inline fun <reified T : XdEntity, reified S> T.setIfNotNull(field: KMutableProperty1<T, S>, value: S?, vararg assertions: () -> Unit) {
    if (value != null && (!isDefined(field) || value != field.get(this))) {
        for (assertion in assertions) assertion()
        // an empty string is stored as null when the property type allows null
        field.set(this, (if (null is S && value is String && value.isEmpty()) null else value) as S)
    }
}

private inline fun <reified T : XdEntity> T.setIfDefined(field: KMutableProperty1<T, DateTime?>, value: Calendar?, vararg assertions: () -> Unit) {
    if (value != null) {
        val newValue = value.timeInMillis
        val oldValue = if (isDefined(field)) field.get(this) else null
        // Times are compared by milliseconds, so an old value of 1000 ms and a new calendar at
        // 1000 ms causes no write.
        if (oldValue == null || oldValue.millis != newValue) {
            for (assertion in assertions) assertion()
            field.set(this, DateTime(newValue))
        }
    }
}

private inline fun <reified T : XdEntity> T.setIconIfNotEmpty(
    field: KMutableProperty1<T, XdFile?>,
    iconDataURI: String?,
    maxWidth: Int = 128,
    maxHeight: Int = 128
) {
    if (iconDataURI != null) {
        if (iconDataURI.isNotEmpty()) {
            val icon = iconDataURI.fromDataURI()
            if (icon != null) {
                // SVG icons are stored without resizing.
                if (icon.mimeType != "image/svg+xml") {
                    icon.resize(maxWidth, maxHeight)
                }

                // keep the stored icon if the content is unchanged and drop the freshly created file
                val oldIcon = if (isDefined(field)) field.get(this) else null
                if (oldIcon != null && toDataURI(oldIcon) == toDataURI(icon)) icon.delete() else field.set(this, icon)
            }
        } else {
            // An empty string clears the icon, while null leaves it untouched.
            field.set(this, null)
        }
    }
}

fun <T : XdEntity> T.setSSLKeyStoreIfNotEmpty(
    field: KMutableProperty1<T, XdKeyStore?>,
    item: KeyStore?,
    daoContainer: JetPassDAOContainer
) {
    if (item != null) {
        // A null or empty id stores null, clearing the reference.
        val keyStore = item.id.let { if (!it.isNullOrEmpty()) daoContainer.jetPassKeyStoreDAO.resolve(it, true) else null }
        field.set(this, keyStore)
    }
}

fun <I : IdItem> Iterable<I>.distinctEntities(): List<I> {
    // The first item per id wins, in order of first appearance: [a1, b, a2] gives [a1, b].
    return this.groupBy { it.id }.map { it.value.first() }
}

fun <XD : XdEntity, I : IdItem> XdMutableQuery<XD>.merge(dao: JetPassUpdatable<I, XD>, target: Iterable<I>?) {
    target?.forEach {
        // A null target adds nothing; each item is resolved, or created if absent, and then
        // updated from the item.
        val xd = dao.resolveOrNull(it) ?: dao.createEntity(it)
        dao.updateEntity(xd, it)
        add(xd)
    }
}
