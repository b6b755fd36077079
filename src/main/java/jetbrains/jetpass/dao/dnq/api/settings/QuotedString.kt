/*
 * Function object that wraps its argument in double quotes.
 */
package jetbrains.jetpass.dao.dnq.api.settings

internal class QuotedString : (String?) -> String {
    override fun invoke(it: String?): String {
        // String templates render null as the text null, so a null argument yields "null" inside
        // quotes.
        return "\"$it\""
    }
}
