/*
 * Persists the sealed model ids under one private preferences key, where writing null removes the
 * key so a later read returns null.
 */
package ai.galdator.app

/**
 * Keeps the sealed model ids in the "galdator-settings" shared preferences.
 */
internal class SealedModelStoreImpl(context: android.content.Context) : ai.galdator.confidential.SealedModelStore {
  private val sp: android.content.SharedPreferences = context.getSharedPreferences("galdator-settings", android.content.Context.MODE_PRIVATE)
  /**
   * Copies the stored set, because Android says sets returned by getStringSet must not be
   * modified.
   */
  override fun read(): Set<String>? = sp.getStringSet("nearai.sealedModels", null)?.toSet()
  /**
   * apply commits the edit asynchronously.
   */
  override fun write(ids: Set<String>?) = sp.edit().apply { if (ids == null) remove("nearai.sealedModels") else putStringSet("nearai.sealedModels", ids) }.apply()
}
