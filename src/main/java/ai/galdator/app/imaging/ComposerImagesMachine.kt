package ai.galdator.app.imaging

/**
 * The composer's image tray as a pure state machine: a tap, paste, pick or send [Event] on the
 * tray's [State] gives the next state and the [Effect]s the chat screen runs, in order.
 */
object ComposerImagesMachine {

    /** The tray: no images landed yet, or some attached. */
    enum class State { EMPTY, ATTACHED }

    enum class Event {
        /** The plus button, with a model that can see images. */
        TAP_PLUS_SEES,
        /** The plus button, with a model that can't see images. */
        TAP_PLUS_BLIND,
        /** Images were pasted into the field. */
        PASTE,
        /** A pick or photo landed from the attach sheet. */
        PICKED,
        /** The attach sheet's "choose a model" line. */
        ATTACH_SHEET_CHOOSE_MODEL,
        /** One image's remove button. */
        REMOVE_ONE,
        /** The remove-all button. */
        REMOVE_ALL,
        /** Send with images, to a model that can see them. */
        SEND_SEES,
        /** Send with images, to a model that can't see them. */
        SEND_BLIND,
        /** Send with no images. */
        SEND_PLAIN,
    }

    enum class Effect {
        OPEN_ATTACH_SHEET,
        OPEN_ATTACH_SHEET_CANT_SEE,
        CLOSE_ATTACH_SHEET,
        OPEN_WHERE,
        OPEN_WHERE_PLAIN,
        ATTACH,
        REMOVE,
        REMOVE_ALL,
        SHOW_REFUSED_ALERT,
        SEND_IMAGES,
        SEND_TEXT,
    }

    data class Result(val state: State, val effects: List<Effect>)

    fun next(state: State, event: Event): Result = when (event) {
        Event.TAP_PLUS_SEES -> Result(state, listOf(Effect.OPEN_ATTACH_SHEET))
        // A blind model still gets the sheet, with its line pointing at a model that can see.
        Event.TAP_PLUS_BLIND -> Result(state, listOf(Effect.OPEN_ATTACH_SHEET_CANT_SEE))
        Event.PASTE -> Result(State.ATTACHED, listOf(Effect.ATTACH))
        Event.PICKED -> Result(State.ATTACHED, listOf(Effect.CLOSE_ATTACH_SHEET, Effect.ATTACH))
        Event.ATTACH_SHEET_CHOOSE_MODEL -> Result(state, listOf(Effect.CLOSE_ATTACH_SHEET, Effect.OPEN_WHERE))
        Event.REMOVE_ONE -> Result(state, listOf(Effect.REMOVE))
        Event.REMOVE_ALL -> Result(State.EMPTY, listOf(Effect.REMOVE_ALL))
        Event.SEND_SEES -> Result(State.EMPTY, listOf(Effect.SEND_IMAGES))
        // The images stay in the tray; the refusal is shown and the model picker offered.
        Event.SEND_BLIND ->
            if (state == State.ATTACHED) Result(state, listOf(Effect.SHOW_REFUSED_ALERT, Effect.OPEN_WHERE_PLAIN))
            else Result(state, listOf(Effect.SEND_TEXT))
        Event.SEND_PLAIN -> Result(State.EMPTY, listOf(Effect.SEND_TEXT))
    }
}
