package jetbrains.jetpass.locale

import java.util.Locale
import javax.inject.Inject
import javax.inject.Named
import org.springframework.core.env.Environment

/**
 * The languages the server offers, from the setting `jetpass.locales` (comma-separated language
 * tags, English by default).
 */
@Named
class LocaleContainer @Inject constructor(env: Environment) {
    val availableLocales: List<Locale> = env.getProperty("jetpass.locales", "en")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { Locale.forLanguageTag(it) }
}
