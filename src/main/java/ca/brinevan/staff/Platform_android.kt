/*
 * Provides the Android side of shared platform helpers: client ids and clock reads, time and date
 * formatting, a one-shot precise location fix, settings and browser launches, a web view held to
 * one https host, address geocoding, and storage in SharedPreferences. Most functions reach the
 * platform through AndroidRuntime.activity, so that activity must be set before they run. The
 * location and geocoding functions turn callback APIs into suspending calls with
 * suspendCancellableCoroutine. They resume only while the continuation is still active, and they
 * release their hooks or background work when the coroutine is cancelled.
 */
package ca.brinevan.staff

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.suspendCancellableCoroutine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A single worker thread runs the blocking geocoder call on devices below API 33, so lookups there
 * run one at a time, in the order they were submitted.
 */
private val addressExecutor: ExecutorService = Executors.newSingleThreadExecutor()

fun newClientId(): String = UUID.randomUUID().toString()

fun nowEpochMillis(): Long = System.currentTimeMillis()

/**
 * No time zone is set, so the device default applies; 14:05 local time becomes "2:05 PM". A fresh
 * formatter is built on each call because SimpleDateFormat is not thread safe.
 */
fun formatClockTime(epochMs: Long): String {
    val formatter = SimpleDateFormat("h:mm a", Locale.ENGLISH)
    return formatter.format(Date(epochMs))
}

/**
 * Uses the same default zone and gives an abbreviated month, the day, and 12-hour time, with no
 * year.
 */
fun formatDateTime(epochMs: Long): String {
    val formatter = SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH)
    return formatter.format(Date(epochMs))
}

@SuppressLint("MissingPermission")
suspend fun acquireCurrentLocation(): LocationSample? {
    val activity = AndroidRuntime.activity
    // When fine location is missing, the function suspends until the activity reports that the
    // permission dialog has closed. The callback carries no result, so the permission is checked
    // again below.
    if (
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        // Wait until the activity reports the permission dialog result.
        suspendCancellableCoroutine<Unit> { continuation ->
            val callback = {
                if (continuation.isActive) {
                    continuation.resume(Unit)
                }
            }
            // The activity must call this hook when the dialog result arrives. The isActive guard
            // ignores calls that come after cancellation or after the first resume.
            AndroidRuntime.locationPermissionResult = callback
            continuation.invokeOnCancellation {
                // Clears the hook only if it is still this request's hook, so a later request's
                // callback is not wiped out.
                if (AndroidRuntime.locationPermissionResult === callback) {
                    AndroidRuntime.locationPermissionResult = null
                }
            }
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                1002,
            )
        }
    }
    // This second check separates a grant from a denial. A grant of approximate location alone
    // also fails here, because only fine location is tested.
    if (
        ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        throw LocationAccessException(
            "Precise location is required to verify your work location. Open Settings, allow location while using M Crew, and turn on precise location.",
        )
    }
    // Disabled location services get their own message instead of going on to request a fix.
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
        throw LocationAccessException(
            "Location services are turned off. Turn on your phone's location services, then retry.",
        )
    }

    // Cancelling the coroutine cancels this token, which stops the pending fused-provider request.
    val cancellationSource = CancellationTokenSource()
    val client = LocationServices.getFusedLocationProviderClient(activity)
    return suspendCancellableCoroutine { continuation ->
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationSource.token)
            .addOnSuccessListener { location ->
                if (continuation.isActive) {
                    // A null location from the provider resumes with a null sample. The age is
                    // elapsed-time nanoseconds converted to milliseconds. For example, a fix at
                    // 10_000_000_000 ns read at 12_500_000_000 ns gives 2500; a negative
                    // difference is clamped to 0.
                    val sample = location?.let {
                        LocationSample(
                            latitude = it.latitude,
                            longitude = it.longitude,
                            accuracyMeters = it.accuracy,
                            ageMs = ((SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000).coerceAtLeast(0),
                        )
                    }
                    continuation.resume(sample)
                }
            }
            .addOnFailureListener {
                // A failure resumes with null rather than an exception, so callers handle it the
                // same way as having no fix.
                if (continuation.isActive) continuation.resume(null)
            }
        continuation.invokeOnCancellation { cancellationSource.cancel() }
    }
}

/**
 * Opens this app's details page in system settings, where its permissions can be changed.
 */
fun openLocationSettings() {
    AndroidRuntime.activity.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${AndroidRuntime.activity.packageName}"),
        ),
    )
}

fun openSystemBrowser(url: String) {
    // A URL without the https scheme is dropped silently.
    if (!url.startsWith("https://")) return
    AndroidRuntime.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@Composable
fun EmbeddedWebPage(url: String) {
    // A URL that is not https, or has no host, renders nothing.
    if (!url.startsWith("https://")) return
    val expectedHost = Uri.parse(url).host ?: return
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.setSupportMultipleWindows(false)
                webViewClient = object : WebViewClient() {
                    // Stay in the view for the page's host and its subdomains; other https links go to the browser.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        // A navigation with no request or no host is blocked.
                        val target = request?.url ?: return true
                        val host = target.host ?: return true
                        // With an expected host of example.com, shop.example.com stays in the
                        // view, but badexample.com does not, because the suffix must include the
                        // leading dot.
                        val onExpectedHost =
                            target.scheme == "https" &&
                                (host == expectedHost || host.endsWith(".$expectedHost"))
                        if (onExpectedHost) return false
                        // A link that is off-host and not https is blocked and is not opened
                        // anywhere.
                        if (target.scheme == "https") openSystemBrowser(target.toString())
                        return true
                    }
                }
                loadUrl(url)
            }
        },
        update = { webView ->
            if (webView.url == null) webView.loadUrl(url)
        },
    )
}

/**
 * Reads from the "pending_punches" preferences file and returns null when the key is absent.
 */
fun readPendingPunch(key: String): String? = AndroidRuntime.activity
    .getSharedPreferences("pending_punches", Context.MODE_PRIVATE)
    .getString(key, null)

/**
 * A null value removes the key. commit writes synchronously and reports success, and check turns a
 * failed write into an IllegalStateException.
 */
fun writePendingPunch(key: String, value: String?) {
    val saved = AndroidRuntime.activity
        .getSharedPreferences("pending_punches", Context.MODE_PRIVATE)
        .edit()
        .putString(key, value)
        .commit()
    check(saved) { "Cannot safely save pending clock request" }
}

/**
 * Formats in UTC so the day does not shift with the device zone; parseIsoDateUtc maps the string
 * back to UTC midnight.
 */
fun formatIsoDateUtc(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(epochMs))

suspend fun findAddress(address: String): List<AddressCandidate> {
    // Throws IllegalStateException with a user-facing message when the device has no geocoder
    // backend.
    check(Geocoder.isPresent()) { "Address search is unavailable on this device. Try another device." }
    val context = AndroidRuntime.activity.applicationContext
    val geocoder = Geocoder(context, Locale.ENGLISH)
    val addresses = suspendCancellableCoroutine<List<Address>> { continuation ->
        fun deliver(results: MutableList<Address>?) {
            // A null result list is treated as empty.
            if (continuation.isActive) continuation.resume(results ?: emptyList())
        }
        fun fail() {
            if (continuation.isActive) {
                continuation.resumeWithException(
                    IllegalStateException("Address search failed. Check your connection and try again."),
                )
            }
        }
        // API 33 and later use the asynchronous listener. Older versions run the blocking call on
        // the single worker thread. Both paths ask for at most 5 matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocationName(
                    address,
                    5,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(results: MutableList<Address>) = deliver(results)
                        override fun onError(errorMessage: String?) = fail()
                    },
                )
            } catch (_: Exception) {
                fail()
            }
        } else {
            val future = addressExecutor.submit(Runnable {
                try {
                    @Suppress("DEPRECATION")
                    deliver(geocoder.getFromLocationName(address, 5))
                } catch (_: Exception) {
                    fail()
                }
            })
            // Cancelling with true interrupts the worker thread if the blocking lookup has already
            // started.
            continuation.invokeOnCancellation { future.cancel(true) }
        }
    }
    // Drops candidates that have no coordinates. Each label joins the address lines with ", ", so
    // a candidate with no lines gets an empty label. After that, entries failing valid are
    // removed, and duplicates are removed using AddressCandidate's equals.
    return addresses.mapNotNull { candidate ->
        if (!candidate.hasLatitude() || !candidate.hasLongitude()) return@mapNotNull null
        AddressCandidate(
            label = (0..candidate.maxAddressLineIndex)
                .mapNotNull { candidate.getAddressLine(it) }
                .joinToString(", "),
            latitude = candidate.latitude,
            longitude = candidate.longitude,
        )
    }.filter { it.valid }.distinct()
}

/**
 * Returns UTC midnight of the ISO date. A malformed string throws DateTimeParseException.
 */
fun parseIsoDateUtc(date: String): Long =
    java.time.LocalDate.parse(date).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Returns today's ISO date in the given zone ID. An unknown ID throws.
 */
fun dateAtStore(timezone: String): String =
    java.time.LocalDate.now(java.time.ZoneId.of(timezone)).toString()

/**
 * Receipts are keyed by uid in a preferences file separate from pending punches.
 */
fun readAccountDeletionReceipt(uid: String): String? = AndroidRuntime.activity
    .getSharedPreferences("account_deletion", Context.MODE_PRIVATE)
    .getString(uid, null)

/**
 * Uses the same synchronous commit and check as writePendingPunch, so a failed save throws.
 */
fun writeAccountDeletionReceipt(uid: String, value: String) {
    val saved = AndroidRuntime.activity
        .getSharedPreferences("account_deletion", Context.MODE_PRIVATE)
        .edit()
        .putString(uid, value)
        .commit()
    check(saved) { "Cannot save deletion request reference" }
}
