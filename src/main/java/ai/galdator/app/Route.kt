/*
 * Names every screen the app can show; objects mark screens without arguments and data classes
 * carry each screen's inputs, so a `when` over a Route can cover all cases.
 */
package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.WhereLocality

sealed interface Route {
    data object Threads : Route

    /**
     * Data class equality compares threadId, so two Chat routes for one thread are equal.
     */
    data class Chat(val threadId: String) : Route

    data object Search : Route

    data object Settings : Route

    data object ChatsSettings : Route

    data object Trust : Route

    data object Credits : Route

    data object Appearance : Route

    data object SystemPrompt : Route

    data object ReasoningLevels : Route

    data object Where : Route

    data object PlacesHub : Route

    data object NearImport : Route

    data class PlacesManage(val locality: WhereLocality) : Route

    data class AddPlace(
        val presetName: String?,
        val custom: AddEditProviderModel.CustomStart?,
    ) : Route

    data object CloudKeyPicker : Route

    data class EditPlace(val providerId: String) : Route

    /**
     * The flags default to false and showOnly to empty, so Browse(providerId) alone sets no
     * filter.
     */
    data class Browse(
        val providerId: String,
        val encryptedOnly: Boolean = false,
        val imagesOnly: Boolean = false,
        val showOnly: Set<ModelBrowserQuery.Filter> = emptySet(),
    ) : Route

    data class Download(val providerId: String) : Route
}
