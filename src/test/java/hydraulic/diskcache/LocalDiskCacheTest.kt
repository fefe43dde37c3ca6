package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalDiskCacheTest {
    @TempDir
    lateinit var tmp: Path

    private fun configuration(maxSize: Long = Long.MAX_VALUE) = LocalDiskCache.Configuration().also {
        it.maxSize = maxSize
        it.minFreeDiskSpace = 0
    }

    private fun open(maxSize: Long = Long.MAX_VALUE) =
        LocalDiskCache(tmp.resolve("cache"), configuration(maxSize)).open(Duration.ofSeconds(5))

    /** Builds [key] with one file named [file] holding [bytes] bytes. */
    private fun LocalDiskCache.put(key: String, bytes: Int = 10, file: String = "file", rerun: Boolean = false) =
        get(key, rerun) { dir ->
            dir.resolve(file).writeText("x".repeat(bytes))
            DiskCache.EntryComputationResult()
        }

    @Test
    fun `get builds an entry on a miss and returns it on a hit`() {
        open().use { cache ->
            var builds = 0
            repeat(2) {
                cache.get("alpha", false) { dir ->
                    builds++
                    dir.resolve("file").writeText("hello")
                    DiskCache.EntryComputationResult()
                }.use { entry ->
                    assertEquals("hello", entry.directory.resolve("file").readText())
                    assertEquals(5, entry.sizeInBytes)
                }
            }
            assertEquals(1, builds)
            cache.lookup("alpha")!!.close()
        }
    }
}
