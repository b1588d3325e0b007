package com.bradania.latex.core

/**
 * Picks the [AIRoute] a request takes.
 *
 * One decision point: an engine is only used when it is offered for the task, and the engine the
 * user chose is never silently swapped for another one.
 *
 * The device is reached only through the [device] answer it is handed, and a paired computer only
 * through [computer]. Without a [computer], that engine is not offered.
 *
 * @param region where the user is. Decides which engines and providers are offered at all, and
 *   carries the mainland rule that applies to them.
 * @param computer whether a paired computer would currently do the work. Optional.
 * @param device whether this device would do the work if asked.
 */
class AIRouter(
    val settings: OwnKeySettings,
    val region: AIRegion,
    private val computer: ((AITask) -> Boolean)? = null,
    private val device: (AITask) -> Boolean,
) {

    /**
     * The engines offered on this device at all.
     *
     * "Your computer" is left out when there is no [computer] to reach it through.
     */
    val engines: List<AIEngine>
        get() = AIEngine.entries.filterNot {
            // Only OWN_COMPUTER is ever dropped; the other engines are always listed.
            it == AIEngine.OWN_COMPUTER && computer == null
        }

    /**
     * The providers the setup screen offers for this region.
     *
     * On the mainland this is whatever [MainlandAIRules.providers] allows, and nothing without rules.
     */
    val providers: List<OwnKeyProvider>
        get() = if (region.mainland) {
            // Without rules the mainland offers no provider, so no endpoint can be configured.
            region.mainlandRules?.let { MainlandAIRules.providers(it) } ?: emptyList()
        } else {
            OwnKeyProvider.PRESETS
        }

    /** Whether the task can be sent to anything at all, on this device. */
    fun isOffered(task: AITask): Boolean = engines.any { offers(it, task) }

    /**
     * Whether the engine is offered for this task: it must be available here, and on the mainland
     * the mainland rule must allow it as well.
     */
    fun offers(engine: AIEngine, task: AITask): Boolean {
        // Checked first, so a missing computer rules OWN_COMPUTER out in every region.
        if (engine !in engines) return false
        if (!region.mainland) return true
        // Exhaustive over AIEngine, so a new engine must state its mainland rule here.
        return when (engine) {
            AIEngine.THIS_DEVICE,
            // On the mainland neither of these takes generative work.
            AIEngine.OWN_COMPUTER -> !task.generative
            // Only with mainland rules present.
            AIEngine.OWN_KEY -> region.mainlandRules != null
        }
    }

    /** Whether a paired computer is offered and would take the work right now. */
    fun computerTakes(task: AITask): Boolean =
        offers(AIEngine.OWN_COMPUTER, task) &&
            computer?.invoke(task) == true

    fun engine(task: AITask): AIEngine {
        // The chosen engine if it is offered for this task, otherwise this device.
        val chosen = settings.engine
        // Example: OWN_COMPUTER chosen with no computer to reach is not offered, so THIS_DEVICE is
        // returned.
        return chosen.takeIf { offers(chosen, task) } ?: AIEngine.THIS_DEVICE
    }

    /** The endpoint the user configured, if the regional rules still allow it. */
    fun getConfiguredEndpoint(): OwnKeyEndpoint? {
        // The saved provider only counts while it is still in the current list, and its endpoint
        // is checked against the rules again, so a rule change drops an earlier setup.
        val provider = settings.provider(providers)
        val endpoint = provider?.let { settings.endpoint(it) } ?: return null
        return endpoint.takeIf { permits(it) }
    }

    /** Whether the regional rules allow this endpoint at all. */
    fun permits(endpoint: OwnKeyEndpoint): Boolean =
        !region.mainland || region.mainlandRules?.let { MainlandAIRules.permits(endpoint, it) } == true

    /**
     * Where the work goes for this task.
     *
     * Each engine either routes to itself or reports why it cannot — a request never "falls
     * through" to somewhere the user did not pick.
     */
    fun route(task: AITask): AIRouting {
        // Checked before the engine, so a task that nothing takes is reported as NOT_OFFERED
        // rather than with an engine-specific reason.
        if (!isOffered(task)) return AIRouting.Blocked(AIBlocked.NOT_OFFERED)

        val engine = engine(task)
        // The fallback to this device still has to be offered for the task.
        if (!offers(engine, task)) return AIRouting.Blocked(AIBlocked.NOT_OFFERED)

        return when (engine) {
            AIEngine.THIS_DEVICE ->
                if (device(task)) AIRouting.Ready(AIRoute.ThisDevice)
                else AIRouting.Blocked(AIBlocked.DEVICE_UNAVAILABLE)

            AIEngine.OWN_COMPUTER ->
                // Nothing to hand it to: the user pairs first.
                if (computerTakes(task)) AIRouting.Ready(AIRoute.OwnComputer)
                else AIRouting.Blocked(AIBlocked.NEEDS_PAIRING)

            AIEngine.OWN_KEY -> {
                // Needs both a permitted endpoint and the user's consent to it, checked on every request.
                val endpoint = getConfiguredEndpoint()
                when {
                    // A missing endpoint and missing consent both send the user back to setup.
                    endpoint == null -> AIRouting.Blocked(AIBlocked.NEEDS_SETUP)
                    !hasConsent(endpoint) -> AIRouting.Blocked(AIBlocked.NEEDS_SETUP)
                    else -> AIRouting.Ready(AIRoute.OwnKey(endpoint))
                }
            }
        }
    }

    /**
     * Whether the consent this endpoint needs is actually on file.
     *
     * On the mainland, consent is per terms too: the accepted terms must be the ones the current
     * rules name.
     */
    fun hasConsent(endpoint: OwnKeyEndpoint): Boolean {
        if (!settings.hasConsent(endpoint.host)) return false

        // The terms must match the current rules exactly, so new terms void consent given under
        // the old ones.
        return !region.mainland || settings.acceptedTerms == region.mainlandRules?.termsUrl.orEmpty()
    }

    /** Record that the user accepted this endpoint, and on the mainland the current terms with it. */
    fun recordConsent(endpoint: OwnKeyEndpoint) {
        // Stores what hasConsent later compares: the host and, on the mainland, the current terms.
        settings.recordConsent(endpoint.host)
        if (region.mainland) {
            settings.acceptedTerms = region.mainlandRules?.termsUrl.orEmpty()
        }
    }

    /** Whether the mainland rules keep this text from being sent at all. */
    fun withholds(text: String): Boolean =
        region.mainlandRules?.let { MainlandAIRules.withholds(text, it) } == true

    /**
     * The configured endpoint, if it is on the local network and consented to.
     *
     * None for generative work on the mainland.
     */
    fun localEndpoint(task: AITask): OwnKeyEndpoint? {
        if (region.mainland && task.generative) return null

        val endpoint = getConfiguredEndpoint() ?: return null

        // A remote endpoint never counts here, even when permitted and consented to.
        return endpoint.takeIf { it.onLocalNetwork && hasConsent(endpoint) }
    }
}
