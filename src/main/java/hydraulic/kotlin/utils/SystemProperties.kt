package hydraulic.kotlin.utils

import kotlin.properties.ReadOnlyProperty

/**
 * A read-only property whose value is the system property of the same name as a Long, or [default] when
 * that isn't set.
 */
fun longSystemProperty(default: Long): ReadOnlyProperty<Any?, Long> = ReadOnlyProperty { _, property ->
    System.getProperty(property.name)?.toLong() ?: default
}
