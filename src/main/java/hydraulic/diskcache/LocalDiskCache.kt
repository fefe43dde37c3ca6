package hydraulic.diskcache

import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.DirectoryLock
import hydraulic.utils.concurrency.ForkJoinCompatibleLock
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.grabbag.TestClock
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.DataInputStream
import java.nio.channels.ClosedByInterruptException
import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.FileTime
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Function
import java.util.stream.Collectors
import java.util.stream.Stream
import kotlin.concurrent.withLock
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.writeLines
import kotlin.io.path.writeText
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.LoggerFactory
import org.tinylog.Level
import org.tinylog.Supplier
import picocli.CommandLine

/**
 * A content addressable disk cache stored in a directory. Entries are looked up by arbitrary string keys,
 * which are hashed to find the entry's directory.
 *
 * The cache guarantees that no more than one thread is building the value for each entry at a time.
 * However, it's up to the caller to make sure that tasks for distinct entries don't write to conflicting
 * destination paths.
 *
 * Design notes
 *
 * The cache is simply a directory. While it's open the directory is locked (unless
 * [Configuration.skipCacheLock] is set), so don't open the same directory from more than one instance at a time.
 * The layout is:
 *
 * CACHEDIR.TAG - tells backup tools that this directory is a cache.
 * metadata - CacheMetadata object serialized to JSON.
 * entries/ - directory of entries, nested by prefixes of the hashed key.
 * working/ - directory of entries being built (named by hashed key). Anything left here when the cache
 *            is opened is assumed to be from a run that died and is moved to the trash.
 * trash/ - directory of entries that are being dropped. Entries are moved here first and deleted afterwards.
 *
 * Each entry is itself a directory with this layout:
 *
 * { content } - the cache customer can do whatever they like with this.
 * metadata - Metadata about the entry, stored as serialized JSON. See EntryMetadata for contents.
 * key.md - contains the key, for the cache customer
 */
@OptIn(ExperimentalPathApi::class)
class LocalDiskCache @JvmOverloads constructor(
    /** The directory on disk where the cache will live. It's used exclusively for the cache   */
    directory: Path,
    configuration: Configuration = Configuration()
) : DiskCache {
    private companion object {
        /**
         * The fallbacks are 5 GiB = 5368709120 bytes here and 50 GiB = 53687091200 bytes on the
         * next line.
         */
        private val freeSpaceThresholdProperty: Long by longSystemProperty(5L * 1024 * 1024 * 1024)
        private val maxSizeProperty: Long by longSystemProperty(50L * 1024 * 1024 * 1024)

        /**
         * Returns a fingerprint of a cache key. A cache key can be any arbitrary string.
         */
        private fun calculateCacheKey(cacheKey: String): String {
            return fingerprint(cacheKey)
        }

        private fun allEntryPathsIn(prefixDir: Path): Stream<Path> {
            return if (prefixDir.isDirectory()) {
                // Finder's .DS_Store files must not be mistaken for a prefix directory or an
                // entry. A missing or non-directory level yields nothing.
                prefixDir.listDirectoryEntries()
                        .filter { it.name != ".DS_Store" }
                        .safeParallelStream()
            } else {
                Stream.empty()
            }
        }
    }

    class Configuration {
        /**
         * Free space threshold in bytes.
         */
        @CommandLine.Option(
            names = ["--cache-free-space-limit"],
            description = [
                "If the disk has fewer gigabytes available than this threshold, the disk cache will be incrementally emptied until the threshold is passed or the cache is empty. It should be set comfortably larger than the maximum amount of space you expect to be required for any operation you do with the disk."
            ],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "5.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS
        )
        /**
         * The starting value comes from the property. When picocli fills this object, the option's
         * defaultValue is applied instead.
         */
        var minFreeDiskSpace = freeSpaceThresholdProperty

        /**
         * The maximum size the cache is allowed to reach, in bytes.
         */
        @CommandLine.Option(
            names = ["--cache-limit"],
            description = ["If the cache becomes larger than this threshold (in gigabytes) the cache will be incrementally emptied until it's smaller."],
            paramLabel = "GB",
            converter = [GigabytesToBytes::class],
            defaultValue = "10.0",
            showDefaultValue = CommandLine.Help.Visibility.ALWAYS
        )
        var maxSize = maxSizeProperty

        /**
         * Whether to skip taking the directory lock when the cache is opened.
         */
        @CommandLine.Option(hidden = true, names = ["--skip-cache-lock"], description = ["Don't take the directory lock on the cache. This is only needed in case of concurrent access but may lead to corruption."])
        var skipCacheLock = false
    }

    /** Configuration deep copied so later changes by the caller don't affect this cache. */
    private val configuration = Configuration().also { newConfig ->
        newConfig.maxSize = configuration.maxSize
        // Every Configuration field must be copied here, or a new field silently falls back to its
        // default.
        newConfig.minFreeDiskSpace = configuration.minFreeDiskSpace
        newConfig.skipCacheLock = configuration.skipCacheLock
    }

    val directory: Path = directory.toAbsolutePath()

    private lateinit var dirLock: DirectoryLock

    /** True if the cache was opened and not then closed. */
    var isOpen: Boolean = false
        private set
    /** True once the cache has been closed. */
    var closed: Boolean = false
        private set

    @VisibleForTesting
    internal var clock: Clock = Clock.systemDefaultZone()

    inner class Layout {
        /** The number of two-character subdirectory levels under entries/. */
        val levels = 2

        val entries = directory.resolve("entries")
        val working = directory.resolve("working")
        val trash = directory.resolve("trash")

        /** The name of the directory that holds the content of a cache entry. */
        val contentName = "content"
        /** The name of the file that holds the cache key (including newlines). */
        val keyFile = "key.md"
        /**
         * The name of the legacy file that held the total size of an entry, as a DataInput-encoded long.
         *
         * @deprecated Use metadataFileName from now on. This is only kept to convert older entries.
         */
        @Deprecated("Use metadataFileName from now on. This is only kept to convert older entries.")
        val totalSizeFileName = "total-size"
        /**
         * The name of the file that holds the metadata of the cache or of a cache entry, JSON encoded.
         */
        val metadataFileName = "metadata"

        fun dirForHashedKey(hashedKey: String): Path =
                entries.resolve(prependSubdirectoriesPrefix(hashedKey))
    }

    @VisibleForTesting
    internal val layout = Layout()

    /** Protects everything in this class. */
    private val lock = ForkJoinCompatibleLock()

    /**
     * Sum of all entry sizes in the cache, maintained by mutating operations while the lock is held.
     * Equals -1 until [open] is called.
     */
    private var currentTotalSize = -1L
    /**
     * Value of [currentTotalSize] when the cache was opened. This lets us log how much the cache
     * changed in size when it's closed.
     */
    private var cacheSizeAtOpenTime = -1L

    override val entriesInEvictionOrder: List<DiskCache.CacheEntryInfo>
        get() = locked {
            // Entries without a key file are left out, because getEntryByHashedKey returns null
            // for them.
            getAllEntryPaths().mapNotNull { entry ->
                getEntryByHashedKey(entry.name)
            }.sortedByDescending { it.entryCost }
        }

    private fun getAllEntryPaths(): Set<Path> {
        var currentLevel: Stream<Path> = listOf(layout.entries).safeParallelStream()
        // With levels = 2 this takes three steps: entries/ → entries/ab → entries/ab/cd →
        // entries/ab/cd/<hash>.
        repeat(layout.levels + 1) {
            // Don't cache streams, they can only be traversed once. This does a lot of file IO so it runs in parallel.
            currentLevel = currentLevel.flatMap {
                allEntryPathsIn(it)
            }
        }
        return currentLevel.collect(Collectors.toSet())
    }

    private fun getAllEntryHashedKeys(): Set<String> = getAllEntryPaths().map { it.name }.toSet()

    /** Entries with their metadata, the ones to evict first coming first. */
    private fun entriesWithMetadataInEvictionOrder(): List<Pair<Path, EntryMetadata?>> {
        check(lock.isHeldByCurrentThread)
        // One `now` for every entry, so all costs are computed against the same instant and the
        // sort is consistent.
        val now = clock.instant()
        return getAllEntryPaths().safeParallelStream()
                .map { it to readEntryMetadata(it) }
                .map { pathAndMeta -> pathAndMeta to entryCost(pathAndMeta.first, pathAndMeta.second, now) }
                .toList()
                .sortedByDescending { it.second }
                .map { it.first }
    }

    /**
     * Eviction cost of an entry: entries that are older, larger and quicker to rebuild get a higher cost
     * and are evicted first.
     */
    private fun entryCost(entry: Path, metadata: EntryMetadata?, now: Instant): Double {
        val ageSeconds = Duration.between(getLastAccessTime(entry), now).toMillis() / 1000.0
        val buildSeconds = metadata?.timeTakenToBuildSeconds ?: 0.0
        var sizeMb = (metadata?.totalSize ?: entrySize(entry)).toDouble() / 1048576
        // An empty entry is treated as 1 MB. Otherwise sqrt(0) would give it cost 0, and it would
        // always be evicted last.
        if (sizeMb == 0.0) sizeMb = 1.0
        // Worked example: an entry 1 hour old (3600 s) that is 4 MB and took 0 s to build costs
        // (3600 + 3600) * 2 / 1 = 14400. If it took 2 s to build, the cost is 14400 / 5 = 2880.
        // The fixed 3600 keeps brand-new entries from all costing 0, and squaring the build time
        // strongly protects slow builds.
        val baseCost = (3600 + ageSeconds) * sqrt(sizeMb) / (1 + buildSeconds * buildSeconds)
        val multiplier = metadata?.entryCostMultiplier ?: 1.0
        val cost = baseCost * multiplier
        if (log.isTraceEnabled) {
            log.trace("entry: ${entry.fileName} age: ${ageSeconds}s buildTime: ${buildSeconds}s size: ${sizeMb}MB * $multiplier -> computed cost is $cost")
        }
        return cost
    }

    private fun getLastAccessTime(path: Path): Instant =
            path.fileAttributesView<BasicFileAttributeView>().readAttributes().lastAccessTime().toInstant()

    /** Whether to skip clearing the trash dir when we consider doing so. */
    internal var disableClearTrashForTesting = false

    /**
     * The number of open references to each entry (see [OpenedEntry]), by hashed key. Referenced entries
     * aren't evicted, and replacing an entry waits until it's no longer referenced.
     */
    private val entryRefCounts = mutableMapOf<String, Int>()
    /** Used with [entryRefCounts] to notify waiters. */
    private val entryRefRemovedCondition = lock.newCondition()

    /** Keys which are currently being built. */
    private val currentlyBuildingKeys = mutableMapOf<String, CompletableFuture<Unit>>()
    /** How many threads are waiting on each key being built. These keys aren't evicted. */
    private val waitersOnBuildKeyRefCounts = mutableMapOf<String, Int>()

    private val log by lazy { LoggerFactory.getLogger(LocalDiskCache::class.java) }

    private inline fun <T> locked(body: () -> T): T {
        lock.withLock { return body() }
    }

    /**
     * Releases the lock while running [body], then takes it again.
     */
    private inline fun <T> unlocked(body: () -> T): T {
        // Callers must not rely on state read before the call. Other threads can change anything
        // while the lock is released.
        check(lock.isHeldByCurrentThread)
        try {
            lock.unlock()
            return body()
        } finally {
            lock.lock()
        }
    }

    /** Runs [body] and logs how long it took at trace level. */
    private inline fun <T> traceElapsed(message: String, body: () -> T): T {
        val start = System.nanoTime()
        try {
            return body()
        } finally {
            val tookMillis = (System.nanoTime() - start) / 1_000_000
            org.tinylog.Logger.trace(Supplier { "$message [finished, took $tookMillis msec]" })
        }
    }

    /** Runs [body] and logs how long it took at debug level. */
    private inline fun <T> debugElapsed(message: String, body: () -> T): T {
        val start = System.nanoTime()
        try {
            return body()
        } finally {
            val tookMillis = (System.nanoTime() - start) / 1_000_000
            org.tinylog.Logger.debug(Supplier { "$message [finished, took $tookMillis msec]" })
        }
    }

    fun getCurrentTotalSize(): Long {
        locked {
            checkOpen()
            return currentTotalSize
        }
    }

    private enum class SizeStatus {
        OK, CACHE_TOO_BIG, INSUFFICIENT_DISK_SPACE
    }

    private fun checkIsOversize(): SizeStatus {
        val diskSpace = Files.getFileStore(directory).usableSpace
        // Disk space is checked first, so when both limits are exceeded INSUFFICIENT_DISK_SPACE
        // wins.
        if (diskSpace < configuration.minFreeDiskSpace) {
            log.debug("Free disk space (${SizeInBytes(diskSpace)}) is lower than the configured threshold (${SizeInBytes(configuration.minFreeDiskSpace)}), cleaning the cache…")
            return SizeStatus.INSUFFICIENT_DISK_SPACE
        }

        // Requires the lock held and the cache open, through checkOpen().
        val cacheSize = getCurrentTotalSize()
        if (cacheSize > configuration.maxSize) {
            log.debug("Current cache size (${SizeInBytes(cacheSize)}) is larger than the configured maximum (${SizeInBytes(configuration.maxSize)}), cleaning the cache…")
            return SizeStatus.CACHE_TOO_BIG
        }

        return SizeStatus.OK
    }

    /**
     * Open the cache. Creates the directory it's given if it doesn't exist and takes the directory lock
     * (unless [Configuration.skipCacheLock] is set), throwing [TimeoutException] if it can't be taken within
     * [timeout]. Working directories left over from a run that died are trashed, and if the cache no longer
     * fits within the configured limits entries are evicted.
     */
    override fun open(timeout: Duration): LocalDiskCache {
        lock.withLock {
            check(!isOpen && !closed) { "A DiskCache may only be opened and closed once." }

            log.trace("Opening cache in {}", directory)
            val startTime = clock.millis()

            ensureCacheDirectoryExists()
            // The lock file lives inside the directory, so the directory has to exist first.
            dirLock = DirectoryLock.get(directory, "LOCKED")

            if (!configuration.skipCacheLock) {
                // A timeout reports the current holder's details, if any are available, in the
                // exception.
                if (!dirLock.tryLock(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    val info = dirLock.ownerData
                    val data = if (info != null) {
                        val otherThreadStack = info.otherThreadStack ?: "<unknown location>"
                        log.error("Lock timeout: $info at:\n$otherThreadStack")
                        info.toString()
                    } else {
                        "<no data>"
                    }
                    throw TimeoutException(data)
                }
            }

            try {
                // Create directories if necessary (intentionally done inside the lock).
                Files.createDirectories(layout.entries)
                createCacheTag(directory)

                cacheSizeAtOpenTime = loadCacheTotalSize()
                log.trace("Disk cache is using ${SizeInBytes(cacheSizeAtOpenTime)}.")

                // Only directories are trashed. trashDirs requires every path to be a directory
                // under entries/ or working/.
                if (Files.exists(layout.working)) {
                    val dirsThatMustBeDead = layout.working
                            .listDirectoryEntries()
                            .filter { it.isDirectory() }
                    if (dirsThatMustBeDead.isNotEmpty()) {
                        log.debug("Moving ${dirsThatMustBeDead.size} working directories to the trash, assumed to be a prior run that died.")
                        trashDirs(dirsThatMustBeDead)
                    }
                }

                // Must be set before clearTrash() and checkIsOversize(). getCurrentTotalSize()
                // goes through checkOpen(), which throws while isOpen is false.
                isOpen = true

                clearTrash()

                val isOversize = checkIsOversize()
                if (isOversize != SizeStatus.OK) {
                    val trashed = trashToFreeUpDiskSpace(isOversize)
                    if (trashed) {
                        clearTrash()
                    } else {
                        throw DiskCache.CacheNoLongerFitsException(
                                configuration.minFreeDiskSpace,
                                configuration.maxSize,
                                getCurrentTotalSize(),
                                Files.getFileStore(directory).usableSpace
                        )
                    }
                }

                log.trace("Opened disk cache in {} using {}, took {} msec",
                        directory,
                        SizeInBytes(getCurrentTotalSize()),
                        clock.millis() - startTime)
            } catch (e: Exception) {
                // Releases the directory lock on failure so a later attempt can take it, and leaves
                // the cache shut, as nothing may use it without that lock.
                isOpen = false
                if (!configuration.skipCacheLock) dirLock.unlock()
                throw e
            }
        }

        return this
    }

    override val opened: Boolean
        get() = locked { isOpen }

    private fun ensureCacheDirectoryExists() {
        if (directory.notExists()) {
            directory.createDirectories()
        }
    }

    /**
     * @return the current cache total size in bytes, read from the metadata file or, if that's missing,
     * calculated from the entries.
     */
    private fun loadCacheTotalSize(): Long {
        check(lock.isHeldByCurrentThread)

        // Without readable metadata, the size is 0 if working/ doesn't exist; otherwise it is
        // summed from every entry.
        val size = readCacheTotalSizeFile(directory) ?: if (layout.working.notExists()) {
            0L
        } else {
            log.warn("Metadata file has been deleted ($directory/${layout.metadataFileName}), rebuilding.")

            traceElapsed("Re-calculating cache size") {
                getAllEntryHashedKeys().sumOf { entryDigest ->
                    val entryDirectory = layout.dirForHashedKey(entryDigest)
                    entrySize(entryDirectory)
                }
            }
        }
        currentTotalSize = size
        return size
    }

    /**
     * Pass reason correctly - CACHE_TOO_BIG or INSUFFICIENT_DISK_SPACE. OK is an error.
     * @return true if enough data was trashed, false otherwise
     */
    private fun trashToFreeUpDiskSpace(reason: SizeStatus): Boolean {
        check(reason != SizeStatus.OK)
        check(lock.isHeldByCurrentThread)

        // Entries that are open, or that threads are waiting to see built, are never evicted. This
        // set is taken once, under the lock, for the whole loop.
        val pinnedKeys = entryRefCounts.keys + waitersOnBuildKeyRefCounts.keys
        log.trace("Opened keys: " + pinnedKeys.joinToString())

        var iterations = 1
        while (true) {
            val diskSpace = Files.getFileStore(directory).usableSpace
            // The larger shortfall wins. With minFree 5 GB, 3 GB usable, maxSize 10 GB and a 9 GB
            // cache, toFree = max(2 GB, -1 GB) = 2 GB.
            val toFree = maxOf(
                    configuration.minFreeDiskSpace - diskSpace,
                    getCurrentTotalSize() - configuration.maxSize
            )
            // Nothing (left) to free up.
            if (toFree <= 0) return true

            var sizeToClear = 0L
            if (log.isTraceEnabled) log.trace(
                    if (iterations > 1) {
                        "Didn't free up enough space (probably hard links or something else is filling disk); still need to free ${SizeInBytes(toFree)}, trying again."
                    } else {
                        "$reason: Need to free ${SizeInBytes(toFree)}, attempting to free up disk space."
                    }
            )

            var clearedEnough = false
            val dirs = LinkedList<Triple<Pair<Path, EntryMetadata?>, Long, String>>()   // (path and metadata, size, key note)
            // Entries are added in eviction order until their sizes cover toFree. If the list runs
            // out first, nothing is trashed and false is returned.
            for ((path, metadata) in debugElapsed("Computing entry costs") { entriesWithMetadataInEvictionOrder() }) {
                if (pinnedKeys.contains(path.name)) {
                    continue
                }

                val size = metadata?.totalSize ?: entrySize(path)
                val keyFile = path.resolve(layout.keyFile).takeIf { it.exists() }
                // The first line of key.md identifies the entry in the log; entries without one
                // show as legacy.
                val keyNote = keyFile?.readText()?.splitToLineSequence()?.first() ?: "<legacy entry>"
                dirs.add(Triple(path to metadata, size, keyNote))
                sizeToClear += size

                if (sizeToClear >= toFree) {
                    clearedEnough = true
                    break
                }
            }

            if (!clearedEnough) {
                // Not enough unpinned entries left to free the required space.
                val availableSpace = Files.getFileStore(directory).usableSpace
                log.warn("Running low on disk space: {} left on disk, required free space is {}.", SizeInBytes(availableSpace), SizeInBytes(configuration.minFreeDiskSpace))
                return false
            }

            if (log.isDebugEnabled) {
                val s = dirs.joinToLines { describeTrashLine(it) }
                if (reason == SizeStatus.CACHE_TOO_BIG) {
                    log.debug("Clearing " + SizeInBytes(sizeToClear) + " of cached task output to shrink cache below limit (" + SizeInBytes(configuration.maxSize) + "):\n" + s)
                } else {
                    log.debug("Clearing " + SizeInBytes(sizeToClear) + " of cached task output to increase available disk space above limit (" + SizeInBytes(configuration.minFreeDiskSpace) + "):\n" + s)
                }
            }

            val dirsToRemove = dirs.map { (pathAndMeta, _) -> pathAndMeta.first }
            // trashDirs clears the trash by default, so the space is really released before the
            // next iteration measures the disk again.
            trashDirs(dirsToRemove)
            adjustTotalCacheSize(-sizeToClear)

            // Only the disk-space case loops. The cache total is adjusted exactly, so one round
            // always satisfies maxSize. Freed disk space can be less than the entry sizes, for
            // example when content is hard-linked elsewhere, so free space is measured again.
            if (reason == SizeStatus.CACHE_TOO_BIG) {
                break
            } else {
                check(reason == SizeStatus.INSUFFICIENT_DISK_SPACE)
            }

            iterations += 1
        }

        return true
    }

    private fun describeTrashLine(line: Triple<Pair<Path, EntryMetadata?>, Long, String>): String {
        val (pathAndMeta, size, keyNote) = line
        val (path, metadata) = pathAndMeta
        return "• ${path.name} $keyNote [${SizeInBytes(size)}] last access @ ${Date(getLastAccessTime(path).toEpochMilli())}" + if (metadata?.timeTakenToBuildSeconds != null) {
            ", took ${metadata.timeTakenToBuildSeconds}s to build"
        } else {
            ", no build time info"
        }
    }

    private fun adjustTotalCacheSize(sizeDelta: Long) {
        // Every change is persisted, so the next open can read the total without walking all
        // entries.
        currentTotalSize = getCurrentTotalSize() + sizeDelta
        updateCacheTotalSizeFile(directory, getCurrentTotalSize())
    }

    private fun trashDirs(paths: Collection<Path>, andClear: Boolean = true): List<Path> {
        val trashedPaths = ArrayList<Path>(paths.size)
        for (path in paths) {
            require(path.isAbsolute)
            require(Files.isDirectory(path))
            require(path.startsWith(layout.entries) || path.startsWith(layout.working))

            if (CurrentOperatingSystem.isRunningOnWindows()) {
                // Read-only files would block the move on Windows, so clear the flag first.
                try {
                    Files.walk(path).use { stream ->
                        stream.forEach { p: Path ->
                            Files.getFileAttributeView(
                                    p, DosFileAttributeView::class.java
                            ).setReadOnly(false)
                        }
                    }
                } catch (ex: Exception) {
                    log.error(
                            "Unable to make path '" + path + "' writable. This could have been caused by file corruption. Trying to trash dirs anyway.",
                            ex
                    )
                }
            }

            var lastException: Throwable? = null
            val maxRetries = 10
            for (i in 0 until maxRetries) {
                val trash = layout.trash
                Files.createDirectories(trash)
                // Random names keep repeated trashings of the same key from colliding. A collision
                // surfaces as FileAlreadyExistsException and is retried with a new name.
                val newDirname = trash.resolve(Math.abs(Random.nextLong()).toString())
                try {
                    // An atomic move means an entry is either whole in its place or whole in the
                    // trash, never half deleted.
                    Files.move(path, newDirname, StandardCopyOption.ATOMIC_MOVE)
                    lastException = null
                    trashedPaths.add(newDirname)
                    break
                } catch (nsfe: NoSuchFileException) {
                    // This can happen when running a cache trim in parallel.
                    log.trace("Path not found whilst trashing (probably already trashed in parallel): " + nsfe.message)
                    // A vanished path counts as already trashed, and lastException is left
                    // unchanged.
                    continue
                } catch (e: AccessDeniedException) {
                    // On Windows something else (often a virus scanner) may be holding the files. Warn and retry.
                    if (!CurrentOperatingSystem.isRunningOnWindows()) {
                        throw e
                    } else {
                        // Warns only on the first denial in a run of denials, so retries don't
                        // repeat the full thread dump.
                        if (lastException !is AccessDeniedException) {
                            emitVirusScannerWarning(path)
                        }

                        lastException = e
                    }

                    // Give Windows time to release the file handles.
                    Thread.sleep(1_000)
                } catch (fae: FileAlreadyExistsException) {
                    lastException = fae
                }
                log.warn("Retrying move of $path to $newDirname (attempt $i of $maxRetries)")
            }
            if (lastException != null) {
                if (CurrentOperatingSystem.isRunningOnWindows() && lastException is AccessDeniedException) {
                    emitVirusScannerWarning(path)
                }
                throw lastException
            }
        }

        // When true, the trash is emptied once after all paths have been moved.
        if (andClear) {
            clearTrash()
        }
        return trashedPaths
    }

    /**
     * Deletes everything in the trash directory. Entries are first moved to the trash and deleted here
     * afterwards, so that a failed or interrupted deletion doesn't leave half-deleted entries in place.
     */
    private fun clearTrash() {
        // Unit tests only.
        if (disableClearTrashForTesting) return

        val trash = layout.trash
        if (trash.notExists()) return

        layout.trash.deleteRecursively()
    }

    override fun close() {
        lock.withLock {
            // A second close is a no-op. Closing a cache that was never opened throws from
            // checkOpen().
            if (closed) return
            checkOpen()

            updateCacheTotalSizeFile(directory, getCurrentTotalSize())

            if (log.isDebugEnabled) {
                val recorded = getCurrentTotalSize()
                val delta = recorded - cacheSizeAtOpenTime
                // Only growth above 1 KB is logged. Shrinking gives a negative delta, which is
                // skipped.
                if (delta > 1024) log.debug("Disk cache changed in size (excluding hard links) by ${SizeInBytes(delta)}")
            }

            isOpen = false
            closed = true

            if (!configuration.skipCacheLock) dirLock.unlock()
            log.trace("Disk cache is closed.")
        }
    }

    override fun clean() {
        lock.withLock {
            checkOpen()

            val oldSize = getCurrentTotalSize()
            log.info("Cleaning the cache, should free ${SizeInBytes(oldSize)}")

            layout.entries.deleteRecursively()
            layout.working.deleteRecursively()
            layout.trash.deleteRecursively()

            // Everything has been deleted, so the tracked total restarts at 0 and is persisted
            // straight away.
            currentTotalSize = 0
            updateCacheTotalSizeFile(directory, getCurrentTotalSize())
        }
    }

    private fun checkOpen() {
        check(lock.isHeldByCurrentThread)
        if (!isOpen) throw IllegalStateException("Disk cache not open.")
    }

    /**
     * Writes a CACHEDIR.TAG file, which tells backup tools not to back up the cache directory.
     */
    private fun createCacheTag(directory: Path) {
        val cacheTag = directory.resolve("CACHEDIR.TAG")
        if (!cacheTag.exists()) {
            // An existing tag is left untouched. The first line must be exactly this signature for
            // backup tools to recognise the tag.
            cacheTag.writeLines(listOf(
                    "Signature: 8a477f597d28d172789f06886806bc55",
                    "# See https://docs.example/cachedir/"
            ))
        }
    }

    override fun lookup(key: String): DiskCache.OpenedEntry? = lock.withLock {
        checkOpen()
        DerivedKeyInfo(key).open("lookup")
    }

    private fun incrementEntryRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        entryRefCounts[key] = (entryRefCounts[key] ?: 0) + 1
    }

    private fun decrementEntryRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        val count = entryRefCounts[key]
        if (count != null) {
            val newCount = count - 1
            check(newCount >= 0)
            if (newCount == 0) {
                entryRefCounts.remove(key)
                // signalAll, because several threads may be waiting for different keys on this one
                // condition.
                entryRefRemovedCondition.signalAll()
            } else {
                entryRefCounts[key] = newCount
            }
        } else {
            throw IllegalArgumentException("Attempt to unref never reffed entry $key")
        }
    }

    /**
     * Waits until no opened entry references the given key any more, so that the entry can be
     * removed. The lock is released while waiting.
     */
    private fun waitForEntryToBecomeUnused(key: String) {
        check(lock.isHeldByCurrentThread)

        val readers = entryRefCounts[key]
        if (readers != null) {
            log.debug("Waiting for $readers readers to close cache entry: $key")
        }
        // await() releases the lock while waiting. The loop re-checks the map after every wakeup,
        // because a new reader may have opened the key again.
        while (key in entryRefCounts) {
            entryRefRemovedCondition.await()
        }
    }

    private fun entrySize(location: Path): Long {
        require(location.isDirectory())

        // Rebuild the entry metadata if it's missing.
        val size = readEntrySizeFile(location) ?: run {
            log.warn("Entry metadata file has been deleted ($location/${layout.metadataFileName}), rebuilding.")
            val metadata = EntryMetadata(computeEntrySize(location))
            writeEntryMetadata(location, metadata)
            metadata.totalSize
        }

        return size
    }

    private fun computeEntrySize(location: Path): Long {
        return Shell.at(directory).use { shell ->
            with(shell) {
                loggingLevel = Level.OFF
                // Measures only content/, including hard-linked files. Metadata and key.md are not
                // counted.
                du(location / layout.contentName, hardLinkMode = Shell.HardLinkDiskUsageMode.INCLUDED)
            }
        }
    }

    private fun incrementWaitersOnBuildKeyRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        waitersOnBuildKeyRefCounts[key] = (waitersOnBuildKeyRefCounts[key] ?: 0) + 1
    }

    private fun decrementWaitersOnBuildKeyRefCount(key: String) {
        check(lock.isHeldByCurrentThread)
        val count = waitersOnBuildKeyRefCounts[key]
        if (count != null) {
            val newCount = count - 1
            check(newCount >= 0)
            if (newCount == 0) {
                waitersOnBuildKeyRefCounts.remove(key)
            } else {
                waitersOnBuildKeyRefCounts[key] = newCount
            }
        } else {
            throw IllegalArgumentException("Attempt to unref never reffed entry $key")
        }
    }

    override fun edit(
        key: String,
        reset: Boolean,
        block: Function<Path, DiskCache.EntryComputationResult>
    ): DiskCache.OpenedEntry {
        lock.withLock {
            checkOpen()

            val info = DerivedKeyInfo(key)

            // Before building, move any existing entry into the working directory so the build continues from its content.
            val didBuild = synchronizedBuild(info, block, isEdit = true) {
                waitForEntryToBecomeUnused(info.hashedKey)

                if (info.entryDirectory.exists() && reset) {
                    deleteEntry(info.hashedKey, info.entryDirectory)
                }

                // Moving the old entry to working/<hashedKey> lets the build see its content/
                // directory. The old size is subtracted because the new size is added after the
                // build.
                info.open("edit")?.use { opened ->
                    adjustTotalCacheSize(-opened.sizeInBytes)

                    // opened.directory is the content/ directory, so its parent is the whole entry
                    // directory.
                    val entry = opened.directory.parent
                    val working = directory.resolve(layout.working)
                    Files.createDirectories(working).resolve(opened.hashedKey).let { workingPath ->
                        Files.move(entry, workingPath)
                    }
                }
            }

            val opened = info.open(null) ?: throw IllegalStateException("${info.entryDirectory} doesn't exist after build?")
            // False when another thread did the build. That thread has already counted the size
            // and written the key file.
            if (didBuild) {
                // Write the key file if the entry doesn't have one yet.
                val keyFileLocation = info.entryDirectory.resolve(layout.keyFile)
                // An entry carried over from before the edit keeps its existing key file.
                if (keyFileLocation.notExists()) keyFileLocation.writeText(key + System.lineSeparator())

                adjustTotalCacheSize(opened.sizeInBytes)
            }
            return opened
        }
    }

    override fun get(
        key: String,
        rerun: Boolean,
        block: Function<Path, DiskCache.EntryComputationResult>
    ): DiskCache.OpenedEntry {
        lock.withLock {
            checkOpen()

            val info = DerivedKeyInfo(key)

            // With rerun set, any existing entry is ignored and rebuilt. buildEntry then replaces
            // it.
            if (!rerun) {
                // Return the existing entry, if there is one.
                val existingEntry = info.open("hit")
                // The returned entry holds a reference count until the caller closes it.
                if (existingEntry != null) return existingEntry
            }

            // Build the entry, or wait for another thread that is already building it.
            val isNewEntry = synchronizedBuild(info, block, isEdit = false)

            val opened = info.open(null) ?: throw IllegalStateException("${info.entryDirectory} doesn't exist after build?")
            if (isNewEntry) {
                val keyFileLocation = info.entryDirectory.resolve(layout.keyFile)
                // Written after the move, so key.md is never part of the size measured from
                // content/.
                keyFileLocation.writeText(key + System.lineSeparator())
                adjustTotalCacheSize(opened.sizeInBytes)
            }

            return opened
        }
    }

    /**
     * Makes sure only one thread builds a particular key at a time. Other threads asking for the
     * same key wait for that build to finish, and get its exception if it fails.
     *
     * @return true if the block was run, false if we waited for another to complete.
     */
    private fun synchronizedBuild(
        info: DerivedKeyInfo,
        block: Function<Path, DiskCache.EntryComputationResult>,
        isEdit: Boolean,
        prepare: () -> Unit = {}
    ): Boolean {
        check(lock.isHeldByCurrentThread)
        var iAmCompletingThisKey = false
        val hashedKey = info.hashedKey

        val existingFuture = currentlyBuildingKeys[hashedKey]
        val completable: CompletableFuture<Unit>

        // The first thread to ask registers the future under the lock. Every later thread for the
        // same key waits on it instead of building.
        if (existingFuture == null) {
            iAmCompletingThisKey = true
            completable = CompletableFuture()
            currentlyBuildingKeys[hashedKey] = completable
        } else {
            completable = existingFuture
        }

        if (iAmCompletingThisKey) {
            if (!isEdit) log.debug("✖︎ Cache miss for ${info.hashedKey} [${info.keyFirstLine}]")
            var exception: Throwable? = null
            try {
                prepare.invoke()
                exception = buildEntry(info.hashedKey, block, info.entryDirectory)
            } catch (t: Throwable) {
                exception = t
            } finally {
                // Whatever happened, the key is no longer being built.
                val removed = currentlyBuildingKeys.remove(info.hashedKey)
                // The entry is removed in finally, so a failed build never leaves the key marked
                // as in progress forever.
                check(removed == completable)
            }

            if (exception != null) {
                // The future is completed before rethrowing, so waiting threads wake and rethrow
                // the same failure.
                completable.completeExceptionally(exception)
                throw exception
            } else {
                completable.complete(Unit)
            }
        } else {
            log.trace("Waiting for another thread to calculate " + info.hashedKey)

            // Counted so that eviction skips this key while we wait, even though the lock is
            // released.
            incrementWaitersOnBuildKeyRefCount(info.hashedKey)

            // After each wait the map is checked again, because another thread may have started a
            // fresh build of the same key. The loop only ends when no build for the key is
            // registered.
            var pending: Future<Unit>? = completable
            try {
                do {
                    // Release the lock while waiting, so the building thread can use the cache.
                    unlocked {
                        try {
                            pending!!.get()
                        } catch (e: ExecutionException) {
                            // Propagate the failure of the build to every thread waiting on it.
                            throw e.cause!!
                        }
                    }

                    // Another build of the same key may have started meanwhile; wait for that one too.
                    pending = currentlyBuildingKeys[hashedKey]
                } while (pending != null)
            } finally {
                // Dropped however the wait ends, or a failed build would leave the key pinned.
                decrementWaitersOnBuildKeyRefCount(info.hashedKey)
            }

            log.trace("Another thread has finished calculating " + info.hashedKey + ", proceeding")
        }
        return iAmCompletingThisKey
    }

    private fun deleteEntry(hashedKey: String, dir: Path) {
        log.trace("Moving pre-existing entry out of the way due to a forced miss: " + hashedKey)

        val entrySize = entrySize(dir)
        trashDirs(listOf(dir))
        adjustTotalCacheSize(-entrySize)
        clearTrash()
    }

    private fun buildEntry(
        hashedKey: String,
        block: Function<Path, DiskCache.EntryComputationResult>,
        entryDirectory: Path
    ): Throwable? {
        check(lock.isHeldByCurrentThread)

        val workingEntry = layout.working.resolve(hashedKey)
        val workingDir = workingEntry.resolve(layout.contentName)

        val startTime = clock.instant()

        val result = try {
            Files.createDirectories(workingDir)

            // The build runs without the lock so other keys can be served meanwhile. Its key stays
            // in currentlyBuildingKeys, so the same key isn't built twice.
            unlocked {
                block.apply(workingDir)
            }
        } catch (ce: Exception) {
            // Whatever the failure, the half-built working directory is trashed, so the next
            // build of the key starts on an empty directory.
            trashDirs(listOf(workingEntry))
            if (ce is InterruptedException || ce is ClosedByInterruptException) {
                log.debug("Cache build for $hashedKey was interrupted.")
            } else {
                // Only the first line of the stack trace (the exception's own description) is
                // logged. The full failure reaches the caller.
                val firstLine = ce.stackTraceToString().splitToLineSequence().first()
                log.debug("Cache build operation for $hashedKey ended exceptionally: $firstLine")
            }

            // The failure is returned rather than thrown, and synchronizedBuild passes it on to
            // the waiting threads.
            return ce
        }

        val secondsTaken = Duration.between(startTime, clock.instant()).toMillis() / 1000.0
        log.trace("✔︎ Cache build for {} took {} seconds: {}", hashedKey, secondsTaken, entryDirectory)
        // Metadata is written while the entry is still in working/, so the entry is complete by
        // the time it appears under entries/.
        writeEntryMetadata(workingEntry, EntryMetadata(
                totalSize = computeEntrySize(workingEntry),
                timeTakenToBuildSeconds = secondsTaken,
                entryCostMultiplier = result?.costMultiplier
        ))

        entryDirectory.parent.createDirectories()

        // An entry may already exist, e.g. when a rebuild was forced. Replace it once nobody uses it any more.
        if (entryDirectory.exists()) {
            // An older entry for the same key, for example after a forced rerun, is replaced only
            // once no OpenedEntry refers to it.
            waitForEntryToBecomeUnused(hashedKey)
            deleteEntry(hashedKey, entryDirectory)
        }

        // Done last. The entry only becomes visible to lookups once it has been fully built and
        // described.
        moveWithWindowsWarning(workingEntry, entryDirectory)
        // With a test clock, access time must follow that clock for eviction order to be
        // predictable.
        if (clock is TestClock) {
            val newAccessTime = FileTime.from(clock.instant())
            Files.setAttribute(entryDirectory, "lastAccessTime", newAccessTime)
        }

        return null   // No error occurred.
    }

    /**
     * Logs an error saying Windows blocked an operation on [from], with the stacks of all threads.
     */
    private fun emitVirusScannerWarning(from: Path) {
        val message = StringBuilder().also { message ->
            message.append("Could not proceed, Windows is blocking correct operation in '$from'.")
            message.appendLine()
            message.appendLine()
            message.appendLine("Thread stacks are:")
            Thread.getAllStackTraces().forEach { (thread, stack) ->
                message.appendLine("Thread ${thread.id}: ${thread.name}\n\t" + stack.joinToString("\n\t") {
                    it.toString()
                })
            }
        }.toString()

        log.error(message)
    }

    private fun moveWithWindowsWarning(workingDir: Path, entryDirectory: Path) {
        var errorCount = 0
        while (true) {
            try {
                Files.move(workingDir, entryDirectory)
                return
            } catch (e: AccessDeniedException) {
                // On Windows something else (often a virus scanner) may briefly hold the files, so retry a few times.
                if (!CurrentOperatingSystem.isRunningOnWindows()) {
                    throw e
                }

                // Retries with a 1 s pause, so there are six attempts over about 5 s before giving
                // up.
                if (errorCount == 5) {
                    emitVirusScannerWarning(workingDir)
                    throw e
                }

                errorCount++
                Thread.sleep(1_000)
            }
        }
    }

    /**
     * Prefixes the string with subdirectories made of its leading character pairs, one per level, to keep
     * directories from getting too large.
     */
    private fun prependSubdirectoriesPrefix(string: String): String {
        // Builds the entry path from the hashed key. With two levels, "abcdef" becomes
        // "ab/cd/abcdef" (using the filesystem's separator). A string shorter than 2 * levels
        // characters comes back as just its split characters, without the whole string appended:
        // "abc" gives "ab/c".
        val sb = StringBuilder()
        var levelsLeft = layout.levels
        for (i in string.indices) {
            sb.append(string[i])
            if ((i + 1) % 2 == 0) {
                sb.append(directory.fileSystem.separator)
                if (--levelsLeft == 0) {
                    sb.append(string)
                    return sb.toString()
                }
            }
        }
        return sb.toString()
    }

    /**
     * Only checks for the directory. It neither pins the entry nor changes its access time.
     */
    override fun has(key: String): Boolean = lock.withLock {
        checkOpen()
        val info = DerivedKeyInfo(key)
        Files.exists(info.entryDirectory)
    }

    /**
     * Opening marks the entry as accessed, and closing it may trim the cache.
     */
    override fun size(key: String): Long? = lock.withLock {
        checkOpen()
        DerivedKeyInfo(key).open(null)?.use { entry -> entry.sizeInBytes }
    }

    @Serializable
    private data class CacheMetadata(val totalSize: Long)

    @Serializable
    private data class EntryMetadata(val totalSize: Long,
                                     val timeTakenToBuildSeconds: Double? = null,
                                     val entryCostMultiplier: Double? = null
    )

    private fun readEntryMetadata(entry: Path): EntryMetadata? {
        val metadataFile = entry.resolve(layout.metadataFileName)
        if (metadataFile.notExists()) return null
        /**
         * Unparsable JSON is treated the same as a missing file.
         */
        return runCatching {
            Json.decodeFromString<EntryMetadata>(metadataFile.readText())
        }.getOrNull()
    }

    private fun readCacheMetadata(location: Path): CacheMetadata? {
        val metadataFile = location.resolve(layout.metadataFileName)
        if (metadataFile.notExists()) return null
        return runCatching {
            Json.decodeFromString<CacheMetadata>(metadataFile.readText())
        }.getOrNull()
    }

    /**
     * @return A size in bytes, or null if the file isn't found.
     */
    private fun readEntrySizeFile(entry: Path): Long? {
        // Falls back to the legacy total-size file, converting it to metadata on the way.
        return readEntryMetadata(entry)?.totalSize ?: convertEntryFileSizeToMetaData(entry)
    }

    /**
     * @return A size in bytes, or null if the file isn't found.
     */
    private fun readCacheTotalSizeFile(location: Path): Long? {
        return readCacheMetadata(location)?.totalSize ?: convertCacheFileSizeToMetaData(location)
    }

    override fun getEntryByHashedKey(hashedKey: String): DiskCache.CacheEntryInfo? {
        lock.withLock {
            checkOpen()
            val dir = layout.dirForHashedKey(hashedKey)
            if (!dir.exists()) return null
            val metadata = readEntryMetadata(dir)
            val keyFile = dir.resolve(layout.keyFile).takeIf { it.exists() } ?: return null
            // Trimming drops the line separator written after the key.
            val key = keyFile.readText().trim()
            val now = clock.instant()
            val entryCost = entryCost(dir, metadata, now)
            val age = Duration.between(getLastAccessTime(dir), now)
            val size = metadata?.totalSize ?: entrySize(dir)
            val timeTakenToBuild = metadata?.timeTakenToBuildSeconds

            return DiskCache.CacheEntryInfo(key, hashedKey, size, timeTakenToBuild, entryCost, age, dir)
        }
    }

    /**
     * Converts the legacy size file of a cache entry into the metadata file.
     *
     * @return the size converted or null if none was found / the conversion failed.
     */
    private fun convertEntryFileSizeToMetaData(entry: Path): Long? {
        val totalSizeFile = entry.resolve(layout.totalSizeFileName)
        if (totalSizeFile.notExists()) {
            return null
        }
        log.trace("Older cache entry file {} being converted into {}", totalSizeFile, layout.metadataFileName)
        val size = runCatching {
            // The legacy format is a single 8-byte big-endian long, as written by DataOutput.
            DataInputStream(totalSizeFile.inputStream())
                .use { inputTotalSizeFile -> inputTotalSizeFile.readLong() }
        }.getOrNull()
        // If the read fails, the legacy file is kept and null is returned.
        if (size != null) {
            writeEntryMetadata(entry, EntryMetadata(size))
            totalSizeFile.deleteExisting()
            return size
        }
        return null
    }

    private fun convertCacheFileSizeToMetaData(location: Path): Long? {
        val totalSizeFile = location.resolve(layout.totalSizeFileName)
        if (totalSizeFile.notExists()) {
            return null
        }
        log.trace("Older cache file {} being converted into {}", totalSizeFile, layout.metadataFileName)
        val size = runCatching {
            DataInputStream(totalSizeFile.inputStream())
                .use { inputTotalSizeFile -> inputTotalSizeFile.readLong() }
        }.getOrNull()
        if (size != null) {
            writeCacheMetadata(location, CacheMetadata(size))
            totalSizeFile.deleteExisting()
            return size
        }
        return null
    }

    private fun writeEntryMetadata(
        location: Path,
        metadata: EntryMetadata
    ): EntryMetadata {
        ensureCacheDirectoryExists()
        val metadataFile = location.resolve(layout.metadataFileName)
        metadataFile.writeText(Json.encodeToString(metadata))
        return metadata
    }

    private fun writeCacheMetadata(
        location: Path,
        metadata: CacheMetadata
    ): CacheMetadata {
        ensureCacheDirectoryExists()
        val metadataFile = location.resolve(layout.metadataFileName)
        metadataFile.writeText(Json.encodeToString(metadata))
        return metadata
    }

    /**
     * @return total size that got written.
     */
    private fun updateCacheTotalSizeFile(
        location: Path,
        size: Long
    ): Long {
        // An unreadable or missing metadata file is simply replaced with a new one.
        val metadata = readCacheMetadata(location)?.copy(totalSize = size) ?: CacheMetadata(size)
        writeCacheMetadata(location, metadata)
        return size
    }

    private inner class OpenedEntry(
        override val directory: Path,
        override val hashedKey: String
    ) : DiskCache.OpenedEntry {
        init {
            check(lock.isHeldByCurrentThread)
            // Pins the entry against eviction and replacement until close().
            incrementEntryRefCount(hashedKey)
        }

        override val sizeInBytes: Long
            get() = lock.withLock {
                // Size lives in the entry's metadata file, one level above content/.
                entrySize(directory.parent)
            }

        override fun close() {
            lock.withLock {
                decrementEntryRefCount(hashedKey)

                // Closing releases a pin, so this is where an oversized cache gets trimmed. Once the
                // cache is closed there is nothing to trim, and its size can't be read.
                val oversize = if (isOpen) checkIsOversize() else SizeStatus.OK
                if (oversize != SizeStatus.OK) {
                    trashToFreeUpDiskSpace(oversize)
                    clearTrash()
                }
            }
        }

        override fun equals(other: Any?): Boolean {
            // Two opened handles for the same entry are equal even though each holds its own
            // reference.
            return if (other is OpenedEntry)
                other.directory == directory
            else
                false
        }

        override fun hashCode(): Int = directory.hashCode()

        override fun toString(): String = hashedKey
    }

    private inner class DerivedKeyInfo(key: String) {
        val hashedKey: String = calculateCacheKey(key)
        val entryDirectory: Path = layout.dirForHashedKey(hashedKey)
        val keyFirstLine = key.substringBefore('\n')

        fun open(typeForLog: String?): DiskCache.OpenedEntry? {
            lock.withLock {
                val path = if (entryDirectory.exists()) entryDirectory else return null
                if (typeForLog != null) log.debug("✔︎ Cache {}: {} [{}] >> {}", typeForLog, hashedKey, keyFirstLine, path)

                // Mark the entry as recently used, which affects the eviction order.
                val newAccessTime = FileTime.from(clock.instant())
                // Access time is set explicitly rather than relying on the filesystem to update it
                // on reads. Eviction cost depends on it.
                Files.setAttribute(path, "lastAccessTime", newAccessTime)

                val contentDirectory = path.resolve(layout.contentName)
                // Callers get the content/ directory, not the entry directory that holds metadata
                // and key.md.
                return OpenedEntry(contentDirectory, hashedKey)
            }
        }
    }
}
