/*
 * Declares a cache of built directories. A caller opens it, then calls get or edit to build or
 * update the entry for a string key, or lookup to reach an entry that already exists. Each of
 * these returns an OpenedEntry, which pins its entry until it's closed. The block passed to get or
 * edit fills a content directory and returns an EntryComputationResult, whose multiplier scales
 * the entry's cost. entriesInEvictionOrder and CacheEntryInfo expose each entry's size, build
 * time, age and cost, and CacheNoLongerFitsException reports when eviction can't bring the cache
 * within its size and free-space limits.
 */
package hydraulic.diskcache

import java.nio.file.Path
import java.time.Duration
import java.util.function.Function

/**
 * A cache of directories, each built once for a string key and kept on disk until it's evicted.
 */
interface DiskCache : AutoCloseable {
    /**
     * Opens the cache, waiting up to [timeout] for another user of the same cache to let go of it.
     */
    fun open(timeout: Duration): DiskCache

    /** True if the cache was opened and not then closed. */
    val opened: Boolean

    /** Every entry, the one to evict first coming first. */
    val entriesInEvictionOrder: List<CacheEntryInfo>

    /** Deletes every entry. */
    fun clean()

    /** Opens the entry for [key], or returns null if there is none. */
    fun lookup(key: String): OpenedEntry?

    /**
     * Runs [block] on the content of the entry for [key] (on an empty directory if [reset] is true or there
     * is no entry) and stores the result under the same key.
     */
    fun edit(key: String, reset: Boolean, block: Function<Path, EntryComputationResult>): OpenedEntry

    /**
     * Opens the entry for [key], running [block] on an empty content directory to build it first if there
     * is none or [rerun] is true.
     */
    fun get(key: String, rerun: Boolean, block: Function<Path, EntryComputationResult>): OpenedEntry

    /** Whether there is an entry for [key]. */
    fun has(key: String): Boolean

    /** The size in bytes of the entry for [key], or null if there is none. */
    fun size(key: String): Long?

    /** Describes the entry stored under [hashedKey], or returns null if there is none. */
    fun getEntryByHashedKey(hashedKey: String): CacheEntryInfo?

    /**
     * An entry in use. It isn't evicted or replaced until it's closed.
     */
    interface OpenedEntry : AutoCloseable {
        /** The directory holding the entry's content. */
        val directory: Path
        // The identifier that getEntryByHashedKey takes to find this entry again;
        // CacheEntryInfo.hashedKey carries the same value.
        val hashedKey: String
        // The entry's size in bytes.
        val sizeInBytes: Long
    }

    /**
     * What a build tells the cache about the entry it built.
     *
     * @property costMultiplier scales the entry's eviction cost: above 1 it's evicted sooner, below 1 later.
     */
    class EntryComputationResult(val costMultiplier: Double? = null)

    /**
     * @property timeTakenToBuild in seconds, if known.
     * @property entryCost the higher it is, the sooner the entry is evicted.
     * @property age the time since the entry was last used.
     * @property directory the entry's directory.
     */
    data class CacheEntryInfo(
        val key: String,
        val hashedKey: String,
        val size: Long,
        val timeTakenToBuild: Double?,
        val entryCost: Double,
        val age: Duration,
        val directory: Path
    )

    /**
     * Thrown when the cache can't be brought within its limits, because not enough can be evicted.
     */
    class CacheNoLongerFitsException(
        minFreeDiskSpace: Long,
        maxSize: Long,
        currentSize: Long,
        usableSpace: Long
    ) : Exception(
        "The disk cache no longer fits: it may use at most ${SizeInBytes(maxSize)} and must leave " +
            "${SizeInBytes(minFreeDiskSpace)} free, but it uses ${SizeInBytes(currentSize)} and " +
            "${SizeInBytes(usableSpace)} is free."
    )
}
