package com.bradania.latex.ui

import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.Texts

/** The notices the AI surfaces show about where their work goes, by id. */
object InstructionNotices {
    /** On the mainland without rules in force, nothing here may do generative work. */
    const val AI_CHINA_NO_LLM_ROUTE = "p7-ai-china-no-llm-route"
}

/**
 * The notice a routing carries: only a task that nothing here is offered for has one, which
 * happens on the mainland alone.
 */
val AIRouting.note: String?
    get() = InstructionNotices.AI_CHINA_NO_LLM_ROUTE.takeIf { (this as? AIRouting.Blocked)?.reason == AIBlocked.NOT_OFFERED }

/** Whether nothing takes the work as things are set up, so the notice points to the settings. */
val AIRouting.fallbackNote: Boolean
    get() = this is AIRouting.Blocked

/** Whether the work goes to the person's own endpoint. */
val AIRouting.usesExternalModel: Boolean
    get() = (this as? AIRouting.Ready)?.route is AIRoute.OwnKey

/** Whether the text leaves the person's own network, to an endpoint outside it. */
val AIRouting.privacyNotice: Boolean
    get() = ((this as? AIRouting.Ready)?.route as? AIRoute.OwnKey)?.endpoint?.onLocalNetwork == false

/** The words of the routing notices. */
object AIRouteNoticeFormat {
    fun chinaNoLlmNotice(t: Texts): String = t.aiNoLlmRoute

    fun noticeForFallback(t: Texts): String = t.aiNeedsSetup

    fun noticeForEngine(t: Texts, engine: AIEngine): String = t.aiAnswersFrom(engineName(t, engine))
}

/** Where the text of a request goes, named by its host. */
object AIPrivacyNoticeFormat {
    fun noticeFor(route: AIRouting): String {
        val endpoint = ((route as? AIRouting.Ready)?.route as? AIRoute.OwnKey)?.endpoint ?: return ""
        return "→ " + ltr(endpoint.host)
    }
}
