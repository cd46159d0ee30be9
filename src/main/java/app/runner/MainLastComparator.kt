/*
 * Orders file paths so entries named `main.go` sort before all others, which compare equal.
 */
package app.runner

internal class MainLastComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        val aMain = first.substringAfterLast('/') == "main.go"
        val bMain = second.substringAfterLast('/') == "main.go"
        return compareValues(!aMain, !bMain) // main.go ranks first
    }
}
