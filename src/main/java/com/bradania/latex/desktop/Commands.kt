package com.bradania.latex.desktop

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/**
 * Запуск внешней программы: код возврата и стандартный вывод.
 * stderr отбрасывается; если процесс не завершился за 10 секунд или запуск
 * не удался — `-1 to ""`.
 */
fun interface Commands {
    fun run(command: List<String>, input: String?): Pair<Int, String>

    companion object {
        val SYSTEM: Commands = Commands { command, input ->
            runCatching {
                val process = ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                // Closing stdin gives the program EOF even when there is no input.
                process.outputStream.use { if (input != null) it.write(input.toByteArray()) }
                // Stdout is read on a separate thread while waiting, so a full pipe can't
                // stall the process.
                var out = ""
                val reader = Thread {
                    out = runCatching { process.inputStream.bufferedReader().readText() }.getOrDefault("")
                }.apply { isDaemon = true; start() }
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    -1 to ""
                } else {
                    reader.join()
                    process.exitValue() to out
                }
            }.getOrDefault(-1 to "")
        }
    }
}
