package com.bradania.latex.ui

/** A licence to show to a user, with its full text. */
class Licence(val name: String, val text: String) {

    companion object {

        /**
         * Every file the licence spans, joined into one text, the parts separated by a rule.
         *
         * Returns null if any file is missing or unreadable, so partial text is never passed off
         * as whole.
         */
        fun of(name: String, files: List<String>, read: (String) -> String?): Licence? {
            // map is inline, so this return leaves of itself, and reading stops at the first
            // missing file.
            val parts = files.map { read(it) ?: return null }
            val rule = "—".repeat(40)
            // A single file comes back as its own text, with no rule added.
            return Licence(name, parts.joinToString("\n\n$rule\n\n"))
        }

        /** Reads files the build placed on the classpath. */
        fun classPath(path: String): String? =
            (Licence::class.java.classLoader ?: ClassLoader.getSystemClassLoader())
                .getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
    }
}
