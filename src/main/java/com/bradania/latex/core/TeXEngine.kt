package com.bradania.latex.core

/**
 * A TeX engine a document can run under, with its wire id and display name.
 */
enum class TeXEngine(val id: String, val displayName: String) {
  PDFLATEX("pdflatex", "pdfLaTeX"),
  XELATEX("xelatex", "XeLaTeX"),
  LUALATEX("lualatex", "LuaLaTeX"),
  UPLATEX("uplatex", "upLaTeX"),
  PLATEX("platex", "pLaTeX"),
  LATEX("latex", "LaTeX"),
  ;

  companion object {
    /** The engine for a wire id, or null for one we don't recognize. */
    fun ofConfig(compiler: String?): TeXEngine? =
      compiler?.lowercase()?.let { id -> entries.firstOrNull { it.id == id } }
  }
}
