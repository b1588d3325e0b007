package com.bradania.latex.core

/**
 * The built-in sample paper: choose the copy in the user's language, falling back to English,
 * then to the baked-in copy — so opening never fails and never shows a half-translated paper.
 */
object SamplePaper {
    /**
     * folder is null only for BUILT_IN, which is not read from any folder.
     */
    class Sample(val folder: String?, val files: Map<String, ByteArray>)

    const val ROOT = "sample-paper"
    const val MAIN = "main.tex"
    private const val METHOD = "sections/method.tex"
    private const val BIB = "refs.bib"

    /**
     * All of these must read for a language's copy to be used.
     */
    val FILES = listOf(MAIN, METHOD, BIB)
    val FALLBACK = AppLanguage.EN.id

    /** The folder holding a language's copy. Scripts whose copy isn't verified yet are shown
     *  in English. */
    fun folder(language: AppLanguage): String =
        if (language == AppLanguage.KN || language == AppLanguage.TE) AppLanguage.EN.id
        else language.id

    /**
     * The first of the language's copy and English that reads completely. [read] returns a
     * file's bytes, or null or throws when it can't; each file is read once per copy.
     */
    fun load(language: AppLanguage, read: (path: String) -> ByteArray?): Sample {
        // distinct() keeps English from being read twice when it is already the chosen folder.
        for (lang in listOf(folder(language), FALLBACK).distinct()) {
            // A read that throws counts as missing, so it only skips this copy.
            val files = FILES.associateWith { runCatching { read("$ROOT/$lang/$it") }.getOrNull() }
            if (files.values.any { it == null }) continue
            val main = files[MAIN]
            // An empty main.tex counts as unreadable and falls through to the next copy.
            if (main == null || main.isEmpty()) continue
            // The !! cannot throw: any null file already skipped this copy.
            return Sample(lang, files.mapValues { it.value!! })
        }
        return BUILT_IN
    }

    /** Reads resources from a class loader under [prefix]; a missing one reads as null. */
    fun classpath(loader: ClassLoader, prefix: String = "") = { path: String ->
        loader.getResourceAsStream(prefix + path)?.use { it.readBytes() }
    }

    /** The English copy baked into the binary, used when no language's copy reads completely. */
    val BUILT_IN_MAIN = """\documentclass{article}
\usepackage{amsmath}
\usepackage{hyperref}
\title{A Sample Paper}
\author{Bradania for LaTeX}
\begin{document}
\maketitle

\section{Introduction}
Edit this text and press Compile. Tap the PDF to jump back to the line that made it.

\input{sections/method}

\section{Results}
The energy is ${'$'}E = mc^2${'$'}, and
\begin{equation}
  \int_0^1 x^2 \, dx = \frac{1}{3}.
\end{equation}
See~\cite{knuth1984}.

\bibliographystyle{plain}
\bibliography{refs}
\end{document}

"""

    val BUILT_IN_METHOD = """\section{Method}
This section lives in its own file, \texttt{sections/method.tex}.

"""

    val BUILT_IN_BIB = """@book{knuth1984,
  author    = {Donald E. Knuth},
  title     = {The {\TeX}book},
  publisher = {Addison-Wesley},
  year      = {1984}
}

"""

    /**
     * Used only when neither the chosen language nor English reads completely.
     */
    val BUILT_IN = Sample(
        folder = null,
        files = mapOf(
            MAIN to BUILT_IN_MAIN,
            METHOD to BUILT_IN_METHOD,
            BIB to BUILT_IN_BIB,
        ).mapValues { it.value.toByteArray() },
    )
}
