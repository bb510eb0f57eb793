/*
 * Covers the schedule screen: managers add, edit and remove shifts, employees see their own, and
 * non-managers get no add button. The top-level helpers seed straight into the backend. person
 * creates an auth account and an active employee at store-harbour, and makes them a manager of it
 * when asked. saveShift calls the backend as a given caller with an expected version, so a test
 * can change a shift behind an open editor. Each test resets the backend, seeds, launches, and
 * signs in through openSchedule.
 */
package ca.brinevan.staff

import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.AuthAccounts
import host.AppHost
import host.AppHost.show
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

private const val PASSWORD = "Shift-Pass-2026"

/** An active account of the seed store; a manager manages it. Answers the uid; the email is name@brinevan.example. */
private fun person(name: String, role: String = "staff"): String {
    // The display name is the name with its first letter uppercased, so "dana" shows as "Dana" in
    // the employee picker.
    val email = "$name@brinevan.example"
    val uid = AuthAccounts.create(email, PASSWORD)
    val managed = if (role == "manager") listOf("store-harbour") else emptyList()
    StaffBackendServer.saveEmployee(EmployeeDoc(uid, name.replaceFirstChar { it.uppercase() }, email = email, username = name, role = role, storeIds = listOf("store-harbour"), managedStoreIds = managed, active = true))
    return uid
}

/**
 * overnight compares zero-padded "HH:mm" strings: "06:00" <= "22:00" is overnight, "17:00" >
 * "09:00" is not, and equal times count as overnight. A second shift needs its own id, because the
 * default is shift-1.
 */
private fun saveShift(caller: String, employee: String, date: String, start: String = "09:00", end: String = "17:00", version: Int = 0, id: String = "shift-1") =
    StaffBackendServer.call("saveShift", mapOf("shiftId" to id, "employeeId" to employee, "storeId" to "store-harbour", "localDate" to date, "start" to start, "end" to end, "overnight" to (end <= start), "expectedVersion" to version), caller)

@OptIn(ExperimentalTestApi::class)
private fun DesktopComposeUiTest.openSchedule(name: String) {
    signIn("$name@brinevan.example", PASSWORD)
    waitForText("Schedule")
    onNodeWithText("Schedule").performClick()
    waitForText("My shifts")
}

@OptIn(ExperimentalTestApi::class)
private fun DesktopComposeUiTest.signOutAndOpen(name: String) {
    // Uses the package's shared signOut, which signs out through Firebase rather than the UI.
    signOut()
    openSchedule(name)
}

@OptIn(ExperimentalTestApi::class)
private fun DesktopComposeUiTest.chooseTime(button: String, time: String) {
    onNodeWithText(button).performClick()
    onNodeWithText("Time (HH:mm)").performTextReplacement(time)
    // Takes the last "Choose" node when more than one is shown.
    onAllNodesWithText("Choose").onLast().performClick()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ScheduleTest {
    private val today = dateAtStore("America/Moncton")
    /**
     * Adds one day in milliseconds (86,400,000) to today's UTC midnight and formats it, which
     * gives the next calendar date.
     */
    private val tomorrow = formatIsoDateUtc(parseIsoDateUtc(today) + 86_400_000L)

    @Before
    fun reset() = StaffBackendServer.reset()

    @Test
    fun managerAddsAShiftThatShowsForManagerAndEmployee() = runDesktopComposeUiTest(420, 860) {
        person("dana"); person("morgan", "manager")
        show(AppHost.launch())
        openSchedule("morgan")
        onNodeWithText("+ Add shift").performClick()
        // The first "Choose" on the form is tapped before Dana can be picked.
        onAllNodesWithText("Choose").onFirst().performClick()
        onNodeWithText("Dana").performClick()
        onNodeWithText("Date (YYYY-MM-DD)").performTextReplacement(today)
        onNodeWithText("+ Add shift").performClick()
        waitForText("Dana · ")
        waitForText("$today · 09:00–17:00 · Harbour Street")
        // The employee's own view must show the same line as the manager's.
        signOutAndOpen("dana")
        waitForText("$today · 09:00–17:00 · Harbour Street")
    }

    @Test
    fun editingToOvernightEndsNextDayAndWeeksMove() = runDesktopComposeUiTest(420, 860) {
        val dana = person("dana")
        saveShift(person("morgan", "manager"), dana, today)
        show(AppHost.launch())
        openSchedule("morgan")
        waitForText("09:00–17:00")
        onNodeWithText("09:00–17:00", substring = true).performClick()
        // The times 22:00 to 06:00 cross midnight, so the form warns, and the saved line names
        // tomorrow as the end date.
        chooseTime("Start: 09:00", "22:00")
        chooseTime("End: 17:00", "06:00")
        waitForText("Ends the following day")
        onNodeWithText("Save shift").performClick()
        waitForText("22:00–06:00 (ends $tomorrow)")
        // The shift is only in the current week: next week and the week before it are empty, and
        // Today returns to it.
        onNodeWithText("Next ›").performClick()
        waitForText("No team shifts this week.")
        onNodeWithText("‹ Previous").performClick()
        waitForText("22:00–06:00")
        onNodeWithText("‹ Previous").performClick()
        waitForText("No team shifts this week.")
        onNodeWithText("Today").performClick()
        waitForText("22:00–06:00")
    }

    @Test
    fun removingTakesTheShiftOffBothViewsAndStaleEditsAreRefused() = runDesktopComposeUiTest(420, 860) {
        val dana = person("dana"); val morgan = person("morgan", "manager")
        saveShift(morgan, dana, today)
        saveShift(morgan, dana, today, "12:00", "13:00", id = "shift-2")
        show(AppHost.launch())
        openSchedule("morgan")
        waitForText("12:00–13:00")
        onNodeWithText("12:00–13:00", substring = true).performClick()
        // Saves shift-2 through the backend at version 1 while its editor is open, so the editor's
        // save is refused as stale.
        saveShift(morgan, dana, today, "12:00", "14:00", version = 1, id = "shift-2")
        onNodeWithText("Save shift").performClick()
        waitForText("This shift was changed by someone else.")
        onNodeWithText("Edit shift").assertExists()
        onNodeWithText("Cancel").performClick()
        onNodeWithText("09:00–17:00", substring = true).performClick()
        onNodeWithText("Remove shift").performClick()
        onNodeWithText("Remove this shift?").assertExists()
        onNodeWithText("Remove").performClick()
        waitForNoText("09:00–17:00")
        signOutAndOpen("dana")
        // Dana sees the 12:00–14:00 written by the backend edit, and the removed 09:00–17:00 shift
        // is gone.
        waitForText("12:00–14:00")
        onAllNodes(hasText("09:00–17:00", substring = true)).assertCountEquals(0)
    }

    @Test
    fun employeeWhoIsNotAManagerSeesNoAddShift() = runDesktopComposeUiTest(420, 860) {
        person("dana")
        show(AppHost.launch())
        openSchedule("dana")
        waitForText("No shifts this week.")
        onAllNodes(hasText("+ Add shift")).assertCountEquals(0)
    }
}
