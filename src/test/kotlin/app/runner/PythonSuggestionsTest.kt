/*
 * Checks Python run suggestions and test commands: which install step, app server, framework
 * command, declared script or task is offered for a folder, which interpreter launches it, and
 * which test runner a test file gets. runs renders each suggestion as one line holding only the
 * fields a case sets, so each expected list shows exactly what that case cares about. Some tests
 * change files between calls to tests to show how the chosen runner follows the project files. The
 * interpreter test builds PythonRunProvider directly, with a PythonMachine that fixes which
 * interpreters the machine has.
 */
package app.runner

import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.test.Test
import kotlin.test.assertEquals

/** Python suggestions and test commands, called as the IDE calls them, on real folders. */
class PythonSuggestionsTest : SuggestionTest() {
    /** `name → argv @cwd (kind)`, then envFile, url, framework and group where set. */
    private fun runs(vararg entries: Pair<String, String>): List<String> = found(*entries).map {
        // kind prints in parentheses, for example (needed) or (offered), and project in braces,
        // for example {Django}. PYTHONUNBUFFERED is removed from env before printing, so only
        // other variables such as PYTHONPATH show up.
        val d = it.definition
        "${d.name} → ${RunConfigValidator.commandLine(d).joinToString(" ")} @${d.cwd}" +
            listOfNotNull(it.kind?.let { k -> "($k)" }, d.envFile, d.appUrl, d.framework, it.project?.let { p -> "{$p}" })
                .joinToString("") { s -> " $s" } +
            (d.env - "PYTHONUNBUFFERED").let { e -> if (e.isEmpty()) "" else " $e" }
    }

    /**
     * A minimal manage.py that sets DJANGO_SETTINGS_MODULE to mysite.settings. The WSGI/ASGI test
     * replaces the module with mysite.settings.prod, which points into a settings package.
     */
    private val manage = """
        import os, sys
        def main():
            os.environ.setdefault('DJANGO_SETTINGS_MODULE', 'mysite.settings')
            from django.core.management import execute_from_command_line
            execute_from_command_line(sys.argv)
        if __name__ == '__main__':
            main()
    """.trimIndent()

    @Test
    fun `django sample - runs with the project venv, and the test command by runner`() {
        assertEquals(
            listOf(
                "api: sync → uv sync @api (offered)",
                "api: create .env → cp -n .env.example .env @api (needed)",
                "api: runserver → ./.venv/bin/python manage.py runserver @api .env http://127.0.0.1:8000 django",
                "api: migrate → ./.venv/bin/python manage.py migrate @api .env django {Django}",
                "api: makemigrations → ./.venv/bin/python manage.py makemigrations --noinput @api .env django {Django}",
                "api: showmigrations → ./.venv/bin/python manage.py showmigrations @api .env django {Django}",
                "api: check → ./.venv/bin/python manage.py check @api .env django {Django}",
                "api: collectstatic → ./.venv/bin/python manage.py collectstatic --noinput @api .env django {Django}",
            ),
            runs(
                "api/pyproject.toml" to "[project]\nname = \"api\"\ndependencies = [\"django>=5\"]\n",
                "api/uv.lock" to "", "api/.env.example" to "", "api/conftest.py" to "",
                "api/.venv/bin/python" to "", "api/manage.py" to manage,
                "api/mysite/settings.py" to "INSTALLED_APPS = ['django.contrib.staticfiles']\nSTATIC_ROOT = 'static'\n",
                "api/mysite/wsgi.py" to "", "api/tests/test_x.py" to "",
            ),
        )
        val py = "./.venv/bin/python"
        // conftest.py is present, so pytest runs with the file path relative to cwd api.
        assertEquals(listOf(TestCommand("python", "api", listOf(py, "-m", "pytest", "tests/test_x.py"))), tests("api/tests/test_x.py"))
        root.resolve("api/conftest.py").deleteExisting()
        // files is the list the suggestion code reads through ProjectContext, so the path must
        // leave it as well as the disk.
        files -= "api/conftest.py"
        // Without conftest.py and with pytest undeclared, Django's own runner takes the test as a
        // dotted module path.
        assertEquals(listOf(py, "manage.py", "test", "tests.test_x"), tests("api/tests/test_x.py").single().args)
        // Declaring pytest-django brings pytest back, launched through env. DJANGO_SETTINGS_MODULE
        // is taken from manage.py.
        write("api/pyproject.toml" to "[project]\nname = \"api\"\ndependencies = [\"django>=5\", \"pytest-django>=4\"]\n")
        assertEquals(
            listOf("env", "DJANGO_SETTINGS_MODULE=mysite.settings", py, "-m", "pytest", "tests/test_x.py"),
            tests("api/tests/test_x.py").single().args,
        )
    }

    @Test
    fun `install step by lock file, web apps, Reflex, main-guard scripts and -m packages`() {
        // fa has no venv, so FastAPI runs through uv run uvicorn, and main.py is not offered again
        // despite its guard. web's FastAPI module runs with python -m uvicorn, because uvicorn is
        // installed in the venv, though requirements.txt does not list it. Flask gets --debug on
        // port 5000. The src package tool runs with -m and PYTHONPATH=src.
        assertEquals(
            listOf(
                "fa: sync → uv sync @fa (needed)",
                "fa: main → uv run uvicorn main:app --reload @fa http://127.0.0.1:8000 fastapi",
                "pd: install → pdm install @pd (needed)",
                "pe: install → pipenv install @pe (offered)",
                "po: install → poetry install @po (offered)",
                "px: install → pixi install @px (needed)",
                "web: install → ./.venv/bin/python -m pip install -r requirements.txt @web (offered)",
                "web: reflex run → ./.venv/bin/reflex run @web reflex",
                "web: app → ./.venv/bin/flask --app app run --debug @web http://127.0.0.1:5000 flask",
                "web: service.api → ./.venv/bin/python -m uvicorn service.api:api --reload @web http://127.0.0.1:8000 fastapi",
                "web: main → ./.venv/bin/python main.py @web",
                "web: tool → ./.venv/bin/python -m tool @web {PYTHONPATH=src}",
            ),
            runs(
                // A module already offered as an app is not offered again as a script.
                "fa/pyproject.toml" to "[project]\nname = \"fa\"\ndependencies = [\"fastapi\"]\n", "fa/uv.lock" to "",
                "fa/main.py" to "from fastapi import FastAPI\napp = FastAPI()\nif __name__ == '__main__':\n    pass\n",
                "pd/pyproject.toml" to "", "pd/pdm.lock" to "", "po/pyproject.toml" to "", "po/poetry.lock" to "",
                "pe/Pipfile" to "", "px/pixi.toml" to "",
                "web/requirements.txt" to "flask\nfastapi  # api\n", "web/.venv/bin/python" to "",
                "web/.venv/lib/python3.12/site-packages/uvicorn-0.30.0.dist-info/" to "",
                "web/rxconfig.py" to "import reflex as rx\nconfig = rx.Config(app_name='web')\n",
                "web/app.py" to "from flask import Flask\napp = Flask(__name__)\n",
                "web/service/api.py" to "import fastapi\napi = fastapi.FastAPI()\n",
                // Streamlit is neither declared nor installed, while other packages are declared.
                "web/gui.py" to "import streamlit as st\n",
                "web/main.py" to "def main(): pass\n\nif __name__ == \"__main__\":\n    main()\n",
                // A guard inside a function is not a module-level guard.
                "web/cli.py" to "def f():\n    if __name__ == '__main__':\n        pass\n",
                "web/src/tool/__main__.py" to "",
            ),
        )
    }

    @Test
    fun `declared scripts and tasks, in tool order, skipping installed code`() {
        // Lines follow tool order: project scripts, Poetry, PDM, Hatch, Pixi, Poe, taskipy, tox,
        // nox. pdm's _hidden is skipped. Hatch shows the env in the name, but runs cov bare for
        // the default env. tox's envlist py{311,312} expands to py311 and py312, then lint, then
        // the separate testenv:docs section. nox offers only decorated sessions without a leading
        // underscore.
        assertEquals(
            listOf(
                "tools: serve → ./.venv/bin/serve @tools",
                "tools: legacy → ./.venv/bin/legacy @tools",
                "tools: pdm lint → pdm run lint @tools",
                "tools: hatch default:cov → hatch run cov @tools",
                "tools: hatch docs:build → hatch run docs:build @tools",
                "tools: pixi fmt → pixi run fmt @tools",
                "tools: poe docs → poe docs @tools",
                "tools: taskipy test → ./.venv/bin/task test @tools",
                "tools: tox py311 → tox -e py311 @tools",
                "tools: tox py312 → tox -e py312 @tools",
                "tools: tox lint → tox -e lint @tools",
                "tools: tox docs → tox -e docs @tools",
                "tools: nox tests → nox -s tests @tools",
            ),
            runs(
                "tools/.venv/pyvenv.cfg" to "", "tools/.venv/bin/python" to "",
                "tools/pyproject.toml" to """
                    [project]
                    name = "tools"
                    dependencies = ["taskipy"]
                    [project.scripts]
                    serve = "tools.cli:main"
                    [tool.poetry.scripts]
                    legacy = "tools.cli:old"
                    [tool.pdm.scripts]
                    lint = "ruff check ."
                    _hidden = "x"
                    [tool.hatch.envs.default.scripts]
                    cov = "pytest --cov"
                    [tool.hatch.envs.docs.scripts]
                    build = "mkdocs build"
                    [tool.pixi.tasks]
                    fmt = "ruff format"
                    [tool.poe.tasks]
                    docs = "mkdocs serve"
                    [tool.taskipy.tasks]
                    test = "pytest"
                """.trimIndent(),
                "tools/tox.ini" to "[tox]\nenvlist = py{311,312}, lint\n[testenv:docs]\ndeps = mkdocs\n",
                "tools/noxfile.py" to "import nox\n@nox.session\ndef tests(session): pass\n@nox.session(python='3.12')\ndef _private(session): pass\ndef helper(): pass\n",
                // Installed code under node_modules is no project.
                "node_modules/pkg/Pipfile" to "",
            ),
        )
    }

    @Test
    fun `interpreter - a venv here or above, then uv, pixi, poetry, the machine's python3, else python3`() {
        // w/svc is never written, so its interpreter has to come from the .venv in w above it.
        write(
            "w/.venv/pyvenv.cfg" to "", "v/venv/bin/python" to "", "v/uv.lock" to "", "u/uv.lock" to "", "u/poetry.lock" to "",
            "x/pyproject.toml" to "[tool.pixi.workspace]\nchannels = []\n", "x/poetry.lock" to "", "p/poetry.lock" to "",
            "n/requirements.txt" to "flask\n", "w/.venv/src/pkg/Pipfile" to "",
        )
        val ctx = ProjectContext(root, files)
        val host = PythonRunProvider { PythonMachine(listOf(Path.of("/opt/py/bin/python3"))) }
        // Each folder shows one step of the order. w/svc reaches up to ../.venv. v's venv beats
        // its uv.lock. u's uv.lock beats poetry.lock. x's pixi workspace beats poetry.lock. p
        // falls back to Poetry. n, with only requirements.txt, takes the machine's interpreter.
        assertEquals(
            listOf("./../.venv/bin/python", "./venv/bin/python", "uv run python", "pixi run python", "poetry run python", "/opt/py/bin/python3"),
            listOf("w/svc", "v", "u", "x", "p", "n").map { host.resolvePython(it, ctx).run.joinToString(" ") },
        )
        // A machine with no interpreters listed falls back to the bare name python3.
        val none = PythonRunProvider { PythonMachine(emptyList()) }
        assertEquals(listOf("python3"), none.resolvePython("n", ctx).run)
        // With no interpreter at all, one shell script makes .venv and installs into it.
        assertEquals(
            "set -e\npython3 -m venv .venv\n.venv/bin/python -m pip install -r requirements.txt",
            none.suggestRuns("n/requirements.txt", ctx).single().definition.launch.command,
        )
        // A project inside a venv (a folder holding pyvenv.cfg) is installed code, not a project.
        assertEquals(emptyList(), none.suggestRuns("w/.venv/src/pkg/Pipfile", ctx))
    }

    @Test
    fun `django - WSGI and ASGI servers installed, custom commands, Django's own test runner`() {
        val py = "./.venv/bin/python"
        // Each installed server adds a run: gunicorn and daphne on 8000, and waitress with an
        // explicit --listen on 8080. The WSGI and ASGI modules come from the mysite package, even
        // though settings live in mysite.settings.prod. close_poll is listed once though two apps
        // define it. _util.py, migrate.py and shell.py add no entry of their own.
        assertEquals(
            listOf(
                "site: runserver → $py manage.py runserver @site http://127.0.0.1:8000 django",
                "site: gunicorn mysite → $py -m gunicorn mysite.wsgi:application @site http://127.0.0.1:8000 django",
                "site: waitress mysite → $py -m waitress --listen=127.0.0.1:8080 mysite.wsgi:application @site http://127.0.0.1:8080 django",
                "site: daphne mysite → $py -m daphne mysite.asgi:application @site http://127.0.0.1:8000 django",
            ) + listOf("migrate", "makemigrations --noinput", "showmigrations", "check", "test", "collectstatic --noinput", "close_poll")
                .map { "site: ${it.substringBefore(' ')} → $py manage.py $it @site django {Django}" },
            runs(
                "site/.venv/bin/python" to "", "site/manage.py" to manage.replace("mysite.settings", "mysite.settings.prod"),
                "site/.venv/lib/python3.12/site-packages/gunicorn-22.0.dist-info/" to "",
                "site/.venv/lib/python3.12/site-packages/waitress-3.0.dist-info/" to "",
                "site/.venv/lib/python3.12/site-packages/daphne-4.1.dist-info/" to "",
                // A star import may install staticfiles, so collectstatic is offered once STATIC_ROOT is set.
                "site/mysite/settings/prod.py" to "from .base import *\nSTATIC_ROOT = '/srv/static'\n",
                "site/mysite/wsgi.py" to "", "site/mysite/asgi.py" to "",
                "site/polls/management/commands/close_poll.py" to "", "site/polls/management/commands/_util.py" to "",
                "site/polls/management/commands/migrate.py" to "", "site/shop/management/commands/shell.py" to "",
                "site/shop/management/commands/close_poll.py" to "",
            ),
        )
        // Test files inside a package run by the package's dotted path, here polls.tests.
        assertEquals(listOf(py, "manage.py", "test", "polls.tests"), tests("site/polls/tests/__init__.py").single().args)
    }

    @Test
    fun `test runner - pytest found in each dependency file and in setup py at any depth, else unittest`() {
        // Each folder declares pytest in a different place. ns mentions pytest only in its
        // description and needs only pytest-cov.
        write(
            "dg/pyproject.toml" to "[dependency-groups]\ndev = [\"pytest>=8\"]\n",
            "pg/pyproject.toml" to "[tool.poetry.group.dev.dependencies]\npytest = \"^8\"\n",
            "rq/requirements-dev.txt" to "pytest==8.2  # pinned\n", "rq/requirements.txt" to "",
            "pf/Pipfile" to "[dev-packages]\npytest = \"*\"\n",
            "ti/tox.ini" to "[pytest]\naddopts = -q\n",
            "sp/setup.py" to "from setuptools import setup\nsetup(name='sp', extras_require={'test': ['coverage', 'pytest>=7']})\n",
            // pytest-cov is not pytest, and "pytest" outside a *_require argument does not count.
            "ns/setup.py" to "from setuptools import setup\nsetup(name='ns', description='pytest', tests_require=['pytest-cov'])\n",
        )
        // drop(1) removes the interpreter, so each line shows the cwd and the runner arguments,
        // whatever interpreter is picked.
        val runners = listOf("dg", "pg", "rq", "pf", "ti", "sp", "ns").map { dir ->
            tests("$dir/tests/unit/test_a.py").single().let { "${it.cwd} " + it.args.drop(1).joinToString(" ") }
        }
        assertEquals(
            listOf("dg", "pg", "rq", "pf", "ti", "sp").map { "$it -m pytest tests/unit/test_a.py" } + "ns -m unittest tests/unit/test_a.py",
            runners,
        )
    }
}
