/*
 * Models a JVM launch read from a JSON spec file and turns it into the argument list for the java
 * binary. read returns null when the file is absent or its text is not valid JSON, and parse
 * builds the spec from the tree. arguments puts JVM options, classpath, main class and program
 * arguments in that order. On Java 9 and later it also writes the argument file as a side effect.
 */
package com.altatix.runner.process

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * A JVM launch for one Gradle task, as read from a JSON spec file.
 */
data class GradleLaunchSpec(
    val java: String,
    val javaVersion: Int,
    val jvmArgs: List<String>,
    val classpath: List<String>,
    val mainClass: String,
    val args: List<String>,
    val environment: Map<String, String>,
    val workingDir: String,
) {
    /** The arguments to append to the java binary — on Java 9+ the classpath goes into an argument file instead of a `-cp` string. */
    fun arguments(argFile: Path): List<String> {
        val classpathString = classpath.joinToString(File.pathSeparator)
        // Example: classpath [a.jar, b.jar] on Unix with javaVersion 11 writes -cp "a.jar:b.jar"
        // to argFile and returns @argFile. With version 8 it returns -cp a.jar:b.jar. An empty
        // classpath adds no flag.
        val classpathArgs = when {
            classpathString.isEmpty() -> emptyList()
            javaVersion >= 9 -> {
                // The argument file is overwritten on each call, and the quotes keep paths with
                // spaces as one token.
                Files.writeString(argFile, "-cp ${quoteArg(classpathString)}\n")
                listOf("@$argFile")
            }

            else -> listOf("-cp", classpathString)
        }
        // JVM options must come before the main class, since everything after it goes to the
        // program.
        return jvmArgs + classpathArgs + mainClass + args
    }

    companion object {
        fun read(path: Path): GradleLaunchSpec? {
            if (!Files.isRegularFile(path)) return null
            val root = runCatching { Json.mapper.readTree(Files.readString(path)) }.getOrNull() ?: return null
            return parse(root)
        }

        // java, mainClass and workingDir are required and must be non-blank strings; otherwise
        // there is no spec.
        private fun parse(root: JsonNode): GradleLaunchSpec? {
            fun nonBlankString(name: String) =
                root.get(name)?.takeIf(JsonNode::isString)?.asString()?.takeIf(String::isNotBlank)

            // A missing or non-numeric javaVersion defaults to 8, so the classpath is passed
            // inline with -cp.
            return GradleLaunchSpec(
                java = nonBlankString("java") ?: return null,
                mainClass = nonBlankString("mainClass") ?: return null,
                workingDir = nonBlankString("workingDir") ?: return null,

                javaVersion = root.get("javaVersion")?.takeIf(JsonNode::isNumber)?.asInt() ?: 8,
                jvmArgs = root.stringList("jvmArgs"),
                classpath = root.stringList("classpath"),
                args = root.stringList("args"),
                environment = root.environmentMap(),
            )
        }

        /**
         * Elements that are not strings are dropped without failing the parse, and a missing or
         * non-array field gives an empty list.
         */
        private fun JsonNode.stringList(field: String): List<String> = get(field)
            ?.takeIf(JsonNode::isArray)
            ?.toList()
            ?.filter(JsonNode::isString)
            ?.map(JsonNode::asString)
            .orEmpty()

        /**
         * Entries whose values are not strings are skipped.
         */
        private fun JsonNode.environmentMap(): Map<String, String> = get("environment")
            ?.takeIf(JsonNode::isObject)
            ?.properties()
            ?.filter { it.value.isString }
            ?.associate { it.key to it.value.asString() }
            .orEmpty()

        private fun quoteArg(value: String): String {
            // Backslashes are escaped first so that the backslashes added before quotes are not
            // doubled.
            val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
            return "\"$escaped\""
        }
    }
}
