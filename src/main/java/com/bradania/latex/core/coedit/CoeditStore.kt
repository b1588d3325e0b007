package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.wireJson
import com.bradania.latex.core.writeWhole

import java.io.File
import java.io.FileOutputStream

/**
 * On-disk store for one device's view of one shared project. The folder name is the
 * project id: `<root>/<project>/` holding a `state.json`, a `docs/` folder of one
 * `.am` file per document, and an `outbox/` of framed change batches.
 *
 * One store belongs to one project and is not internally synchronised.
 */
class CoeditStore(root: File, project: String) {
  val dir = File(root, project)

  private val docs: File get() = File(dir, "docs")
  private val outboxDir: File get() = File(dir, "outbox")
  private val stateFile: File get() = File(dir, "state.json")

  /**
   * Null when the state file is missing, unreadable or unparsable, or when its version is not 1.
   */
  fun loadState(): CoeditState? = runCatching {
    wireJson.decodeFromString(CoeditState.serializer(), stateFile.readText())
  }.getOrNull()?.takeIf { it.v == 1 }

  fun save(state: CoeditState) {
    dir.mkdirs()
    writeWhole(stateFile, wireJson.encodeToString(CoeditState.serializer(), state).toByteArray())
  }

  /** Every document on disk, by its id. */
  fun loadDocuments(): Map<String, ByteArray> =
    (docs.list() ?: emptyArray())
      .filter { it.endsWith(".am") }
      .mapNotNull { name ->
        val id = name.dropLast(3)
        // Names that do not decode as a document id are skipped, so stray files in the folder
        // never surface as documents.
        if (CoeditID.bytes(id) == null) null
        else runCatching { File(docs, name).readBytes() }.getOrNull()?.let { id to it }
      }
      .toMap()

  fun append(data: ByteArray, doc: ByteArray) {
    docs.mkdirs()
    // The file is named by the Base64URL form of the id bytes, which is the form loadDocuments
    // decodes back.
    val file = docFile(Base64URL.encode(doc))
    // The first batch creates the file whole; later batches are appended raw after it.
    if (!file.exists()) {
      writeWhole(file, data)
    } else FileOutputStream(file, true).use { it.write(data) }
  }

  /** Write every document and delete any file that is not among them. */
  fun replaceDocuments(saved: Map<String, ByteArray>) {
    docs.mkdirs()
    // Every file is written before any is deleted, so an interrupted call leaves extra files
    // rather than missing ones.
    saved.forEach { (id, bytes) -> writeWhole(docFile(id), bytes) }
    (docs.list() ?: emptyArray()).forEach { name ->
      if (name.dropLast(3) !in saved) File(docs, name).delete()
    }
  }

  /** Total size of the document files on disk. */
  val documentBytes: Long
    get() = (docs.listFiles() ?: emptyArray()).sumOf { it.length() }

  private fun docFile(id: String) = File(docs, "$id.am")

  // -- outbox: framed change batches queued in order -----

  class Outgoing(val name: String, val frame: ByteArray)

  /** The names sort in arrival order (twelve zero-padded digits), so replay is FIFO. */
  fun outbox(): List<Outgoing> =
    outboxNames().mapNotNull { name ->
      runCatching { File(outboxDir, name).readBytes() }.getOrNull()?.let { Outgoing(name, it) }
    }

  private fun outboxNames(): List<String> =
    (outboxDir.list() ?: emptyArray()).filter { it.endsWith(".frame") }.sorted()

  fun enqueue(frame: CoeditFrame): String {
    outboxDir.mkdirs()
    // With no frames yet this starts at 0, so the first name is 000000000001.frame; after
    // 000000000007.frame comes 000000000008.frame.
    val last = outboxNames().lastOrNull()?.dropLast(6)?.toIntOrNull() ?: 0
    // Zero-padding to twelve digits makes name order match numeric order.
    val name = (last + 1).toString().padStart(12, '0') + ".frame"
    writeWhole(File(outboxDir, name), frame.encoded())
    return name
  }

  fun dequeue(name: String) {
    // Deleting a name that is already gone does nothing.
    File(outboxDir, name).delete()
  }

  /** Erase the whole project folder. */
  fun delete() {
    dir.deleteRecursively()
  }

  companion object {
    /** Project ids that have been stored: valid names with a state file. */
    fun projects(root: File): List<String> =
      root.list().orEmpty()
        .filter { CoeditID.isValid(it) && File(root, "$it/state.json").exists() }
        .sorted()
  }
}
