package com.altatix.projectmodel.swift

/** What a Package.swift declares, read as text: the manifest is never evaluated. */
data class SwiftPackageManifest(val name: String?, val products: List<Product>, val targets: List<Target>) {
    data class Product(val name: String, val kind: String, val targets: List<String>)
    data class Target(val name: String, val kind: String)

    companion object {
        private val noise = Regex("""("(?:[^"\\]|\\.)*")|//[^\n]*|/\*[\s\S]*?\*/""")
        private val packageName = Regex("""Package\s*\(\s*name\s*:\s*"([^"]*)"""")
        private val product = Regex("""\.(executable|library)\s*\(\s*name\s*:\s*"([^"]+)"([^)]*)\)""")
        private val productTargets = Regex("""targets\s*:\s*\[([^\]]*)]""")
        private val quoted = Regex(""""([^"]*)"""")
        private val target =
            Regex("""\.(target|executableTarget|testTarget|binaryTarget|systemLibrary|macro)\s*\(\s*name\s*:\s*"([^"]+)"""")

        /** Never null: a manifest with nothing recognisable gives empty lists. */
        fun parse(text: String): SwiftPackageManifest {
            // Comments go, strings stay, so a commented-out product is not read.
            val code = noise.replace(text) { it.groups[1]?.value ?: "" }
            return SwiftPackageManifest(
                packageName.find(code)?.groupValues?.get(1),
                product.findAll(code).map { m ->
                    val names = productTargets.find(m.groupValues[3])?.groupValues?.get(1).orEmpty()
                    Product(m.groupValues[2], m.groupValues[1], quoted.findAll(names).map { it.groupValues[1] }.toList())
                }.toList(),
                target.findAll(code).map { Target(it.groupValues[2], it.groupValues[1]) }.toList(),
            )
        }
    }
}
