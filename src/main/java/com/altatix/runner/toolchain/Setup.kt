package com.altatix.runner.toolchain

/**
 * How a run target depends on its setup: [NEEDED] or merely [OFFERED].
 */
enum class Setup {
    /**
     * A target depends on setup it needs, rather than setup merely offered.
     */
    NEEDED,
    OFFERED,
}
