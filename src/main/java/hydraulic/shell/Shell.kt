/*
 * A small shell-like helper bound to one directory. at creates one, and du sums the sizes of the
 * files under a path. Every step is logged through tinylog at the chosen level, or not at all when
 * that level is OFF.
 */
package hydraulic.shell

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import org.tinylog.Level
import org.tinylog.Logger

/**
 * Runs file system work in [directory], the way a shell does, logging each step at [loggingLevel].
 */
class Shell private constructor(private val directory: Path) : AutoCloseable {
    companion object {
        fun at(directory: Path): Shell = Shell(directory)
    }

    /** How [du] counts files that are hard links. */
    enum class HardLinkDiskUsageMode {
        /** Every hard link counts with the full size of its file. */
        INCLUDED
    }

    /** The level this shell logs its work at; [Level.OFF] silences it. */
    var loggingLevel: Level = Level.INFO

    /**
     * Lets code in the shell's scope write dir / "name" to resolve a child path.
     */
    operator fun Path.div(other: String): Path = resolve(other)

    /**
     * The sum in bytes of the sizes of the regular files under [path] (resolved against [directory]).
     */
    fun du(path: Path, hardLinkMode: HardLinkDiskUsageMode): Long {
        val root = directory.resolve(path)
        log("du $root ($hardLinkMode)")
        // Files.walk holds directory handles open, so use closes the stream. Symbolic links are
        // neither followed nor counted, because only regular files tested without following links
        // pass the filter.
        return Files.walk(root).use { files ->
            files.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.mapToLong { Files.size(it) }.sum()
        }
    }

    /**
     * Maps the level onto the matching tinylog call; OFF logs nothing.
     */
    private fun log(message: Any) = when (loggingLevel) {
        Level.TRACE -> Logger.trace(message)
        Level.DEBUG -> Logger.debug(message)
        Level.INFO -> Logger.info(message)
        Level.WARN -> Logger.warn(message)
        Level.ERROR -> Logger.error(message)
        Level.OFF -> Unit
    }

    /** A shell holds nothing open between steps, so there is nothing to release. */
    override fun close() {}
}
