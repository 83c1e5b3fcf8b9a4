/*
 * Checks that detectLanguage goes by extension, ignoring case and dots in folder names, and reads
 * content only for a .h header: C++ with a namespace or class, C with a struct.
 */
package analysis.opengrep

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LanguageDetectorTest {
    @Test
    fun `a header is C++ or C by its content, which only a header reads`() {
        assertEquals("cpp", LanguageDetector.detectLanguage("include/shape.h") { "namespace geo {\nclass Shape {};\n}" })
        assertEquals("c", LanguageDetector.detectLanguage("include/shape.h") { "struct shape { int sides; };" })
        assertNull(LanguageDetector.detectLanguage("notes.txt") { "" })
        assertEquals("tsx", LanguageDetector.detectLanguage("src/a.b/View.TSX") { error("content read for a .tsx file") })
    }
}
