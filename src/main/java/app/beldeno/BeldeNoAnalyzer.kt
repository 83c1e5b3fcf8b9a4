/*
 * Parses each changed Go unit into a syntax tree and runs pattern checks over its call, loop,
 * assignment and function nodes, reporting only on lines in the unit's changed set. analyze
 * filters units, joins their lines, parses them, then hands the same tree and changed-line set to
 * three passes that all append to one shared findings list. The function-body pass calls the
 * context and mutex checks once per function node, so those two look at one body at a time.
 * Extension helpers at the end turn nodes into trimmed source text, and the companion object holds
 * the fixed name tables the checks match against.
 */
package app.beldeno

import com.altatix.staticanalysis.AnalyzerFinding

/**
 * Detects Go-specific correctness issues with proof:
 * - `fmt.Errorf("...%v", err)` instead of `%w` (drops the error chain)
 * - `time.After` inside a `for` loop (timer leak)
 * - `context.With*` whose cancel function is never called
 * - `x.Lock()` without a matching `x.Unlock()` in the same function
 */
class BeldeNoAnalyzer : Analyzer {
    override val id = "go-proof"
    override val name = "Go proofs"

    override fun appliesTo(path: String) = path.endsWith(".go")

    override fun analyze(file: ParsedFile, isCancelled: () -> Boolean): List<AnalyzerFinding> {
        val findings = mutableListOf<AnalyzerFinding>()
        for (unit in file.units()) {
            // Cancellation is checked once per unit, before parsing, so a unit already being
            // checked finishes and the findings gathered so far are still returned.
            if (isCancelled()) break
            // Units that are not .go files or have no changed lines are skipped, since every check
            // filters on changedLines and could report nothing.
            if (!appliesTo(unit.path()) || unit.changedLines().isEmpty()) continue
            val source = unit.lines().joinToString("\n")
            if (source.isBlank()) continue
            // A parse that throws becomes null, so one unparsable unit is skipped instead of
            // ending the whole analysis.
            val tree = runCatching { ParserRegistry.parse("go", source) }.getOrNull() ?: continue
            checkErrorfWrap(unit.path(), unit.changedLines(), tree, findings)
            checkTimeAfterInLoop(unit.path(), unit.changedLines(), tree, findings)
            checkFunctionBodies(unit.path(), unit.changedLines(), tree, findings)
        }
        return findings
    }

    private fun checkErrorfWrap(
        path: String,
        lines: Set<Int>,
        tree: ParsedTree,
        out: MutableList<AnalyzerFinding>,
    ) {
        val calls = tree.root().descendants()
            .filter { it.isCall() }
        for (call in calls) {
            val line = call.startLine()
            // A call counts by the line it starts on, so a multi-line call is reported only if its
            // first line changed.
            if (line !in lines) continue
            val function = call.fieldText(tree, "function")
            // Matches fmt.Errorf and any selector ending in .Errorf, such as pkg.Errorf or a
            // method call errs.Errorf.
            if (function != "fmt.Errorf" && !function.endsWith(".Errorf")) continue
            // Keeping only named, non-extra children drops punctuation and comments; a call with
            // no arguments field gives an empty list.
            val args = call.childByField("arguments")?.children()?.filter { it.isNamed() && !it.isExtra() } ?: emptyList()
            // A format plus at least one value is needed, so fmt.Errorf("x") is skipped.
            if (args.size < 2) continue
            val format = args.first().textOf(tree)
            if (format.contains("%w")) continue
            // The format must hold a verb the regex accepts, such as %v, %+v, %s or %q; a format
            // with only %d has nothing that would print an error.
            if (!formatVerbRegex.containsMatchIn(format)) continue
            // Look for a later argument that names an error we'd otherwise drop.
            val usesError = args.drop(1).any { arg ->
                val text = arg.textOf(tree)
                // A name-only heuristic: err, errRead, parseErr and ValidationError match, while e
                // or cause do not.
                text == "err" || text.endsWith("Err") || text.endsWith("Error") || text.startsWith("err")
            }
            if (usesError) {
                out += AnalyzerFinding(
                    analyzer = id,
                    rule = "go/dropped-error-wrap",
                    title = "Error formatted without %w drops error chain",
                    file = path,
                    line = line,
                    message = "Formatting an error with `%v`/`%s` in `fmt.Errorf` drops its underlying error chain so callers' `errors.Is` and `errors.As` checks will fail. Use `%w` if callers should match the cause.",
                    severity = "concern",
                )
            }
        }
    }

    private fun checkTimeAfterInLoop(
        path: String,
        lines: Set<Int>,
        tree: ParsedTree,
        out: MutableList<AnalyzerFinding>,
    ) {
        val loops = tree.root().descendants()
            .filter { it.isForLoop() }
        // A call inside nested loops is reported once, not once for each enclosing loop.
        val reported = mutableSetOf<Int>()
        for (loop in loops) {
            // A loop node with no body field is skipped.
            val body = loop.childByField("body") ?: continue
            // The body's descendants include calls in nested loops and in closures declared inside
            // the loop.
            val callsInside = body.descendants()
                .filter { it.isCall() }
            for (call in callsInside) {
                val line = call.startLine()
                if (line !in lines) continue
                if (call.fieldText(tree, "function") != "time.After") continue
                // Because deduplication is by line, two time.After calls on one line also yield a
                // single finding.
                if (!reported.add(line)) continue
                out += AnalyzerFinding(
                    analyzer = id,
                    rule = "go/time-after-in-loop",
                    title = "time.After inside loop leaks timers",
                    file = path,
                    line = line,
                    message = "`time.After` inside a `for` loop allocates a new timer on every iteration that stays alive until it fires. Reuse `time.NewTimer` with `Reset` / `defer timer.Stop()`.",
                    severity = "concern",
                )
            }
        }
    }

    private fun checkFunctionBodies(
        path: String,
        lines: Set<Int>,
        tree: ParsedTree,
        out: MutableList<AnalyzerFinding>,
    ) {
        val functions = tree.root().descendants()
            .filter { it.isFunctionNode() }
            .toList()
        // func_literal nodes are in this list too, so a closure's body is checked both on its own
        // and as part of its enclosing function.
        for (function in functions) {
            val body = function.childByField("body") ?: continue
            checkContextCancel(path, lines, function, body, tree, out)
            checkMutexUnlock(path, lines, function, body, tree, out)
        }
    }

    private fun checkContextCancel(
        path: String,
        lines: Set<Int>,
        function: SyntaxNode,
        body: SyntaxNode,
        tree: ParsedTree,
        out: MutableList<AnalyzerFinding>,
    ) {
        // A function that returns a cancel func hands it to its caller.
        val result = function.childByField("result")?.let { tree.sourceText(it) }
        // Any result text containing CancelFunc or func() skips the whole function, e.g.
        // (context.Context, context.CancelFunc) or a func() error result.
        if (result?.contains("CancelFunc") == true || result?.contains("func()") == true) return
        // Holds trimmed callee texts, so both cancel() and defer cancel() contribute "cancel".
        val callsInFunction = body.descendants()
            .filter { it.isCall() }
            .mapNotNull { it.childByField("function")?.let(tree::sourceText)?.trim() }
            .toSet()
        val calls = body.descendants()
            .filter { it.isAssignment() }
        for (assignment in calls) {
            val line = assignment.startLine()
            if (line !in lines) continue
            val right = assignment.childByField("right") ?: continue
            // Only the first call found under the right side is examined; ctx, cancel :=
            // context.WithTimeout(p, d) gives callee context.WithTimeout.
            val receiver = right.descendants().firstOrNull { it.isCall() } ?: continue
            val callee = receiver.fieldText(tree, "function")
            if (callee !in contextCancelFunctions) continue
            val left = assignment.childByField("left")?.children()?.filter { it.isNamed() }
                ?.map { it.textOf(tree) }
                .orEmpty()
            // The cancel function is the second name on the left; ctx, cancel := ... yields
            // cancel, and a single left name gives nothing to check.
            val cancelVar = left.getOrNull(1) ?: continue
            if (cancelVar == "_") continue
            // Counts every identifier node with this text in the body, the declaration included,
            // so 1 means the name appears only where assigned; returning, passing or storing it
            // raises the count and suppresses the finding.
            val mentioned = body.descendants()
                .count { it.type() == "identifier" && tree.sourceText(it) == cancelVar }
            val isCalled = cancelVar in callsInFunction
            // Example: ctx, cancel := context.WithCancel(p) and no other use gives mentioned 1 and
            // not called, so it is reported; adding defer cancel() makes isCalled true.
            if (!isCalled && mentioned <= 1) {
                out += AnalyzerFinding(
                    analyzer = id,
                    rule = "go/context-cancel-leak",
                    title = "Context cancel function is never called",
                    file = path,
                    line = line,
                    message = "`$callee` returns `$cancelVar` which is never invoked in this function, leaking the timer/goroutine until the parent context expires. Add `defer $cancelVar()`.",
                    severity = "concern",
                )
            }
        }
    }

    private fun checkMutexUnlock(
        path: String,
        lines: Set<Int>,
        function: SyntaxNode,
        body: SyntaxNode,
        tree: ParsedTree,
        out: MutableList<AnalyzerFinding>,
    ) {
        // Names starting with Lock or Acquire in any case, such as lockAll or AcquireWrite, are
        // skipped; a func_literal has no name field, gives empty text, and is still checked.
        if (function.fieldText(tree, "name").startsWith("Lock", ignoreCase = true)) return
        if (function.fieldText(tree, "name").startsWith("Acquire", ignoreCase = true)) return
        val calls = body.descendants()
            .filter { it.isCall() }
            .toList()
        // Every unlock pair in the body is recorded first, regardless of order or changed lines,
        // so an Unlock before the Lock or on an unchanged line still counts as a match.
        val unlocks = mutableSetOf<Pair<String, String>>()
        for (call in calls) {
            // Only selector calls are considered; a bare lock() has no receiver and is skipped.
            val (receiver, method) = call.selectorOf(tree) ?: continue
            when (method) {
                "Unlock", "RUnlock" -> unlocks += receiver to method
            }
        }
        for (call in calls) {
            val line = call.startLine()
            if (line !in lines) continue
            val (receiver, method) = call.selectorOf(tree) ?: continue
            val expected = when (method) {
                "Lock" -> "Unlock"
                "RLock" -> "RUnlock"
                else -> continue
            }
            // Matching is by exact receiver text: mu.Lock() is matched by mu.Unlock() but not by
            // s.mu.Unlock(), and RLock needs RUnlock, not Unlock.
            if (receiver to expected !in unlocks) {
                out += AnalyzerFinding(
                    analyzer = id,
                    rule = "go/mutex-missing-unlock",
                    title = "Lock acquired without matching $expected",
                    file = path,
                    line = line,
                    message = "`$receiver.$method()` is called with no matching `$receiver.$expected()` in this function, risking a deadlock.",
                    severity = "blocker",
                )
            }
        }
    }

    private fun SyntaxNode.isCall(): Boolean = type() == "call_expression"
    private fun SyntaxNode.isForLoop(): Boolean = type() == "for_statement"
    private fun SyntaxNode.isFunctionNode(): Boolean = type() in functionNodeTypes
    /**
     * Covers both := and = forms, so fresh and reassigned context pairs are checked.
     */
    private fun SyntaxNode.isAssignment(): Boolean =
        type() == "short_var_declaration" || type() == "assignment_statement"

    /**
     * A null node yields an empty string, so callers compare text without null checks.
     */
    private fun SyntaxNode?.textOf(tree: ParsedTree): String =
        this?.let { tree.sourceText(it) }?.trim().orEmpty()

    private fun SyntaxNode.fieldText(tree: ParsedTree, field: String): String =
        childByField(field).textOf(tree)

    /**
     * Returns the operand and field text of a selector callee, e.g. s.mu.Lock() gives ("s.mu",
     * "Lock"); other callees give null.
     */
    private fun SyntaxNode.selectorOf(tree: ParsedTree): Pair<String, String>? {
        val target = childByField("function") ?: return null
        if (target.type() != "selector_expression") return null
        return target.fieldText(tree, "operand") to target.fieldText(tree, "field")
    }

    companion object {
        /**
         * Only flags may sit between % and the verb, so %+v and %#v match but %10v does not; %w is
         * handled before this regex is used.
         */
        private val formatVerbRegex = Regex("%[+#\\-0 ]*[vsqxX]")
        private val functionNodeTypes = setOf("function_declaration", "method_declaration", "func_literal")
        /**
         * Callee text is compared exactly, so a context package imported under another name is not
         * matched.
         */
        private val contextCancelFunctions = setOf(
            "context.WithCancel",
            "context.WithCancelCause",
            "context.WithTimeout",
            "context.WithTimeoutCause",
            "context.WithDeadline",
            "context.WithDeadlineCause",
        )
    }
}
