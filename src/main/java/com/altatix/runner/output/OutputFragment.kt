/*
 * Holds one timestamped text chunk from a named stream, with a dropped count and size estimate.
 */
package com.altatix.runner.output

data class OutputFragment(
    val stream: String,
    val at: Long,
    val text: String = "",
    val dropped: Long = 0,
) {
    val bytes: Int
        get() {
            // Counts two bytes per UTF-16 char plus a fixed 128-byte header, so empty text gives
            // 128.
            val payload = text.length * Character.BYTES
            val header = 128
            return payload + header
        }
}
