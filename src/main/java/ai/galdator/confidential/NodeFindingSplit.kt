package ai.galdator.confidential

/** Node findings split into live, latent and informational ones. */
data class NodeFindingSplit(
    val live: List<NodeFinding>,
    val latent: List<NodeFinding>,
    val info: List<NodeFinding>,
)
