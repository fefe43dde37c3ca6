/*
 * Exercises LocalDiskCache in a temporary directory. Each test opens a cache under tmp/cache
 * through the helpers below and checks both the files on disk and the results of calls on the
 * cache. configuration and open give a cache with no free-space floor and, by default, no size
 * limit. put builds an entry holding one file of a given number of bytes, so the sizes in the
 * assertions follow directly from those byte counts. Tests that depend on age set a TestClock on
 * the cache before putting anything. One test starts a second JVM running OtherProcess so that
 * another process holds the lock.
 */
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
    /**
     * JUnit gives each test a fresh directory, so every test starts with no cache.
     */
    @TempDir
    lateinit var tmp: Path

    private val cacheDir get() = tmp.resolve("cache")

    /**
     * A free-space floor of 0 keeps tests from failing on a nearly full disk. An unlimited maxSize
     * means nothing is evicted unless a test sets a limit.
     */
    private fun configuration(maxSize: Long = Long.MAX_VALUE) = LocalDiskCache.Configuration().also {
        it.maxSize = maxSize
        it.minFreeDiskSpace = 0
    }

    /**
     * Each call builds a new LocalDiskCache object, so reopening reads the cache's state back from
     * disk rather than from memory.
     */
    private fun open(configuration: LocalDiskCache.Configuration = configuration(), timeout: Duration = Duration.ofSeconds(5)) =
        LocalDiskCache(cacheDir, configuration).open(timeout)

    /** Builds [key] with one file named [file] holding [bytes] bytes. */
    private fun DiskCache.put(key: String, bytes: Int = 10, file: String = "file", costMultiplier: Double? = null) =
        get(key, false) { dir ->
            dir.resolve(file).writeText("x".repeat(bytes))
            // Each "x" is one byte, so the entry's size is bytes, 10 by default. costMultiplier is
            // passed through as given and is null unless a test sets it.
            DiskCache.EntryComputationResult(costMultiplier)
        }

    /**
     * Sorting the names makes the assertions independent of directory listing order.
     */
    private fun DiskCache.OpenedEntry.files() = directory.listDirectoryEntries().map { it.name }.sorted()

    /**
     * Writes size as an 8-byte big-endian long into a file named total-size, the form the legacy
     * test expects the cache to read and convert.
     */
    private fun writeLegacySize(dir: Path, size: Long) =
        DataOutputStream(dir.resolve("total-size").outputStream()).use { it.writeLong(size) }

    @Test
    fun `open lays out the directory and trashes leftovers, close keeps the total size`() {
        // A half-built content directory under working stands for a build that was cut short; the
        // test expects open to remove it and to leave no trash directory.
        cacheDir.resolve("working/dead/content").createDirectories().resolve("half").writeText("x")
        val cache = open()
        assertTrue(cache.opened && cache.isOpen)
        assertTrue(cacheDir.resolve("CACHEDIR.TAG").exists() && cacheDir.resolve("entries").isDirectory())
        assertFalse(cacheDir.resolve("working/dead").exists() || cacheDir.resolve("trash").exists())
        cache.put("a").close()
        // Closing the cache writes its total into the metadata file as JSON: one 10-byte entry
        // gives totalSize 10.
        cache.close()
        assertTrue(cache.closed && !cache.opened)
        assertEquals("""{"totalSize":10}""", cacheDir.resolve("metadata").readText())
        // A new cache object reads that total back from disk.
        open().use { assertEquals(10, it.getCurrentTotalSize()) }
    }

    @Test
    fun `a second open waits for the lock until its timeout, unless it skips the lock`() {
        val first = open()
        // The first cache was opened on this same thread, so the timeout message is expected to
        // name this thread as the holder.
        val timeout = assertThrows<TimeoutException> { open(timeout = Duration.ofMillis(200)) }
        assertTrue(timeout.message!!.contains(Thread.currentThread().name))
        // With skipCacheLock the open succeeds even though first still holds the lock.
        open(configuration().also { it.skipCacheLock = true }).close()
        first.close()
        // After first is closed, a zero timeout is enough, which shows that close released the
        // lock.
        open(timeout = Duration.ZERO).close()
    }

    @Test
    fun `a cache open in another process stays locked until that process closes it`() {
        // Uses the same java binary and classpath, so OtherProcess can run in a process of its
        // own.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val holder = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), OtherProcess::class.java.name, cacheDir.toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        try {
            // Waits until the child prints opened, so the lock is surely held before the timed
            // open is tried.
            holder.inputStream.bufferedReader().lineSequence().first { it == "opened" }
            val timeout = assertThrows<TimeoutException> { open(timeout = Duration.ofMillis(200)) }
            // From another process only the lock file identifies the holder, so the message is
            // expected to carry the child's pid.
            assertTrue(timeout.message!!.contains(holder.pid().toString()))
            // Closing the child's stdin ends its read, which closes its cache and frees the lock
            // for the open below.
            holder.outputStream.close()
            open().close()
        } finally {
            // destroy keeps the child from outliving a failing test.
            holder.destroy()
        }
    }

    /** Holds the cache open until its input closes. */
    object OtherProcess {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs in its own JVM with default limits except the free-space floor.
            val configuration = LocalDiskCache.Configuration().also { it.minFreeDiskSpace = 0 }
            LocalDiskCache(Path.of(args[0]), configuration).open(Duration.ofSeconds(5)).use {
                println("opened")
                // Blocks until a byte arrives or the test closes stdin.
                System.`in`.read()
            }
        }
    }

    @Test
    fun `get builds an entry on a miss, returns it on a hit and rebuilds it on rerun`() {
        open().use { cache ->
            var builds = 0
            // Each real build writes a numbered version, v1 then v2, so the file shows which build
            // produced the content.
            val build = { rerun: Boolean ->
                cache.get("alpha", rerun) { dir ->
                    dir.resolve("file").writeText("v${++builds}")
                    DiskCache.EntryComputationResult(2.0)
                }
            }
            build(false).use { entry ->
                assertEquals("v1", entry.directory.resolve("file").readText())
                // Besides the content directory, the entry's directory holds key.md, containing
                // the key and a line break, and a per-entry metadata file.
                assertEquals("alpha" + System.lineSeparator(), entry.directory.resolveSibling("key.md").readText())
                val metadata = entry.directory.resolveSibling("metadata").readText()
                // v1 is 2 bytes, so totalSize is 2, and the multiplier is stored as
                // entryCostMultiplier 2.0. The build time varies between runs, so only the prefix
                // and suffix are checked.
                assertTrue(metadata.startsWith("""{"totalSize":2,"timeTakenToBuildSeconds":""") && metadata.endsWith(""","entryCostMultiplier":2.0}"""), metadata)
            }
            build(false).close()
            // A hit doesn't run the block, so builds stays 1.
            assertEquals(1, builds)
            build(true).use { assertEquals("v2", it.directory.resolve("file").readText()) }
            // The total stays 2 after the rerun, because v2 replaced v1 instead of adding to it.
            assertEquals(2, cache.getCurrentTotalSize())
        }
    }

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
            // assertSame shows that the caller gets the block's own exception, not a wrapper.
            assertSame(failure, thrown)
            assertFalse(cache.has("beta"))
            // A later build of the same key starts from an empty directory: only whole is there,
            // not the half-written file.
            cache.put("beta", file = "whole").use { assertEquals(listOf("whole"), it.files()) }
        }
    }

    @Test
    fun `threads asking for the same key at once share one build`() {
        open().use { cache ->
            val builds = AtomicInteger()
            // The latch makes the main thread's get start only once the other thread's build is
            // under way, and the 300 ms sleep keeps that build running while the second call
            // arrives.
            val started = CountDownLatch(1)
            val get = {
                cache.get("shared", false) { dir ->
                    builds.incrementAndGet()
                    started.countDown()
                    Thread.sleep(300)
                    dir.resolve("file").writeText("x")
                    DiskCache.EntryComputationResult()
                }
            }
            val other = CompletableFuture.supplyAsync(get)
            started.await()
            get().use { entry -> other.get().use { assertEquals(it, entry) } }
            // Both callers got entries that compare equal and the block ran once, so the second
            // caller waited for the first build instead of starting its own.
            assertEquals(1, builds.get())
        }
    }

    @Test
    fun `threads waiting on a failing build get its failure and don't pin the key`() {
        // A 1000-byte limit lets the test show below that a 1500-byte entry isn't kept.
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
            // The waiting thread receives the very same failure object as the thread that ran the
            // build.
            assertSame(failure, other.get())
            cache.put("shared", bytes = 1500).close()
            // The 1500-byte entry exceeds the 1000-byte limit and is evicted once it's closed.
            // That it can be evicted at all shows the failed build left no pin on the key.
            assertFalse(cache.has("shared"))
        }
    }

    @Test
    fun `edit builds on the existing content, or on an empty directory with reset`() {
        open().use { cache ->
            cache.put("doc", file = "a").close()
            val edit = { reset: Boolean ->
                cache.edit("doc", reset) { dir ->
                    dir.resolve("b").writeText("yy")
                    DiskCache.EntryComputationResult()
                }.use { it.files() }
            }
            // Without reset the block sees the existing file a, so the entry now holds a and b: 10
            // + 2 = 12 bytes.
            assertEquals(listOf("a", "b"), edit(false))
            assertEquals(12, cache.getCurrentTotalSize())
            // With reset the block starts from an empty directory, leaving only b, 2 bytes.
            assertEquals(listOf("b"), edit(true))
            assertEquals(2, cache.getCurrentTotalSize())
            // Edits replace the entry under the same key rather than adding a second one.
            assertEquals("doc", cache.entriesInEvictionOrder.single().key)
        }
    }

    @Test
    fun `lookup, has and size tell an existing entry from a missing one`() {
        open().use { cache ->
            assertNull(cache.lookup("k"))
            assertFalse(cache.has("k"))
            assertNull(cache.size("k"))
            cache.put("k", bytes = 7).close()
            assertTrue(cache.has("k"))
            assertEquals(7L, cache.size("k"))
            cache.lookup("k")!!.use { assertEquals("x".repeat(7), it.directory.resolve("file").readText()) }
        }
    }

    @Test
    fun `entries are listed in eviction order - older, higher multiplier and quicker to build go first`() {
        open().use { cache ->
            val clock = TestClock(Instant.parse("2026-01-01T00:00:00Z")).also { cache.clock = it }
            cache.put("old").close()
            clock.advance(Duration.ofHours(1))
            cache.put("new").close()
            // Put without advancing the clock, so new and multiplied have the same age and size
            // and differ only in their multiplier.
            cache.put("multiplied", costMultiplier = 10.0).close()
            cache.get("slow", false) { dir ->
                dir.resolve("file").writeText("x".repeat(10))
                // Advancing the clock inside the block makes the build take exactly 10 clock
                // seconds.
                clock.advance(Duration.ofSeconds(10))
                DiskCache.EntryComputationResult()
            }.close()
            val entries = cache.entriesInEvictionOrder
            // multiplied, with 10 times the cost, goes first; then old, an hour older; then new.
            // slow comes last because of its 10-second build.
            assertEquals(listOf("multiplied", "old", "new", "slow"), entries.map { it.key })
            val old = cache.getEntryByHashedKey(entries[1].hashedKey)!!
            // old was put at the start, and the clock then moved 1 hour plus the 10 seconds of
            // slow's build, so its age is 3610 s; its own build took 0 clock seconds.
            assertEquals(listOf<Any?>("old", 10L, 0.0, Duration.ofSeconds(3610)), listOf(old.key, old.size, old.timeTakenToBuild, old.age))
            assertEquals(10.0, entries[3].timeTakenToBuild)
        }
    }

    @Test
    fun `closing an entry or opening the cache evicts unpinned entries in eviction order until it fits`() {
        // A 25-byte limit holds two 10-byte entries but not three.
        open(configuration(maxSize = 25)).use { cache ->
            val clock = TestClock(Instant.parse("2026-01-01T00:00:00Z")).also { cache.clock = it }
            // pinned stays open, so it can't be evicted while the others are added.
            val pinned = cache.put("pinned")
            clock.advance(Duration.ofHours(1))
            cache.put("older").close()
            clock.advance(Duration.ofHours(1))
            cache.put("newer").close()
            // Closing newer brings the total to 30, over 25. Of the unpinned entries older is the
            // older, so it goes, leaving 20.
            assertEquals(listOf(true, false, true), listOf("pinned", "older", "newer").map(cache::has))
            assertEquals(20, cache.getCurrentTotalSize())
            pinned.close()
        }
        // Reopening with a 10-byte limit evicts on open: pinned, now closed and the oldest, goes,
        // and newer's 10 bytes fit.
        open(configuration(maxSize = 10)).use { cache ->
            assertEquals(listOf(false, true), listOf("pinned", "newer").map(cache::has))
            assertEquals(10, cache.getCurrentTotalSize())
        }
    }

    @Test
    fun `open throws CacheNoLongerFitsException when it cannot free enough, and lets go of the lock and stays shut`() {
        // A free-space floor of Long.MAX_VALUE can never be met, however much is evicted.
        val cache = LocalDiskCache(cacheDir, configuration().also { it.minFreeDiskSpace = Long.MAX_VALUE })
        assertThrows<DiskCache.CacheNoLongerFitsException> { cache.open(Duration.ofSeconds(5)) }
        assertFalse(cache.opened)
        // A zero-timeout open succeeds, so the failed open released the lock.
        open(timeout = Duration.ZERO).close()
    }

    @Test
    fun `clean deletes every entry and the cache goes on working`() {
        open().use { cache ->
            cache.put("a").close()
            cache.put("b").close()
            cache.clean()
            // clean resets the total to 0, and the next put counts up from there.
            assertEquals(0, cache.getCurrentTotalSize())
            assertTrue(cache.entriesInEvictionOrder.isEmpty())
            cache.put("a").close()
            assertEquals(10, cache.getCurrentTotalSize())
        }
    }

    @Test
    fun `configuration reads gigabytes from the command line, or else system properties`() {
        val parsed = LocalDiskCache.Configuration()
        // 1.5 GB is 1.5 × 1024^3 = 1610612736 bytes, and 2 GB is 2147483648 bytes.
        CommandLine(parsed).parseArgs("--cache-limit", "1.5", "--cache-free-space-limit", "2", "--skip-cache-lock")
        assertEquals(listOf<Any>(1610612736L, 2147483648L, true), listOf(parsed.maxSize, parsed.minFreeDiskSpace, parsed.skipCacheLock))
        // With no command-line values, maxSize is read from the maxSizeProperty system property
        // and minFreeDiskSpace falls back to 5368709120, which is 5 × 1024^3.
        System.setProperty("maxSizeProperty", "1234")
        try {
            val plain = LocalDiskCache.Configuration()
            assertEquals(listOf(1234L, 5368709120L), listOf(plain.maxSize, plain.minFreeDiskSpace))
        } finally {
            // Clearing the property in finally keeps it from leaking into other tests in the same
            // JVM.
            System.clearProperty("maxSizeProperty")
        }
    }

    @Test
    fun `legacy total-size files are converted and a lost metadata file is rebuilt from the entries`() {
        // Builds one entry and keeps its directory, the parent of the content directory.
        val entry = open().use { cache -> cache.put("legacy").use { it.directory.parent } }
        entry.resolve("metadata").deleteExisting()
        // The entry's metadata is replaced by a legacy total-size of 777, and the cache-wide
        // metadata is deleted, so open has to rebuild the total from the entries.
        writeLegacySize(entry, 777)
        cacheDir.resolve("metadata").deleteExisting()
        open().use { cache ->
            assertEquals(777, cache.getCurrentTotalSize())
            // The entry's size comes from the converted legacy file, 777, not from its 10 bytes of
            // content.
            assertEquals(777L, cache.size("legacy"))
        }
        // The legacy file is gone once it has been converted.
        assertFalse(entry.resolve("total-size").exists())
        cacheDir.resolve("metadata").deleteExisting()
        // With no metadata but a cache-wide legacy total-size file, open takes its total, 555,
        // from that file.
        writeLegacySize(cacheDir, 555)
        open().use { assertEquals(555, it.getCurrentTotalSize()) }
    }

    @Test
    fun `an entry closed after its cache is released quietly`() {
        val cache = open()
        cache.put("gamma").close()
        // This lookup keeps gamma open across the cache's close.
        val entry = cache.lookup("gamma")!!
        cache.close()
        // The test passes if closing the entry after its cache doesn't throw.
        entry.close()
    }
}
