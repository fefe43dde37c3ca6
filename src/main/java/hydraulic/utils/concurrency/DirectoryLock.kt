/*
 * Guards a directory across threads and processes in two layers. A per-JVM semaphore admits one
 * thread, which then polls for an OS file lock on the lock file. get hands out one instance per
 * normalized path, so every thread in the JVM shares the same semaphore. While the lock is held
 * its file channel stays open, and unlock closes that channel. ownerData reports the holder from
 * memory when it's in this JVM, and otherwise from the pid and thread name written into the file.
 */
package hydraulic.utils.concurrency

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * An exclusive lock on a directory, held through a lock file in it. It excludes other threads and other
 * processes; it isn't reentrant, and it may be unlocked from another thread than the one that locked it.
 * The holder writes its process id and thread name into the lock file, so that others can tell who holds it.
 */
class DirectoryLock private constructor(private val lockFile: Path) {
    companion object {
        /**
         * Keyed by absolute normalized path, so two spellings of one lock file share one instance
         * and one semaphore.
         */
        private val locks = ConcurrentHashMap<Path, DirectoryLock>()

        /** The one lock of this JVM for the lock file [name] in [directory]. */
        fun get(directory: Path, name: String): DirectoryLock =
            locks.computeIfAbsent(directory.resolve(name).toAbsolutePath().normalize(), ::DirectoryLock)
    }

    /**
     * Who holds a lock.
     *
     * @property otherThreadStack the stack of the holding thread, when it's in this JVM.
     */
    data class OwnerData(val processId: Long, val threadName: String, val otherThreadStack: String?) {
        override fun toString(): String = "Locked by process $processId, thread '$threadName'"
    }

    /** Taken by the thread of this JVM that holds or is taking the file lock. */
    private val permit = Semaphore(1)

    @Volatile
    private var fileLock: FileLock? = null

    @Volatile
    private var holder: Thread? = null

    /** The current holder of the lock, or null if it's free or the holder can't be told. */
    val ownerData: OwnerData?
        get() {
            holder?.let { return ownerInThisJvm(it) }
            // Closing any file handle drops this process's locks on the file, so the file is only read
            // while no thread here can hold it.
            if (!permit.tryAcquire()) return holder?.let { ownerInThisJvm(it) }
            try {
                // An unreadable file, or a first line that isn't a number, counts as no owner;
                // this covers the empty file that unlock leaves behind.
                val lines = runCatching { Files.readAllLines(lockFile) }.getOrNull() ?: return null
                val processId = lines.firstOrNull()?.toLongOrNull() ?: return null
                return OwnerData(processId, lines.getOrElse(1) { "?" }, null)
            } finally {
                permit.release()
            }
        }

    private fun ownerInThisJvm(thread: Thread) = OwnerData(
        ProcessHandle.current().pid(),
        thread.name,
        thread.stackTrace.joinToString("\n") { "\tat $it" }
    )

    /**
     * Takes the lock, waiting up to [timeout] for it.
     *
     * @return false if it couldn't be taken in time.
     */
    fun tryLock(timeout: Long, unit: TimeUnit): Boolean {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        // The semaphore wait uses up part of the timeout, because the deadline was fixed before
        // it; the polling below stops at that same deadline.
        if (!permit.tryAcquire(timeout, unit)) return false
        val channel = try {
            FileChannel.open(lockFile, CREATE, READ, WRITE)
        } catch (e: Exception) {
            // Giving the permit back when the file can't be opened keeps a failed attempt from
            // blocking every later caller.
            permit.release()
            throw e
        }
        while (true) {
            // Only one thread of this JVM gets here at a time, so this can't overlap a lock held
            // in this JVM. It returns null while another process holds the file, hence the
            // polling.
            val taken = channel.tryLock()
            if (taken != null) {
                val thread = Thread.currentThread()
                // Truncating first removes any longer text left by an earlier holder before the
                // pid and thread name are written at position 0.
                channel.truncate(0)
                channel.write(ByteBuffer.wrap("${ProcessHandle.current().pid()}\n${thread.name}\n".toByteArray()), 0)
                // The channel is kept open for as long as the lock is held, because closing it
                // would release the file lock.
                fileLock = taken
                holder = thread
                return true
            }
            // Comparing the difference with zero, rather than comparing the two times, keeps the
            // check right if nanoTime wraps.
            if (System.nanoTime() - deadline >= 0) {
                channel.close()
                permit.release()
                return false
            }
            // Polling every 50 ms means the wait can overshoot the timeout by up to about that
            // much.
            Thread.sleep(50)
        }
    }

    /** Releases the lock, which must be held. */
    fun unlock() {
        // Unlocking a lock that isn't held fails with IllegalStateException before any state
        // changes.
        val taken = checkNotNull(fileLock) { "$lockFile isn't locked." }
        fileLock = null
        holder = null
        // The file is emptied while it's still locked; then the lock is released and the channel
        // closed. Only after that is the permit handed to the next thread.
        taken.channel().use { channel ->
            channel.truncate(0)
            taken.release()
        }
        permit.release()
    }
}
