package hydraulic.kotlin.utils.text

/** Joins the elements, one per line. */
fun <T> Iterable<T>.joinToLines(transform: (T) -> CharSequence): String = joinToString("\n", transform = transform)

/** The lines of this string, whatever their line breaks. */
fun String.splitToLineSequence(): Sequence<String> = lineSequence()
