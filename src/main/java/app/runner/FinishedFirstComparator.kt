/*
 * Sorts closed buffers ahead of open ones, as false precedes true.
 */
package app.runner

import java.util.Comparator

internal val finishedFirst = Comparator<RunOutputBuffer> { a, b ->
    compareValues(!a.isClosed, !b.isClosed)
}
