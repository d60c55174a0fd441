package ai.galdator.app

/** Starts loading the audit index. */
internal fun startAuditIndexLoad(app: AppState) {
    // Only triggers the load through AppState; nothing here waits for or checks a result.
    app.loadAuditIndex()
}
