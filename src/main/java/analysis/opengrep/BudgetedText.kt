package analysis.opengrep

/** Text that fails with [PatternTimeoutException] once its budget of character reads runs out. */
class BudgetedText(
    private val text: String,
    private val ruleName: String,
    private var budget: Long = 50_000L + text.length * 200L,
) : CharSequence {

    override val length: Int get() = text.length

    /** Each character read spends one unit of the budget. */
    override fun get(index: Int): Char {
        // The default budget is 50,000 plus 200 per character, so a 1,000-character text allows
        // 250,000 reads. The count drops before the check, so exactly that many reads succeed.
        budget--
        if (budget < 0) throw PatternTimeoutException(ruleName)
        return text[index]
    }

    /** A substring is plain text, outside the budget. */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        text.subSequence(startIndex, endIndex)

    /**
     * Reading through toString spends nothing.
     */
    override fun toString(): String = text
}
