/*
 * Computes the per-project DerivedData folder that the run configurations build into. The project
 * name is sanitized into a path segment, and a short SHA-256 prefix of the store path is appended.
 */
package app.runner

import java.security.MessageDigest

object DerivedDataPaths {
    // Deterministic, derived from (name, path): the same project always builds into the same
    // folder, while separate checkouts get separate ones.
    fun derivedDataPath(projectName: String, storePath: String): String {
        // For example, "My App" becomes "My_App".
        val safeName = projectName.sanitizePathSegment()
        // The first 8 hex characters, which is 32 bits of the digest.
        val suffix = storePath.sha256Hex().take(8)
        // `$HOME` is left literal so the shell expands it.
        return "\$HOME/Library/Developer/Xcode/DerivedData/wtfcode-$safeName-$suffix"
    }

    // Replaces anything but letters, digits, '.', '_' and '-' with '_'.
    private fun String.sanitizePathSegment(): String =
        Regex("[^A-Za-z0-9._-]").replace(this, "_")

    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { it.toHex() }

    /**
     * Gives two lowercase hex digits per byte; negative bytes are formatted unsigned, so -1 gives
     * "ff".
     */
    private fun Byte.toHex(): String = "%02x".format(this)
}
