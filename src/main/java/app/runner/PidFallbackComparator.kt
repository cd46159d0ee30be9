/*
 * Wraps another comparator and breaks its remaining ties by ascending process ID, so equal samples
 * still get a fixed order.
 */
package app.runner

import com.altatix.client.response.RunProcessUsage

class PidFallbackComparator(
    private val delegate: Comparator<RunProcessUsage>,
) : Comparator<RunProcessUsage> {
    override fun compare(a: RunProcessUsage, b: RunProcessUsage): Int {
        val comparison = delegate.compare(a, b)
        return if (comparison != 0) comparison else compareValues(a.pid, b.pid)
    }
}
