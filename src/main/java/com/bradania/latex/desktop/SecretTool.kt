package com.bradania.latex.desktop

/**
 * A vault kept by the Secret Service (libsecret), reached through `secret-tool`.
 * The value is handed to the command separately, never as one of its arguments.
 */
class SecretTool(
    private val commands: Commands,
    private val tool: String = "secret-tool",
) : Vault {
    /**
     * lookup, clear and store all use this same attribute list.
     */
    private fun attributes(name: String) = listOf("service", "com.bradania.latex", "account", name)

    override fun read(name: String): String? {
        // Names failing DesktopSecrets.plain are never passed to the tool.
        if (!DesktopSecrets.plain(name)) return null
        val (exit, out) = commands.run(listOf(tool, "lookup") + attributes(name), null)
        // A non-zero exit or empty output counts as absent.
        return out.trimEnd('\n').ifEmpty { null }.takeIf { exit == 0 }
    }

    override fun write(
        name: String,
        value: String?,
    ): Boolean {
        if (!DesktopSecrets.plain(name)) return false
        if (value == null) {
            // Clearing a key that is already absent is already the state asked for.
            commands.run(listOf(tool, "clear") + attributes(name), null)
            // The exit code of clear is ignored; success means the name now reads as absent.
            return read(name) == null
        }

        val exit =
            commands
                .run(
                    listOf(tool, "store", "--label=Bradania for LaTeX: $name") + attributes(name),
                    value,
                )
                .first
        // A store only counts when the value reads back unchanged.
        return exit == 0 && read(name) == value
    }
}
