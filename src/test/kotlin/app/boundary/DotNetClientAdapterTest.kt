/*
 * Runs the C# client adapter on parsed sources and checks which HttpClient calls it finds. For
 * each call it checks the line, method, URL pieces, relative flag, wrapper and code text.
 */
package app.boundary

import com.altatix.boundary.http.UrlPiece.Hole
import com.altatix.boundary.http.UrlPiece.Text
import kotlin.test.Test
import kotlin.test.assertEquals

class DotNetClientAdapterTest {
  private fun scan(src: String) = DotNetClientAdapter().buildCalls(ParserRegistry.parse("csharp", src)!!)

  @Test
  fun `finds HttpClient calls in their several forms`() {
    val calls = scan(
      """
      class OrdersApi {
        private const string Base = "/api";
        async Task Run(Order body, int id) {
          await _client.GetAsync("/api/orders");
          await httpClient.PostAsJsonAsync($"/api/orders/{id}/items", body);
          await this.Client.SendAsync(new HttpRequestMessage(HttpMethod.Delete, Base + "/orders/" + id));
          const string Items = Base + "/items";
          var request = new HttpRequestMessage(HttpMethod.Put, Items);
          await _client.SendAsync(request);
        }
      }
      """.trimIndent(),
    )
    // Base and a literal fold into one text piece while id stays a hole. The request built from
    // the local constant Items is reported where SendAsync sends it.
    assertEquals(
      listOf(
        Triple(4, "GET", listOf(Text("/api/orders"))),
        Triple(5, "POST", listOf(Text("/api/orders/"), Hole("id"), Text("/items"))),
        Triple(6, "DELETE", listOf(Text("/api/orders/"), Hole("id"))),
        Triple(9, "PUT", listOf(Text("/api/items"))),
      ),
      calls.map { Triple(it.line, it.method, it.url.mergeTextPieces()) },
    )
    assertEquals(listOf(false), calls.map { it.relative }.distinct())
    assertEquals(listOf("httpclient"), calls.map { it.via }.distinct())
    // The code text is the call expression without its await.
    assertEquals("_client.GetAsync(\"/api/orders\")", calls[0].code)
  }

  @Test
  fun `marks relative URLs and wrappers, and ignores non-client receivers`() {
    val calls = scan(
      """
      class Wrappers {
        Task<string> Api(string path) => _client.GetStringAsync("/api" + path);
        Task<string> Search(string term) => _client.GetStringAsync($"/api/search?q={term}");
        Task<string> User() => _client.GetStringAsync("users/1");
        Task<string> Remote() => _client.GetStringAsync("https://example.com/users");
        Task<string> Cached() => _cache.GetStringAsync("/api/cached");
      }
      """.trimIndent(),
    )
    // The call on _cache is not counted as a client call, so the Cached line gives nothing.
    assertEquals(listOf(2, 3, 4, 5), calls.map { it.line })
    // The first parameter in a path segment makes a wrapper; in the query it does not.
    assertEquals(listOf("Api" to "path", null to null), calls.take(2).map { it.wraps to it.parameter })
    // Only the path without a leading slash is relative; the https URL is absolute.
    assertEquals(listOf(false, false, true, false), calls.map { it.relative })
  }
}
