/*
 * Base unchecked exception for analysis failures, carrying a required message.
 */
package analysis.opengrep

open class AnalysisException(override val message: String) : RuntimeException(message)
