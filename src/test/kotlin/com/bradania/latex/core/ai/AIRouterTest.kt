package com.bradania.latex.core.ai

import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIRegion
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json

class AIRouterTest {

    private val settings = OwnKeySettings(MemorySettings(), MemorySecrets())

    private fun blocked(reason: AIBlocked) = AIRouting.Blocked(reason)

    @Test
    fun `the router sends each task to this device, the computer or the own key the user chose`() {
        // Only maths runs on this device; the computer takes only fixes.
        var computerTakes = true
        val router = AIRouter(settings, AIRegion.ELSEWHERE, computer = { it == AITask.FIX && computerTakes }, device = { it == AITask.MATH })

        assertEquals(AIRouting.Ready(AIRoute.ThisDevice), router.route(AITask.MATH))
        assertEquals(blocked(AIBlocked.DEVICE_UNAVAILABLE), router.route(AITask.FIX))

        settings.engine = AIEngine.OWN_COMPUTER
        assertEquals(AIRouting.Ready(AIRoute.OwnComputer), router.route(AITask.FIX))
        // The chosen engine is never swapped for another one.
        assertEquals(blocked(AIBlocked.NEEDS_PAIRING), router.route(AITask.MATH))
        computerTakes = false
        assertEquals(blocked(AIBlocked.NEEDS_PAIRING), router.route(AITask.FIX))

        // Without a way to reach a computer, that choice falls back to this device.
        val alone = AIRouter(settings, AIRegion.ELSEWHERE, device = { true })
        assertEquals(listOf(AIEngine.THIS_DEVICE, AIEngine.OWN_KEY), alone.engines)
        assertEquals(AIRouting.Ready(AIRoute.ThisDevice), alone.route(AITask.FIX))

        // The own key needs a provider, a key and the user's consent to the host.
        settings.engine = AIEngine.OWN_KEY
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))
        settings.providerId = OwnKeyProvider.OPEN_AI.id
        settings.setKey("  sk-test ", OwnKeyProvider.OPEN_AI)
        val endpoint = router.getConfiguredEndpoint()!!
        assertEquals("https://api.openai.com/v1", endpoint.baseUrl)
        assertEquals("gpt-4.1-mini", endpoint.model)
        assertEquals("sk-test", endpoint.key)
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))
        router.recordConsent(endpoint)
        assertEquals(AIRouting.Ready(AIRoute.OwnKey(endpoint)), router.route(AITask.FIX))
        assertEquals(AIRouting.Ready(AIRoute.OwnKey(endpoint)), router.route(AITask.MATH))
        // A remote endpoint is never handed to the computer host as a local one.
        assertNull(router.localEndpoint(AITask.FIX))
        settings.revokeConsent(endpoint.host)
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))
    }

    private fun rules(terms: String) = MainlandAIConfig.decode(Json.parseToJsonElement("""
        {"enabled": true, "termsURL": "$terms", "blockedTerms": ["Secret"],
         "models": [
           {"provider": "Model CN", "service": "Service Co", "filing": "F-1", "baseURL": "llm.cn.example/v1/chat/completions", "models": ["m1"]},
           {"provider": "Plain", "service": "S", "filing": "F-2", "baseURL": "http://llm.cn.example/v1", "models": ["m2"]}
         ]}
    """))

    @Test
    fun `on the mainland generative work goes only to a listed own key under the current terms`() {
        var config = rules("https://terms.example/1")
        val region = AIRegion(mainland = true, storeBuild = false) { config }
        val router = AIRouter(settings, region, computer = { true }, device = { true })

        // Only the https entry survives, as a provider carrying its service and filing.
        val provider = router.providers.single()
        assertEquals("cn:llm.cn.example/v1", provider.id)
        assertEquals("Model CN", provider.name)
        assertEquals(listOf("m1"), provider.suggestedModels)
        assertEquals("Service Co", provider.filedService)
        assertEquals("F-1", provider.filingNumber)

        // This device and the computer take maths only.
        assertEquals(AIRouting.Ready(AIRoute.ThisDevice), router.route(AITask.MATH))
        assertEquals(false, router.offers(AIEngine.THIS_DEVICE, AITask.FIX))
        assertEquals(false, router.offers(AIEngine.OWN_COMPUTER, AITask.FIX))
        assertEquals(true, router.computerTakes(AITask.MATH))
        // Chosen for a fix, this device is not offered, so the fix is not sent there.
        assertEquals(blocked(AIBlocked.NOT_OFFERED), router.route(AITask.FIX))

        settings.engine = AIEngine.OWN_KEY
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))
        settings.providerId = provider.id
        settings.setKey("cn-key", provider)
        val endpoint = router.getConfiguredEndpoint()!!
        router.recordConsent(endpoint)
        assertEquals(AIRouting.Ready(AIRoute.OwnKey(endpoint)), router.route(AITask.FIX))
        assertEquals(true, router.withholds("a ＳＥＣＲＥＴ plan"))

        // A model the rules do not list is not permitted.
        settings.setModel("m9", provider)
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))
        settings.setModel("m1", provider)

        // New terms void the consent given under the old ones.
        config = rules("https://terms.example/2")
        assertEquals(blocked(AIBlocked.NEEDS_SETUP), router.route(AITask.FIX))

        // Without rules nothing takes generative work, and maths falls back to this device.
        config = null
        assertEquals(blocked(AIBlocked.NOT_OFFERED), router.route(AITask.FIX))
        assertEquals(AIRouting.Ready(AIRoute.ThisDevice), router.route(AITask.MATH))
    }
}
