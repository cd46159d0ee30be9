package app.runner

import org.w3c.dom.Element

/** Reads what the Maven runner needs from a `pom.xml`. */
internal class MavenPomReader(private val ctx: ProjectContext) {
    /** The pom at [path]; null when it is missing or not well-formed. */
    fun read(path: String): MavenPom? {
        val document = XmlParser.parse(ctx.readText(path) ?: return null) ?: return null
        val packaging = document.documentElement.child("packaging")
        val plugins = XmlParser.elementsNamed(document, "plugin").mapNotNull { it.child("artifactId") }
        return MavenPom(packaging, plugins.map(::MavenArtifact))
    }

    private fun Element.child(name: String): String? = (0 until childNodes.length).map { childNodes.item(it) }
        .firstOrNull { it is Element && it.tagName == name }?.textContent?.trim()
}

/** [mentioned] holds every `<plugin>`, in document order. */
internal data class MavenPom(val packaging: String?, val mentioned: List<MavenArtifact>)

internal data class MavenArtifact(val artifactId: String)
