/*
 * Exercises the clock screen with a simulated GPS fix, the in-process backend and the locally kept
 * pending punch. openClock launches the activity, can run a hook before the UI is shown, signs in
 * as admin and waits for the event list. Assertions read attendance documents straight from the
 * backend database. readPendingPunch and writePendingPunch inspect or seed the punch kept on the
 * device for resending. The cases cover a normal shift, denied permission, an offline punch resent
 * with its request id, an answer lost after recording, a missing clock-out, refusal for distance
 * and correction requests.
 */
package ca.brinevan.staff

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import dev.gitlive.firebase.firestore.Timestamp
import host.AppHost
import host.AppHost.show
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer
import java.time.LocalDate
import java.time.ZoneId

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ClockTest {
    @Before
    fun reset() = StaffBackendServer.reset()

    /**
     * beforeShow runs after the activity is created but before show is called, so state written
     * there, such as a kept punch, already exists when the screen first loads.
     */
    private fun DesktopComposeUiTest.openClock(beforeShow: () -> Unit = {}): MainActivity {
        val activity = AppHost.launch()
        beforeShow()
        show(activity)
        signIn(ADMIN_EMAIL, ADMIN_PASSWORD)
        waitForText("Recent clock events")
        return activity
    }

    /**
     * Requiring a click action selects the button and not an event row with the same label; after
     * clocking out, both read Clock out.
     */
    private fun DesktopComposeUiTest.tap(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Fetches matching nodes without asserting, so the count can be polled inside waitFor.
     */
    private fun DesktopComposeUiTest.count(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Grants fine location and pushes one GPS fix with 8 m accuracy. It stamps the fix with the
     * current wall time and elapsed-realtime clock, so the fix carries a current age.
     */
    private fun phoneAt(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = 8f
            it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Reads every attendance document and pairs each one's id with its decoded body. It is wrapped
     * in runBlocking because the get suspends.
     */
    private fun events() = runBlocking {
        StaffBackendServer.db.collection("attendance").get().documents.map { AttendanceEvent(it.id, it.data(AttendanceDoc.serializer())) }
    }

    @Test
    fun clockInAtTheStoreThenClockOut() = runDesktopComposeUiTest(420, 860) {
        phoneAt(46.0878, -64.7782)
        openClock()
        waitForText("No clock events yet")
        tap("Clock in")
        waitForText("Clocked in")
        tap("Clock out")
        waitForText("Clocked out")
        // Both the in and out rows must show the store as verified.
        waitFor { count("Harbour Street · Verified") == 2 }
        assertEquals(1, count("Clock out")) // the event; the button reads Clock in again
        // Sorting by the backend's serverAt gives the order of the punches without relying on the
        // collection's order.
        assertEquals(listOf("in", "out"), events().sortedBy { (it.doc.serverAt as Timestamp) }.map { it.doc.type })
    }

    @Test
    fun deniedLocationPermissionShowsSettingsAndRecordsNothing() = runDesktopComposeUiTest(420, 860) {
        val activity = openClock()
        tap("Clock in")
        // Waits until the activity has asked for location permission with its request code, then
        // answers that request by hand on the next line.
        waitFor { shadowOf(activity).lastRequestedPermission?.requestCode == 1002 }
        // Denying both fine and coarse location must lead to the settings prompt below.
        activity.onRequestPermissionsResult(1002, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        waitForText("Precise location is required to verify your work location.")
        onNodeWithText("Open location settings").assertExists()
        assertTrue(events().isEmpty())
    }

    @Test
    fun failedPunchIsKeptAndResentWithTheSameRequestId() = runDesktopComposeUiTest(420, 860) {
        phoneAt(46.0878, -64.7782)
        openClock()
        // Pointing the backend at an unreachable host makes the punch fail, so the app keeps it
        // locally.
        BackendSettings.baseUrl = "http://offline.example"
        tap("Clock in")
        waitForText("Your punch is not confirmed yet.")
        // The kept punch is stored as JSON under the user's uid. Decoding it recovers the
        // requestId that the resend must reuse.
        val kept = Json.decodeFromString(PendingPunch.serializer(), readPendingPunch(ADMIN_UID)!!)
        // Restoring the reachable backend lets the second tap resend the kept punch.
        BackendSettings.baseUrl = "https://staff-backend.example"
        tap("Clock in")
        waitForText("Clocked in")
        // There is exactly one event, and its document id equals the kept requestId. This shows
        // the resend reused the id rather than creating a second punch.
        assertEquals(listOf(kept.requestId), events().map { it.id })
        assertNull(readPendingPunch(ADMIN_UID))
    }

    @Test
    fun keptPunchThatTheBackendRecordedIsDropped() = runDesktopComposeUiTest(420, 860) {
        // The same fields a punch sends, recorded directly under the request id lost-answer.
        val punch = mapOf("storeId" to "store-harbour", "type" to "in", "requestId" to "lost-answer", "accuracyMeters" to 5.0,
            "positionAgeMs" to 0, "position" to mapOf("latitude" to 46.0878, "longitude" to -64.7782))
        StaffBackendServer.call("clockPunch", punch, ADMIN_UID) // recorded, but the answer was lost
        // A kept punch with the already recorded id is written before the screen shows. This
        // matches a device that sent the punch but never received the answer.
        openClock { writePendingPunch(ADMIN_UID, Json.encodeToString(PendingPunch.serializer(), PendingPunch("lost-answer", "store-harbour", "in"))) }
        // The app clears the kept punch once it finds the backend already holds it. The button
        // then reads Clock out, and there is still only one event.
        waitFor { readPendingPunch(ADMIN_UID) == null }
        waitForText("Clock out")
        assertEquals(listOf("lost-answer"), events().map { it.id })
    }

    @Test
    fun missingClockOutOffersANewShift() = runDesktopComposeUiTest(420, 860) {
        phoneAt(46.0878, -64.7782)
        openClock()
        tap("Clock in")
        waitForText("Clocked in")
        val open = events().single()
        // The clock-in was yesterday and never closed.
        val yesterday = Timestamp.fromMilliseconds(System.currentTimeMillis() - 86_400_000.0)
        // Backdating the open clock-in turns it into an unclosed shift from yesterday.
        runBlocking { StaffBackendServer.db.collection("attendance").document(open.id).update("serverAt" to yesterday) }
        // The test expects the clickable button to read Clock in again once the open shift has
        // become a day old.
        waitFor { onAllNodes(hasText("Clock in") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap("Clock in")
        waitForText("Your previous clock-out is missing.")
        tap("Start a new shift instead")
        waitForText("Start a new shift?")
        tap("Start new shift")
        waitFor { count("Harbour Street · Verified") == 2 }
        // Two in events and no out: the new shift does not close the old one.
        assertEquals(listOf("in", "in"), events().map { it.doc.type })
        // The user's attendance state must now point at the new in event, not the stale one.
        val state = runBlocking { StaffBackendServer.db.collection("attendanceState").document(ADMIN_UID).get().data(AttendanceStateDoc.serializer()) }
        assertEquals("in", state.status)
        assertTrue(state.lastEventId != open.id)
    }

    @Test
    fun punchFarFromTheStoreIsRefused() = runDesktopComposeUiTest(420, 860) {
        // This latitude is 0.0122 degrees north of the one the other tests accept, roughly 1.4 km,
        // which the app refuses.
        phoneAt(46.1000, -64.7782)
        openClock()
        tap("Clock in")
        // The refusal begins with the distance, so only the text that follows it is awaited.
        waitForText("m from Harbour Street. Move closer, then retry.")
        assertTrue(events().isEmpty())
        // A refused punch is neither recorded nor kept for resending.
        assertNull(readPendingPunch(ADMIN_UID))
    }

    /**
     * Fills the correction form. A null store keeps whatever store the form preselects. The date
     * field is matched by its Date label text, and the time picker is confirmed at its 09:00
     * default.
     */
    private fun DesktopComposeUiTest.requestCorrection(store: String?, date: String, reason: String) {
        tap("Missed a punch? Request correction")
        waitForText("Request a correction")
        store?.let { tap(it) }
        onNode(hasSetTextAction() and hasText("Date", substring = true)).performTextReplacement(date)
        tap("Time: 09:00")
        waitForText("Choose time")
        tap("Choose")
        onNode(hasSetTextAction() and hasText("Why do you need a correction?")).performTextInput(reason)
        tap("Send request")
    }

    @Test
    fun correctionForYesterdayIsListedAsPendingAndARejectedOneIsCleared() = runDesktopComposeUiTest(420, 860) {
        // Seeds a second store so the form offers a store choice for the second request.
        runBlocking {
            StaffBackendServer.db.collection("stores").document("store-dock")
                .set(StoreDoc.serializer(), StoreDoc("store-dock", "Dockside", latitude = 46.09, longitude = -64.77))
        }
        openClock()
        // Computes yesterday in a fixed zone, so the date does not depend on the machine's zone.
        val yesterday = LocalDate.now(ZoneId.of("America/Moncton")).minusDays(1).toString()
        requestCorrection(null, yesterday, "Phone battery died")
        waitForText("Claimed time: $yesterday 09:00")
        onNodeWithText("Pending review").assertExists()

        // The test expects a request for the second store to be rejected.
        requestCorrection("Dockside", yesterday, "Covered a shift")
        // Uses CorrectionRejected's own message, so the expected text follows the exception's
        // wording.
        waitForText(CorrectionRejected().message!!)
        // A rejected correction is not kept locally under the correction-prefixed key for
        // resending.
        assertNull(readPendingPunch("correction-$ADMIN_UID"))
        // Only the first, accepted request was stored.
        assertEquals(1, runBlocking { StaffBackendServer.db.collection("correctionRequests").get().documents.size })
    }
}
