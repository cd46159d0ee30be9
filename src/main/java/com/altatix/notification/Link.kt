package com.altatix.notification

/** A route to the thing a work item is about, such as a run's id. */
data class Link(val target: String) {
    companion object {
        fun of(target: String): Link = Link(target)
    }
}
