/*
 * Runs the AidBot chat: each sent message is shown as a bubble, passed to OpenAiService, and the
 * reply is drawn as a second bubble on the UI thread. A pair is saved through DatabaseHelper only
 * when a user is logged in and the message is not empty. The messages column is shared by sending,
 * clearing, loading and searching, and showHistory rebuilds it from stored pairs.
 */
package com.example.emergencyaid

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class AidBotChatActivity : Activity() {

    private lateinit var messages: LinearLayout
    private val dbHelper = DatabaseHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "" when nobody is logged in: the chat works, but nothing is saved.
        val userEmail = userEmail()
        val page = screen("AidBot")
        val searchInput = field("Search chat history")
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val input = field("Describe your symptom")
        val send = button("Send") {
            val message = input.value()
            input.setText("")
            // An empty message gets no user bubble but is still sent, and its reply is shown.
            if (message.isNotEmpty()) addMessage("You: $message", fromUser = true)
            // The reply comes on OkHttp's thread.
            OpenAiService.sendMessage(message) { reply ->
                runOnUiThread {
                    addMessage(reply, fromUser = false)
                    // Saving needs both a logged-in email and a non-empty message, so empty sends
                    // and logged-out chats are shown but never stored.
                    if (userEmail.isNotEmpty() && message.isNotEmpty()) {
                        dbHelper.insertChatHistory(userEmail, message, reply) { saved ->
                            if (!saved) toast("Could not save this chat.")
                        }
                    }
                }
            }
        }.apply { contentDescription = "Send" }
        val clear = button("Clear") {
            dbHelper.clearChatHistory(userEmail) { cleared ->
                if (cleared) messages.removeAllViews()
                toast(if (cleared) "Chat history cleared" else "Could not clear the chat history.")
            }
        }
        page.add(searchInput, clear, messages, input, send)

        // The full history is loaded once at start; later loads come from the search listener.
        dbHelper.getChatHistory(userEmail) { showHistory(it) }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val keyword = s.toString().trim()
                // Trimming means a keyword of only spaces counts as empty and brings the full
                // history back.
                if (keyword.isEmpty()) {
                    dbHelper.getChatHistory(userEmail) { showHistory(it) }
                } else {
                    dbHelper.searchChatHistory(userEmail, keyword) { found ->
                        showHistory(found)
                        // showHistory has already emptied the column, so this note is the only
                        // bubble left.
                        if (found.isEmpty()) addMessage("No chats match \"$keyword\".", fromUser = false)
                    }
                }
            }
        })
    }

    /**
     * Each stored chat becomes two bubbles, the user's message then the bot's reply, in the order
     * the list gives them.
     */
    private fun showHistory(history: List<Map<String, Any>>) {
        messages.removeAllViews()
        for (chat in history) {
            addMessage("You: ${chat["user_message"]}", fromUser = true)
            addMessage(chat["bot_reply"].toString(), fromUser = false)
        }
    }

    private fun addMessage(text: String, fromUser: Boolean) {
        messages.addView(label(text).apply {
            setPadding(30, 20, 30, 20)
            // User bubbles are white on dark red; bot bubbles keep label's black text on light
            // grey.
            if (fromUser) {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#7A1505"))
            } else {
                setBackgroundColor(Color.parseColor("#EEEEEE"))
            }
        })
    }
}
