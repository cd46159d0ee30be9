/*
 * Builds an iOS Simulator dynamic library from two sources bundled as classpath resources and
 * keeps it in a content-keyed disk cache. compileShim runs under a mutex: it reads both sources,
 * resolves the SDK version and host architecture, and derives a hash key that names the cached
 * dylib. On a cache miss it writes the sources into a fresh build directory under the cache
 * directory. There it compiles the Objective-C file to an object with clang, then links it with
 * the Swift source through swiftc. Finally it moves the result atomically into place and always
 * deletes the build directory.
 */
package com.altatix.runner.preview

import app.runner.ProcessExecutor
import app.runner.ProcessRunner
import com.altatix.process.ProcessSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Comparator
import kotlin.time.Duration.Companion.seconds

/**
 * Compiles and caches the PreviewShim.swift dylib together with PreviewBoot.m.
 *
 * The dylib is compiled against the iOS Simulator SDK via `xcrun --sdk iphonesimulator swiftc -emit-library`
 * and cached on disk under [cacheDir], keyed by a hash of the sources, the SDK version and the host architecture,
 * so it is rebuilt only when one of these changes. Both sources are read from classpath resources.
 */
class PreviewShimCompiler(
  private val cacheDir: Path,
  private val processes: ProcessExecutor,
) {
  /**
   * Held for the whole of compileShim, so concurrent callers never build at once; a waiting caller
   * finds the finished dylib and returns early.
   */
  private val mutex = Mutex()

  /**
   * Set only after a successful query, so a failed SDK lookup is retried on the next call.
   */
  @Volatile
  private var cachedSdkVersion: String? = null

  /**
   * Compiles the shim dylib into the cache and returns its host-side path.
   */
  suspend fun compileShim(): Path {
    mutex.withLock {
      val bootSource = readResource("/swift-preview/PreviewBoot.m")
      val shimSource = readResource("/swift-preview/PreviewShim.swift")
      // Uses the cached version, else queries xcrun; a null result from the query ends the call
      // with an IllegalStateException.
      val sdkVersion = cachedSdkVersion
        ?: runInterruptible(Dispatchers.IO) { queryIosSdkVersion() }?.also { cachedSdkVersion = it }
        ?: error(
          "Xcode iOS Simulator SDK is not installed (xcrun --sdk iphonesimulator failed).",
        )
      val arch = hostArchitecture()
      // The key is the first 16 hex characters of SHA-256 over both sources followed by the text
      // "version:arch". For example, SDK 17.2 on Apple silicon hashes "17.2:arm64".
      val key = sha256Hex(bootSource, shimSource, "$sdkVersion:$arch".toByteArray(Charsets.UTF_8)).take(16)
      val dylibPath = cacheDir.resolve("PreviewShim-$key.dylib")
      // The path is only ever created by the atomic move below, so an existing file is a finished
      // build.
      if (Files.exists(dylibPath)) return dylibPath

      runInterruptible(Dispatchers.IO) { ensureCacheDir() }
      // The build directory sits inside cacheDir, so the final move stays on one file system where
      // ATOMIC_MOVE can succeed.
      val workDir = runInterruptible(Dispatchers.IO) { createBuildDir(key) }
      try {
        val bootM = workDir.resolve("PreviewBoot.m")
        val shimSwift = workDir.resolve("PreviewShim.swift")
        val bootObject = workDir.resolve("PreviewBoot.o")
        val builtDylib = workDir.resolve("PreviewShim.dylib")
        runInterruptible(Dispatchers.IO) {
          writeSources(bootM, bootSource, shimSwift, shimSource)
        }

        // On arm64 this gives "arm64-apple-ios17.0-simulator"; both compiler steps share it so the
        // object links into the dylib.
        val target = "$arch-apple-ios17.0-simulator"
        // Compile boot Objective-C shim.
        val bootSpec = ProcessSpec(
          command = listOf(
            "xcrun", "--sdk", "iphonesimulator", "clang",
            "-fobjc-arc",
            "-target", target,
            "-O2",
            "-c", bootM.toString(),
            "-o", bootObject.toString(),
          ),
          mergeErrorStream = true,
        )
        // Merging stderr into output lets the error message carry the compiler diagnostics.
        val bootResult = processes.run(bootSpec, timeout = COMPILE_TIMEOUT)
        if (!bootResult.ok) {
          error("Failed to compile PreviewBoot.m: ${bootResult.output.trim()}")
        }

        // Compile the Swift shim into the dylib
        val swiftSpec = ProcessSpec(
          command = listOf(
            "xcrun", "--sdk", "iphonesimulator", "swiftc",
            "-emit-library",
            "-target", target,
            "-O",
            "-framework", "UIKit",
            "-framework", "SwiftUI",
            "-framework", "DeveloperToolsSupport",
            "-framework", "Foundation",
            shimSwift.toString(),
            bootObject.toString(),
            "-o", builtDylib.toString(),
          ),
          mergeErrorStream = true,
        )
        // The Swift step gets 90 seconds, longer than the clang step's timeout.
        val shimResult = processes.run(swiftSpec, timeout = 90.seconds)
        if (!shimResult.ok) {
          error("Failed to compile PreviewShim.swift: ${shimResult.output.trim()}")
        }

        // Overwrites any dylib already at the key path.
        runInterruptible(Dispatchers.IO) { replaceFile(builtDylib, dylibPath) }
      } finally {
        // Runs on success, failure and cancellation alike, so no stray build directory is left
        // behind.
        withContext(NonCancellable + Dispatchers.IO) { deleteRecursively(workDir) }
      }
      return dylibPath
    }
  }

  private fun readResource(path: String): ByteArray =
    PreviewShimCompiler::class.java.getResourceAsStream(path)?.use { input -> input.readBytes() }
      ?: error("Missing embedded resource: $path")

  private fun hostArchitecture(): String {
    // A missing property becomes an empty string, which falls through to x86_64, as does "amd64".
    val arch = (System.getProperty("os.arch") ?: "").lowercase()
    return if (arch.contains("aarch64") || arch.contains("arm64")) "arm64" else "x86_64"
  }

  private fun sha256Hex(vararg parts: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256")
    parts.forEach { digest.update(it) }
    // Each byte becomes two lowercase hex digits, giving 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun queryIosSdkVersion(): String? {
    val spec = ProcessSpec(
      command = listOf("xcrun", "--sdk", "iphonesimulator", "--show-sdk-version"),
    )
    val result = ProcessRunner.run(processes, spec, timeout = 15.seconds)
    // The trimmed output drops the trailing newline; a failed run yields null, which the caller
    // reports as a missing SDK.
    return if (result.ok) result.output.trim() else null
  }

  private fun ensureCacheDir() {
    Files.createDirectories(cacheDir)
  }

  private fun createBuildDir(key: String): Path =
    Files.createTempDirectory(cacheDir, "build-$key-")

  private fun writeSources(bootM: Path, bootSource: ByteArray, shimSwift: Path, shimSource: ByteArray) {
    Files.write(bootM, bootSource)
    Files.write(shimSwift, shimSource)
  }

  private fun replaceFile(source: Path, target: Path) {
    Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  private fun deleteRecursively(dir: Path) {
    Files.walk(dir).use { walk ->
      walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
    }
  }

  private companion object {
    /**
     * Applies only to the clang step.
     */
    val COMPILE_TIMEOUT = 60.seconds
  }
}
