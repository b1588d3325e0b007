package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitBackend
import com.bradania.latex.core.JGitBackend
import com.bradania.latex.core.SecretStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Git accounts: the list is kept in prefs, each account's token in the secret store.
 */
class GitAccountsModel(private val prefs: Prefs, private val secrets: SecretStore) {

	/** The Git backend shared by every accounts model. */
	companion object {
		/**
		 * Created on first use, then shared by all instances.
		 */
		val backend: GitBackend by lazy { JGitBackend() }
	}

	var accounts by mutableStateOf(GitAccount.decode(prefs.string("git.accounts")))
		private set

	/** Stores the token and replaces any account with the same id. */
	fun save(account: GitAccount, token: String) {
		// The token is stored before the list changes, so a saved account normally has a token.
		secrets.put(account.secretName, token)
		// A replaced account moves to the end of the list.
		store(accounts.filterNot { it.id == account.id } + account)
	}

	fun remove(account: GitAccount) {
		// An unknown account still rewrites the list, unchanged.
		secrets.remove(account.secretName)
		store(accounts.filterNot { it.id == account.id })
	}

	private fun store(updated: List<GitAccount>) {
		accounts = updated
		prefs.putString("git.accounts", GitAccount.encode(updated))
	}

	/** The account's credentials, or null when no token is stored for it. */
	suspend fun auth(account: GitAccount): GitAuth? =
		withContext(Dispatchers.IO) { secrets.get(account.secretName)?.let(account::auth) }

	fun accountsFor(server: String): List<GitAccount> {
		// Only the query is lowercased; stored servers match only if already lowercase.
		val host = server.lowercase()
		return accounts.filter { it.server == host }
	}
}
