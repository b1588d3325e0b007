/*
 * Serves a two-platform update manifest from ApiTestServer, fetches it through AppUpdate.source,
 * and picks the client's entry with AppUpdateInfo.of. AppUpdatePolicy.decide then compares version
 * and build with that entry's minimum and latest values. The second test covers a missing
 * platform, text that is not JSON, and a latest version that cannot be read.
 */
package com.bradania.latex.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AppUpdatePolicyTest {
    /**
     * Only the Linux entry has builds and a download url; the Windows entry is there to show that
     * other platforms are skipped.
     */
    private val body = """{
        "latex-windows": {"latestVersion": "9.0", "minimumVersion": "9.0"},
        "latex-linux": {"latestVersion": "2.10.0", "minimumVersion": "2.4", "latestBuild": 310, "minimumBuild": 200,
                        "url": "https://latexapp.example/download/linux/latex"}
    }"""

    @Test
    fun `required below the minimum, recommended below the latest`() = runBlocking<Unit> {
        // Version 2.3.9 is below the minimum 2.4 and build 150 is below the minimum 200, so the
        // update is required.
        val client = ClientInfo(ClientInfo.desktopOs("Linux"), "2.3.9", "150")
        val answer = ApiTestServer().use { server ->
            server.on("GET", "/api/app-update") { ApiTestServer.Answer(200, body) }
            // The source must send the client header built from platform, version and build, here
            // "latex-linux/2.3.9 (150)".
            AppUpdate.source(UrlConnectionHttp(), AppUpdate.endpoint(server.url + "/"), client)().also {
                assertEquals("latex-linux/2.3.9 (150)", server.requests.single().headers["x-bradania-client"])
            }
        }
        val info = AppUpdateInfo.of(answer!!, AppUpdate.platform(client.os))!!

        val required = AppUpdatePolicy.decide(client.version, client.build.toIntOrNull(), info)
        assertEquals(AppUpdatePolicy.Decision(AppUpdatePolicy.Kind.REQUIRED, "2.10.0", 310, info.url), required)
        // 2.9 is below 2.10: versions compare by number, not text.
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, AppUpdatePolicy.decide("2.9", 300, info).kind)
        // A build below the minimum is required even on the latest version.
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, AppUpdatePolicy.decide("2.10", 199, info).kind)
        // 2.10 at build 300 is above both minimums but below the latest build 310, so the update
        // is only recommended.
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, AppUpdatePolicy.decide("2.10", 300, info).kind)
        // The latest version and build give no prompt at all.
        assertEquals(AppUpdatePolicy.Decision.NONE, AppUpdatePolicy.decide("2.10.0", 310, info))
        // With no build known, a version above the latest gives no prompt.
        assertEquals(AppUpdatePolicy.Decision.NONE, AppUpdatePolicy.decide("2.11", null, info))
        // A current version that cannot be read never prompts.
        assertEquals(AppUpdatePolicy.Decision.NONE, AppUpdatePolicy.decide("dev-build", 1, info))
    }

    @Test
    fun `only the own platform's entry is read`() {
        // The body has no macOS entry, and text that is not JSON also gives null rather than an
        // error.
        assertNull(AppUpdateInfo.of(body, AppUpdate.platform("macos")))
        assertNull(AppUpdateInfo.of("not json", AppUpdate.platform("linux")))
        val odd = AppUpdateInfo.of("""{"latex-macos": {"latestVersion": "soon", "minimumVersion": "1.2"}}""", "latex-macos")
        // The latest version "soon" cannot be read and is left out, so only the minimum remains;
        // 1.1.9 is below 1.2 and is therefore still required.
        assertEquals(AppUpdateInfo(minimumVersion = "1.2"), odd)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, AppUpdatePolicy.decide("1.1.9", null, odd!!).kind)
    }
}
