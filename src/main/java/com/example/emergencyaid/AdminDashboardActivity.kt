/*
 * Builds the admin screen, whose Add, Edit and Delete buttons each empty and refill one shared
 * form container below them, so only one form shows at a time. Adding stores a Course through
 * DatabaseHelper and, only once that succeeds, writes the fixed QUIZ_QUESTIONS set to
 * "quiz_questions", each tagged with the course title. Edit and Delete both resolve the typed
 * title to a course document through findCourse before acting. Every outcome is reported through
 * say, which writes the status line under the form and also shows a toast.
 */
package com.example.emergencyaid

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class AdminDashboardActivity : Activity() {

    /**
     * Firestore is used directly for title lookups and quiz questions, while course inserts,
     * updates and listing go through dbHelper.
     */
    private val db = FirebaseFirestore.getInstance()
    private val dbHelper = DatabaseHelper()
    /**
     * Emptied and refilled by each show*Form method; the status line sits after it, so it stays
     * below whichever form is showing.
     */
    private lateinit var form: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = screen("Admin Dashboard")
        form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = label("")
        page.add(
            button("Add") { showAddForm() },
            button("Edit") { showEditForm() },
            button("Delete") { showDeleteForm() },
            form,
            status
        )
    }

    /** Shows the message both on the screen and as a toast. */
    private fun say(message: String) {
        status.text = message
        toast(message)
    }

    private fun showAddForm() {
        // Clearing first keeps a second press of Add from stacking a second set of fields.
        form.removeAllViews()
        status.text = ""
        val titleInput = field("Course Title")
        val definitionInput = field("Course Definition")
        val descriptionInput = field("Course Description (Admin Notes)")
        val linkInput = field("Video/Image Link (e.g. YouTube, Imgur)")
        form.add(titleInput, definitionInput, descriptionInput, linkInput, button("Add Course") {
            val title = titleInput.value()
            // Only the title is required, because the quiz questions and every later lookup key on
            // it; the other three fields may be stored empty.
            if (title.isEmpty()) {
                say("Please enter a course title.")
                return@button
            }
            val course = Course(title, definitionInput.value(), descriptionInput.value(), linkInput.value())
            // The questions are written only after the insert reports success, so a failed insert
            // leaves no quiz rows naming a course that was never stored.
            dbHelper.insertCourse(course) { added ->
                if (!added) {
                    say("Failed to add course.")
                    return@insertCourse
                }
                val questions = db.collection("quiz_questions")
                // Each Triple unpacks into the question text, its option list and the zero-based
                // index of the right option, stored as "answer"; CourseQuizActivity compares that
                // index with the position of the chosen RadioButton.
                for ((question, options, answer) in QUIZ_QUESTIONS) {
                    questions.add(hashMapOf(
                        "course_title" to title,
                        "question" to question,
                        "options" to options,
                        "answer" to answer
                    ))
                }
                // The count comes from the list size, so it reads 10 with the current list.
                say("✅ Course and ${QUIZ_QUESTIONS.size} quiz questions added successfully!")
            }
        })
    }

    private fun showEditForm() {
        form.removeAllViews()
        status.text = ""
        val titleInput = titleField("Enter or select Course Title")
        val descriptionInput = field("Enter Course Description")
        form.add(titleInput, descriptionInput, button("Update Course") {
            // The found DocumentSnapshot's id is the Firestore document id handed to
            // updateCourseInfo; only "description" is written, so title, definition and link keep
            // their values, and an empty field stores "".
            findCourse(titleInput.value()) { course ->
                dbHelper.updateCourseInfo(course.id, mapOf("description" to descriptionInput.value())) { updated ->
                    say(if (updated) "✅ Course updated successfully!" else "Failed to update course.")
                }
            }
        })
    }

    private fun showDeleteForm() {
        form.removeAllViews()
        status.text = ""
        val titleInput = titleField("Enter or select course title")
        form.add(titleInput, button("Delete Course") {
            val title = titleInput.value()
            findCourse(title) { course ->
                // The course goes together with the quiz questions that name it.
                db.collection("quiz_questions").whereEqualTo("course_title", title).get()
                    .addOnSuccessListener { questions ->
                        val batch = db.batch().delete(course.reference)
                        questions.documents.forEach { batch.delete(it.reference) }
                        batch.commit()
                            .addOnSuccessListener { say("✅ Course deleted successfully") }
                            .addOnFailureListener { say("Failed to delete course.") }
                    }
                    .addOnFailureListener { say("Failed to delete course.") }
            }
        })
    }

    /** A title field that offers the titles of all courses as the admin types. */
    private fun titleField(hint: String) = AutoCompleteTextView(this).apply {
        this.hint = hint
        // With a threshold of 1 the suggestions appear after the first typed character.
        threshold = 1
        // The adapter is set only when the course list arrives, so the field offers no suggestions
        // until then.
        dbHelper.getAllCourses { courses ->
            setAdapter(ArrayAdapter(this@AdminDashboardActivity,
                android.R.layout.simple_dropdown_item_1line, courses.map { it.title }))
        }
    }

    /** Hands on the course with this title; an empty or unknown title only gives a message. */
    private fun findCourse(title: String, onFound: (DocumentSnapshot) -> Unit) {
        if (title.isEmpty()) {
            say("Please enter a course title.")
            return
        }
        // With limit(1), when several courses share a title only the first one returned is used.
        db.collection("courses").whereEqualTo("title", title).limit(1).get()
            .addOnSuccessListener { result ->
                if (result.isEmpty) say("No course titled \"$title\".") else onFound(result.documents[0])
            }
            .addOnFailureListener { say("Failed to look up the course.") }
    }

    /**
     * Each answer index is zero-based: the 1 in the second question picks "911", the second
     * option.
     */
    companion object {
        /** The quiz that every new course gets: question, four options, index of the right one. */
        val QUIZ_QUESTIONS = listOf(
            Triple("What is the first thing to do at an emergency scene?",
                listOf("Check that the scene is safe", "Give water", "Move the person", "Leave"), 0),
            Triple("What number do you call for emergency services in the US?",
                listOf("411", "911", "311", "611"), 1),
            Triple("How do you control heavy bleeding?",
                listOf("Apply a tourniquet first", "Apply firm direct pressure", "Wash the wound", "Raise the legs"), 1),
            Triple("How should a minor burn be cooled?",
                listOf("With ice", "With butter", "Under cool running water", "With a warm cloth"), 2),
            Triple("What is the rate of chest compressions in adult CPR?",
                listOf("60 to 80 a minute", "80 to 100 a minute", "100 to 120 a minute", "140 to 160 a minute"), 2),
            Triple("What helps an adult who is choking and cannot cough?",
                listOf("A glass of water", "Abdominal thrusts", "Lying down", "Waiting"), 1),
            Triple("Which position is used for an unconscious person who is breathing?",
                listOf("Sitting up", "Face down", "The recovery position", "Standing"), 2),
            Triple("What is a sign of a stroke?",
                listOf("Face drooping on one side", "Hiccups", "Sneezing", "A rash"), 0),
            Triple("What should you do for a suspected broken bone?",
                listOf("Straighten it", "Keep it still and supported", "Massage it", "Walk on it"), 1),
            Triple("What do you give a person having a severe allergic reaction who carries one?",
                listOf("An antacid", "Their epinephrine auto-injector", "A sleeping pill", "Cough syrup"), 1)
        )
    }
}
