package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool

/** Runs the given key check on [raw]. */
internal suspend fun runSearchKeyCheck(
  check: suspend (String) -> BraveWebSearchTool.KeyCheckResult,
  raw: String,
): BraveWebSearchTool.KeyCheckResult = check(raw)
