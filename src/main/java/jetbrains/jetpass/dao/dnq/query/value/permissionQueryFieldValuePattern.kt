package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

object permissionQueryFieldValuePattern : ValuePattern<List<XdPermission>> {
    override val placeholder: String = "{permission}"
    override val description: String = "permission id, key or name"

    /**
     * Services may declare permissions with the same key or name, so a key or name stands for all
     * of them. The id is tried first, then the key, then the name.
     */
    override fun matcher(value: String): ValueMatcher<List<XdPermission>> {
        val permissions = XdPermission.resolve(value)?.let { listOf(it) }
                ?: XdPermission.query(XdPermission::key eq value).toList().ifEmpty {
                    XdPermission.query(XdPermission::name eq value).toList()
                }
        return if (permissions.isEmpty()) ValueMatcher.NO_MATCH else ValueMatcher(true, permissions)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> {
        return XdPermission.suggest(matchedText) {
            group = "Permissions"
            distinct = true
            sort = { sortedBy(XdPermission::name) }
            byProperty(XdPermission::name)
        }
    }
}
