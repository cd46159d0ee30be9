package com.altatix.projectmodel.php

import com.altatix.client.Json

/** A `scripts` entry of composer.json, with its `scripts-descriptions` text when there is one. */
data class ComposerScript(val name: String, val description: String?)

/** What runs need from a composer.json: its scripts in file order, and the packages it requires. */
class ComposerManifest(val scripts: List<ComposerScript>, private val required: Set<String>) {
    /** Whether `require` or `require-dev` names [pkg]. */
    fun requires(pkg: String): Boolean = pkg in required

    companion object {
        /** Null when the text is not a JSON object. */
        fun parse(text: String): ComposerManifest? {
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
            val descriptions = root.path("scripts-descriptions")
            return ComposerManifest(
                root.path("scripts").propertyNames().map { name ->
                    ComposerScript(name, descriptions.path(name).takeIf { it.isString }?.asString())
                },
                listOf("require", "require-dev").flatMap { root.path(it).propertyNames() }.toSet(),
            )
        }
    }
}
