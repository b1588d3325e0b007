package com.bradania.latex.ui

/** Open the subscription management page. */
internal suspend fun openManageUrl(model: AppModel, account: AccountModel) {
    val platform = model.platform
    // The URL is requested from the account on each call, then opened.
    val url = account.manageUrl()
    platform.openUrl(url)
}
