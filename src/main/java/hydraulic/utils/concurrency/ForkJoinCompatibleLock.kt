/*
 * Makes waits for a reentrant lock on fork-join worker threads visible to their pool, while other
 * threads lock as usual.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.locks.ReentrantLock

/**
 * A reentrant lock that doesn't starve a fork-join pool: a worker thread that has to wait for it tells the
 * pool, through [ForkJoinPool.managedBlock], so the pool can run other tasks on a spare thread meanwhile.
 */
class ForkJoinCompatibleLock : ReentrantLock() {
    override fun lock() {
        if (Thread.currentThread() !is ForkJoinWorkerThread) return super.lock()
        var hasLock = false
        ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
            override fun block(): Boolean {
                // hasLock guards against locking twice, which would leave a hold count of two for
                // a single unlock.
                if (!hasLock) super@ForkJoinCompatibleLock.lock()
                hasLock = true
                return true
            }

            // The pool asks isReleasable before blocking. If tryLock succeeds here, block isn't
            // needed and no spare thread is started.
            override fun isReleasable(): Boolean {
                if (!hasLock) hasLock = tryLock()
                return hasLock
            }
        })
    }
}
