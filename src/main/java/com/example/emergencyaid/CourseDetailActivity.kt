/*
 * Shows a course passed in through Intent extras, with an Open Link button only when a link is
 * given, and a Finish Course button that marks the user's matching course entries in
 * "user_activities" as Completed and then writes a "Completed" record through DatabaseHelper.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.firestore.FirebaseFirestore

class CourseDetailActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("course_title") ?: ""
        val link = intent.getStringExtra("course_link")
        val userEmail = intent.getStringExtra("user_email") ?: ""

        val page = screen(title)
        page.addView(label(intent.getStringExtra("course_definition") ?: "No definition"))
        // A null, empty or blank link leaves the button out, so Uri.parse only ever sees real
        // text.
        if (!link.isNullOrBlank()) {
            page.addView(button("Open Link") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) })
        }
        page.addView(button("Finish Course") {
            // START COURSE wrote this course's record in the user's user_activities as "Ongoing".
            FirebaseFirestore.getInstance().collection("user_activities")
                .document(userEmail)
                .collection("courses")
                .whereEqualTo("title", title)
                .get()
                .addOnSuccessListener { snapshot ->
                    snapshot.documents.forEach { it.reference.update("status", "Completed") }
                    // The record is written once the query succeeds, without waiting on the status
                    // updates, so the toast reports only the record write.
                    DatabaseHelper().insertOrUpdateRecord(userEmail, title, "Completed") { success ->
                        toast(if (success) "Course completed!" else "Error saving course record.")
                    }
                }
                .addOnFailureListener { e -> toast("Error finishing course: ${e.message}") }
        })
    }
}
