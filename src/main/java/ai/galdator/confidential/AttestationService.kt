package ai.galdator.confidential
