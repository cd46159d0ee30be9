/*
 * Orders run suggestions by how many '/' their source path holds, shallower first.
 */
package app.runner

import com.altatix.client.response.RunSuggestionResponse

class SourceDepthComparator : Comparator<RunSuggestionResponse> {
  override fun compare(a: RunSuggestionResponse, b: RunSuggestionResponse): Int = compareValues(depth(a.source), depth(b.source))
  private fun depth(source: String): Int = source.count { it == '/' }
}
