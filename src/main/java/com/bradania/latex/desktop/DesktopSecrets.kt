package com.bradania.latex.desktop

import com.bradania.latex.core.SecretStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Секреты: сначала системное хранилище ОС, иначе зашифрованный файл.
 * Прочитанное и записанное кэшируется в памяти, чтобы не дёргать хранилище
 * на каждое действие.
 */
class DesktopSecrets(
    private val vault: Vault?,
    private val file: Vault,
) : SecretStore {

    private val memo = ConcurrentHashMap<String, String>()

    override fun get(name: String): String? {
        // Only a null from the vault falls back to the file. An empty value counts as absent and
        // is not cached.
        memo[name]?.let { return it }
        val value = vault?.read(name) ?: file.read(name)
        return value?.takeIf { it.isNotEmpty() }?.also {
            memo[name] = it
        }
    }

    override fun put(name: String, value: String) {
        // The cache is cleared first so that a failed write leaves no stale value.
        memo.remove(name)
        val stored = if (vault != null && vault.write(name, value)) {
            // Хранилище взяло — копию из файла убираем.
            file.write(name, null)
            true
        } else {
            // Хранилища нет или оно не взяло — кладём в файл.
            file.write(name, value)
        }
        // stored is true only if some store took the value.
        if (stored) memo[name] = value
    }

    override fun remove(name: String) {
        memo.remove(name)
        // The name is cleared in both places, since put may have left it in either.
        vault?.write(name, null)
        file.write(name, null)
    }

    companion object {
        const val SERVICE = "com.bradania.latex"

        fun forThisPc(dataDir: File, os: String): SecretStore {
            val file = SealedFile(
                File(dataDir, "secrets.json"),
                if (os.contains("win") && !os.contains("darwin")) Dpapi else AesKeyFile(File(dataDir, "secrets.key")),
            )
            val vault = when {
                os.contains("win") && !os.contains("darwin") -> null // на Windows — только файл под DPAPI
                os.contains("mac") || os.contains("darwin") -> MacKeychain(Commands.SYSTEM)
                else -> SecretTool(Commands.SYSTEM)
            }
            return DesktopSecrets(vault, file)
        }

        /** Состоит ли имя только из безопасных символов. */
        internal fun plain(name: String): Boolean = name.matches(Regex("[A-Za-z0-9._@:-]+"))
    }
}
