/*
 * Drives the login screen and the screens reached from it through Espresso: each test types into
 * fields found by hint, clicks views found by text or content description, then asserts which text
 * is shown. ActivityScenarioRule relaunches LoginActivity before every test, so no test inherits
 * screen state from another. Tests that wait on background work pause with fixed sleeps.
 */
package com.example.emergencyaid

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.action.ViewActions.closeSoftKeyboard
import androidx.test.espresso.action.ViewActions.scrollTo
import androidx.test.espresso.action.ViewActions.typeText
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.ViewMatchers.isClickable
import androidx.test.espresso.matcher.ViewMatchers.isDisplayed
import androidx.test.espresso.matcher.ViewMatchers.withContentDescription
import androidx.test.espresso.matcher.ViewMatchers.withHint
import androidx.test.espresso.matcher.ViewMatchers.withText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginActivityTest {

    @get:Rule
    val activityRule = ActivityScenarioRule(LoginActivity::class.java)

    // ✅ Valid login with correct email & password
    @Test
    fun testValidLoginRedirectsToDashboard() {
        // closeSoftKeyboard after each entry keeps the keyboard from covering the next field or
        // the Login button.
        onView(withHint("Email")).perform(typeText("validuser@mail.example"), closeSoftKeyboard())
        onView(withHint("Password")).perform(typeText("correctpassword"), closeSoftKeyboard())
        // scrollTo brings the button on screen first, because Espresso's click needs most of the
        // view to be visible.
        onView(withText("Login")).perform(scrollTo(), click())
        // Espresso does not wait for work it is not tracking, so this fixed two-second pause gives
        // the login result time to arrive before the assertion; a slower response fails the test.
        Thread.sleep(2000)
        onView(withText("Dashboard")).check(matches(isDisplayed()))
    }

    // ✅ Invalid login shows error
    @Test
    fun testInvalidLoginShowsErrorMessage() {
        onView(withHint("Email")).perform(typeText("wronguser@mail.example"), closeSoftKeyboard())
        onView(withHint("Password")).perform(typeText("wrongpassword"), closeSoftKeyboard())
        onView(withText("Login")).perform(scrollTo(), click())
        Thread.sleep(2000)
        onView(withText("Invalid credentials")).check(matches(isDisplayed()))
    }

    // ✅ Login button shows validation if fields are empty
    @Test
    fun testEmptyFieldsShowsPrompt() {
        // With both fields left empty, the click alone must produce the prompt text.
        onView(withText("Login")).perform(click())
        onView(withText("Please enter email and password")).check(matches(isDisplayed()))
    }
    @Test
    fun testDashboardButtonsAreVisibleAndClickable() {
        onView(withText("First Aid Tips")).check(matches(isDisplayed())).perform(click())
    }


    @Test
    fun testNavigationBetweenModules() {
        // Test clicking on Courses button
        onView(withText("Courses")).check(matches(isDisplayed())).perform(click())
        onView(withText("Chat")).check(matches(isDisplayed())).perform(click())

        // Test clicking on Chat button
        onView(withText("Chat")).check(matches(isDisplayed())).perform(click())

        // Test clicking on Profile button
        onView(withText("Profile")).check(matches(isDisplayed())).perform(click())
    }

    @Test
    fun testSosButtonDisplaysEmergencyLayout() {
       // The SOS control is matched by its content description rather than by visible text.
       onView(withContentDescription("sos")) .perform(click())
       onView(withText("Emergency Contacts")).check(matches(isDisplayed()))
    }
    @Test
    fun testEmergencyButtonsAreVisible() {
        // ✅ Check "Call Emergency Contact" is visible
        onView(withContentDescription("sos")).perform(click())
        onView(withText("Call Emergency Contact")).check(matches(isDisplayed()))

        // ✅ Check "Call 911" is visible
        onView(withText("Call 911")).check(matches(isDisplayed()))
    }

    @Test
    fun testEmergencyContactLoadsFromFirestore() {
        onView(withContentDescription("sos")).perform(click())
        // Wait for Firestore to load (adjust timing if needed)
        Thread.sleep(2000)

        // withText needs an exact match, so the emoji must stay in the displayed string.
        onView(withText("Emergency contact ready ✅")).check(matches(isDisplayed()))
    }

    @Test
    fun testCall911ButtonIsClickable() {
        onView(withContentDescription("sos")).perform(click())
        onView(withText("Call 911")).check(matches(isClickable()))
    }



}
