/*
 * Lets a query filter field accept an auth module given by id, name or URL. The matcher combines
 * several lookup rules, while suggestions come only from module names.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

object authModuleQueryFieldValuePattern : ValuePattern<XdAuthModule> {
  override val placeholder: String = "{authModule}"
  override val description: String = "auth module id, name, or URL"

  override fun matcher(value: String): ValueMatcher<XdAuthModule> {
    return XdAuthModule.match(value) {
      byResolve()
      byProperty(XdAuthModule::name)
      // The URL rule is scoped to XdExternalAuthModule, the subtype whose url property it reads.
      byProperty(XdExternalAuthModule, XdExternalAuthModule::url)
    }
  }

  /**
   * Only names are suggested, so ids and URLs are accepted by the matcher but never offered.
   */
  override fun suggest(matchedText: String): Iterable<NameOption> {
    return XdAuthModule.suggest(matchedText) {
      group = "Auth Module"
      byProperty(XdAuthModule::name)
    }
  }
}
