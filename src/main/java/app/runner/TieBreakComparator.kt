/*
 * Adds a Long tie-breaker, consulted only when the base comparator reports a tie.
 */
package app.runner

import java.util.Comparator

internal fun Comparator<RunOutputBuffer>.thenBy(selector: (RunOutputBuffer) -> Long): Comparator<RunOutputBuffer> =
    Comparator { a, b -> compare(a, b).takeIf { it != 0 } ?: compareValues(selector(a), selector(b)) }
