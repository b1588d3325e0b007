/*
 * Saves and restores each project's CoeditSecrets as a JSON string in a SecretStore, using
 * wireJson both ways so that load can read what save wrote.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.wireJson

/** [CoeditSecretStore] backed by a [SecretStore]. Entries live under
 * `coedit.<project>`; unreadable entries load as null. */
public class SecretCoeditSecrets(private val store: SecretStore) : CoeditSecretStore {
    private fun name(project: String): String = "coedit.$project"

    override fun load(project: String): CoeditSecrets? {
        val blob = store.get(name(project)) ?: return null
        // Any exception thrown while decoding the blob is swallowed here.
        return runCatching { wireJson.decodeFromString(CoeditSecrets.serializer(), blob) }.getOrNull()
    }

    override fun save(secrets: CoeditSecrets?, project: String) {
        // Saving null deletes the entry, so a later load for this project returns null.
        if (secrets == null) store.remove(name(project))
        else store.put(name(project), wireJson.encodeToString(CoeditSecrets.serializer(), secrets))
    }
}
