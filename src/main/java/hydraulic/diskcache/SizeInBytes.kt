/*
 * Formats byte counts for messages such as the one in CacheNoLongerFitsException.
 */
package hydraulic.diskcache

import java.util.Locale

/**
 * A size in bytes, rendered for people: bytes below 1 KB, then KB, MB or GB (1 KB = 1024 bytes).
 */
class SizeInBytes(private val bytes: Long) {
    override fun toString(): String {
        if (bytes < 1024) return "$bytes bytes"
        var value = bytes / 1024.0
        var unit = 0
        // Divides by 1024 per step and stops at GB: 1536 bytes gives 1.5 KB, and 2048 GB stays
        // 2048.0 GB.
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.ROOT keeps the decimal point a dot whatever the default locale.
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
    }

    private companion object {
        private val UNITS = listOf("KB", "MB", "GB")
    }
}
