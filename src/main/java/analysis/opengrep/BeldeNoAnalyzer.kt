/*
 * Flags four Go bug patterns: errors formatted into an Errorf call without %w, time.After inside
 * for loops, context cancel functions never called, and Lock/RLock with no matching unlock in the
 * same function. findIssues walks config.files, parses each relevant .go file into a MatchContext
 * and runs the checks on its tree, each appending to one shared findings list. Every check reports
 * only nodes whose start row is in the file's lineNumbers. checkFunctionBodies visits each
 * function node and runs the context and mutex checks on that function's body.
 */
package analysis.opengrep

import com.altatix.staticanalysis.AnalyzerFinding

class BeldeNoAnalyzer : Analyzer {
    override val id = "go-proof"
    override val name = "Go proofs"

    /**
     * Only the suffix is tested, so every path ending in .go is scanned, test files included.
     */
    override fun appliesTo(path: String): Boolean = path.endsWith(".go")

    override fun findIssues(config: ScanConfig, cancelled: () -> Boolean): List<AnalyzerFinding> {
        val findings = mutableListOf<AnalyzerFinding>()

        for (file in config.files) {
            // Checked once per file, so cancellation stops before the next file and returns the
            // findings gathered so far.
            if (cancelled()) break
            if (!appliesTo(file.path)) continue
            // Files with no relevant lines are skipped before parsing, since every check reports
            // only rows in lineNumbers.
            if (file.lineNumbers.isEmpty()) continue

            // Checks compare node startRow values directly with lineNumbers, so both must count
            // rows the same way in this rebuilt text.
            val content = file.lines.joinToString("\n")
            if (content.isBlank()) continue

            // Files that fail to parse are skipped
            val tree = runCatching { MatchContext("go", content) }.getOrNull() ?: continue

            checkDroppedErrorWrap(file.path, file.lineNumbers, tree, findings)
            checkTimeAfterInLoop(file.path, file.lineNumbers, tree, findings)
            checkFunctionBodies(file.path, file.lineNumbers, tree, findings)
        }

        return findings
    }

    private fun checkDroppedErrorWrap(
        filePath: String,
        relevantLines: Set<Int>,
        tree: MatchContext,
        findings: MutableList<AnalyzerFinding>
    ) {
        val calls = tree.root.descendants().filter { it.isCallExpression }
        for (call in calls) {
            // Only the call's first row is tested, so a multi-line call is reported only when its
            // opening row is relevant.
            val line = call.startRow
            if (line !in relevantLines) continue

            val fn = call.child("function")?.let { tree.textOf(it).trim() } ?: ""
            // Besides fmt.Errorf, any callee text ending in .Errorf counts, e.g. errors.Errorf; an
            // absent function child yields an empty name and is skipped.
            if (fn != "fmt.Errorf" && !fn.endsWith(".Errorf")) continue

            val argList = call.child("arguments")
            val allArgs = argList?.children?.filter { it.isNamed && !it.isMissing } ?: emptyList()
            if (allArgs.size < 2) continue
            val firstArg = allArgs.first()
            val restArgs = allArgs.drop(1)

            val format = tree.textOf(firstArg).trim()
            // One %w anywhere skips the whole call, even if another error argument is formatted
            // with %v.
            if (format.contains("%w")) continue

            // For "open %s: %v" the pattern matches at %s; a format with only "%d" or a width such
            // as "%10v" does not match, so such calls are skipped.
            val hasVerb = formatVerbPattern.containsMatchIn(format)
            if (!hasVerb) continue

            // Arguments are judged by their text alone: err, readErr, parseError and errResp all
            // count.
            val hasErrorArg = restArgs.any { arg ->
                val text = tree.textOf(arg).trim()
                text == "err" || text.endsWith("Err") || text.endsWith("Error") || text.startsWith("err")
            }

            if (hasErrorArg) {
                findings.add(
                    AnalyzerFinding(
                        analyzer = id,
                        rule = "go/dropped-error-wrap",
                        title = "Error formatted without %w drops error chain",
                        file = filePath,
                        line = line,
                        message = """Formatting an error with `%v`/`%s` in `fmt.Errorf` drops its underlying error chain so callers' `errors.Is` and `errors.As` checks will fail. Use `%w` if callers should match the cause.""",
                        severity = "concern"
                    )
                )
            }
        }
    }

    private fun checkTimeAfterInLoop(
        filePath: String,
        relevantLines: Set<Int>,
        tree: MatchContext,
        findings: MutableList<AnalyzerFinding>
    ) {
        val forNodes = tree.root.descendants().filter { it.isForStatement }
        val visited = mutableSetOf<SyntaxNode>()
        for (forNode in forNodes) {
            val body = forNode.child("body") ?: continue
            // A call inside nested loops is visited once, under its outermost for, so it is
            // reported once.
            val calls = body.descendants().filter { it.isCallExpression && visited.add(it) }
            for (call in calls) {
                val line = call.startRow
                if (line !in relevantLines) continue
                val fn = call.child("function")?.let { tree.textOf(it).trim() } ?: ""
                // Exact text match, so time.After called through a renamed import of the time
                // package is not reported.
                if (fn == "time.After") {
                    findings.add(
                        AnalyzerFinding(
                            analyzer = id,
                            rule = "go/time-after-in-loop",
                            title = "time.After inside loop leaks timers",
                            file = filePath,
                            line = line,
                            message = """`time.After` inside a `for` loop allocates a new timer on every iteration that stays alive until it fires. Reuse `time.NewTimer` with `Reset` / `defer timer.Stop()`.""",
                            severity = "concern"
                        )
                    )
                }
            }
        }
    }

    private fun checkFunctionBodies(
        filePath: String,
        relevantLines: Set<Int>,
        tree: MatchContext,
        findings: MutableList<AnalyzerFinding>
    ) {
        // Includes func literals, so a closure is checked on its own and again as part of its
        // enclosing function's body.
        val funcNodes = tree.root.descendants().filter { it.isFuncNode }.toList()
        for (fn in funcNodes) {
            val body = fn.child("body") ?: continue
            checkContextCancel(filePath, relevantLines, fn, body, tree, findings)
            checkMutexUnlock(filePath, relevantLines, fn, body, tree, findings)
        }
    }

    private fun checkContextCancel(
        filePath: String,
        relevantLines: Set<Int>,
        fn: SyntaxNode,
        body: SyntaxNode,
        tree: MatchContext,
        findings: MutableList<AnalyzerFinding>
    ) {
        // Functions that hand the cancel function back to the caller are not checked
        val result = fn.child("result")
        val resultStr = result?.let { tree.textOf(it) }
        // For example, a result of (context.Context, context.CancelFunc) or func() ends the check
        // for the whole function.
        if (resultStr != null && (resultStr.contains("CancelFunc") || resultStr.contains("func()"))) return

        val assignments = body.descendants().filter { it.isShortVarOrAssign }
        // Names of all functions called in the body
        val definedCancels = body.descendants().filter { it.isCallExpression }.mapNotNull { call ->
            call.child("function")?.let { tree.textOf(it).trim() }
        }.toSet()

        for (assign in assignments) {
            val line = assign.startRow
            if (line !in relevantLines) continue
            val right = assign.child("right") ?: continue
            // For ctx, cancel := context.WithTimeout(parent, time.Second) the first call found is
            // WithTimeout itself, whose text is then matched exactly against cancelContextFuncs.
            val firstCall = right.descendants().firstOrNull { it.isCallExpression } ?: continue
            val fn = firstCall.child("function")?.let { tree.textOf(it).trim() } ?: ""
            if (fn !in cancelContextFuncs) continue

            val left = assign.child("left")
            val vars = left?.children?.filter { it.isNamed }?.map { tree.textOf(it).trim() } ?: emptyList()
            // The cancel function is taken as the second name on the left; single-name assignments
            // have none and are skipped, as is a cancel bound to _.
            val cancelVar = vars.getOrNull(1) ?: continue
            if (cancelVar == "_") continue

            // The count includes the assignment itself, so 1 means the name never appears again,
            // while passing, returning or storing it raises the count.
            val uses = body.descendants().count { it.type == "identifier" && tree.textOf(it) == cancelVar }
            // A finding needs both: no call whose callee text is the name, as in defer cancel(),
            // and no other mention. E.g. ctx, cancel := context.WithCancel(p) with nothing else
            // gives uses 1 and is reported.
            if (cancelVar !in definedCancels && uses <= 1) {
                findings.add(
                    AnalyzerFinding(
                        analyzer = id,
                        rule = "go/context-cancel-leak",
                        title = "Context cancel function is never called",
                        file = filePath,
                        line = line,
                        message = """`${fn}` returns `${cancelVar}` which is never invoked in this function, leaking the timer/goroutine until the parent context expires. Add `defer ${cancelVar}()`.""",
                        severity = "concern"
                    )
                )
            }
        }
    }

    private fun checkMutexUnlock(
        filePath: String,
        relevantLines: Set<Int>,
        fn: SyntaxNode,
        body: SyntaxNode,
        tree: MatchContext,
        findings: MutableList<AnalyzerFinding>
    ) {
        val fnName = fn.child("name")?.let { tree.textOf(it).trim() } ?: ""
        // Case-insensitive prefix test: names like LockAll, lockState or AcquireSlot exempt the
        // whole function; func literals have no name child and are always checked.
        if (fnName.startsWith("Lock", true) || fnName.startsWith("Acquire", true)) return

        // Every call in the body is scanned twice: first for the Unlock/RUnlock selector calls,
        // then for the Lock/RLock calls they must pair with.
        val calls = body.descendants().filter { it.isCallExpression }.toList()

        val matchedPairs = mutableSetOf<Pair<String, String>>()
        // Unlocks are gathered from every row of the body, not just relevant ones, and regardless
        // of their order or control path.
        for (call in calls) {
            // Only receiver.method calls are considered, so a bare Lock() call is ignored.
            val selector = call.child("function")?.takeIf { it.type == "selector_expression" } ?: continue
            val receiver = selector.child("operand")?.let { tree.textOf(it).trim() } ?: ""
            val method = selector.child("field")?.let { tree.textOf(it).trim() } ?: ""
            if (method == "Unlock" || method == "RUnlock") {
                matchedPairs.add(receiver to method)
            }
        }

        for (call in calls) {
            val line = call.startRow
            if (line !in relevantLines) continue
            val selector = call.child("function")?.takeIf { it.type == "selector_expression" } ?: continue
            val receiver = selector.child("operand")?.let { tree.textOf(it).trim() } ?: ""
            val method = selector.child("field")?.let { tree.textOf(it).trim() } ?: ""

            val expected = when (method) {
                "Lock" -> "Unlock"
                "RLock" -> "RUnlock"
                else -> continue
            }

            // Receiver text must match exactly: mu.Lock() pairs with defer mu.Unlock(), but an
            // RLock is not satisfied by Unlock.
            val pair = receiver to expected
            if (pair !in matchedPairs) {
                findings.add(
                    AnalyzerFinding(
                        analyzer = id,
                        rule = "go/mutex-missing-unlock",
                        title = "Lock acquired without matching $expected",
                        file = filePath,
                        line = line,
                        message = """`$receiver.$method()` is called with no matching `$receiver.$expected()` in this function, risking a deadlock.""",
                        severity = "blocker"
                    )
                )
            }
        }
    }

    companion object {
        /**
         * An optional run of +, #, -, 0 or space flags followed by one of v, s, q, x or X.
         */
        private val formatVerbPattern = Regex("""%[+#\-0 ]*[vsqxX]""")

        /**
         * The context constructors that return a cancel function; callee text must equal one of
         * these exactly.
         */
        private val cancelContextFuncs = setOf(
            "context.WithCancel", "context.WithCancelCause",
            "context.WithTimeout", "context.WithTimeoutCause",
            "context.WithDeadline", "context.WithDeadlineCause"
        )

        private val SyntaxNode.isCallExpression get() = type == "call_expression"
        private val SyntaxNode.isForStatement get() = type == "for_statement"
        private val SyntaxNode.isFuncNode get() = funcNodeKinds.contains(type)
        private val SyntaxNode.isShortVarOrAssign get() = type == "short_var_declaration" || type == "assignment_statement"

        private val funcNodeKinds = setOf("function_declaration", "method_declaration", "func_literal")
    }
}
