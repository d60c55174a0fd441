/*
 * Converts each Route to a short "kind:payload" string and back, so Compose state saving can store
 * a nullable route as a plain String. encode covers every variant in an exhaustive when, and
 * decode splits at the first colon and dispatches on the kind word. Unknown kinds, a malformed
 * showonly payload or an unknown locality name decode to null instead of throwing.
 */
package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.WhereLocality
import androidx.compose.runtime.saveable.Saver

/**
 * Codec for [Route] to and from a flat string. A new [Route] variant fails to compile here
 * until it's encoded.
 */
object RouteCodec {
    /**
     * Null is saved as the empty string, which restores to null. A string that decode cannot read
     * also restores as null.
     */
    val saver: Saver<Route?, String> = Saver(
        save = { if (it == null) "" else encode(it) },
        restore = { if (it.isEmpty()) null else decode(it) },
    )

    /** Encoded sample routes to round-trip through [decode] and [encode]. */
    internal val CRAWL_SAMPLES: List<String> = listOf(
        "threads", "where", "reasoning", "trust", "settings", "appearance", "chats",
        "nearimport", "search", "credits", "placeshub", "manage:CLOUD", "manage:HOME",
        "cloudkeypicker", "add:|", "add:near.ai|", "browse:A0000000-0000-0000-0000-000000000001",
        "sealedbrowse:A0000000-0000-0000-0000-000000000001", "imagebrowse:A0000000-0000-0000-0000-000000000004",
    )

    /**
     * Routes with data append ":" and a payload after a fixed kind word, so decode can find the
     * kind at the first colon.
     */
    fun encode(r: Route): String = when (r) {
        Route.Threads -> "threads"
        Route.Where -> "where"
        Route.Trust -> "trust"
        Route.Settings -> "settings"
        Route.ReasoningLevels -> "reasoning"
        Route.Appearance -> "appearance"
        Route.ChatsSettings -> "chats"
        Route.SystemPrompt -> "systemprompt"
        Route.NearImport -> "nearimport"
        Route.Search -> "search"
        Route.Credits -> "credits"
        Route.PlacesHub -> "placeshub"
        Route.CloudKeyPicker -> "cloudkeypicker"
        is Route.Chat -> "chat:${r.threadId}"
        is Route.Download -> "download:${r.providerId}"
        is Route.EditPlace -> "edit:${r.providerId}"
        is Route.Browse -> when {
            // A non-empty showOnly wins over the two flags, which are then not encoded, giving
            // "showonly:A,B|id". Otherwise encryptedOnly is checked before imagesOnly, so a route
            // with both flags set encodes as sealedbrowse.
            r.showOnly.isNotEmpty() ->
                "showonly:${r.showOnly.joinToString(",") { it.name }}|${r.providerId}"
            else -> "${if (r.encryptedOnly) "sealedbrowse:" else if (r.imagesOnly) "imagebrowse:" else "browse:"}${r.providerId}"
        }
        is Route.PlacesManage -> "manage:${r.locality.name}"
        is Route.AddPlace -> "add:${r.presetName.orEmpty()}|${r.custom?.name.orEmpty()}"
    }

    fun decode(s: String): Route? {
        // limit = 2 keeps any later colons in rest, so "chat:a:b" gives kind "chat" and rest
        // "a:b". With no colon, rest is empty.
        val (kind, rest) = s.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return when (kind) {
            "threads" -> Route.Threads
            "where" -> Route.Where
            "trust" -> Route.Trust
            "settings" -> Route.Settings
            "reasoning" -> Route.ReasoningLevels
            "appearance" -> Route.Appearance
            "chats" -> Route.ChatsSettings
            "systemprompt" -> Route.SystemPrompt
            "nearimport" -> Route.NearImport
            "search" -> Route.Search
            "credits" -> Route.Credits
            "placeshub" -> Route.PlacesHub
            "cloudkeypicker" -> Route.CloudKeyPicker
            "chat" -> Route.Chat(rest)
            "download" -> Route.Download(rest)
            "edit" -> Route.EditPlace(rest)
            "browse" -> Route.Browse(rest)
            "sealedbrowse" -> Route.Browse(rest, encryptedOnly = true)
            "imagebrowse" -> Route.Browse(rest, imagesOnly = true)
            "showonly" -> {
                // Without a "|" there is no provider id, and the whole route fails to decode.
                val parts = rest.split("|", limit = 2).takeIf { it.size == 2 } ?: return null
                // Unknown filter names are dropped silently, and an empty list such as
                // "showonly:|p" yields an empty set.
                val only = parts[0].split(",").mapNotNull { runCatching { ModelBrowserQuery.Filter.valueOf(it) }.getOrNull() }.toSet()
                Route.Browse(parts[1], showOnly = only)
            }
            "manage" -> runCatching { Route.PlacesManage(WhereLocality.valueOf(rest)) }.getOrNull()
            "add" -> {
                // For "add:|", both parts are empty, so preset and custom are null. For
                // "add:near.ai|", preset is "near.ai". A missing "|" leaves custom null.
                val parts = rest.split("|")
                val preset = parts[0].ifEmpty { null }
                val custom = parts.getOrNull(1)?.ifEmpty { null }?.let {
                    // An unrecognised custom name becomes null and does not reject the route.
                    runCatching { AddEditProviderModel.CustomStart.valueOf(it) }.getOrNull()
                }
                Route.AddPlace(presetName = preset, custom = custom)
            }
            else -> null
        }
    }
}
