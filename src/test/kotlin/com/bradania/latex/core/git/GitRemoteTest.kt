/*
 * Checks GitRemote.parse, which turns a pasted URL, clone command or scp-style shorthand into a
 * GitRemote, or into null when no HTTPS remote with a path can be made. A GitRemote holds the
 * HTTPS URL, the host kind, the lower-cased host name and a display name. Each case builds the
 * expected value with the constructor and compares by equality, so all four fields must match.
 */
package com.bradania.latex.core.git

import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GitRemoteTest {

    @Test
    fun `https URLs, clone commands, ssh shorthand and Overleaf pages give the HTTPS remote`() {
        // The input is trimmed and the host lower-cased. For GitHub only the owner and repository
        // segments are kept, and the tree path, query and fragment are dropped.
        assertEquals(
            GitRemote("https://github.com/ada/thesis", GitHost.GITHUB, "github.com", "thesis"),
            GitRemote.parse("  https://GitHub.com/ada/thesis/tree/main/chapters?tab=1#top "),
        )
        // From a clone command with options only the URL is kept. The .git suffix stays in the URL
        // but not in the name.
        assertEquals(
            GitRemote("https://gitlab.com/lab/papers/survey.git", GitHost.GITLAB, "gitlab.com", "survey"),
            GitRemote.parse("git clone --recursive https://gitlab.com/lab/papers/survey.git"),
        )
        // For GitLab the nested group path is kept whole, and everything from the /-/ segment on
        // is cut.
        assertEquals(
            GitRemote("https://gitlab.com/lab/papers/survey", GitHost.GITLAB, "gitlab.com", "survey"),
            GitRemote.parse("https://gitlab.com/lab/papers/survey/-/blob/main/main.tex"),
        )
        // The shorthand for a known host becomes an HTTPS URL with the same path, suffix included.
        assertEquals(
            GitRemote("https://github.com/ada/thesis.git", GitHost.GITHUB, "github.com", "thesis"),
            GitRemote.parse("git@github.com:ada/thesis.git"),
        )
        // A project page and a Git URL with an extra segment both reduce to git.overleaf.com plus
        // the project ID, under the fixed name Overleaf.
        val overleaf = GitRemote("https://git.overleaf.com/65f0c0ffee", GitHost.OVERLEAF, "git.overleaf.com", "Overleaf")
        assertEquals(overleaf, GitRemote.parse("https://www.overleaf.com/project/65f0c0ffee"))
        assertEquals(overleaf, GitRemote.parse("git clone https://git.overleaf.com/65f0c0ffee/extra"))
        // An unknown host keeps its port in the URL, while the host field holds the lower-cased
        // name without it.
        assertEquals(
            GitRemote("https://git.example.org:8443/team/notes", GitHost.OTHER, "git.example.org", "notes"),
            GitRemote.parse("https://Git.Example.org:8443/team/notes"),
        )
    }

    @Test
    fun `anything but an HTTPS remote with a path is refused`() {
        assertNull(GitRemote.parse("http://github.com/ada/thesis"))
        assertNull(GitRemote.parse("ssh://git@github.com/ada/thesis.git"))
        // the shorthand is only widened to HTTPS for a host Bradania knows
        assertNull(GitRemote.parse("git@git.example.org:team/notes.git"))
        // A host with no path, a clone command with no URL and a host containing a space all give
        // null.
        assertNull(GitRemote.parse("https://github.com/"))
        assertNull(GitRemote.parse("git clone"))
        assertNull(GitRemote.parse("https://exa mple.org/x"))
    }
}
