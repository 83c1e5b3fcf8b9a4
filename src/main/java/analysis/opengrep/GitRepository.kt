package analysis.opengrep

import com.altatix.process.DefaultProcessRunner
import com.altatix.process.ProcessException
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.Closeable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

/**
 * A git work tree read through the git command line. Paths are relative to the folder it was
 * opened on, and only files under that folder are listed.
 */
class GitRepository private constructor(private val root: Path) : Closeable {
    /** A commit by its id, or the working tree as it is on disk. */
    class Revision(val id: String, val isWorktree: Boolean)

    /**
     * The working tree for "" or "WORKTREE", otherwise the commit the label names (a branch, tag,
     * commit id or expression such as "HEAD~1"); null when it names none.
     */
    fun resolveRevision(label: String): Revision? {
        if (label.isEmpty() || label == WORKTREE) return Revision(WORKTREE, true)
        val result = git("rev-parse", "--verify", "--quiet", "--end-of-options", "$label^{commit}")
        return if (result?.exitCode == 0) Revision(result.output.trim(), false) else null
    }

    /** Tracked files and untracked ones git does not ignore. */
    fun worktreeFiles(): List<String> = list("ls-files", "-z", "--cached", "--others", "--exclude-standard")

    fun filesAt(revision: Revision): List<String> = list("ls-tree", "-r", "-z", "--name-only", revision.id)

    /** The file's text at the revision, or null when it cannot be read. */
    fun readFile(revision: Revision, path: String): String? =
        if (revision.isWorktree) {
            try {
                String(Files.readAllBytes(root.resolve(path)))
            } catch (_: IOException) {
                null
            }
        } else {
            // "./" makes the path relative to the opened folder rather than the repository's top.
            git("show", "${revision.id}:./$path")?.takeIf { it.exitCode == 0 }?.output
        }

    // Nothing is held open between commands.
    override fun close() {}

    private fun list(vararg args: String): List<String> {
        val result = git(*args)?.takeIf { it.exitCode == 0 }
            ?: throw AnalysisException("the reviewed revision could not be read.")
        return result.output.split('\u0000').filter { it.isNotEmpty() }
    }

    // null when git could not be run or ran past its time
    private fun git(vararg args: String): ProcessResult? =
        try {
            runner.run(ProcessSpec(listOf("git", *args), root), TIMEOUT)
        } catch (_: ProcessException) {
            null
        }

    companion object {
        private const val WORKTREE = "WORKTREE"
        private val TIMEOUT = 30.seconds
        private val runner = DefaultProcessRunner()

        /**
         * Opens the git work tree [root] lies in; null where it lies in none.
         *
         * [languageTag] is the IETF BCP 47 tag (as `Locale.forLanguageTag` reads it) of the
         * language the repository's messages are wanted in. This class reports failures as null
         * or as its own messages and shows none of git's, so the tag changes nothing here.
         */
        @Suppress("UNUSED_PARAMETER")
        fun open(root: Path, languageTag: String): GitRepository? =
            GitRepository(root).takeIf {
                it.git("rev-parse", "--is-inside-work-tree")?.output?.trim() == "true"
            }
    }
}
