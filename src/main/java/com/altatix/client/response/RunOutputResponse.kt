package com.altatix.client.response

import com.altatix.runner.output.OutputFragment

/**
 * A page of a run's output. Offsets count fragments from the run's start; trimmed ones keep their
 * numbers, so `offset` may exceed the one asked; `limit` is in `OutputFragment.bytes`.
 */
data class RunOutputResponse(
    val events: List<OutputFragment>,
    val offset: Long,
    val nextOffset: Long,
    val closed: Boolean,
)

data class RunOutputStats(val bytes: Long, val dropped: Long, val closed: Boolean)
