/*
 * Orders process samples by descending CPU percentage, placing samples without a CPU value last.
 */
package app.runner

import com.altatix.client.response.RunProcessUsage

class CpuComparator : Comparator<RunProcessUsage> {
    override fun compare(a: RunProcessUsage, b: RunProcessUsage): Int =
        compareValues(b.cpuPercent, a.cpuPercent)
}
