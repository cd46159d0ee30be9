package com.altatix.notification

/** One item of work shown in the activity list: its [group], [name], workspace [root] and where it leads. */
data class Work(val group: String, val name: String, val root: String, val route: Link)
