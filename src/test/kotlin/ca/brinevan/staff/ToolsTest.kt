/*
 * Tests the Tools tab: work links filtered by role, active flag and store, link editing with order
 * and version checks, and work locations found by address. HostGeocoder is installed as a
 * Robolectric shadow. Its addresses and errorMessage are shared between tests, so reset clears
 * them. reset also creates Sam, an active account at store-harbour that uses the admin password,
 * so openTools works with either email. tool writes a ToolDoc straight to the backend, both to
 * seed links and to make a concurrent change while an editor is open.
 */
package ca.brinevan.staff

import android.content.Intent
import android.location.Address
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.firebase.auth.AuthAccounts
import host.AppHost
import host.AppHost.show
import host.HostGeocoder
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

private const val STAFF_EMAIL = "sam@brinevan.example"

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [HostGeocoder::class])
class ToolsTest {
    @Before
    fun reset() {
        StaffBackendServer.reset()
        val uid = AuthAccounts.create(STAFF_EMAIL, ADMIN_PASSWORD)
        // No role is passed, and the tests rely on Sam seeing staff links but no manager tools.
        StaffBackendServer.saveEmployee(EmployeeDoc(uid, "Sam Staff", email = STAFF_EMAIL, storeIds = listOf("store-harbour"), active = true))
        HostGeocoder.addresses = emptyList()
        HostGeocoder.errorMessage = null
    }

    private fun tool(id: String, doc: ToolDoc) =
        runBlocking { StaffBackendServer.db.collection("tools").document(id).set(ToolDoc.serializer(), doc) }

    private fun DesktopComposeUiTest.openTools(email: String) {
        signIn(email, ADMIN_PASSWORD)
        waitForText("Tools")
        onNodeWithText("Tools").performClick()
        // Waits until loading ends so the list, not a spinner, is checked.
        waitForNoText("Loading…")
    }

    /** The link editor's boxes in order: "Show this link", then Staff, Manager, Admin. */
    private fun DesktopComposeUiTest.tick(index: Int) = onAllNodes(isToggleable())[index].performClick()

    private fun DesktopComposeUiTest.absent(text: String) = onNodeWithText(text).assertDoesNotExist()

    @Test
    fun employeeSeesAndOpensTheLinksForTheirRole() = runDesktopComposeUiTest(420, 860) {
        // Sam should see Rota, for the staff role, and Handbook, which lists no roles. The manager
        // link, the inactive link and the other store's link stay hidden.
        tool("rota", ToolDoc("Rota", url = "https://rota.example/week", roles = listOf("staff")))
        tool("handbook", ToolDoc("Handbook", url = "https://handbook.example/", mode = "embedded"))
        tool("guide", ToolDoc("Manager guide", url = "https://guide.example/", roles = listOf("manager", "admin")))
        tool("old", ToolDoc("Old portal", url = "https://old.example/", active = false))
        tool("away", ToolDoc("Other store", url = "https://away.example/", storeIds = listOf("store-elsewhere")))
        val activity = AppHost.launch()
        show(activity)
        openTools(STAFF_EMAIL)
        waitForText("Handbook")
        listOf("Manager guide", "Old portal", "Other store", "Manage work links").forEach { absent(it) }
        onNodeWithText("Rota").performClick()
        waitForIdle()
        // An ordinary link starts an external VIEW intent with its URL. The embedded Handbook
        // opens in the app, with a back button in place of the list.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://rota.example/week", intent.dataString)
        onNodeWithText("Handbook").performClick()
        waitForText("‹ Back")
        absent("Rota")
        onNodeWithText("‹ Back").performClick()
        waitForText("Rota")
    }

    @Test
    fun managerAddsALinkShownOnlyToTheListedRole() = runDesktopComposeUiTest(420, 860) {
        show(AppHost.launch())
        openTools(ADMIN_EMAIL)
        onNodeWithText("Manage work links").performClick()
        onNodeWithText("Add link").performClick()
        onNodeWithText("Title").performTextInput("Payroll")
        onNodeWithText("Link").performTextReplacement("https://payroll.example/")
        onNodeWithText("Sort order").performTextReplacement("2")
        // Toggles the Manager and Admin boxes. Afterwards the admin no longer sees Payroll while
        // Sam does.
        tick(2)
        tick(3)
        onNodeWithText("Save").performClick()
        waitForText("Add link")
        onNodeWithText("Payroll").assertExists()
        onNodeWithText("Done").performClick()
        waitForIdle()
        absent("Payroll")
        signOut()
        openTools(STAFF_EMAIL)
        waitForText("Payroll")
    }

    @Test
    fun editingALinkHidesItAndChecksItsOrderAndVersion() = runDesktopComposeUiTest(420, 860) {
        tool("rota", ToolDoc("Rota", url = "https://rota.example/", roles = listOf("staff"), version = 1))
        show(AppHost.launch())
        openTools(ADMIN_EMAIL)
        onNodeWithText("Manage work links").performClick()
        onNodeWithText("Rota").performClick()
        // A fractional order disables Save, and the whole number 4 is accepted.
        onNodeWithText("Sort order").performTextReplacement("1.5")
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("Sort order").performTextReplacement("4")
        // Toggles "Show this link".
        tick(0)
        // Someone else saves the link meanwhile: this stale save is refused and the editor stays.
        tool("rota", ToolDoc("Rota", url = "https://rota.example/", roles = listOf("staff"), version = 2))
        onNodeWithText("Save").performClick()
        waitForText("Someone else changed this meanwhile")
        onNodeWithText("Cancel").performClick()
        // A fresh editor shows the new version. Toggling the box again and saving shows the link
        // as hidden.
        onNodeWithText("Rota").performClick()
        tick(0)
        onNodeWithText("Save").performClick()
        waitForText("Rota · Hidden")
    }

    /**
     * Builds a geocoder result with a single address line and the given coordinates.
     */
    private fun address(line: String, latitude: Double, longitude: Double) = Address(Locale.ENGLISH).apply {
        setAddressLine(0, line); this.latitude = latitude; this.longitude = longitude
    }

    @Test
    fun managerAddsAWorkLocationFoundByAddress() = runDesktopComposeUiTest(420, 860) {
        // Of these three results, the query "1 dock road" must list the two Dock Road addresses
        // and not the Halifax one.
        HostGeocoder.addresses = listOf(
            address("1 Dock Road, Moncton, NB", 46.09, -64.77),
            address("1 Dock Road, Dieppe, NB", 46.08, -64.70),
            address("5 Main Street, Halifax, NS", 44.65, -63.57),
        )
        show(AppHost.launch())
        openTools(ADMIN_EMAIL)
        onNodeWithText("Manage work locations").performClick()
        onNodeWithText("Add location").performClick()
        onNodeWithText("Store name").performTextInput("Dock Road")
        onNodeWithText("Store address").performTextInput("1 dock road")
        onNodeWithText("Find address").performClick()
        waitForText("1 Dock Road, Dieppe, NB")
        absent("5 Main Street, Halifax, NS")
        onNodeWithText("1 Dock Road, Moncton, NB").performClick()
        waitForText("Confirmed location: 1 Dock Road, Moncton, NB")
        // A radius of 10 keeps Save disabled, and 100 enables it.
        onNodeWithText("Clock-in warning radius, metres").performTextReplacement("10")
        onNodeWithText("Opens").performTextReplacement("09:00")
        onNodeWithText("Closes").performTextReplacement("17:00")
        onNodeWithText("Save location").assertIsNotEnabled()
        onNodeWithText("Clock-in warning radius, metres").performTextReplacement("100")
        onNodeWithText("Save location").assertIsEnabled().performClick()
        waitForText("Locations")
        onNodeWithText("Dock Road").assertExists()
        // The saved store must carry the coordinates of the chosen Moncton result and the radius
        // 100.0.
        val saved = runBlocking { StaffBackendServer.db.collection("stores").get().documents.map { it.data(StoreDoc.serializer()) } }
            .single { it.name == "Dock Road" }
        assertEquals(listOf(46.09, -64.77, 100.0), listOf(saved.latitude, saved.longitude, saved.radiusMeters))
        assertEquals("09:00-17:00", "${saved.openingTime}-${saved.closingTime}")
    }

    @Test
    fun geocoderFailureShowsTheSearchError() = runDesktopComposeUiTest(420, 860) {
        // With an error set on the shadow, the address search fails and the app shows its failure
        // text.
        HostGeocoder.errorMessage = "network"
        show(AppHost.launch())
        openTools(ADMIN_EMAIL)
        onNodeWithText("Manage work locations").performClick()
        // Opens the seeded Harbour Street location to run a search from its editor.
        onNodeWithText("Harbour Street").performClick()
        onNodeWithText("Find address").performClick()
        waitForText("Address search failed. Check your connection and try again.")
    }
}
