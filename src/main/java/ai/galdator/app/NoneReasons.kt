package ai.galdator.app

/**
 * The three ways a reply can arrive unconfidential ("none"), as (key, text) rows.
 */
object NoneReasons {
    val ROWS: List<Pair<String, String>> = listOf(
        "network" to
            "no confidential endpoint \u2014 this model has no entry in near.ai's `/endpoints` directory, so there's no sealed host to reach.",
        "cpu" to
            "no enclave quote \u2014 without a direct host there's no Intel TDX / NVIDIA GPU quote to verify.",
        "transport" to
            "transport only \u2014 the connection is TLS to the gateway/proxy, not end-to-end encrypted to a model key.",
    )
}
