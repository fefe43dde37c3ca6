/*
 * A picocli converter for size options given in gigabytes.
 */
package hydraulic.diskcache

import picocli.CommandLine

/**
 * Converts a command line value in gigabytes, which may have a fraction, to bytes (1 GB = 1024^3 bytes).
 */
class GigabytesToBytes : CommandLine.ITypeConverter<Long> {
    /**
     * For example, 1.5 becomes 1610612736, and any fraction of a byte is dropped.
     */
    override fun convert(value: String): Long = (value.toDouble() * 1024 * 1024 * 1024).toLong()
}
