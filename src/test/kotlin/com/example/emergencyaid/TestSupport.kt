/*
 * Gives the Robolectric tests their shared steps: running main-looper work, emptying collections,
 * turning callbacks into return values and setting the login. It also finds, reads, types into and
 * clicks views by their visible text or hint. Views are found by a depth-first walk of the
 * activity window's decor view.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the listeners that the Firestore stand-in's Tasks posted to the main thread. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Deletes every document of the named collections, so each test starts from its own data. */
fun wipe(vararg collections: String) {
    val db = FirebaseFirestore.getInstance()
    for (name in collections) {
        // The deletes run inside the listener, which fires only when the looper is idled below.
        db.collection(name).get().addOnSuccessListener { snapshot ->
            snapshot.documents.forEach { it.reference.delete() }
        }
    }
    idle()
}

/** Calls a DatabaseHelper method and returns what it hands its callback. */
@Suppress("UNCHECKED_CAST")
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    // A fresh sentinel object, so a callback that hands over null still counts as called.
    val none = Any()
    var answer: Any? = none
    call { answer = it }
    idle()
    check(answer !== none) { "the callback was not called" }
    return answer as T
}

fun logIn(email: String?) {
    // commit writes at once; null clears every key in the user preferences.
    RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
        .apply { if (email == null) clear() else putString("email", email) }.commit()
}

/**
 * Parent before children, in child order; find takes the first match in this order.
 */
fun View.tree(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

fun Activity.views() = window.decorView.tree()

/** The first view that shows [text] or has it as its hint. */
fun Activity.find(text: String) = views().filterIsInstance<TextView>()
    .first { it.text.toString() == text || it.hint?.toString() == text }

fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.type(hint: String, text: String) = find(hint).setText(text)

fun Activity.click(text: String) {
    find(text).performClick()
    idle()
}

/** The status of the user_activities record that START COURSE writes. */
fun courseStatus(email: String, title: String): String? = await { done ->
    FirebaseFirestore.getInstance().collection("user_activities").document(email).collection("courses")
        .whereEqualTo("title", title).get().addOnSuccessListener { done(it.documents.singleOrNull()?.getString("status")) }
}
