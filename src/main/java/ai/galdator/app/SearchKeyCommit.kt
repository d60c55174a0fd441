package ai.galdator.app

/** Commits the key [k] through [keyCheck]. */
internal suspend fun commitSearchKey(keyCheck: SearchKeyCheck, k: String) {
  // Suspends until the commit returns; any exception from commit reaches the caller.
  keyCheck.commit(k)
}
