package app.runner

import com.altatix.projectmodel.dart.Pubspec
import com.altatix.runner.toolchain.RunSuggestion
import com.altatix.runner.toolchain.TestCommand

/**
 * Flutter apps: one run suggestion per entrypoint (at most eight). `lib/main.dart` runs bare; every
 * other `lib/main*.dart` runs with `-t <path>`. When the Android app build file declares flavors, one
 * run is suggested per flavor (at most eight) with `--flavor <name>`: `lib/main_<flavor>.dart` when
 * that override exists, else the default entrypoint; a flavor with neither is skipped. Without
 * flavors, a project with `lib/main.dart` and `web/index.html` also gets a Chrome run.
 *
 * Tests run as `flutter test <files>`.
 *
 * The build-runner suggestions and the pub get step come from the Dart helper and follow the Flutter
 * run commands.
 *
 * Detection requires a pubspec with a `flutter` section.
 */
class FlutterToolchain : RunProvider {
  override val id: String = "flutter"

  override val label: String = "Flutter"

  override val configFiles: Set<String> = setOf("pubspec.yaml")

  override val testedExtensions: Set<String> = setOf("dart")

  override fun suggestRuns(
    pubspecPath: String,
    ctx: ProjectContext,
  ): List<RunSuggestion> {
    val pubspec = loadPubspec(pubspecPath, ctx) ?: return emptyList()
    val flutter = DartToolchain(pubspecPath, pubspec, ctx, id)

    // Sorted with `lib/main.dart` first and the rest alphabetical, so `take(8)` below always keeps
    // the default entrypoint when it exists.
    val mains =
      ctx
        .listFiles(flutter.projectDir)
        .filter { mainDartPattern.matches(it) }
        .sortedWith(FallbackComparator(MainFirstComparator()))

    val suggest = { label: String, args: List<String>, description: String ->
      RunSuggestion(
        flutter.createRunRequest(label, flutter.wrapWithFvm("flutter", listOf("run") + args)),
        description,
      )
    }

    // The default entrypoint needs no `-t`.
    val targetArgs = { main: String -> if (main == "lib/main.dart") emptyList() else listOf("-t", main) }

    val runs =
      findFlavors(flutter.projectDir, ctx).let { flavors ->
        if (flavors.isNotEmpty()) {
          // The cap applies before skipping, so flavors without an entrypoint can leave fewer than
          // eight runs.
          flavors.take(8).mapNotNull { flavor ->
            val candidate = "lib/main_$flavor.dart"
            // A flavor's own entrypoint wins over the default one.
            if (candidate in mains) {
              suggest(
                "run $flavor",
                listOf("--flavor", flavor) + targetArgs(candidate),
                "Flutter app, its $flavor flavor",
              )
            } else if ("lib/main.dart" in mains) {
              suggest(
                "run $flavor",
                listOf("--flavor", flavor),
                "Flutter app, its $flavor flavor",
              )
            } else {
              null
            }
          }
        } else {
          mains.take(8).map { main ->
            if (main == "lib/main.dart") {
              suggest("run", emptyList(), "Flutter app")
            } else {
              suggest(
                "run ${main.substringAfterLast('/').removeSuffix(".dart")}",
                targetArgs(main),
                "Flutter app, from $main",
              )
            }
          } +
            listOfNotNull(
              if ("lib/main.dart" in mains && ctx.exists(ProjectContext.join(flutter.projectDir, "web/index.html"))) {
                suggest("run in Chrome", listOf("-d", "chrome"), "Flutter web app")
              } else {
                null
              },
            )
        }
      }

    return runs + flutter.buildRunnerSuggestions() + flutter.createPubGetSuggestion("flutter")
  }

  override fun buildCommand(
    pubspecPath: String,
    ctx: ProjectContext,
    files: List<String>,
  ): TestCommand? {
    // `flutter test` with no files would run the whole suite, so no command is built.
    if (files.isEmpty()) return null
    val pubspec = loadPubspec(pubspecPath, ctx) ?: return null
    val flutter = DartToolchain(pubspecPath, pubspec, ctx, id)

    return TestCommand(
      id,
      ProjectContext.workingDir(flutter.projectDir),
      flutter.wrapWithFvm("flutter", listOf("test") + flutter.toRelativePaths(files)),
    )
  }

  companion object {
    /**
     * Whole-string match: only `lib/main.dart` and `lib/main_<suffix>.dart`, so `lib/mainx.dart`
     * and `lib/src/main.dart` are not entrypoints.
     */
    private val mainDartPattern = Regex("lib/main(_[A-Za-z0-9_]+)?\\.dart")

    val platforms = setOf("android", "ios", "macos", "linux", "windows", "web")

    private val androidBuildFiles = listOf("android/app/build.gradle.kts", "android/app/build.gradle")

    /** True when some folder of [path] is a platform folder whose parent holds a Flutter pubspec. */
    fun isPlatformSubproject(
      path: String,
      ctx: ProjectContext,
    ): Boolean {
      // Drops the file name: `app/android/build.gradle` gives `app`, `android`, and matching
      // `android` checks `app/pubspec.yaml`.
      val dirs = path.split('/').dropLast(1)
      return dirs.indices.any { i ->
        dirs[i] in platforms &&
          loadPubspec(ProjectContext.join(dirs.take(i).joinToString("/"), "pubspec.yaml"), ctx) != null
      }
    }

    private fun loadPubspec(
      path: String,
      ctx: ProjectContext,
    ): Pubspec? =
      ctx.readText(path)?.let { Pubspec.parse(it) }?.takeIf { it.flutter != null }

    private fun findFlavors(
      projectDir: String,
      ctx: ProjectContext,
    ): List<String> =
      androidBuildFiles.firstNotNullOfOrNull { file ->
        val path = ProjectContext.join(projectDir, file)
        ctx.readText(path)?.let { BuildFileParser.parse(path, it).android?.productFlavors }
      } ?: emptyList()
  }

  private class MainFirstComparator : Comparator<String> {
    override fun compare(
      a: String,
      b: String,
    ) = compareValues(a != "lib/main.dart", b != "lib/main.dart")
  }

  private class FallbackComparator(
    private val primary: Comparator<String>,
  ) : Comparator<String> {
    override fun compare(
      a: String,
      b: String,
    ) = primary.compare(a, b).takeIf { it != 0 } ?: a.compareTo(b)
  }
}
