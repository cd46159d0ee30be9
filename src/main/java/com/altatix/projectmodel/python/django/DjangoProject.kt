package com.altatix.projectmodel.python.django

import app.runner.DependencyResolver
import app.runner.PythonProject

/**
 * A Django project as manage.py and its settings show it: the settings module, what the settings
 * file sets (null when it could not be read) and the apps' management commands.
 */
data class DjangoProject(
    val settings: DjangoSettings?,
    val settingsFile: DjangoSettingsFile?,
    val commands: List<DjangoCommand>,
)

/** The dotted settings module manage.py names, e.g. `mysite.settings`. */
data class DjangoSettings(val module: String)

/**
 * The module-level names a settings file assigns and its literal INSTALLED_APPS. [complete] is
 * false when star imports or a non-literal INSTALLED_APPS may hide more.
 */
data class DjangoSettingsFile(val names: Set<String>, val apps: Set<String>, val complete: Boolean) {
    fun installs(app: String): Boolean = apps.any { it == app || it.startsWith("$app.apps.") }

    fun sets(name: String): Boolean = name in names
}

/** A management command: `<app>/management/commands/<name>.py`. */
data class DjangoCommand(val name: String, val app: String, val file: String)

/**
 * How a project's tests meet pytest-django: [declared] when it is a dependency, [configured] when a
 * pytest config or conftest sets DJANGO_SETTINGS_MODULE.
 */
data class DjangoPytest(val declared: Boolean, val configured: Boolean) {
    val uses: Boolean get() = declared || configured

    companion object {
        private val configs = listOf("pytest.ini", "pytest.toml", ".pytest.toml", "pyproject.toml", "setup.cfg", "tox.ini")
        private val setting = Regex("""DJANGO_SETTINGS_MODULE\s*=|--ds[= ]""")

        /** [files] are relative to the project folder. */
        fun of(project: PythonProject, files: List<String>): DjangoPytest {
            val configured = configs.any { file -> project.read(file)?.let { setting.containsMatchIn(it) } == true } ||
                files.filter { it.substringAfterLast('/') == "conftest.py" }
                    .any { project.read(it)?.contains("DJANGO_SETTINGS_MODULE") == true }
            return DjangoPytest(DependencyResolver.contains(DependencyResolver.collect(project, files), "pytest-django"), configured)
        }
    }
}
