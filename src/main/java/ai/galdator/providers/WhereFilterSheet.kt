package ai.galdator.providers

data class WhereFilterSheet(
  // Summary count of the ready rows against everything equipped.
  val count: String?,
  // Label for the filter control.
  val control: String,
  // Equipped rows the filter lets through.
  val ready: List<Equipped>,
  // Recent entries the filter lets through.
  val recents: List<WhereRecentEntry>,
  // GET rows after filtering; null when there are no candidates.
  val get: List<WhereFilter.Shown>?,
  // Optional explanatory line under the sheet.
  val line: String?,
  // Equipped rows the filter hid.
  val refused: List<Equipped> = emptyList(),
) {
  companion object {
    fun of(
      policy: WhereGetPolicy,
      rows: List<Equipped>,
      recents: List<WhereRecentEntry>,
      showOnly: Set<ModelBrowserQuery.Filter>,
      readsImages: (Provider) -> Boolean,
      // (presence, not worth)
      hasKey: (Provider) -> Boolean,
      // Model count for a server under the given filters.
      listCount: (Provider, showOnly: Set<ModelBrowserQuery.Filter>) -> Int?,
      claimsE2ee: (Provider) -> Boolean =
        Provider::claimsEndToEndEncryption,
      imagesOnDevice: Boolean = true,
      // The recommended download is left out when this returns true.
      recommendedStepsAside: (LocalModel) -> Boolean = { false },
      // Vision detection failed against this server.
      imagesRefused: (Provider) -> Boolean = { false },
      // Whether this phone can load the model.
      phoneFits: (LocalModel) -> Boolean = { true },
    ): WhereFilterSheet {
      // Rebuilt on every check, so each callback runs once per row tested.
      fun ability(
        p: Provider,
      ) =
        WhereFilter.Ability(
          readsImages(p),
          claimsE2ee(p),
          imagesRefused(p),
        )
      // Equipped rows are judged by their active provider, recents by their own provider.
      val ready = rows.filter { WhereFilter.passes(ability(it.asActive), showOnly) }
      val recentRows = recents.filter { WhereFilter.passes(ability(it.provider), showOnly) }
      // Maps a LocalModel onto its GET download row.
      fun download(
        m: LocalModel,
      ) =
        WhereFilter.GetRow.Download(
          m.id,
          // Reads images only if images run on device, the model reads them, and the phone can load it.
          imagesOnDevice &&
            m.readsImages &&
            phoneFits(m),
        )
      // Judged on the same ability as ready, and the line counts ready plus refused as the rows
      // the filter considered.
      val refused = rows.filter { WhereFilter.refused(ability(it.asActive), showOnly) }

      // Preset rows use the lowercased preset name as id and never show aliases. The account is a
      // different object only when the user has a provider on that endpoint, and that identity
      // difference sets the last row flag.
      val presets = Provider.presets.map { preset ->
        ofServer(
          hasKey,
          claimsE2ee,
          listCount,
          preset.name.lowercase(),
          // The user's own provider on the preset's endpoint, if there is one.
          policy.providers.firstOrNull { it.sameEndpoint(preset) } ?: preset,
          preset,
          false,
        )
      }
      // Can be null when there are no candidates; the sheet then has no GET rows and the line
      // receives null as well.
      val candidates = WhereFilter.candidates(
        policy.filter,
        policy.networkSatisfied,
        policy.recommendedDownload
          ?.takeUnless(recommendedStepsAside)
          ?.let(::download),
        if (policy.getSectionIsEmpty) {
          // Only the downloadable list is emptied; the recommended download is still passed unless
          // it steps aside.
          emptyList()
        } else {
          policy.downloadableModels.map(::download)
        },
        policy.pullableProviders.map {
          WhereFilter.GetRow.Pull(it.id)
        },
        policy.browseableProviders
          .filter(policy::isCustom)
          .map {
            // Account and server are the same object here, so the last row flag comes from
            // showAliases alone.
            ofServer(
              hasKey,
              claimsE2ee,
              listCount,
              // Custom rows keep the provider's id.
              it.id,
              it,
              it,
              true,
            )
          },
        presets,
      )
      return WhereFilterSheet(
        count = WhereFilter.count(ready.size, rows.size),
        control = WhereFilter.control(showOnly),
        ready = ready,
        recents = recentRows,
        get = candidates?.let { WhereFilter.get(it, showOnly) },
        line = WhereFilter.line(policy.filter, showOnly, ready.size + refused.size,
          recentRows.size, candidates?.let { WhereFilter.get(it, showOnly) }, imagesOnDevice),
        refused = refused,
      )
    }

    // Builds a server GET row. `account` is the user's provider (key and model count are read
    // from it); `server` is the preset or custom server the row stands for.
    private fun ofServer(
      hasKey: (Provider) -> Boolean,
      claimsE2ee: (Provider) -> Boolean,
      listCount: (Provider, Set<ModelBrowserQuery.Filter>) -> Int?,
      rowId: String,
      account: Provider,
      server: Provider,
      showAliases: Boolean,
    ) =
      WhereFilter.GetRow.Server(
        rowId,
        showAliases,
        hasKey(account),
        claimsE2ee(server),
        server.isFixedAnswerService,
        // Custom servers, and presets matched to a different provider of the user's.
        showAliases || account !== server,
        { f -> listCount(account, f) },
      )
  }
}
