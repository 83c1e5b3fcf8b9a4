/*
 * Runs the built-in rules over one Go source and keeps the go-proof findings as rule and line
 * pairs. It checks that each hazard is reported once on its line, while the safe forms beside it
 * are not: the %w wrap, a deferred or handed-on cancel, and a deferred RUnlock.
 */
package analysis.opengrep

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BeldeNoAnalyzerTest {
    private val code = """
        package p

        func wrap(err error) error {
        	if err != nil {
        		return fmt.Errorf("read: %v", err)
        	}
        	return fmt.Errorf("read: %w", err)
        }

        func poll(ch chan int) {
        	for {
        		for {
        			select {
        			case <-time.After(time.Second):
        			case <-ch:
        			}
        		}
        	}
        }

        func leak(parent context.Context) {
        	ctx, cancel := context.WithTimeout(parent, time.Second)
        	use(ctx)
        	ctx2, cancel2 := context.WithCancel(parent)
        	defer cancel2()
        	ctx3, cancel3 := context.WithCancel(parent)
        	register(ctx2, ctx3, cancel3)
        }

        func returned(parent context.Context) func() {
        	_, cancel := context.WithCancel(parent)
        	return cancel
        }

        func (s *S) bad() {
        	s.mu.Lock()
        	s.n++
        	s.mu.RLock()
        	defer s.mu.RUnlock()
        }

        func (s *S) LockAll() {
        	s.mu.Lock()
        }
    """.trimIndent()

    private fun findings(lines: Set<Int>) = runBlocking {
        AnalysisRunner(RuleRegistry.builtinRules()).analyze(ScanConfig(listOf(SourceLines("p/p.go", code.split("\n"), lines))))
    }.findings.filter { it.analyzer == "go-proof" }.map { it.rule to it.line }

    @Test
    fun `each hazard is found once on its line and the safe forms pass`() {
        val expected = listOf(
            "go/dropped-error-wrap" to 5,
            "go/time-after-in-loop" to 14,
            "go/context-cancel-leak" to 22,
            "go/mutex-missing-unlock" to 36,
        )
        assertEquals(expected, findings((1..code.lines().size).toSet()))
        assertEquals(listOf(expected[0], expected[3]), findings(setOf(5, 7, 36, 38, 43)))
    }
}
