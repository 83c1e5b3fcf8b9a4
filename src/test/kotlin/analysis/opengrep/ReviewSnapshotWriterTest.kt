/*
 * Tests ReviewSnapshotWriter.write, which puts the reviewed files of the wanted languages into an
 * output folder. Given a repository root and a label, it also writes that revision's other files
 * from git. The helper always asks for python only and is never cancelled.
 */
package analysis.opengrep

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReviewSnapshotWriterTest {
    @TempDir
    lateinit var dir: Path

    private fun write(files: List<SourceLines>, root: Path? = null, label: String? = null) =
        ReviewSnapshotWriter.write(ScanConfig(files, root, label = label), dir.resolve("out"), setOf("python")) { false }

    private fun file(name: String) = SourceLines(name, listOf("x = 1"), setOf(1))

    @Test
    fun `names out of bounds are refused, other languages skipped, counts capped`() {
        assertThrows(IllegalArgumentException::class.java) { write(listOf(file("../up.py"))) }
        write(listOf(file("a.rb")))
        assertFalse(Files.exists(dir.resolve("out/a.rb")))
        // Five thousand and one files go past the writer's cap, and the last one is not written.
        assertThrows(AnalysisException::class.java) { write((0..5000).map { file("f$it.py") }) }
        assertFalse(Files.exists(dir.resolve("out/f5000.py")))
    }

    @Test
    fun `with a label the other files of that revision are written`() {
        val repo = Files.createDirectory(dir.resolve("repo"))
        // User name and email are passed with each command so the commit succeeds without any git
        // configuration on the machine.
        fun git(vararg args: String) =
            assertEquals(0, ProcessBuilder("git", "-c", "user.name=t", "-c", "user.email=t@t", *args)
                .directory(repo.toFile()).start().waitFor())
        git("init", "-q")
        Files.writeString(repo.resolve("a.py"), "old")
        Files.writeString(repo.resolve("b.py"), "committed")
        git("add", ".")
        git("commit", "-qm", "one")
        Files.writeString(repo.resolve("b.py"), "changed")
        // a.py comes from the reviewed lines rather than its committed text, while b.py comes from
        // HEAD rather than the changed file on disk.
        write(listOf(SourceLines("a.py", listOf("reviewed"), setOf(1))), repo, "HEAD")
        assertEquals("reviewed", Files.readString(dir.resolve("out/a.py")))
        assertEquals("committed", Files.readString(dir.resolve("out/b.py")))
        write(emptyList(), repo, "WORKTREE")
        assertEquals("changed", Files.readString(dir.resolve("out/b.py")))
        assertThrows(AnalysisException::class.java) { write(emptyList(), repo, "no-such-branch") }
    }
}
