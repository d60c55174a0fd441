package ai.galdator.confidential

/**
 * How many origin fetches one trust scope may still make in a refresh pass. [take] spends one
 * and is false once none is left; [spent] tells a caller that a failure may be the budget's.
 */
class FetchBudget(private var remaining: Int = MAX_FETCHES) {

    fun take(): Boolean {
        if (remaining <= 0) return false
        remaining--
        return true
    }

    fun spent(): Boolean = remaining <= 0

    companion object {
        const val MAX_FETCHES = 32
    }
}
