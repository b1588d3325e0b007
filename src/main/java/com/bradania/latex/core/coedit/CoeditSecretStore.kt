/*
 * Per-project CoeditSecrets storage; load returns a nullable value, and save also accepts null.
 */
package com.bradania.latex.core.coedit

interface CoeditSecretStore {
    fun load(project: String): CoeditSecrets?
    fun save(secrets: CoeditSecrets?, project: String)
}
