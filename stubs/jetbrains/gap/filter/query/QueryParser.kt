// Stand-in for the filter query language library's parser: turns a query such as
// `login: admin and (in: {My Group} or -is: banned)` into a QueryNode tree that an Executor walks.
package jetbrains.gap.filter.query

/**
 * Parsed filter query. Precedence is not > and > or, all left-associative.
 */
sealed class QueryNode {
    /** `name: value` */
    data class Field(val name: String, val value: String) : QueryNode()
    /** `#value`: a value of one of the primary fields */
    data class Hash(val value: String) : QueryNode()
    /** Free text; [phrase] when it was quoted */
    data class Text(val value: String, val phrase: Boolean) : QueryNode()
    /** `name(field: value, ...)` */
    data class Tuple(val name: String, val fields: List<Pair<String, String>>) : QueryNode()
    /** `name: from .. to`; `*` stands for an open bound */
    data class Range(val name: String, val from: String, val to: String) : QueryNode()
    data class And(val left: QueryNode, val right: QueryNode) : QueryNode()
    data class Or(val left: QueryNode, val right: QueryNode) : QueryNode()
    data class Not(val operand: QueryNode) : QueryNode()
}

class QueryParseException(message: String, offset: Int) : IllegalArgumentException("$message at position $offset")

/**
 * Parses [query]; null or blank text gives null, which means "no condition".
 */
fun parseQuery(query: String?): QueryNode? = if (query.isNullOrBlank()) null else QueryParser(query).parse()

private class QueryParser(private val text: String) {
    private var pos = 0

    fun parse(): QueryNode {
        val node = or()
        if (more()) fail("Unexpected '${text[pos]}'")
        return node
    }

    private fun or(): QueryNode {
        var left = and()
        while (keyword("or")) left = QueryNode.Or(left, and())
        return left
    }

    // Terms written side by side are joined with and, as if the keyword were there.
    private fun and(): QueryNode {
        var left = unary()
        while (more() && text[pos] != ')' && !atKeyword("or")) {
            keyword("and")
            left = QueryNode.And(left, unary())
        }
        return left
    }

    private fun unary(): QueryNode {
        if (keyword("not")) return QueryNode.Not(unary())
        if (more() && text[pos] == '-' && pos + 1 < text.length && !text[pos + 1].isWhitespace()) {
            pos++
            return QueryNode.Not(unary())
        }
        return primary()
    }

    private fun primary(): QueryNode {
        if (!more()) fail("Query term expected")
        when (text[pos]) {
            '(' -> {
                pos++
                val node = or()
                expect(')')
                return node
            }
            '#' -> {
                pos++
                return QueryNode.Hash(value())
            }
            '"' -> return QueryNode.Text(quoted(), true)
            '{' -> return QueryNode.Text(braced(), false)
        }
        val word = name()
        // A name directly followed by '(' starts a tuple.
        if (pos < text.length && text[pos] == '(') {
            pos++
            val fields = mutableListOf<Pair<String, String>>()
            do {
                skipWs()
                val field = name()
                expect(':')
                fields += field to value()
            } while (accept(','))
            expect(')')
            return QueryNode.Tuple(word, fields)
        }
        if (!accept(':')) return QueryNode.Text(word, false)
        val value = value()
        skipWs()
        if (!text.startsWith("..", pos)) return QueryNode.Field(word, value)
        pos += 2
        return QueryNode.Range(word, value, value())
    }

    // A bare word, used for names and free text.
    private fun name(): String {
        val start = pos
        while (pos < text.length && !text[pos].isWhitespace() && text[pos] !in "(){}\",:") pos++
        if (start == pos) fail(if (pos < text.length) "Unexpected '${text[pos]}'" else "Query term expected")
        return text.substring(start, pos)
    }

    // A field value: `{...}`, `"..."`, or a word that may contain ':' '/' '@' and stops at "..".
    private fun value(): String {
        skipWs()
        if (pos < text.length && text[pos] == '{') return braced()
        if (pos < text.length && text[pos] == '"') return quoted()
        val start = pos
        while (pos < text.length && !text[pos].isWhitespace() && text[pos] !in "(){}\"," && !text.startsWith("..", pos)) pos++
        if (start == pos) fail("Value expected")
        return text.substring(start, pos)
    }

    private fun braced(): String {
        val end = text.indexOf('}', pos)
        if (end < 0) fail("Unclosed '{'")
        return text.substring(pos + 1, end).also { pos = end + 1 }
    }

    // Inside quotes a backslash escapes the next character.
    private fun quoted(): String {
        val result = StringBuilder()
        pos++
        while (pos < text.length && text[pos] != '"') {
            if (text[pos] == '\\' && pos + 1 < text.length) pos++
            result.append(text[pos++])
        }
        expect('"')
        return result.toString()
    }

    private fun atKeyword(word: String): Boolean {
        skipWs()
        val end = pos + word.length
        return text.regionMatches(pos, word, 0, word.length, ignoreCase = true) &&
                (end == text.length || text[end].isWhitespace() || text[end] in "(\"{#")
    }

    private fun keyword(word: String) = atKeyword(word).also { if (it) pos += word.length }

    private fun accept(c: Char): Boolean {
        skipWs()
        return (pos < text.length && text[pos] == c).also { if (it) pos++ }
    }

    private fun expect(c: Char) {
        if (!accept(c)) fail("'$c' expected")
    }

    private fun more(): Boolean {
        skipWs()
        return pos < text.length
    }

    private fun skipWs() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }

    private fun fail(message: String): Nothing = throw QueryParseException(message, pos)
}
