package hydraulic.diskcache

import hydraulic.utils.grabbag.TestClock
import java.io.DataOutputStream
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class LocalDiskCacheTest {
    @TempDir
    lateinit var tmp: Path

    private val cacheDir get() = tmp.resolve("cache")

    private fun configuration(maxSize: Long = Long.MAX_VALUE) = LocalDiskCache.Configuration().also {
        it.maxSize = maxSize
        it.minFreeDiskSpace = 0
    }

    private fun open(configuration: LocalDiskCache.Configuration = configuration(), timeout: Duration = Duration.ofSeconds(5)) =
        LocalDiskCache(cacheDir, configuration).open(timeout)

    /** Builds [key] with one file named [file] holding [bytes] bytes. */
    private fun DiskCache.put(key: String, bytes: Int = 10, file: String = "file", costMultiplier: Double? = null) =
        get(key, false) { dir ->
            dir.resolve(file).writeText("x".repeat(bytes))
            DiskCache.EntryComputationResult(costMultiplier)
        }

    private fun DiskCache.OpenedEntry.files() = directory.listDirectoryEntries().map { it.name }.sorted()

    private fun writeLegacySize(dir: Path, size: Long) =
        DataOutputStream(dir.resolve("total-size").outputStream()).use { it.writeLong(size) }

    @Test
    fun `a failing build throws to the caller and leaves nothing behind`() {
        open().use { cache ->
            val failure = IllegalStateException("boom")
            val thrown = assertThrows<IllegalStateException> {
                cache.get("beta", false) { dir ->
                    dir.resolve("half").writeText("x")
                    throw failure
                }
            }
            assertSame(failure, thrown)
            assertFalse(cache.has("beta"))
            cache.put("beta", file = "whole").use { assertEquals(listOf("whole"), it.files()) }
        }
    }

    @Test
    fun `threads waiting on a failing build get its failure and don't pin the key`() {
        open(configuration(maxSize = 1000)).use { cache ->
            val started = CountDownLatch(1)
            val failure = IllegalStateException("boom")
            val get = {
                runCatching {
                    cache.get("shared", false) {
                        started.countDown()
                        Thread.sleep(300)
                        throw failure
                    }
                }.exceptionOrNull()
            }
            val other = CompletableFuture.supplyAsync(get)
            started.await()
            assertSame(failure, get())
            assertSame(failure, other.get())
            cache.put("shared", bytes = 1500).close()
            assertFalse(cache.has("shared"))
        }
    }

    @Test
    fun `an entry closed after its cache is released quietly`() {
        val cache = open()
        cache.put("gamma").close()
        val entry = cache.lookup("gamma")!!
        cache.close()
        entry.close()
    }
}
