package ai.galdator.confidential

/**
 * The models armed for the sealed-intention rule, kept lowercased in the given
 * store. An empty set is stored as null.
 */
class SealedModels(val store: SealedModelStore) {

    fun arm(modelID: String) {
        // Lowercasing lets arm and accept match ids that differ only in case.
        write(ids + modelID.lowercase())
    }

    fun accept(modelID: String) {
        write(ids - modelID.lowercase())
    }

    fun clear() {
        store.write(null)
    }

    val ids: Set<String>
        get() = store.read() ?: emptySet()

    /**
     * An empty set is stored as null, so the store never keeps an empty set.
     */
    private fun write(value: Set<String>) {
        store.write(if (value.isEmpty()) null else value)
    }

    companion object {
        const val KEY = "nearai.sealedModels"
    }
}
