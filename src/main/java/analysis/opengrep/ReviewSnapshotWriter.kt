package analysis.opengrep

import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes the reviewed files to a scratch folder for Opengrep: first the lines
 * already read for the review, then, when a revision of a repository is
 * reviewed, the other files of that revision. Each file comes from one of the
 * two sources, never both. Names outside the allowed set are skipped, names
 * that escape the scratch folder are refused, and the copy stops once it goes
 * over 5,000 files or 128 MiB.
 *
 * Returns a warning naming how many files could not be read, if any.
 */
object ReviewSnapshotWriter {

    private const val MAX_FILES = 5000
    /**
     * 134,217,728 is 128 × 1024 × 1024 bytes, the 128 MiB named in the message below.
     */
    private const val MAX_BYTES = 134_217_728L

    fun write(
        scan: ScanConfig,
        outDir: Path,
        allowed: Set<String>,
        cancelled: () -> Boolean,
    ): List<String> {
        // Keyed by path, so a repository file that was already read for the review is never
        // written a second time.
        val lines = scan.files.associateBy { it.path }
        var skipped = 0
        var bytes = 0L
        var written = 0

        fun writeFile(name: String, content: () -> String?) {
            // Checked before every file, so a cancelled or interrupted run stops partway through
            // the copy.
            if (Thread.currentThread().isInterrupted || cancelled()) throw InterruptedException()
            if (OpengrepAnalyzer.languageOf(name) !in allowed) return
            val target = outDir.resolve(name).normalize()
            // A failed check throws IllegalArgumentException and ends the whole copy. An absolute
            // name, a ".." segment or a name that resolves outside outDir is refused even when it
            // is allowed.
            require(
                target.startsWith(outDir) &&
                    !Path.of(name).isAbsolute &&
                    name.split('/').none { it == ".." },
            )
            val text = content()
            if (text == null) {
                skipped++
                return
            }
            // The size is that of the bytes written.
            val data = text.toByteArray()
            // Counts are raised before the write, so the file that crosses a limit is never
            // written. Exactly 5,000 files or exactly 128 MiB still pass.
            bytes += data.size
            written++
            if (written > MAX_FILES || bytes > MAX_BYTES) {
                throw AnalysisException(
                    "the folder is too large to follow (over 5,000 files or 128 MiB). Review a smaller one.",
                )
            }
            Files.createDirectories(target.parent)
            Files.write(target, data)
        }

        // Files whose lines were already read are written from those lines.
        for (file in lines.values) {
            // A file with no lines is still a key of lines, so it is not written from either
            // source.
            if (file.lines.isEmpty()) continue
            // Lines are joined with "\n" and get no trailing newline.
            writeFile(file.path) { file.lines.joinToString("\n") }
        }
        // The other files of the reviewed revision are read from the repository;
        // the worktree is read as it is.
        scan.label?.let { label ->
            val dir = scan.root ?: return@let
            GitRepository.open(dir, scan.languageTag)?.use { repository ->
                val revision = repository.resolveRevision(label)
                    ?: throw AnalysisException("the reviewed revision could not be read.")
                val files = if (revision.isWorktree) repository.worktreeFiles()
                    else repository.filesAt(revision)
                for (file in files) {
                    if (file in lines) continue
                    writeFile(file) {
                        // A worktree file that is not a regular file, or whose
                        // real path leads elsewhere, is not read.
                        val under = dir.resolve(file)
                        if (revision.isWorktree && (
                                !Files.isRegularFile(under) ||
                                under.toRealPath() != dir.toRealPath().resolve(file)
                            )
                        ) return@writeFile null
                        repository.readFile(revision, file)
                    }
                }
            } ?: throw AnalysisException("the reviewed repository could not be opened.")
        }

        return if (skipped > 0) listOf(
            "$skipped source files could not be included in cross-file analysis.",
        ) else emptyList()
    }
}
