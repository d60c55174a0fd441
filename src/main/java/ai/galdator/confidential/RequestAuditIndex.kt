package ai.galdator.confidential

import okhttp3.Request

/**
 * Requests the audit index, sending [ifNoneMatch] as If-None-Match when given.
 * Returns null on any failure.
 */
internal fun requestAuditIndex(ifNoneMatch: String?): AuditIndex.Reply? =
    runCatching {
        val builder = Request.Builder()
            .url("https://raw.githubusercontent.com/quilloraai/audits/main/index.json")
            .get()
        // Sent only when known; a matching ETag lets the server answer 304 without a body.
        if (ifNoneMatch != null) builder.header("If-None-Match", ifNoneMatch)
        val req = builder.build()
        // The body is read before use closes the response.
        AuditIndex.client.newCall(req).execute().use { r ->
            AuditIndex.Reply(r.code, r.body.bytes(), r.header("ETag"))
        }
    }.getOrNull()
