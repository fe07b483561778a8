// Stand-in for the chat relay that OpenAiService posts to, and for the AI behind it; neither can be
// had here. A small local HTTP server: it answers POST {"message": …} with
// {"choices":[{"message":{"content": …}}]}, the content built from the message received: the
// first-aid guide for a symptom that the message names, else a request for more detail.
// Start it with the README's relay command; OpenAiService reaches it through -Demergencyaid.chat.url.
package chatrelay

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

private val GUIDES = listOf(
    "burn" to "burns: cool the burn under cool running water for 20 minutes and cover it loosely with " +
        "cling film. Do not use ice, butter or creams.",
    "bleed" to "bleeding: press firmly on the wound with a clean cloth and keep pressing. Call emergency " +
        "services if it does not stop.",
    "chok" to "choking: encourage coughing, then give up to 5 back blows and 5 abdominal thrusts.",
    "chest" to "chest pain: sit the person down, call emergency services and keep them calm.",
    "faint" to "fainting: lay the person down and raise their legs; check their breathing.",
    "sting" to "stings: scrape the sting out, wash the area and apply a cold compress."
)

fun reply(message: String): String {
    val guide = GUIDES.firstOrNull { (word, _) -> message.contains(word, ignoreCase = true) }
        ?: return "Unable to identify symptom in \"$message\". Say what happened and where it hurts; " +
            "call emergency services if it is serious."
    return "First aid for ${guide.second}"
}

fun main() {
    val port = System.getProperty("relay.port", "8080").toInt()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val (status, body) = try {
            val message = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("message")
            val choice = JSONObject().put("message", JSONObject().put("content", reply(message)))
            200 to JSONObject().put("choices", JSONArray().put(choice)).toString()
        } catch (e: Exception) {
            400 to JSONObject().put("error", "expected {\"message\": …}").toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    println("Chat relay listening on http://127.0.0.1:$port/chat.php")
}
