package ai.galdator.confidential

/** Fetches the audit index live, sending [ifNoneMatch] when given. */
internal suspend fun fetchLiveIndex(ifNoneMatch: String?): AuditIndex.Reply? =
    AuditIndex.liveFetch(ifNoneMatch)
