/*
 * Reports a path as test code when one regex finds a test directory segment or a test-style file
 * name, such as a _test.go suffix.
 */
package analysis.opengrep

object TestFileMatcher {
    fun matchesTestPath(path: String): Boolean = testPathPattern.containsMatchIn(path)

    private val testPathPattern = Regex(
        """(^|/)(test|tests|spec|specs|__tests__|androidTest|testFixtures)/|""" +
        """(Test|Tests|Spec|(?<![A-Z])IT)\.\w+$|""" +
        """[._-](test|spec)\.\w+$|""" +
        """(^|/)test_[^/]+\.py$|""" +
        """_test\.(go|py|exs?)$|""" +
        """\.cy\.[cm]?[jt]sx?$"""
    )
}
