package com.altatix.projectmodel.dart

import app.runner.ProjectContext

/** How a project pins its Flutter SDK; [fvm] is true when FVM manages the version. */
data class FlutterPins(val fvm: Boolean?) {
    companion object {
        private val fvmFiles = listOf(".fvmrc", ".fvm/fvm_config.json")

        /** The pins of the nearest folder, from [dir] up to the root, holding an FVM config; else null. */
        fun find(dir: String, ctx: ProjectContext): FlutterPins? =
            ctx.dirAndAncestors(dir)
                .firstOrNull { folder -> fvmFiles.any { ctx.exists(ProjectContext.join(folder, it)) } }
                ?.let { FlutterPins(fvm = true) }
    }
}
