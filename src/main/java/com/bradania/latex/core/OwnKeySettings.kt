/*
 * Keeps the user's own-key AI settings: engine, chosen provider, per-provider model and typed URL,
 * per-host consent and accepted terms go into a SettingsStore under "latex.ai." keys, while API
 * keys go into a SecretStore. endpoint() pulls these together into an OwnKeyEndpoint, returning
 * null whenever a required part is missing.
 */
package com.bradania.latex.core

class OwnKeySettings(private val store: SettingsStore, val secrets: SecretStore) {
    var engine: AIEngine
        get() = AIEngine.of(store.string(ENGINE_KEY))
        set(value) = store.putString(ENGINE_KEY, value.wire)

    var providerId: String?
        get() = store.string(PROVIDER_KEY)
        set(value) {
            store.putString(PROVIDER_KEY, value)
        }

    fun provider(providers: List<OwnKeyProvider>): OwnKeyProvider? {
        val id = providerId
        // Null when no id is stored or no listed provider carries that id.
        return id?.let { providers.firstOrNull { it.id == id } }
    }

    fun model(provider: OwnKeyProvider): String {
        val stored = store.string(modelKey(provider.id))
        return if (!stored.isNullOrEmpty()) {
            // A stored name listed in retiredModels is swapped for its mapped name. With nothing
            // stored, the first suggested model is used, or "" if there is none.
            provider.retiredModels[stored] ?: stored
        } else {
            provider.suggestedModels.firstOrNull() ?: ""
        }
    }

    fun setModel(model: String, provider: OwnKeyProvider) {
        store.putString(modelKey(provider.id), model.trim())
    }

    fun typedUrl(provider: OwnKeyProvider): String = store.string(typedUrlKey(provider.id)) ?: ""

    fun setTypedUrl(text: String, provider: OwnKeyProvider) {
        store.putString(typedUrlKey(provider.id), text)
    }

    fun baseUrl(provider: OwnKeyProvider): String? {
        // A provider's fixed baseUrl wins over anything the user typed.
        if (provider.baseUrl != null) return provider.baseUrl
        return OwnKeyProvider.normalizedBaseUrl(typedUrl(provider))
    }

    fun key(provider: OwnKeyProvider): String? = secrets.get(secretName(provider))?.takeIf { it.isNotEmpty() }

    fun setKey(key: String?, provider: OwnKeyProvider) {
        val trimmed = key?.trim()
        // A null or blank key deletes the secret rather than storing an empty one.
        if (trimmed.isNullOrEmpty()) {
            secrets.remove(secretName(provider))
        } else {
            secrets.put(secretName(provider), trimmed)
        }
    }

    fun endpoint(provider: OwnKeyProvider): OwnKeyEndpoint? {
        val url = baseUrl(provider) ?: return null
        val model = model(provider)
        if (model.isEmpty()) return null
        // A provider that doesn't take a key gets a null bearer key even if one is stored. A
        // provider that needs a key yields no endpoint until one is saved.
        val bearerKey = if (provider.takesKey) key(provider) else null
        if (provider.needsKey && bearerKey == null) return null
        return OwnKeyEndpoint(
            provider.dialect,
            url,
            model,
            bearerKey,
            provider.name,
        )
    }

    /**
     * Only the exact string "true" counts, so revoking with null reads back as no consent.
     */
    fun hasConsent(host: String): Boolean = store.string(consentKey(host)) == "true"

    fun recordConsent(host: String) = store.putString(consentKey(host), "true")

    fun revokeConsent(host: String) = store.putString(consentKey(host), null)

    var acceptedTerms: String?
        get() = store.string(TERMS_KEY)
        set(value) {
            store.putString(TERMS_KEY, value)
        }

    companion object {
        const val ENGINE_KEY = "latex.ai.engine"
        const val PROVIDER_KEY = "latex.ai.provider"
        const val TERMS_KEY = "latex.ai.mainlandTerms"

        fun modelKey(provider: String): String = "latex.ai.model.$provider"

        fun typedUrlKey(provider: String): String = "latex.ai.url.$provider"

        fun consentKey(host: String): String = "latex.ai.consent.$host"

        fun secretName(provider: OwnKeyProvider): String = "ai.${provider.id}"
    }
}
