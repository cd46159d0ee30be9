package com.altatix.projectmodel.nativebuild

import java.nio.file.Path

/** An executable target from a CMake build tree's File API reply; [executable] is absolute, [build] the tree path. */
data class CMakeTarget(val name: String, val executable: Path?, val configuration: String?, val build: String?)

/** A configured Meson build directory; [name] is the folder relative to the project. */
data class MesonBuild(val name: String)

/** An executable a Meson build directory knows; [executable] is its first output file. */
data class MesonTarget(val name: String, val executable: Path?)

/** A `target("…")` block of an xmake project; [runnable] means `set_kind("binary")`. */
data class XmakeTarget(val name: String, val runnable: Boolean, val file: String)

/** A `<kind>_PROGRAMS` entry of a Makefile.am; [path] is relative to the project, [file] is the Makefile.am. */
data class AutotoolsProgram(val name: String, val path: String, val kind: String, val file: String)
