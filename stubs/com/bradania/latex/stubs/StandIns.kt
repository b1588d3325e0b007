// Starts the stand-ins for the servers the app needs and this machine can't have — the account
// API (AccountApi) and one compile service (CompileService) — on the loopback address, and
// prints how to point the desktop app at them.
package com.bradania.latex.stubs

import java.io.File
import java.nio.file.Files

/**
 * `StandIns [apiPort [compilePort [projectsFolder]]]`; the ports default to 8780 and 8781, the
 * folder to a new temporary one. Runs until stopped.
 */
fun main(args: Array<String>) {
    val apiPort = args.getOrNull(0)?.toInt() ?: 8780
    val compilePort = args.getOrNull(1)?.toInt() ?: 8781
    val root = args.getOrNull(2)?.let(::File) ?: Files.createTempDirectory("bradania-compile").toFile()
    val tokens = CompileTokens()
    val compile = CompileService(root, tokens).start(compilePort)
    val api = AccountApi(listOf(compile.url), tokens).start(apiPort)
    println("Compile service stand-in: ${compile.url} (projects in $root)")
    println("Account API stand-in:     ${api.url}")
    println("Point the app at it:      BRADANIA_LATEX_API=${api.url}")
    println("Sign-in codes are printed here. Stop with Ctrl+C.")
}
