/*
 * Suspending relay contract keyed by project: project setup and state, invites, join approval or
 * decline, member removal, epoch rotation, checkpoints, numbered frames, named blobs, and a socket
 * that delivers events through a callback.
 */
package com.bradania.latex.core.coedit

import java.time.Instant

interface CoeditRelay {
    suspend fun create(project: String, device: String)
    suspend fun state(project: String, device: String): RelayState
    suspend fun deleteProject(project: String)
    suspend fun putInvite(project: String, invite: String, meta: String, expiresAt: Instant)
    suspend fun deleteInvite(project: String, invite: String)
    suspend fun invite(project: String, invite: String): String
    suspend fun join(project: String, invite: String, device: String, request: String)
    suspend fun approve(project: String, device: String, account: String, deviceKey: String, cert: String, envelope: CoeditEnvelope)
    suspend fun decline(project: String, device: String)
    suspend fun remove(project: String, account: String)
    suspend fun leave(project: String)
    /**
     * Sends one envelope per String key together with the epoch number.
     */
    suspend fun rotate(project: String, epoch: Int, envelopes: Map<String, CoeditEnvelope>)
    suspend fun putCheckpoint(project: String, seq: Int, epoch: Int, data: ByteArray)
    /**
     * Nullable result: callers must handle a project that has no checkpoint stored.
     */
    suspend fun checkpoint(project: String): Checkpoint?
    suspend fun postFrame(project: String, device: String, epoch: Int, data: ByteArray): Int
    suspend fun frame(project: String, seq: Int): ByteArray?
    suspend fun putBlob(project: String, name: String, data: ByteArray)
    suspend fun blob(project: String, name: String): ByteArray?
    suspend fun blobs(project: String): List<String>
    suspend fun deleteBlob(project: String, name: String)
    suspend fun socket(project: String, device: String, after: Int, events: (RelaySocketEvent) -> Unit): RelaySocket

    /**
     * Plain class, not a data class, so equals compares references and the ByteArray contents are
     * never compared.
     */
    class Checkpoint(val seq: Int, val epoch: Int, val data: ByteArray)
}
