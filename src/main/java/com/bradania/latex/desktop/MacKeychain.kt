package com.bradania.latex.desktop

/**
 * The macOS Keychain, reached through the system `security` tool.
 */
class MacKeychain(
    private val commands: Commands,
    private val tool: String = "/usr/bin/security",
) : Vault {

    override fun read(name: String): String? {
        // A name that fails DesktopSecrets.plain is never passed to `security`: reading it gives
        // null and writing it gives false.
        if (!DesktopSecrets.plain(name)) return null
        val (code, out) = commands.run(
            listOf(tool, "find-generic-password", "-s", SERVICE, "-a", name, "-w"), null)
        // `security` prints the stored value plus a newline, and fails when
        // nothing is stored. An empty answer is no secret, not an empty secret.
        val value = out.trimEnd('\n')
        return if (code == 0 && value.isNotEmpty()) value else null
    }

    override fun write(name: String, value: String?): Boolean {
        if (!DesktopSecrets.plain(name)) return false
        if (value == null) {
            val (code, _) = commands.run(
                listOf(tool, "delete-generic-password", "-s", SERVICE, "-a", name), null)
            // "Not found" is the state this call was made to produce.
            return code == 0 || read(name) == null
        }
        // The value goes in as hex on standard input, so it never shows up in
        // the process list, and hex cannot break the command line.
        val hex = value.toByteArray().joinToString("") { "%02x".format(it) }
        commands.run(
            listOf(tool, "-i"), // the rest of the line comes from stdin, not argv
            "add-generic-password -U -s $SERVICE -a $name -X $hex\n",
        )
        // The exit code of the add is ignored. The write counts as done only when reading the
        // entry back returns the same value.
        return read(name) == value
    }

    private companion object {
        /**
         * Every entry is stored and looked up under this service. Entries stored under any other
         * service are not found.
         */
        const val SERVICE = "com.bradania.latex"
    }
}
