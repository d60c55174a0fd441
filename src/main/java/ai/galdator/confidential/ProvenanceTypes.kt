package ai.galdator.confidential

/** The public repo that hosts the CVM compose files. */
const val MODEL_COMPOSE_REPO = "nearai/cvm-compose-files"
