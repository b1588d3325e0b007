package com.bradania.latex.core

/** A `user.name`/`user.email` pair. */
data class GitSignature(val name: String, val email: String) {
    /**
     * Being a data class, it compares equal to any signature with the same name and email.
     */
    companion object {
        /** The identity used when none is configured. */
        val FALLBACK = GitSignature("Example Editor", "noreply@editor.example")
    }
}
