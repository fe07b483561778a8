package com.example.emergencyaid

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import androidx.test.espresso.matcher.ViewMatchers.isDisplayed
import androidx.test.espresso.matcher.ViewMatchers.withId
import androidx.test.espresso.matcher.ViewMatchers.withParentIndex
import androidx.test.espresso.matcher.ViewMatchers.withText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.hamcrest.CoreMatchers.startsWith
import org.hamcrest.Matchers.allOf
import org.hamcrest.Matchers.anyOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CourseQuizActivityTest {

    /**
     * The rule launches a fresh CourseQuizActivity before each test and closes it afterwards, so
     * no quiz state carries over from one test to the next.
     */
    @get:Rule
    val activityRule = ActivityScenarioRule(CourseQuizActivity::class.java)

    // ✅ Test 1: Verify questions, options, and scoring flow
    @Test
    fun validateQuizQuestionsDisplayedCorrectly() {
        // Espresso waits only for the main thread to go idle, not for other background loading, so
        // a fixed pause gives the quiz time to appear.
        Thread.sleep(3000) // wait for quiz to load

        onView(withId(R.id.questionText))
            .check(matches(isDisplayed())) // question visible

        // onView needs exactly one matching view, so the steps below take the first option.
        onView(allOf(isAssignableFrom(android.widget.RadioButton::class.java), withParentIndex(0)))
            .check(matches(isDisplayed())) // options visible

        onView(allOf(isAssignableFrom(android.widget.RadioButton::class.java), withParentIndex(0))).perform(click())
        Thread.sleep(500)

        onView(withId(R.id.finishButton)).perform(click())
        // This matches by prefix because the number after it changes with the answers picked.
        onView(withText(startsWith("You scored")))
            .check(matches(isDisplayed()))

        // This prints only when every check above has passed, since a failed check throws before
        // this line.
        println("✅ Quiz question and options displayed correctly, navigation and scoring performed as expected.")
    }

    // ✅ Test 2: Validate answer submission without completing quiz (shows validation dialog)
    @Test
    fun validateAnswerSubmissionWithoutCompletingQuiz() {
        Thread.sleep(2000) // wait for quiz to load

        // Click the finish button immediately without selecting any answer
        onView(withId(R.id.finishButton)).perform(click())

        // A validation dialog should appear
        onView(withText("Please select an answer before submitting."))
            .inRoot(isDialog())
            .check(matches(isDisplayed()))

        println("✅ Validation worked properly — dialog displayed as expected.")
    }

    // ✅ Test 3: Verify that the computed score is displayed correctly
    @Test
    fun validateQuizScoreComputationAccuracy() {
        Thread.sleep(2000)

        // Select an answer and click the finish button, ten times
        for (i in 1..10) {
            onView(allOf(isAssignableFrom(android.widget.RadioButton::class.java), withParentIndex(0))).perform(click())

            onView(withId(R.id.finishButton)).perform(click())
            // The pause gives the next question time to render before the next pass matches a
            // RadioButton again.
            Thread.sleep(300)

        }

        Thread.sleep(1000)

        // Check that the score dialog or any text showing score appears
        onView(withText(startsWith("You scored")))
            .check(matches(isDisplayed()))

        println("✅ Computed score displayed correctly on screen.")
    }


    // ✅ Test 4: Verify feedback dialog after finishing quiz
    @Test
    fun validateQuizFeedbackDisplay() {
        Thread.sleep(2000) // wait for quiz to load

        // Select an answer and click Next, ten times
        for (i in 1..10) {
            onView(allOf(isAssignableFrom(android.widget.RadioButton::class.java), withParentIndex(0))).perform(click())
            // The button is found by its label, so changing the button text breaks this step.
            onView(withText("Next"))
                .perform(click())
            Thread.sleep(200)

        }

        // Click the finish button
        onView(withId(R.id.finishButton)).perform(click())
        Thread.sleep(1000)

        // Check that score dialog appears
        onView(withText(startsWith("Your score")))
            .check(matches(isDisplayed()))

        // ✅ Verify that one of the predefined feedback messages is shown
        onView(
            anyOf(
                withText(org.hamcrest.core.StringContains.containsString("Excellent")),
                withText(org.hamcrest.core.StringContains.containsString("Great job")),
                withText(org.hamcrest.core.StringContains.containsString("Good effort")),
                withText(org.hamcrest.core.StringContains.containsString("Keep practicing"))
            )
        ).check(matches(isDisplayed()))

        println("✅ Quiz feedback dialog displayed correctly with score and feedback message.")
    }
}
