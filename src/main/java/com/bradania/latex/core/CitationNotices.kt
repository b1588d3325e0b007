package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The notice bookkeeping the editor carries for a paper family.
 *
 * A notice is keyed by its [PaperRef] and its [Paper.Notice.Kind].
 */
object CitationNotices {
    /** The id a notice answers to: the paper and the slot, joined by `#`. */
    fun id(ref: PaperRef, kind: Paper.Notice.Kind): String = "$ref#${kind.wire}"

    /** The wire string a [kind] is stored under. */
    val Paper.Notice.Kind.wire: String get() = name.lowercase()

    /** A notice raised but not yet dismissed. */
    data class Alert(
        val ref: PaperRef,
        val kind: Paper.Notice.Kind,
        val key: String,
        val at: Instant,
        val shown: Boolean = false,
    ) {
        val id: String get() = id(ref, kind)
    }

    /** Everything the editor has already looked at, namespaced by edition. */
    data class ProjectState(
        /** Editions already looked at — a notice in an edition seen for the first time raises no alert. */
        val editions: List<String> = emptyList(),
        /** Ids we have already taught ([id]) — so the first look at a finding teaches, the rest do not. */
        val told: List<String> = emptyList(),
        /** Alerts still showing. */
        val alerts: List<Alert> = emptyList(),
    ) {
        fun encode(): String = toJson().toString()

        /**
         * sortedMapOf fixes the key order, so the same state always encodes to the same text.
         */
        fun toJson(): JsonObject = JsonObject(
            sortedMapOf<String, JsonElement>(
                "editions" to JsonArray(editions.map { JsonPrimitive(it) }),
                "told" to JsonArray(told.map { JsonPrimitive(it) }),
                "alerts" to JsonArray(
                    alerts.map { a ->
                        JsonObject(
                            sortedMapOf(
                                "ref" to JsonPrimitive(a.ref.toString()),
                                "kind" to JsonPrimitive(a.kind.wire),
                                "key" to JsonPrimitive(a.key),
                                "at" to JsonPrimitive(a.at.truncatedTo(ChronoUnit.SECONDS).toString()),
                                "shown" to JsonPrimitive(a.shown),
                            ),
                        )
                    },
                ),
            ),
        )

        companion object {
            fun of(o: JsonObject): ProjectState {
                // getValue throws when a key is absent; decode turns any such failure into null.
                val editions = o.getValue("editions").jsonArray.map { it.jsonPrimitive.content }
                val told = o.getValue("told").jsonArray.map { it.jsonPrimitive.content }
                val alerts = o.getValue("alerts").jsonArray.map { e ->
                    val a = e.jsonObject
                    // A ref that does not parse is refused, not guessed at.
                    val ref = a.string("ref")?.let { PaperRef.parse(it) } ?: error("not a paper ref")
                    // An unknown or missing kind makes first() throw; decode catches this and
                    // drops the whole state.
                    val kind = Paper.Notice.Kind.entries.first { it.wire == a.string("kind") }
                    Alert(
                        ref = ref,
                        kind = kind,
                        key = a.string("key") ?: error("no key"),
                        at = instantOf(a.string("at")) ?: error("no time"),
                        shown = a["shown"]?.jsonPrimitive?.boolean ?: false,
                    )
                }
                return ProjectState(editions, told, alerts)
            }

            // Any error thrown by of is caught here, so callers get null instead of a partial
            // state.
            fun decode(text: String): ProjectState? = jsonObjectOf(text)?.let {
                // A state that cannot be read is dropped whole rather than mis-read.
                runCatching { of(it) }.getOrNull()
            }
        }
    }

    /**
     * What [noticed] means for what we have already looked at: teach the findings we have not,
     * recall the alerts that look resolved. [editions] is every edition the family holds still, so
     * the state can be namespaced.
     */
    fun looked(
        state: ProjectState?,
        noticed: List<Citations.Noticed>,
        editions: List<String>,
        now: Instant,
    ): ProjectState {
        // A null state is treated as empty: no editions, nothing told, no alerts.
        val was = state ?: ProjectState()
        val told = was.told.toHashSet()
        val present = editions.toSet()
        // Ids of the notices raised in this pass; an alert whose id is absent here counts as
        // resolved.
        val current = noticed.mapTo(HashSet()) { id(it.paper.ref, it.notice.kind) }
        // Alerts of an edition no longer present stay; the rest recall once their notice is gone.
        val alerts = was.alerts.filterTo(ArrayList()) { a ->
            !(a.ref.edition in present && a.id !in current)
        }
        for (n in noticed) {
            val ref = n.paper.ref
            // add() is true only the first time an id is seen, so each finding is taught once; an
            // alert is raised only if its edition was in the previous state, so a newly seen
            // edition is taught silently.
            if (told.add(id(ref, n.notice.kind)) && n.paper.edition in was.editions) {
                // Truncated to seconds like toJson, so an alert survives an encode and decode
                // round trip unchanged.
                alerts.add(Alert(ref, n.notice.kind, n.key, now.truncatedTo(ChronoUnit.SECONDS)))
            }
        }
        // Editions merge old and present ones; alerts keep their order, with new ones appended.
        return ProjectState(
            (was.editions + present).distinct().sortedWith { a, b -> swiftOrder(a, b) },
            (told).sortedWith { a, b -> swiftOrder(a, b) },
            alerts,
        )
    }

    /** What dismissing [ids] means for the state. */
    fun seen(state: ProjectState?, ids: List<String>): ProjectState {
        val was = state ?: ProjectState()
        // Dismissed ids are also marked told, so those findings never teach or alert again.
        val shown = ids.toSet()
        return was.copy(
            told = (was.told + shown).distinct().sortedWith { a, b -> swiftOrder(a, b) },
            alerts = was.alerts.filterNot { it.id in shown },
        )
    }

    /** The id of every notice in [findings]; findings without a notice or a ref are skipped. */
    fun ids(findings: List<Citations.Finding>): List<String> = findings.mapNotNull { f ->
        val n = f.kind.notice
        val ref = f.ref
        if (n != null && ref != null) id(ref, n) else null
    }

    /** By finding kind, newest first within a kind, then by name and id. */
    fun ordered(alerts: List<Pair<String, Alert>>): List<Pair<String, Alert>> =
        alerts.sortedWith(
            compareBy<Pair<String, Alert>> { (_, a) ->
                Citations.Finding.Kind.of(a.kind).ordinal
            }.thenByDescending { it.second.at }
                .then { a, b ->
                    swiftOrder(a.first, b.first).takeIf { it != 0 } ?: swiftOrder(a.second.id, b.second.id)
                },
        )
}
