/*
 * Lets tests control time: instant returns a stored value that only advance changes, and the zone
 * is always UTC.
 */
package hydraulic.utils.grabbag

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * A clock for tests: it stands still at [start] until the test [advance]s it.
 */
class TestClock(start: Instant) : Clock() {
    /**
     * Volatile, so an advance made on one thread is seen by code reading the clock on another.
     */
    @Volatile
    private var now = start

    fun advance(duration: Duration) {
        now += duration
    }

    override fun instant(): Instant = now

    override fun getZone(): ZoneId = ZoneOffset.UTC

    /**
     * Changing the zone isn't supported and always throws.
     */
    override fun withZone(zone: ZoneId): Clock = throw UnsupportedOperationException("A TestClock is in UTC.")
}
