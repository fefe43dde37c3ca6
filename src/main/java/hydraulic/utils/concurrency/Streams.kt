package hydraulic.utils.concurrency

import java.util.stream.Stream

/** A parallel stream over the elements of this collection. */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
