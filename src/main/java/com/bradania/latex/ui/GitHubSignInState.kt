package com.bradania.latex.ui

import com.bradania.latex.core.GitHubDeviceFlow

/** Where a GitHub sign-in stands. */
internal sealed interface GitHubSignInState {
	/** No flow has started. */
	object Idle : GitHubSignInState

	/** The flow is being started. */
	object Starting : GitHubSignInState

	/** Waiting for the user to enter the shown code. */
	class Waiting(val code: GitHubDeviceFlow.Code) : GitHubSignInState

	/** The flow failed. */
	class Failed(val problem: String) : GitHubSignInState
}
