/*
 * Sends one user message as a JSON POST to a chat relay and returns a single string through a
 * callback: either the assistant's reply or a user-facing error text. sendMessage checks and
 * builds the request, and OkHttp's enqueue runs it off the caller's thread. The anonymous Callback
 * then turns a network failure, a bad status or the parsed "choices" body into that string. One
 * OkHttpClient is shared by every call.
 */
package com.example.emergencyaid

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton lightweight client that sends the user's message to
 * the chat endpoint and extracts the assistant's reply.
 *
 * Expects the server to return JSON like:
 * {
 *   "choices": [
 *     {
 *       "message": {
 *         "content": "Hello! How can I help you?"
 *       }
 *     }
 *   ]
 * }
 */
object OpenAiService {
    /**
     * The body is JSON with a single "message" field, and the reply is read from "choices" as
     * described above. The system property emergencyaid.chat.url points it at another relay.
     */
    private val URL: String
        get() = System.getProperty("emergencyaid.chat.url", "https://chatrelay.example/chat.php")
    /**
     * Connect, read and write each get up to 30 seconds before onFailure reports the timeout as a
     * network error.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

    fun sendMessage(message: String, callback: (String) -> Unit) {
        // Trim + sanity check
        val cleanMessage = message.trim()
        // Whitespace-only input counts as empty. The callback then runs at once on the caller's
        // thread and no request is sent.
        if (cleanMessage.isEmpty()) {
            Log.e("OpenAiService", "\u274c Cannot send empty message")
            callback("Please enter a message.")
            return
        }

        // Build proper JSON body
        val json = JSONObject().apply {
            put("message", cleanMessage)
        }

        Log.d("OpenAiService", "\uD83D\uDCE4 Sending JSON: $json")

        val body = json.toString().toRequestBody(JSON)

        val request = Request.Builder()
            .url(URL)
            .addHeader("Content-Type", "application/json; charset=utf-8")
            .addHeader("Accept", "application/json")
            .addHeader("User-Agent", "EmergencyAidApp/1.0")
            .addHeader("X-Source", "AndroidApp")
            .post(body)
            .build()

        // enqueue returns immediately. Both overrides run later on an OkHttp worker thread, so a
        // callback that updates views must switch to the main thread itself.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("OpenAiService", "\u274c Request failed: ${e.message}", e)
                callback("Network error: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // A response body can be read only once, so it is kept in text for both logging
                // and parsing.
                val text = response.body?.string()
                Log.w("OpenAiService", "\u2705 HTTP $code response:\n$text")

                if (!response.isSuccessful || text.isNullOrBlank()) {
                    Log.e("OpenAiService", "\u274c Bad response or empty body.")
                    callback("Server returned an invalid response.")
                    return
                }

                // Text that is not JSON, or a first choice that is not an object, throws here and
                // ends in the parse-error message.
                try {
                    val root = JSONObject(text)
                    val choices: JSONArray? = root.optJSONArray("choices")

                    if (choices != null && choices.length() > 0) {
                        val first = choices.getJSONObject(0)
                        // optString gives "" rather than null for a missing key, so the flattened
                        // fallback applies only when "message" is absent. For example,
                        // [{"content":"Hi"}] yields "Hi", while [{"message":{}}] yields "" and
                        // falls through to the apology.
                        val reply = first
                            .optJSONObject("message")
                            ?.optString("content")
                            ?: first.optString("content") // fallback if flattened

                        if (!reply.isNullOrBlank()) {
                            Log.i("OpenAiService", "\u2705 Extracted: $reply")
                            callback(reply.trim())
                            return
                        }
                    }

                    // Reached when "choices" is missing or empty, or when the extracted reply is
                    // blank.
                    Log.e("OpenAiService", "\u26a0\ufe0f No 'content' found in JSON.")
                    callback("Sorry, I couldn't generate a response.")

                } catch (e: Exception) {
                    Log.e("OpenAiService", "\u274c JSON parsing failed: ${e.message}", e)
                    callback("Error parsing server response.")
                }
            }
        })
    }
}
