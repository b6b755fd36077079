/*
 * Lets a query filter field accept audit event types: the entered text is matched against each
 * event type's display name, and suggestions are offered from that same property under one group
 * label.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType

object auditEventTypeQueryFieldValuePattern : ValuePattern<XdEventType> {
  override val placeholder: String = "{auditEventType}"
  override val description: String = "event type"

  override fun matcher(value: String): ValueMatcher<XdEventType> {
    return XdEventType.match(value) {
      byProperty(XdEventType::displayName)
    }
  }

  /**
   * Suggestions draw on the same display-name property the matcher checks, so the two stay in
   * step.
   */
  override fun suggest(matchedText: String): Iterable<NameOption> {
    return XdEventType.suggest(matchedText) {
      group = "Audit Event Types"
      byProperty(XdEventType::displayName)
    }
  }
}
