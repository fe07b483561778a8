/*
 * Replaces the chat relay with a MockWebServer, whose URL OpenAiService reads from a system
 * property set before each test. The first test goes through AidBotChatActivity: it sends a
 * message, waits for the answer, reopens the screen to see the history saved for the logged-in
 * email, then searches and clears that history. The second test calls OpenAiService.sendMessage
 * directly, with one queued response per case, and checks the exact string handed to its callback.
 */
package com.example.emergencyaid

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = MockWebServer()

    @Before
    fun startRelay() {
        server.start()
        // Set before any screen or service runs; server.url carries the port picked when the
        // server started.
        System.setProperty("emergencyaid.chat.url", server.url("/chat.php").toString())
    }

    @After
    fun stopRelay() = server.shutdown()

    /**
     * quote escapes the text and wraps it in quotes, so content containing quotes or newlines
     * still yields valid JSON.
     */
    private fun reply(content: String) =
        MockResponse().setBody("""{"choices":[{"message":{"content":${JSONObject.quote(content)}}}]}""")

    /** What OpenAiService hands its callback for the message, the relay answering with [response]. */
    private fun answerTo(message: String, response: MockResponse? = null): String {
        // Without a response nothing is queued; this is used where no request should be made or
        // where the server is already down.
        response?.let(server::enqueue)
        val answer = CompletableFuture<String>()
        OpenAiService.sendMessage(message) { answer.complete(it) }
        // The callback may come from another thread, so a future bridges it; get throws after 10
        // seconds if the callback never fires.
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun chatIsAnsweredSavedSearchedAndCleared() {
        logIn("hal@mail.example")
        DatabaseHelper().clearChatHistory("hal@mail.example") {}
        server.enqueue(reply("First aid for burns: cool it."))
        val chat = Robolectric.buildActivity(AidBotChatActivity::class.java).setup().get()
        chat.type("Describe your symptom", "I have a burn")
        chat.views().first { it.contentDescription == "Send" }.performClick()
        // The answer arrives off the main thread, so this polls up to 200 × 25 ms = 5 s, idling
        // each time so that posted view updates run.
        repeat(200) { if ("First aid for burns: cool it." !in chat.texts()) Thread.sleep(25).also { idle() } }
        assertTrue(chat.texts().containsAll(listOf("You: I have a burn", "First aid for burns: cool it.")))
        assertEquals("I have a burn", JSONObject(server.takeRequest().body.readUtf8()).getString("message"))

        val reopened = Robolectric.buildActivity(AidBotChatActivity::class.java).setup().get()
        idle()
        assertTrue(reopened.texts().containsAll(listOf("You: I have a burn", "First aid for burns: cool it.")))
        reopened.type("Search chat history", "cool")
        assertTrue("First aid for burns: cool it." in reopened.texts())
        reopened.type("Search chat history", "fever")
        idle()
        assertTrue("No chats match \"fever\"." in reopened.texts())
        assertFalse("You: I have a burn" in reopened.texts())

        reopened.click("Clear")
        assertEquals(emptyList<Map<String, Any>>(), await { DatabaseHelper().getChatHistory("hal@mail.example", it) })
    }

    @Test
    fun relayAnswersAreReadOrReported() {
        assertEquals("Please enter a message.", answerTo("   "))
        // A blank message is answered locally: no request reached the server.
        assertEquals(0, server.requestCount)

        assertEquals("Server returned an invalid response.", answerTo("I have a burn", MockResponse().setResponseCode(500)))
        assertEquals("Server returned an invalid response.", answerTo("I have a burn", MockResponse().setBody("  ")))
        assertEquals("Error parsing server response.", answerTo("I have a burn", MockResponse().setBody("{choices")))
        // A choice that carries content directly, without a message object, is also read, and the
        // text comes back trimmed.
        assertEquals("Flat reply", answerTo("I have a burn", MockResponse().setBody("""{"choices":[{"content":" Flat reply "}]}""")))
        assertEquals("Sorry, I couldn't generate a response.",
            answerTo("I have a burn", MockResponse().setBody("""{"choices":[{"message":{"role":"assistant"}}]}""")))
        server.shutdown()
        assertTrue(answerTo("I have a burn").startsWith("Network error: "))
    }
}
