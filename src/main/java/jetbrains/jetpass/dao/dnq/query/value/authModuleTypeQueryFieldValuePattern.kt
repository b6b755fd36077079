/*
 * Validates and suggests auth module type strings for a query filter field. The set of known types
 * comes from the modules currently stored, not from a fixed list, and both methods scan every
 * module.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence

object authModuleTypeQueryFieldValuePattern : ValuePattern<String> {
  override val placeholder: String = "{authModuleType}"
  override val description: String = "auth module type"

  /**
   * The comparison ignores case, but the matcher keeps the caller's casing: input "hub" is valid
   * if some module has type "Hub", yet the result carries "hub". With no modules stored, no input
   * is valid.
   */
  override fun matcher(value: String): ValueMatcher<String> {
    val valid = XdAuthModule.all().asSequence().any { it.type.equals(value, ignoreCase = true) }
    return ValueMatcher(valid, value)
  }

  /**
   * distinct runs before the prefix filter, so each type appears once however many modules share
   * it. An empty matchedText passes startsWith and lists every type.
   */
  override fun suggest(matchedText: String): Iterable<NameOption> {
    return XdAuthModule.all().asSequence()
      .map { it.type }
      .distinct()
      .filter { it.startsWith(matchedText, ignoreCase = true) }
      .map { NameOption(it, null, 0, "Types", null) }
      .asIterable()
  }
}
