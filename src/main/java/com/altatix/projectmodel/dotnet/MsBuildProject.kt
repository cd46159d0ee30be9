/*
 * Reads an MSBuild project file's XML into three flags: whether it uses a web SDK, whether it is a
 * test project, and whether it can be run.
 */
package com.altatix.projectmodel.dotnet

import app.runner.XmlParser

/** What the runners read from an MSBuild project file (`.csproj`, `.fsproj`, `.vbproj`). */
data class MsBuildProject(val web: Boolean, val test: Boolean, val runnable: Boolean) {
    companion object {
        private val webSdks = listOf("Sdk.Web", "Sdk.Razor", "Sdk.BlazorWebAssembly")

        /** Null when [xml] is not well-formed. */
        fun parse(xml: String): MsBuildProject? {
            val document = XmlParser.parse(xml) ?: return null
            fun texts(tag: String) = XmlParser.elementsNamed(document, tag).map { it.textContent.trim() }
            val sdks = XmlParser.elementsNamed(document, "Sdk").map { it.getAttribute("Name") } +
                document.documentElement.getAttribute("Sdk")
            // Matching on the suffix lets a full SDK name such as `Microsoft.NET.Sdk.Web` count as
            // web.
            val web = sdks.any { sdk -> webSdks.any { sdk.endsWith(it) } }
            // Any `IsTestProject` of "true", in any case, or an exact `Microsoft.NET.Test.Sdk`
            // package reference marks a test project.
            val test = texts("IsTestProject").any { it.equals("true", ignoreCase = true) } ||
                XmlParser.elementsNamed(document, "PackageReference").any { it.getAttribute("Include") == "Microsoft.NET.Test.Sdk" }
            val exe = texts("OutputType").any { it.equals("Exe", ignoreCase = true) || it.equals("WinExe", ignoreCase = true) }
            // A test project is never runnable, even with a web SDK or an `Exe` output type.
            return MsBuildProject(web, test, (exe || web) && !test)
        }
    }
}
