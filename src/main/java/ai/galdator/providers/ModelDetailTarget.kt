package ai.galdator.providers

/** A model together with its provider. */
data class ModelDetailTarget(val provider: Provider, val model: KnownModel) {
    /**
     * The id is ambiguous when either part contains '|'.
     */
    val id: String get() = "${provider.id}|${model.id}"
}
