package com.example.emergencyaid

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.action.ViewActions.closeSoftKeyboard
import androidx.test.espresso.action.ViewActions.typeText
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.ViewMatchers.isDisplayed
import androidx.test.espresso.matcher.ViewMatchers.withContentDescription
import androidx.test.espresso.matcher.ViewMatchers.withHint
import androidx.test.espresso.matcher.ViewMatchers.withText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * These tests find the chat screen's views by the hint "Describe your symptom" and the content
 * description "Send". They check the reply by substring, so renaming any of those strings on the
 * screen means updating them here.
 */
@RunWith(AndroidJUnit4::class)
class AiSymptomInputTest {

    /**
     * Every test gets a newly launched AidBotChatActivity, so input typed in one test is not in
     * the field when the next test starts.
     */
    @get:Rule
    val activityRule = ActivityScenarioRule(AidBotChatActivity::class.java)

    // --------------------------------------------------------------------------------------------
    // 1) AI Symptom Input Feature
    // --------------------------------------------------------------------------------------------
    @Test
    fun testAiSymptomInputDisplaysCorrectGuide() {
        // Step 1 - Enter a known symptom
        onView(withHint("Describe your symptom"))
            .perform(typeText("I have a burn"), closeSoftKeyboard())

        // Step 2 - Send the symptom
        onView(withContentDescription("Send")).perform(click())

        // Step 3 - Verify correct first aid guide is shown
        onView(withText(org.hamcrest.CoreMatchers.containsString("First aid for burns")))
            .check(matches(isDisplayed()))
    }

    // --------------------------------------------------------------------------------------------
    // 2) AI Voice Input Feature
    // --------------------------------------------------------------------------------------------
    @Test
    fun testAiVoiceInputDisplaysCorrectGuide() {
        // Simulate voice input by programmatically filling the input as though voice recognized text
        val simulatedVoiceText = "I have a burn"

        // Step 1 - Enter the simulated voice text
        onView(withHint("Describe your symptom"))
            .perform(typeText(simulatedVoiceText), closeSoftKeyboard())

        // Step 2 - Send the symptom
        onView(withContentDescription("Send")).perform(click())

        // Step 3 - Verify correct guide is displayed
        onView(withText(org.hamcrest.CoreMatchers.containsString("First aid for burns")))
            .check(matches(isDisplayed()))
    }

    // --------------------------------------------------------------------------------------------
    // 3) AI Symptom Input - Unrecognized Symptom
    // --------------------------------------------------------------------------------------------
    @Test
    fun testAiUnrecognizedSymptomShowsErrorMessage() {
        // Step 1 - Enter an unknown or unmatched symptom
        onView(withHint("Describe your symptom"))
            .perform(typeText("My left toe twinkles at night"), closeSoftKeyboard())

        // Step 2 - Send the symptom
        onView(withContentDescription("Send")).perform(click())

        // Step 3 - Verify the alert message
        onView(withText(org.hamcrest.CoreMatchers.containsString("Unable to identify symptom")))
            .check(matches(isDisplayed()))
    }

    // --------------------------------------------------------------------------------------------
    // 4) AI Feature - Offline Mode
    // --------------------------------------------------------------------------------------------
    fun testAiFeatureUnavailableOffline() {
        // Step 1 - Enter any symptom
        onView(withHint("Describe your symptom"))
            .perform(typeText("I have a burn"), closeSoftKeyboard())

        // Step 2 - Send the symptom
        onView(withContentDescription("Send")).perform(click())

        // Step 3 - Check offline message
        onView(withText(org.hamcrest.CoreMatchers.containsString("Feature unavailable offline")))
            .check(matches(isDisplayed()))
    }
}
