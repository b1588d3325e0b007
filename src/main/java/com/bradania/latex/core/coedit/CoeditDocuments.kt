/*
 * Holds a project's collaborative state in two places: one Automerge tree document with the files
 * map, the main path, the git keeper and the people map, and a map of text documents keyed by
 * encoded id. Each mutator opens a transaction, commits it, and returns a CoeditFrame.Entry
 * holding only the changes made since the heads it captured first, ready to send to peers. apply
 * merges incoming entries and reports what changed. Readers go through private helpers that turn
 * missing keys, wrong value types or library exceptions into null or empty results. File and
 * person mutators throw CoeditCryptoError unless the tree already has the "files" and "people"
 * maps that create() writes.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import org.automerge.AmValue
import org.automerge.Document
import org.automerge.ObjectId
import org.automerge.ObjectType
import org.automerge.Transaction

/**
 * The per-project Automerge documents: the tree document under the fixed all-zero id, plus one
 * text document per tracked text file keyed by its id.
 */
class CoeditDocuments private constructor(
  private val tree: Document,
  private val texts: MutableMap<String, Document>,
) {
  /**
   * A file is either text, whose content lives in its own text document, or a blob, described only
   * by metadata in its tree entry.
   */
  sealed interface Kind {
    data object Text : Kind
    data class Blob(val blob: CoeditDocuments.Blob) : Kind
  }

  data class Blob(
    val name: String,
    val sha256: String,
    val size: Int,
    val epoch: Int,
  )

  /**
   * id is the key in the tree's files map and, for text files, also the key of the matching text
   * document.
   */
  data class File(
    val id: String,
    val path: String,
    val kind: Kind,
  )

  /** What a merge changed: whether the tree changed and which text documents changed. */
  data class Applied(
    val tree: Boolean = false,
    val texts: Set<String> = emptySet(),
  ) {
    /**
     * Combines the results of several merges: the tree flags are ORed and the text id sets are
     * joined, so {a} + {b} gives {a, b}.
     */
    operator fun plus(other: Applied): Applied =
      Applied(tree = tree || other.tree, texts = texts + other.texts)
  }

  /** Saved bytes keyed by document id: the tree plus each text whose id is valid. */
  fun saved(): Map<String, ByteArray> = buildMap {
    put(TREE, tree.save())
    // A text document whose key does not parse as an id is skipped, so it does not survive a save
    // and load.
    for ((id, doc) in texts) if (CoeditID.bytes(id) != null) put(id, doc.save())
  }

  val files: List<File> get() {
    // An entry that lacks a path, a kind or any blob field, or that has an unknown kind, is left
    // out rather than failing the whole list.
    val fileMap = obj(tree, ObjectId.ROOT, "files") ?: return emptyList()
    return keys(tree, fileMap).mapNotNull { id ->
      val entry = obj(tree, fileMap, id) ?: return@mapNotNull null
      val path = string(tree, entry, "path") ?: return@mapNotNull null
      when (string(tree, entry, "kind")) {
        "text" -> File(id, path, Kind.Text)
        "blob" -> {
          val name = string(tree, entry, "blob") ?: return@mapNotNull null
          val sha = string(tree, entry, "sha256") ?: return@mapNotNull null
          // A number may be stored as a signed or an unsigned integer; int() accepts both and
          // converts it to Int.
          val size = int(tree, entry, "size") ?: return@mapNotNull null
          val epoch = int(tree, entry, "epoch") ?: return@mapNotNull null
          File(id, path, Kind.Blob(Blob(name, sha, size, epoch)))
        }
        else -> null
      }
    }
  }

  /**
   * Returns null when the id is unknown, when the document has no text object, or when the library
   * throws.
   */
  fun text(id: String): String? = runCatching {
    val doc = texts[id] ?: return null
    val text = obj(doc, ObjectId.ROOT, "text") ?: return null
    doc.text(text).orElse(null)
  }.getOrNull()

  val main: String? get() = string(tree, ObjectId.ROOT, "main")
  val gitKeeper: String? get() = string(tree, ObjectId.ROOT, "gitKeeper")

  /** The internal people book mapping device keys to emails. */
  val people: Map<String, String> get() {
    val people = obj(tree, ObjectId.ROOT, "people") ?: return emptyMap()
    return keys(tree, people).mapNotNull { device ->
      val person = obj(tree, people, device) ?: return@mapNotNull null
      device to (string(tree, person, "email") ?: return@mapNotNull null)
    }.toMap()
  }

  /** Create a text document holding [text] and bind it to [path]; returns the tree and body entries to send. */
  fun addText(path: String, text: String): List<CoeditFrame.Entry> {
    // The text document is stored locally before its tree entry is written. The returned list
    // holds the tree change first and the whole saved body second.
    val id = CoeditID.make()
    val doc = Document()
    doc.startTransaction().use { tx ->
      tx.set(ObjectId.ROOT, "format", 1)
      val obj = tx.set(ObjectId.ROOT, "text", ObjectType.TEXT)
      // Empty input skips the splice and leaves an empty text object.
      if (text.isNotEmpty()) tx.spliceText(obj, 0, 0, text)
      tx.commit()
    }
    texts[id] = doc
    val entry = treeChange { tx, files ->
      val e = tx.set(files, id, ObjectType.MAP)
      tx.set(e, "path", path)
      tx.set(e, "kind", "text")
    }
    return listOf(entry, CoeditFrame.Entry(CoeditID.bytes(id)!!, doc.save()))
  }

  /** Replace the document's text with [text] as splices; null when unchanged. */
  fun setText(id: String, text: String): CoeditFrame.Entry? {
    // Unlike text(), a missing document, text object or text value throws instead of returning
    // null.
    val doc = texts[id] ?: throw CoeditCryptoError()
    val obj = obj(doc, ObjectId.ROOT, "text") ?: throw CoeditCryptoError()
    val old = doc.text(obj).orElse(null) ?: throw CoeditCryptoError()
    val splices = TextSplices.diff(old, text)
    if (splices.isEmpty()) return null
    val heads = doc.heads
    doc.startTransaction().use { tx ->
      for (s in splices.asReversed()) tx.spliceText(obj, s.start.toLong(), s.delete.toLong(), s.insert)
      tx.commit()
    }
    // Only the changes made after the heads captured before the transaction are encoded, not the
    // whole document.
    return CoeditFrame.Entry(CoeditID.bytes(id)!!, doc.encodeChangesSince(heads))
  }

  /**
   * Passing an existing id replaces that entry with a fresh map; null makes a new id.
   */
  fun putBlob(path: String, blob: Blob, id: String? = null): CoeditFrame.Entry =
    treeChange { tx, files ->
      val e = tx.set(files, id ?: CoeditID.make(), ObjectType.MAP)
      tx.set(e, "path", path)
      tx.set(e, "kind", "blob")
      tx.set(e, "blob", blob.name)
      tx.set(e, "sha256", blob.sha256)
      tx.set(e, "size", blob.size)
      tx.set(e, "epoch", blob.epoch)
    }

  /**
   * Only the path field changes, so the id and kind stay and a text file keeps its document.
   */
  fun rename(id: String, path: String): CoeditFrame.Entry {
    val files = obj(tree, ObjectId.ROOT, "files") ?: throw CoeditCryptoError()
    val e = obj(tree, files, id) ?: throw CoeditCryptoError()
    return change(tree) { tx -> tx.set(e, "path", path) }
  }

  /**
   * The text document stays in memory until dropUnused runs.
   */
  fun remove(id: String): CoeditFrame.Entry = treeChange { tx, files -> tx.delete(files, id) }

  fun setMain(path: String?): CoeditFrame.Entry = setRoot("main", path)

  fun setGitKeeper(device: String?): CoeditFrame.Entry = setRoot("gitKeeper", device)

  /** Record a people-book identity. */
  fun setPerson(device: String, email: String): CoeditFrame.Entry {
    val people = obj(tree, ObjectId.ROOT, "people") ?: throw CoeditCryptoError()
    return change(tree) { tx ->
      val e = tx.set(people, device, ObjectType.MAP)
      tx.set(e, "email", email)
    }
  }

  /**
   * Whether anything changed is judged by comparing heads before and after, so changes that are
   * already known report nothing.
   */
  fun apply(entry: CoeditFrame.Entry): Applied = if (entry.doc.contentEquals(treeID)) {
    val before = tree.heads
    tree.applyEncodedChanges(entry.data)
    Applied(tree = !tree.heads.contentEquals(before))
  } else {
    val id = Base64URL.encode(entry.doc)
    // An entry for an unknown id starts a new empty document, so a body can be merged before or
    // after the tree entry that names it.
    val doc = texts[id] ?: Document()
    val before = doc.heads
    doc.applyEncodedChanges(entry.data)
    texts[id] = doc
    Applied(texts = if (doc.heads.contentEquals(before)) emptySet() else setOf(id))
  }

  /** Drop documents no live tree entry references, freeing their owned native state. */
  fun dropUnused(): List<String> {
    // This uses the files getter, so a text document whose tree entry is malformed also counts as
    // unused.
    val used = files.map { it.id }.toSet()
    val unused = texts.keys.filter { it !in used }
    // free releases the document's native state, so a removed document must not be used
    // afterwards.
    for (id in unused) texts.remove(id)?.free()
    return unused
  }

  private fun treeChange(body: (Transaction, ObjectId) -> Unit): CoeditFrame.Entry {
    val files = obj(tree, ObjectId.ROOT, "files") ?: throw CoeditCryptoError()
    return change(tree) { tx -> body(tx, files) }
  }

  /**
   * A null value deletes the key, after which main or gitKeeper reads back as null.
   */
  private fun setRoot(key: String, value: String?): CoeditFrame.Entry =
    change(tree) { tx ->
      if (value != null) tx.set(ObjectId.ROOT, key, value) else tx.delete(ObjectId.ROOT, key)
    }

  /** Commit the closure's changes and return only them as an entry under the tree id. */
  private fun change(doc: Document, body: (Transaction) -> Unit): CoeditFrame.Entry {
    val heads = doc.heads
    doc.startTransaction().use { tx ->
      body(tx)
      tx.commit()
    }
    // The entry is labelled with the tree id whatever document was passed in.
    return CoeditFrame.Entry(treeID, doc.encodeChangesSince(heads))
  }

  private fun value(doc: Document, obj: ObjectId, key: String): AmValue? =
    runCatching { doc.get(obj, key).orElse(null) }.getOrNull()

  /**
   * Only container values yield an id; scalars and missing keys give null.
   */
  private fun obj(doc: Document, parent: ObjectId, key: String): ObjectId? = when (val v = value(doc, parent, key)) {
    is AmValue.Map -> v.id
    is AmValue.List -> v.id
    is AmValue.Text -> v.id
    else -> null
  }

  private fun keys(doc: Document, obj: ObjectId): List<String> =
    runCatching { doc.keys(obj).orElse(null) }.getOrNull()?.toList() ?: emptyList()

  private fun string(doc: Document, obj: ObjectId, key: String): String? =
    (value(doc, obj, key) as? AmValue.Str)?.value

  private fun int(doc: Document, obj: ObjectId, key: String): Int? = when (val v = value(doc, obj, key)) {
    is AmValue.Int -> v.value.toInt()
    is AmValue.UInt -> v.value.toInt()
    else -> null
  }

  companion object {
    /** The tree document's fixed all-zero id. */
    val treeID: ByteArray = ByteArray(16)

    /** The tree document's fixed id, encoded. */
    val TREE: String = Base64URL.encode(treeID)

    /**
     * The tree here has no files or people maps, so readers return empty results and the file and
     * person mutators throw until merged changes add those maps.
     */
    fun empty(): CoeditDocuments = CoeditDocuments(Document(), mutableMapOf())

    fun create(): CoeditDocuments {
      val tree = Document()
      tree.startTransaction().use { tx ->
        tx.set(ObjectId.ROOT, "format", 1)
        tx.set(ObjectId.ROOT, "files", ObjectType.MAP)
        tx.set(ObjectId.ROOT, "people", ObjectType.MAP)
        tx.commit()
      }
      return CoeditDocuments(tree, mutableMapOf())
    }

    fun load(saved: Map<String, ByteArray>): CoeditDocuments {
      val treeData = saved[TREE] ?: throw CoeditCryptoError()
      // Every key other than the tree's is loaded as a text document, without checking that it
      // parses as an id.
      val texts = saved.filterKeys { it != TREE }
        .mapValues { Document.load(it.value) }
        .toMutableMap()
      return CoeditDocuments(Document.load(treeData), texts)
    }
  }
}
