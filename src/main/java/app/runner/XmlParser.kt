package app.runner

import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/** Reads small XML files with the JDK DOM parser in its secure-processing mode. */
object XmlParser {
    /** The document, or null when the text is not well-formed XML. */
    fun parse(text: String): Document? = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            isExpandEntityReferences = false
            isXIncludeAware = false
        }
        // DefaultHandler keeps the parser from printing errors; a fatal one still throws.
        factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(InputSource(StringReader(text)))
    } catch (_: Exception) {
        null
    }

    /** Every element named [tag] in [document], in document order. */
    fun elementsNamed(document: Document, tag: String): List<Element> =
        document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
}
