package com.altatix.projectmodel.julia

import tools.jackson.dataformat.toml.TomlMapper

/** A Julia `Project.toml`: the package name, when it declares one. */
data class JuliaProject(val name: String?) {
    companion object {
        private val toml: TomlMapper = TomlMapper.builder().build()

        /** Null when the text is not valid TOML. */
        fun parse(text: String): JuliaProject? = runCatching { toml.readTree(text) }.getOrNull()
            ?.let { root -> JuliaProject(root.path("name").takeIf { it.isString }?.asString()) }
    }
}
