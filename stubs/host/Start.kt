// Stand-in for the Android device that starts the app: the launcher. It builds MainActivity under
// Robolectric (the host), composes the content MainActivity hands to setContent headlessly, writes
// target/screens/start.png and prints the texts on screen.
package host

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.IdlingResource
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runDesktopComposeUiTest
import ca.brinevan.staff.MainActivity
import ca.brinevan.staff.StaffMessagingService
import java.io.File
import java.lang.reflect.Modifier
import javax.imageio.ImageIO
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import staffbackend.StaffBackendServer

/** Starts the app as Android would: the backend is up, then MainActivity is created and started. */
object AppHost {
    /** The device's launcher badge provider, registered anew at each launch. */
    lateinit var launcher: LauncherBadgeProvider
        private set

    fun launch(): MainActivity {
        StaffBackendServer.start()
        DeviceKeyStore.install()
        launcher = LauncherBadgeProvider.install()
        newProcess()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Android starts the app in a new process, while the tests share one JVM: the messaging service's
     * registration and sign-out state, whose callbacks an earlier test's end dropped, starts over.
     */
    private fun newProcess() = StaffMessagingService::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .forEach { field ->
            field.isAccessible = true
            field.set(null, when (field.type) { Int::class.javaPrimitiveType -> 0; Boolean::class.javaPrimitiveType -> false; else -> null })
        }

    /** Drains Android's main looper, which is Dispatchers.Main here, whenever Compose waits for idle. */
    val mainLooper = object : IdlingResource {
        override val isIdleNow: Boolean
            get() {
                val looper = shadowOf(Looper.getMainLooper())
                if (Looper.myLooper() == Looper.getMainLooper()) looper.idle()
                return looper.isIdle
            }
    }

    /** Composes what the activity handed to setContent. */
    @OptIn(ExperimentalTestApi::class)
    fun DesktopComposeUiTest.show(activity: ComponentActivity) {
        registerIdlingResource(mainLooper)
        val content = activity.composeContent!!
        setContent { content() }
        waitForIdle()
    }

    @OptIn(ExperimentalTestApi::class)
    fun ComposeUiTest.texts(): List<String> =
        onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [HostGeocoder::class])
class StartRun {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun start() = runDesktopComposeUiTest(420, 860) {
        with(AppHost) {
            show(launch())
            val file = File("target/screens/start.png").apply { parentFile.mkdirs() }
            ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
            texts().forEach(::println)
            println("Screen written to ${file.path}")
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
