/*
 * Checks the rule catalog that RuleRegistry.allRuleInfos builds.
 */
package analysis.opengrep

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RuleRegistryTest {
    @Test
    fun `the catalog lists the rules of every analyzer once`() {
        val infos = RuleRegistry.allRuleInfos()
        // distinct keeps first-seen order, so this fixes which analyzers appear and in what order.
        assertEquals(listOf("patterns", "syntax", "opengrep", "secrets"), infos.map { it.analyzer }.distinct())
        assertTrue(infos.any { it.key == "patterns/url-credentials" && it.severity == "concern" })
        assertTrue(infos.any { it.key == "opengrep/request-input-to-shell" })
        // Any repeated key would make the set smaller than the list.
        assertEquals(infos.size, infos.map { it.key }.toSet().size)
    }
}
