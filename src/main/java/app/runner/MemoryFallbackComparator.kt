/*
 * Wraps another comparator and breaks its ties by memory bytes, largest first, placing samples
 * without memory data last.
 */
package app.runner

import com.altatix.client.response.RunProcessUsage

class MemoryFallbackComparator(
    private val delegate: Comparator<RunProcessUsage>,
) : Comparator<RunProcessUsage> {
    override fun compare(a: RunProcessUsage, b: RunProcessUsage): Int {
        val comparison = delegate.compare(a, b)
        return if (comparison != 0) comparison else compareValues(b.memoryBytes, a.memoryBytes)
    }
}
