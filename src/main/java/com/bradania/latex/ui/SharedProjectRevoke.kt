/*
 * Revokes the invite held inside a relay state entry on the given coedit project.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayState

internal suspend fun sharedProjectRevoke(project: CoeditProject, invite: RelayState.Invite) {
    project.revoke(invite.invite)
}
