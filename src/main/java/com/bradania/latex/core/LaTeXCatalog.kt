/*
 * Builds a catalog of LaTeX commands and environments that can be inserted, and each entry can
 * produce a Snippet split where the cursor should land. Commands are parsed once, when the object
 * is initialized, from a text table. Each line yields a name, an argument template and an optional
 * glyph. Environments are listed directly. Their snippet getter wraps the header and body with the
 * closing tag and splits the result at the CURSOR marker. Both snippet getters build a new Snippet
 * on every read rather than caching one.
 */
package com.bradania.latex.core

object LaTeXCatalog {

    // ---- Commands ----
    //
    // Each entry is "name arguments" with an optional " = glyph". The first "{}"
    // in the arguments puts the cursor inside its braces.
    data class Command(val name: String, val arguments: String, val glyph: String? = null) {
        /**
         * Computed on each access by splitting the full command text at its first empty brace
         * pair, so the cursor lands inside it.
         */
        val snippet: Snippet
            get() {
                val full = "\\" + name + arguments
                // Only the first "{}" counts. With none, as for "item", the whole text becomes a
                // single piece.
                val slot = full.indexOf("{}")
                // Example: "frac" with "{}{}" gives "\frac{}{}" and slot 5, so the pieces are
                // "\frac{" and "}{}". For includegraphics the slot is the trailing braces, after
                // the bracketed option.
                return if (slot < 0) Snippet(full)
                else Snippet(full.substring(0, slot + 1), full.substring(slot + 1))
            }
    }

    /**
     * The raw string keeps backslashes literal, so "\linewidth" reaches the arguments exactly as
     * written. trimIndent strips the shared indent, and blank lines are filtered out below.
     */
    private val raw = """
        section {}
        subsection {}
        subsubsection {}
        begin {}
        end {}
        label {}
        ref {}
        eqref {}
        cite {}
        citep {}
        citet {}
        emph {}
        textbf {}
        textit {}
        texttt {}
        item
        frac {}{}
        includegraphics [width=0.8\linewidth]{}
        caption {}
        usepackage {}
        documentclass {}
        chapter {}
        paragraph {}
        part {}
        autoref {}
        cref {}
        Cref {}
        pageref {}
        footnote {}
        input {}
        include {}
        centering
        maketitle
        tableofcontents
        title {}
        author {}
        date {}
        today
        textsc {}
        textsf {}
        textrm {}
        underline {}
        url {}
        href {}{}
        noindent
        newline
        newpage
        clearpage
        hline
        toprule
        midrule
        bottomrule
        cline {}
        multicolumn {}{}{}
        multirow {}{}{}
        vspace {}
        hspace {}
        quad
        qquad
        small
        footnotesize
        large
        Large
        textwidth
        linewidth
        newcommand {}{}
        renewcommand {}{}
        DeclareMathOperator {}{}
        appendix
        bibliography {}
        bibliographystyle {}
        addbibresource {}
        printbibliography
        citeauthor {}
        citeyear {}
        parencite {}
        textcite {}
        autocite {}
        footcite {}
        nocite {}
        thanks {}
        and
        frametitle {}
        pause
        alert {}
        sqrt {}
        dfrac {}{}
        tfrac {}{}
        binom {}{}
        sum = ∑
        prod = ∏
        int = ∫
        iint = ∬
        oint = ∮
        lim
        sup
        inf
        max
        min
        log
        ln
        exp
        sin
        cos
        tan
        det
        partial = ∂
        nabla = ∇
        infty = ∞
        cdot = ·
        cdots = ⋯
        ldots = …
        dots = …
        vdots = ⋮
        ddots = ⋱
        times = ×
        div = ÷
        pm = ±
        mp = ∓
        leq = ≤
        geq = ≥
        neq = ≠
        approx = ≈
        equiv = ≡
        sim = ∼
        simeq = ≃
        cong = ≅
        propto = ∝
        ll = ≪
        gg = ≫
        in = ∈
        notin = ∉
        subset = ⊂
        subseteq = ⊆
        supset = ⊃
        supseteq = ⊇
        cup = ∪
        cap = ∩
        setminus = ∖
        emptyset = ∅
        forall = ∀
        exists = ∃
        neg = ¬
        land = ∧
        lor = ∨
        to = →
        rightarrow = →
        leftarrow = ←
        Rightarrow = ⇒
        Leftarrow = ⇐
        Leftrightarrow = ⇔
        iff = ⟺
        implies = ⟹
        mapsto = ↦
        mid = ∣
        perp = ⊥
        parallel = ∥
        circ = ∘
        oplus = ⊕
        otimes = ⊗
        prime = ′
        ell = ℓ
        hbar = ℏ
        langle = ⟨
        rangle = ⟩
        lfloor = ⌊
        rfloor = ⌋
        lceil = ⌈
        rceil = ⌉
        left
        right
        mathbb {}
        mathcal {}
        mathbf {}
        mathrm {}
        mathit {}
        mathsf {}
        mathfrak {}
        boldsymbol {}
        operatorname {}
        text {}
        hat {}
        bar {}
        tilde {}
        vec {}
        dot {}
        ddot {}
        overline {}
        widehat {}
        widetilde {}
        overbrace {}
        underbrace {}
        pmod {}
        alpha = α
        beta = β
        gamma = γ
        delta = δ
        epsilon = ϵ
        varepsilon = ε
        zeta = ζ
        eta = η
        theta = θ
        vartheta = ϑ
        iota = ι
        kappa = κ
        lambda = λ
        mu = μ
        nu = ν
        xi = ξ
        pi = π
        rho = ρ
        sigma = σ
        tau = τ
        upsilon = υ
        phi = ϕ
        varphi = φ
        chi = χ
        psi = ψ
        omega = ω
        Gamma = Γ
        Delta = Δ
        Theta = Θ
        Lambda = Λ
        Xi = Ξ
        Pi = Π
        Sigma = Σ
        Upsilon = Υ
        Phi = Φ
        Psi = Ψ
        Omega = Ω
    """.trimIndent()

    /**
     * Each non-blank line becomes one Command, in table order.
     */
    val commands: List<Command> = raw.lines().filter { it.isNotBlank() }.map { line ->
        val parts = line.split(" = ")
        val head = parts[0].trim()
        // The name ends at the first space, "[" or "{". Example: "includegraphics
        // [width=0.8\linewidth]{}" yields the name "includegraphics".
        val name = head.takeWhile { it != ' ' && it != '[' && it != '{' }
        // The remainder after the name, trimmed, is the argument template. It is empty for bare
        // commands like "item". Lines with no " = " get a null glyph.
        Command(name, head.substring(name.length).trim(), parts.getOrNull(1))
    }

    // ---- Environments ----

    data class Environment(val name: String, val header: String = "", val body: String = "") {
        /**
         * Built on each access from name, header and body, with the marker deciding where the text
         * is split.
         */
        val snippet: Snippet
            get() {
                // When neither part holds the marker, one is appended to the body, so the cursor
                // lands after text such as "\item ".
                val b = if (!header.contains(CURSOR) && !body.contains(CURSOR)) "$body$CURSOR" else body
                // The text starts with the name and its closing brace, with no "\begin{" before
                // it. Every body line gains two spaces, including lines that were already
                // indented, so the empty tabular row inside "table" ends up with four.
                val full = "$name}$header\n  ${b.replace("\n", "\n  ")}\n\\end{$name}"
                // Only the first marker splits. Any later markers are dropped when the remaining
                // parts are joined with "".
                val parts = full.split(CURSOR)
                // Example: itemize gives "itemize}\n  \item " and "\n\end{itemize}". Frame, with
                // header "{‸}", gives "frame}{" and "}\n  \n\end{frame}".
                return Snippet(parts[0], parts.drop(1).joinToString(""))
            }

        /**
         * The entries below write this same character as an escape in their header or body
         * strings.
         */
        companion object { const val CURSOR = "\u2038" }
    }

    /**
     * Entries with no header or body produce an empty indented line holding the cursor. Frame and
     * block put the cursor in their header braces instead.
     */
    val environments: List<Environment> = listOf(
        Environment("itemize", body = "\\item "),
        Environment("enumerate", body = "\\item "),
        Environment(
            "figure", "[htbp]",
            "\\centering\n\\includegraphics[width=0.8\\linewidth]{\u2038}\n\\caption{}\n\\label{fig:}",
        ),
        Environment(
            "table", "[htbp]",
            "\\centering\n\\caption{\u2038}\n\\label{tab:}\n\\begin{tabular}{ll}\n  \n\\end{tabular}",
        ),
        Environment("equation"),
        Environment("align"),
        Environment("tabular", "{ll}"),
        Environment("description", body = "\\item[\u2038] "),
        // math environments
        Environment("equation*"),
        Environment("align*"),
        Environment("gather"),
        Environment("gather*"),
        Environment("multline"),
        Environment("split"),
        Environment("cases"),
        Environment("pmatrix"),
        Environment("bmatrix"),
        Environment("vmatrix"),
        Environment("matrix"),
        Environment("array", "{cc}"),
        // theorem-like
        Environment("abstract"),
        Environment("theorem"),
        Environment("lemma"),
        Environment("proposition"),
        Environment("corollary"),
        Environment("definition"),
        Environment("remark"),
        Environment("example"),
        Environment("proof"),
        // floats
        Environment(
            "figure*", "[t]",
            "\\centering\n\\includegraphics[width=\\linewidth]{\u2038}\n\\caption{}\n\\label{fig:}",
        ),
        Environment(
            "table*", "[t]",
            "\\centering\n\\caption{\u2038}\n\\label{tab:}\n\\begin{tabular}{ll}\n  \n\\end{tabular}",
        ),
        Environment(
            "subfigure", "{0.48\\linewidth}",
            "\\centering\n\\includegraphics[width=\\linewidth]{\u2038}\n\\caption{}",
        ),
        // quoting & layout
        Environment("quote"),
        Environment("quotation"),
        Environment("center"),
        Environment("flushleft"),
        Environment("flushright"),
        Environment("minipage", "{0.48\\linewidth}"),
        Environment("verbatim"),
        Environment("lstlisting"),
        // beamer & structure
        Environment("frame", "{\u2038}"),
        Environment("columns", body = "\\begin{column}{0.5\\textwidth}\n  \u2038\n\\end{column}"),
        Environment("block", "{\u2038}"),
        Environment("tikzpicture"),
        Environment("thebibliography", "{99}", "\\bibitem{\u2038}"),
        Environment("document"),
    )
}
