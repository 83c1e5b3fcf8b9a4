package analysis.opengrep

/**
 * Thrown when a rule's pattern reads more of its text than the budget allows.
 */
class PatternTimeoutException(ruleName: String) :
    AnalysisException("the pattern of rule '$ruleName' takes too long on some text")
