/*
 * Runs a course quiz: questions tagged with the course title are loaded from "quiz_questions",
 * then shown one at a time with a RadioButton per option. The Next button checks the pick, counts
 * a right answer, and either moves index on or calls finishQuiz, which saves "score/total" and
 * shows the score with feedback. The button stays disabled until at least one question has loaded,
 * so questions[index] is never read from an empty list.
 */
package com.example.emergencyaid

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore

class CourseQuizActivity : Activity() {

    private lateinit var questionText: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var finishButton: Button
    /**
     * Filled once from the query; each map holds "question", "options" and "answer".
     */
    private var questions = listOf<Map<String, Any>>()
    /**
     * Zero-based position of the question on screen; it only grows, up to questions.size - 1.
     */
    private var index = 0
    private var score = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("course_title") ?: ""
        val userEmail = intent.getStringExtra("user_email") ?: ""

        val page = screen("$title Quiz")
        questionText = label("Loading quiz...").apply { id = R.id.questionText }
        radioGroup = RadioGroup(this).apply { id = R.id.radioGroup }
        finishButton = button("Next") {
            val checked = radioGroup.checkedRadioButtonId
            if (checked == -1) {
                AlertDialog.Builder(this)
                    .setMessage("Please select an answer before submitting.")
                    .setPositiveButton("OK", null)
                    .show()
                return@button
            }
            // The checked id is turned into the button's position in the group, which is what the
            // stored answer index counts: picking the second option gives 1.
            val chosen = radioGroup.indexOfChild(radioGroup.findViewById(checked))
            // Firestore hands integers back as Long, so the answer is read as Number; a missing or
            // non-numeric answer gives null and never matches.
            if (chosen == (questions[index]["answer"] as? Number)?.toInt()) score++
            if (index < questions.size - 1) {
                index++
                showQuestion()
            } else {
                finishQuiz(userEmail, title)
            }
        }.apply { id = R.id.finishButton }
        page.add(questionText, radioGroup, finishButton)
        finishButton.isEnabled = false

        FirebaseFirestore.getInstance().collection("quiz_questions")
            .whereEqualTo("course_title", title)
            .get()
            .addOnSuccessListener { snapshot ->
                questions = snapshot.documents.mapNotNull { it.data }
                if (questions.isEmpty()) {
                    questionText.text = "This course has no quiz yet."
                } else {
                    finishButton.isEnabled = true
                    showQuestion()
                }
            }
            .addOnFailureListener { questionText.text = "Failed to load quiz." }
    }

    private fun showQuestion() {
        val question = questions[index]
        questionText.text = "${index + 1}/${questions.size}. ${question["question"]}"
        radioGroup.removeAllViews()
        // Resetting the check makes checkedRadioButtonId -1 again, so the next press asks for an
        // answer until one of the new options is picked.
        radioGroup.clearCheck()
        (question["options"] as? List<*>).orEmpty().forEach { option ->
            radioGroup.addView(RadioButton(this).apply { text = option.toString() })
        }
        // On the last question the same button reads Finish, and the next press goes to
        // finishQuiz.
        finishButton.text = if (index == questions.size - 1) "Finish" else "Next"
    }

    private fun finishQuiz(userEmail: String, title: String) {
        val total = questions.size
        // The result is saved in the background while the dialog shows; pressing OK closes the
        // quiz whatever the save returns.
        DatabaseHelper().insertOrUpdateRecord(userEmail, title, "Completed Quiz", "$score/$total", "Quiz") { success ->
            if (!success) toast("Error saving quiz result.")
        }
        AlertDialog.Builder(this)
            .setTitle("Your score")
            .setMessage("You scored $score/$total\n${feedback(score, total)}")
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    companion object {
        /** The feedback for a share of right answers: 90%, 70% and 50% are the bands' floors. */
        fun feedback(score: Int, total: Int): String {
            // Integer percent with the fraction dropped: 7 of 10 gives 70, "Great job", while 2 of
            // 3 gives 66, "Good effort"; total must be above zero, which finishQuiz keeps by being
            // reached only with questions loaded.
            val percent = score * 100 / total
            return when {
                percent >= 90 -> "Excellent"
                percent >= 70 -> "Great job"
                percent >= 50 -> "Good effort"
                else -> "Keep practicing"
            }
        }
    }
}
