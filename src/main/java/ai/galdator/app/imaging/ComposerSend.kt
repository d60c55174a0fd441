package ai.galdator.app.imaging

import ai.galdator.app.imaging.ComposerImagesMachine.Event

/** Which tray event a send is: none without images, else whether the model can see them. */
object ComposerSend {
    fun event(hasImages: Boolean, cantSee: Boolean): Event? = when {
        !hasImages -> null
        cantSee -> Event.SEND_BLIND
        else -> Event.SEND_SEES
    }
}
