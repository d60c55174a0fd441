package ai.galdator.app

import ai.galdator.providers.Provider
import ai.galdator.providers.WhereProviderPresentation

/** The rows of the "add cloud key" picker: one per preset still without a key, in the given order. */
object CloudKeyPicker {
    /** One preset to pick: its shown [title] and [caption], the [presetName] handed on, and its e2ee mark. */
    data class Row(val title: String, val caption: String, val presetName: String, val showsE2EE: Boolean)

    fun rows(presetsWithoutKey: List<Provider>): List<Row> = presetsWithoutKey.map { preset ->
        Row(
            title = preset.name.lowercase(),
            caption = WhereProviderPresentation.presetCaption(preset),
            presetName = preset.name,
            showsE2EE = preset.claimsEndToEndEncryption,
        )
    }
}
