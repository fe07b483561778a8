/*
 * Follows a course from its START COURSE button into CourseDetailActivity, and runs
 * CourseQuizActivity on questions written straight into quiz_questions. quiz() starts a quiz for a
 * title and email, then idles until the questions load. answer() ticks a radio option by index, or
 * none, and presses the button that reads Next until the last question and Finish on it. Results
 * are read back from toasts, from the latest AlertDialog and from the records DatabaseHelper
 * returns for the email.
 */
package com.example.emergencyaid

import android.app.AlertDialog
import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseDetailAndQuizTest {

    private fun quiz(title: String, email: String) = Robolectric.buildActivity(CourseQuizActivity::class.java,
        Intent().putExtra("course_title", title).putExtra("user_email", email)).setup().get().also { idle() }

    private fun CourseQuizActivity.answer(option: Int?) {
        // option is a child index of radioGroup, matching the question's zero-based answer index;
        // null submits with nothing selected.
        if (option != null) (requireViewById<RadioGroup>(R.id.radioGroup).getChildAt(option) as RadioButton).isChecked = true
        requireViewById<TextView>(R.id.finishButton).performClick()
        idle()
    }

    private fun dialogMessage(): String =
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString()

    @Test
    fun finishingACourseMarksItCompleted() {
        wipe("courses")
        DatabaseHelper().insertCourse(Course("CPR", "Chest compressions", "Restart a heart", "https://example.com/cpr")) {}
        logIn("eve@mail.example")
        val courses = Robolectric.buildActivity(CoursesActivity::class.java).setup().get()
        idle()
        courses.click("START COURSE")
        // The intent CoursesActivity would have started is replayed to build the detail screen, so
        // the screen gets its extras exactly as the app set them.
        val opened = shadowOf(courses).nextStartedActivity

        val detail = Robolectric.buildActivity(CourseDetailActivity::class.java, opened).setup().get()
        assertTrue(detail.texts().containsAll(listOf("CPR", "Chest compressions")))
        detail.click("Open Link")
        assertEquals("https://example.com/cpr", shadowOf(detail).nextStartedActivity.dataString)
        detail.click("Finish Course")
        assertEquals("Course completed!", ShadowToast.getTextOfLatestToast())
        // Finishing records Completed twice: once in the user_activities entry for the course and
        // once in the email's record.
        assertEquals("Completed", courseStatus("eve@mail.example", "CPR"))
        assertEquals("Completed", await { DatabaseHelper().getRecordsByEmail("eve@mail.example", it) }.single()["status"])

        courses.click("START COURSE")
        // A second start of a Completed course is announced by a toast.
        assertEquals("You already Completed this course. Opening details...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun quizIsAnsweredScoredAndSaved() {
        val questions = FirebaseFirestore.getInstance().collection("quiz_questions")
        // answer is the zero-based index of the correct option, here the second one.
        questions.add(mapOf("course_title" to "Burns", "question" to "Cool a burn with?", "options" to listOf("Ice", "Water"), "answer" to 1))
        questions.add(mapOf("course_title" to "Burns", "question" to "Cover it with?", "options" to listOf("Butter", "Cling film"), "answer" to 1))
        val quiz = quiz("Burns", "fay@mail.example")
        assertEquals(2, quiz.requireViewById<RadioGroup>(R.id.radioGroup).childCount)
        assertEquals("Next", quiz.requireViewById<TextView>(R.id.finishButton).text)

        quiz.answer(1)
        assertEquals("Finish", quiz.requireViewById<TextView>(R.id.finishButton).text)
        // First question right, second wrong: 1 of 2, which falls in the Good effort band, like
        // 5/10 below.
        quiz.answer(0)
        assertEquals("Your score", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertEquals("You scored 1/2\nGood effort", dialogMessage())
        val record = await { DatabaseHelper().getRecordsByEmail("fay@mail.example", it) }.single()
        // Whole numbers come back as Long, the type the stub store keeps them in.
        assertEquals(listOf("Completed Quiz", "Quiz", 1L, 2L),
            listOf(record["action"], record["type"], record["score"], record["total_questions"]))

        quiz("Burns", "fay@mail.example").apply { answer(1); answer(1) }
        // A retake replaces the quiz record rather than adding one: there is still a single
        // record, now 2 of 2.
        val retaken = await { DatabaseHelper().getRecordsByEmail("fay@mail.example", it) }.single()
        assertEquals(listOf(2L, 2L), listOf(retaken["score"], retaken["total_questions"]))
    }

    @Test
    fun quizGuardsAndFeedbackBands() {
        FirebaseFirestore.getInstance().collection("quiz_questions")
            .add(mapOf("course_title" to "Stings", "question" to "Scrape it?", "options" to listOf("Yes", "No"), "answer" to 0))
        val quiz = quiz("Stings", "gil@mail.example")
        quiz.answer(null)
        assertEquals("Please select an answer before submitting.", dialogMessage())
        // An unanswered submit only shows the dialog; the quiz stays on question 1 of 1.
        assertEquals("1/1. Scrape it?", quiz.requireViewById<TextView>(R.id.questionText).text)

        assertEquals("This course has no quiz yet.", quiz("Nothing", "gil@mail.example")
            .requireViewById<TextView>(R.id.questionText).text)

        assertEquals(listOf("Excellent", "Great job", "Great job", "Good effort", "Keep practicing"),
            listOf(9 to 10, 8 to 10, 7 to 10, 5 to 10, 4 to 10).map { (score, total) -> CourseQuizActivity.feedback(score, total) })
    }
}
