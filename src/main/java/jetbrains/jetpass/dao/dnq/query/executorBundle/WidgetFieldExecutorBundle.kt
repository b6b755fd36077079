/*
 * Sets up widget querying when the component is constructed. It names the primary and identity
 * fields and sorts by key by default. It also adds filters by id, by key, a deprecated owner
 * filter and a disabled filter to the state held by the base bundle.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class WidgetFieldExecutorBundle : XdFieldExecutorBundle<XdWidget>(XdWidget) {
    init {
        primaryFields.addAll(listOf("is", "key"))
        identityFields.addAll(listOf("id", "key"))

        sort(XdWidget::key)

        queryUUID(XdWidget, "Custom widget")
        queryPropertyEquals(XdWidget::key, QValue.widgetKey, "Custom widget with the given key")

        // Deprecated filter: accepts a user but never matches any widget
        query("owner", QValue.user, "Deprecated: custom widgets owned by the given user", false) {
            emptyQuery(XdWidget)
        }

        // Selects only widgets whose disabled property equals true, from all widgets.
        queryIs("disabled", "Disabled custom widgets") { XdWidget.all().query(XdWidget::disabled eq true) }
    }
}
