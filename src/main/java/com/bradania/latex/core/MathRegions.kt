package com.bradania.latex.core

/**
 * The math in a source text: `$…$`, `$$…$$`, `\(…\)`, `\[…\]` and the math environments, read
 * from its tokens so that comments and verbatim never open or close math.
 */
object MathRegions {

    /**
     * One piece of math: [start]..[end] covers the delimiters, [bodyStart]..[bodyEnd] what lies
     * between them. [environment] names the environment, or is null for the shift and bracket forms.
     */
    data class Region(
        val start: Int,
        val end: Int,
        val environment: String?,
        val display: Boolean,
        val bodyStart: Int,
        val bodyEnd: Int,
    )

    /** Math environments; `math` is the one of them set inline. */
    private val ENVIRONMENTS = setOf(
        "equation", "equation*", "align", "align*", "alignat", "alignat*", "gather", "gather*",
        "multline", "multline*", "flalign", "flalign*", "eqnarray", "eqnarray*", "displaymath", "math",
    )

    /** The region whose body holds offset [i], or null outside math. */
    fun at(text: String, i: Int): Region? = all(text).firstOrNull { i in it.bodyStart..it.bodyEnd }

    /** Every region of [text] in order; an unclosed one runs no further than the text. */
    fun all(text: String): List<Region> = all(TeXTokens(text))

    /** [all] for an already tokenized text. */
    fun all(toks: TeXTokens): List<Region> {
        val text = toks.text
        val tokens = toks.tokens
        val out = ArrayList<Region>()
        var i = 0
        while (i < tokens.size) {
            val t = tokens[i]
            val name = toks.commandName(i)
            val env = toks.beginName(i)
            val close: (Int) -> Boolean = when {
                t.kind == TeXTokens.Kind.MATH_SHIFT -> { k -> tokens[k].kind == TeXTokens.Kind.MATH_SHIFT && toks.string(tokens[k]) == toks.string(t) }
                name == "(" -> { k -> toks.commandName(k) == ")" }
                name == "[" -> { k -> toks.commandName(k) == "]" }
                env != null && env in ENVIRONMENTS -> { k -> toks.endName(k) == env }
                else -> { i++; continue }
            }
            val bodyStart = if (env != null) toks.group(i + 1)!!.end else t.end
            var k = i + 1
            while (k < tokens.size && (tokens[k].start < bodyStart || !close(k))) k++
            val bodyEnd = if (k < tokens.size) tokens[k].start else text.length
            val end = when {
                k >= tokens.size -> text.length
                env != null -> toks.group(k + 1)!!.end
                else -> tokens[k].end
            }
            val display = if (env != null) env != "math" else name == "[" || toks.string(t) == "$$"
            out += Region(t.start, end, env, display, bodyStart, bodyEnd)
            i = k + 1
            while (i < tokens.size && tokens[i].start < end) i++
        }
        return out
    }
}
