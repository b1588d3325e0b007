package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Strings for one language. Missing keys come from the fallback tables, and if none has them, from
 * the key text itself.
 */
class Texts(val language: AppLanguage, private val table: Table) {

    // ── Host terminal: firewall, and when maths can't render ─────
    val hostFirewallWindows: String by text
    val hostFirewallLinux: (Int) -> String by textWith1()
    val hostMathReady: String by text
    val hostMathMissing: String by text

    val hostLocal: (String) -> String by textWith1()
    val hostLocalMissing: String by text
    val hostStart: String by text
    val hostQr: (Int) -> String by textWith1()
    val hostQrAlt: String by text
    val hostQrFallback: String by text
    val hostShowDigits: String by text
    val hostDigits: (Int) -> String by textWith1()
    val hostDevices: String by text
    val hostForget: String by text

    /**
     * Unlike form, this looks only one fallback level deep.
     */
    fun errorText(key: String): ErrorGuide.Text? =
        table.errorGuide[key] ?: table.fallback?.errorGuide?.get(key)

    fun string(key: String): String = form(key, category = null)

    /**
     * Picks the plural category's entry from an object-valued key and falls back to "other". A
     * plain string is used for every count.
     */
    fun plural(key: String, count: Int): String =
        form(key, Plurals.category(language, count).key)

    /** Whether the active language carries this key itself (not from fallback). */
    internal fun hasOwn(key: String): Boolean = key in table.strings

    /** The string behind `key`, falling back through the fallback tables, then to the key itself. */
    private fun form(key: String, category: String?): String {
        var current: Table? = table
        while (current != null) {
            // A key that is present stops the search here. A JSON null or an object without the
            // category or "other" yields the key itself; fallback tables are not consulted.
            when (val element = current.strings[key]) {
                is JsonPrimitive -> return element.contentOrNull ?: key
                is JsonObject   -> return (category?.let { element[it] } ?: element["other"])
                    ?.let { it as? JsonPrimitive }?.contentOrNull ?: key
                else -> Unit
            }
            // Only an absent key (or an array) moves on to the next table. The fallback chain must
            // not loop back on itself, or this never ends.
            current = current.fallback
        }
        return key
    }

    val coedit: String by text
    val coeditAccountWhy: String by text
    val coeditAbout: String by text
    val coeditStart: String by text
    val coeditOwnerElsewhere: String by text
    val coeditStop: String by text
    val coeditLeave: String by text
    val coeditPrivacy: String by text
    val coeditStopTitle: String by text
    val coeditLeaveTitle: String by text
    val coeditStopBody: String by text
    val coeditLeaveBody: String by text
    val coeditCopyLink: String by text
    val coeditRevoke: String by text
    val coeditNewInvite: String by text
    val coeditInvites: String by text
    val coeditInvitesFooter: String by text
    val coeditRequests: String by text
    val coeditVerified: String by text
    val coeditUnverified: String by text
    val coeditAnotherDevice: String by text
    val coeditApprove: String by text
    val coeditDecline: String by text
    val coeditMembers: String by text
    val coeditYou: String by text
    val coeditOwner: String by text
    val coeditWhere: (String, String) -> String by textWith2()
    val coeditOnline: String by text
    val coeditRemove: String by text
    val coeditRemoveTitle: (String) -> String by textWith1()
    val coeditRemoveBody: String by text
    val coeditGitOther: (String) -> String by textWith1()
    val coeditGitKeeper: String by text
    val coeditGitKeeperFooter: String by text
    val coeditNeedsPlus: String by text
    val coeditInviteGone: String by text
    val coeditNotInvite: String by text
    val coeditSynced: String by text
    val coeditSending: String by text
    val coeditConnecting: String by text
    val coeditOffline: String by text
    val coeditWaiting: String by text
    val coeditRemoved: String by text
    val coeditEnded: String by text
    val coeditGone: String by text
    val coeditTooManyProjects: String by text
    val coeditJoinHint: String by text
    val coeditOwnerIs: (String) -> String by textWith1()
    val coeditRequestJoin: String by text
    val coeditJoinFooter: String by text
    val coeditJoin: String by text
    val coeditCheck: String by text

    // ── Sync via Git ─────────────────────────────
    val gitImport: String by text
    val gitSync: String by text
    val gitAccounts: String by text
    val gitAddAccount: String by text
    val gitAccountsFooter: String by text
    val gitHost: String by text
    val gitServer: String by text
    val gitUsername: String by text
    val gitMakeToken: String by text
    val gitHubSignIn: String by text

    /**
     * fallback links tables into a chain that form walks until null, so it must end.
     */
    class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    companion object {
        /** Looks up the string keyed by the property's name. */
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { thisRef, property -> thisRef.string(property.name) }

        /** A string whose `{0}` is filled with the given argument. */
        private fun <A> textWith1(): ReadOnlyProperty<Texts, (A) -> String> =
            ReadOnlyProperty { thisRef, property ->
                { a -> thisRef.string(property.name).replace("{0}", a.toString()) }
            }

        /** A string whose `{0}` and `{1}` are filled with the given arguments. */
        private fun <A, B> textWith2(): ReadOnlyProperty<Texts, (A, B) -> String> =
            ReadOnlyProperty { thisRef, property ->
                { a, b ->
                    thisRef.string(property.name)
                        .replace("{0}", a.toString())
                        .replace("{1}", b.toString())
                }
            }
    }
}
