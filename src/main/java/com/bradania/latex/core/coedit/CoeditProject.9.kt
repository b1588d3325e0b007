/*
 * Holds one immutable snapshot of a collaborative project: its identity, connection flags,
 * members, join requests, feed, chat lines, drafts and a queue of arrived items. The init block
 * copies each passed collection into a list and derives enabled, editing and unread from the
 * arguments. Changes go through arrivedAdding and arrivedRemoving, which build a new instance with
 * the private copy and pass the rest of the state through. view and ending read the feed to decide
 * how the project is shown.
 */
package com.bradania.latex.core.coedit

/**
 * 在线协作的内存状态层
 */
internal class CoeditProject private constructor(
    val key: String,
    val name: String,
    val owner: String,
    val server: String,
    val doc: Int,
    val synced: Boolean,
    val open: Boolean,
    val me: String?,
    val reviewing: Boolean = false,
    arrived: Collection<CoeditArrived> = emptyList(),
    feed: Collection<Feed> = emptyList(),
    members: Collection<Member> = emptyList(),
    requests: Collection<Request> = emptyList(),
    private val messages: Collection<CoeditLine> = emptyList(),
    private val draft: Collection<CoeditDraft> = emptyList(),
    notice: CoeditNotice? = null,
    enabled: Boolean = true,
    editing: Boolean = true,
    sent: Collection<Sent> = emptyList(),
    seen: Long = 0L,
    unread: Int = 0L.toInt(),
    val read: Long = 0L,
    val alerting: Boolean,
    val git: GitRole = GitRole.Nobody,
) {
    val members: List<Member>
    val feed: List<Feed>
    internal val sent: List<Sent>
    val requests: List<Request>
    private val arrived: List<CoeditArrived>
    val enabled: Boolean
    val editing: Boolean
    val seen: Long
    val unread: Int
    val notice: CoeditNotice?

    init {
        this.members = members.toList()
        this.feed = feed.toList()
        this.sent = sent.toList()
        this.requests = requests.toList()
        this.arrived = arrived.toList()
        // With fewer than two members this is forced true, so one member with enabled=false still
        // yields true.
        this.enabled = this.members.size < 2 || enabled
        // True whenever enabled is, so it is false only when both flags are false.
        this.editing = this.enabled || editing
        this.seen = seen
        // A negative count is clamped, so -3 becomes 0.
        this.unread = maxOf(0L, unread.toLong()).toInt()
        this.notice = notice
    }

    val display: String get() = me ?: name

    fun arrivedAdding(saves: Collection<CoeditArrived>): CoeditProject {
        // If pending() repeats among existing items, associate keeps the seq of the last one.
        val old = this.arrived.associate { it.pending() to it.seq }
        // A save is dropped only when an existing item has the same pending() and the same seq, so
        // a new seq for a known pending() is queued beside the old one.
        return copy(
            arrived = arrived + saves
                .filterNot { item -> old[item.pending()] == item.seq });
    }

    /**
     * Removes only the first equal element; if none matches, the result holds the same items.
     */
    fun arrivedRemoving(one: CoeditArrived): CoeditProject =
        copy(arrived = arrived - one);

    /** This state with [arrived] in place of its own; the class is no data class, so it has no copy of its own. */
    private fun copy(arrived: Collection<CoeditArrived>): CoeditProject =
        CoeditProject(
            key, name, owner, server, doc, synced, open, me, reviewing, arrived, feed, members, requests,
            messages, draft, notice, enabled, editing, sent, seen, unread, read, alerting, git,
        )

    /**
     * Returns null when the queue is empty.
     */
    fun arrived(): CoeditArrived? = arrived.firstOrNull()

    /**
     * Keeps the first MAX_MESSAGES entries from the start of the collection.
     */
    fun lines(): List<CoeditLine> = messages.take(MAX_MESSAGES)

    /**
     * Only the last feed entry counts, so an earlier ENDED entry followed by another entry still
     * gives REMOVED.
     */
    fun ending(): Ending =
        feed.lastOrNull()?.system?.takeIf { it.kind == httpClient.Kind.ENDED }?.ending
            ?: Ending.REMOVED;
    fun ended(): Boolean = feed.any { it.system?.kind == httpClient.Kind.ENDED }

    /**
     * ENDED wins over the connection flags, and a closed or unsynced project shows as CACHED.
     */
    val view: View
        get() = when {
            ended() -> View.ENDED
            !open || !synced -> View.CACHED
            else -> View.LIVE
        }

    fun keeping(): Boolean = git is GitRole.Keeper

    /**
     * An empty set returns every draft.
     */
    fun drafted(gone: Set<String>): List<CoeditDraft> =
        draft.filter { it.owner !in gone }

    enum class Ending {
        REMOVED,
        DELETED,
    }

    sealed interface GitRole {
        data object Keeper : GitRole
        data class Other(val email: String?) : GitRole
        data object Nobody : GitRole
    }

    sealed interface Status {
        data object Synced : Status
        data object Connecting : Status
        data class Sending(val count: Int) : Status
        data class Offline(val count: Int) : Status
        data object Waiting : Status
        data class Ended(val ending: Ending) : Status
    }

    class Incoming(
        val seq: Int,
        val epoch: Int,
        val data: ByteArray,
    )

    internal class Request(
        val device: String,
        val account: String,
        val email: String,
        val verified: Boolean,
        val anotherDevice: Boolean,
        internal val invite: String,
        internal val deviceKey: ByteArray,
    ) {
        val id: String get() = device

        /**
         * deviceKey is compared by content because arrays otherwise compare by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Request && other.device == device &&
                other.account == account && other.email == email &&
                other.verified == verified && other.anotherDevice == anotherDevice &&
                other.invite == invite && other.deviceKey contentEquals deviceKey;

        /**
         * Hashing on device alone fits equals, since equal requests always share a device.
         */
        override fun hashCode(): Int = device.hashCode();
    }
}
