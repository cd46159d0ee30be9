/*
 * Sorts entries with the supplied comparator, falling back to ascending startByte when it reports
 * a tie.
 */
package com.altatix.runner.preview

internal class StartByteTieBreaker<T : SwiftPreviews.RawEntry>(
  private val comparator: Comparator<SwiftPreviews.RawEntry>,
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    val lineCompare = comparator.compare(a, b)
    // Only a zero result defers to startByte, so tied entries at 40 and 120 order 40 first.
    return if (lineCompare != 0) lineCompare else a.startByte.compareTo(b.startByte)
  }
}
