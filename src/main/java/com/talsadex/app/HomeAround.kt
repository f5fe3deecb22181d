/*
 * Builds the Around home screen, which shows nearby people, local items and crowd traffic readings
 * centred on the device's GPS fix, either on a map or as a list. HomeAroundScreen owns the state.
 * AroundPresencePulse feeds location fixes into selfGps, two polling loops reload around data and
 * traffic flow, and a third effect downloads profile photos that the bitmap helpers turn into
 * round marker icons. AroundMap compares that state with remembered MapLibre markers, polylines
 * and animators on each update, while AroundList shows the same people and items as rows. Marker
 * snippets carry a PERSON: or BUSINESS: prefix that the click listener parses to open a profile or
 * a business page.
 */
package com.talsadex.app

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import okhttp3.Request

/**
 * True when either fine or coarse location is granted, so a coarse-only grant still starts
 * location fixes.
 */
private fun aroundHasLocation(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Feeds valid GPS fixes to [onLocation] while [enabled] and location permission is granted. */
@Composable
private fun AroundPresencePulse(
    enabled: Boolean,
    onLocation: (Location) -> Unit,
) {
    val context = LocalContext.current
    // Holding the callback in updated state lets the effect below call the newest lambda without
    // being torn down and restarted each time the caller passes a new one.
    val latestOnLocation = rememberUpdatedState(onLocation)
    // Keyed on context and enabled only, so permission is checked once when the effect starts. A
    // later grant takes effect only when enabled changes, which the screen arranges by re-checking
    // permission on resume.
    DisposableEffect(context, enabled) {
        // Returns a do-nothing disposable so the effect still has something to dispose when no
        // updates were requested.
        if (!enabled || !aroundHasLocation(context)) return@DisposableEffect AroundPresenceNoOpDisposable()
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Each periodic fix also refreshes my shared live location (my presence while Around is open).
        val callback = AroundPresenceLocationCallback(context, latestOnLocation)
        // Asks for a high-accuracy fix about every 12 seconds, no faster than every 5 seconds, and
        // only after the device has moved at least 20 metres.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 12_000L)
            .setMinUpdateIntervalMillis(5_000L)
            .setMinUpdateDistanceMeters(20f)
            .build()
        // Any exception thrown while registering, such as a SecurityException if permission was
        // withdrawn, is dropped here, and the disposable below is still returned.
        runCatching {
            // The cached fix gives an immediate position. Besides the two-minute window, the check
            // also rejects a negative age (a fix time ahead of the device clock) and coordinates
            // outside the valid ranges.
            client.lastLocation.addOnSuccessListener { location: Location? ->
                // Only accept a cached fix that is at most two minutes old.
                if (location != null &&
                    System.currentTimeMillis() - location.time in 0L..120_000L &&
                    location.latitude in -90.0..90.0 &&
                    location.longitude in -180.0..180.0
                ) {
                    latestOnLocation.value(location)
                }
            }
            // A fresh single fix is also requested. Unlike the cached one it has no age check,
            // only the coordinate range check. Either listener may fire first, so selfGps can be
            // set twice in quick succession.
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { location: Location? ->
                    if (location != null &&
                        location.latitude in -90.0..90.0 &&
                        location.longitude in -180.0..180.0
                    ) {
                        latestOnLocation.value(location)
                    }
                }
            // Periodic updates are delivered on the main looper, so the callback and any state
            // writes it causes run on the UI thread.
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        }
        AroundPresenceLocationDisposable(this, client, callback)
    }
}

/**
 * Takes up to two initials from the first two whitespace-separated words: "north river cafe" gives
 * "NR" and "  solo " gives "S". Blank input splits into a single empty word, which is filtered
 * out, so the result falls back to a bullet.
 */
internal fun aroundInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter(String::isNotBlank).take(2).mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("").ifBlank { "•" }

/**
 * Draws a 104-pixel round badge: a white disc of radius 50, a type-coloured disc of radius 43
 * inside it, and up to two label characters centred in white. Types not listed, including DEMO and
 * PEOPLE as used by the map, share the final fallback colour.
 */
private fun aroundCircleBitmap(label: String, type: String): Bitmap {
    val size = 104
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = AndroidColor.WHITE
    val center = size / 2f
    canvas.drawCircle(center, center, size / 2f - 2f, paint)
    paint.color = when (type) {
        "PLACE" -> AndroidColor.rgb(23, 92, 211)
        "EVENT" -> AndroidColor.rgb(105, 65, 198)
        "ALERT" -> AndroidColor.rgb(180, 35, 24)
        "ACTIVITY" -> AndroidColor.rgb(2, 122, 72)
        "BUSINESS" -> AndroidColor.rgb(17, 110, 143)
        "MINE" -> AndroidColor.rgb(52, 64, 84)
        else -> AndroidColor.rgb(33, 39, 48)
    }
    canvas.drawCircle(center, center, size / 2f - 9f, paint)
    paint.color = AndroidColor.WHITE
    paint.textSize = 30f
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD
    // Ascent is negative and descent is positive, so subtracting half their sum moves the baseline
    // down by half the glyph height. This centres the text vertically on the circle.
    val baseline = center - ((paint.descent() + paint.ascent()) / 2f)
    canvas.drawText(label.take(2), center, baseline, paint)
    return bitmap
}

/** Draws a recognisable local-business symbol inside the marker circle. */
internal fun aroundBusinessIconBitmap(category: String, isDemo: Boolean): Bitmap {
    val size = 100
    val center = size / 2f
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // A white ring of radius 48 surrounds a filled disc of radius 42, whose colour tells demo
    // entries apart from real businesses.
    paint.color = AndroidColor.WHITE
    canvas.drawCircle(center, center, 48f, paint)
    paint.color = if (isDemo) AndroidColor.rgb(90, 82, 160) else AndroidColor.rgb(0, 100, 141)
    canvas.drawCircle(center, center, 42f, paint)

    // Every symbol below is drawn in white rounded strokes on a 100-unit grid centred at 50,50,
    // unless a branch switches the paint style.
    paint.color = AndroidColor.WHITE
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 5.5f
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND

    // These local helpers reuse the shared stroke paint. round defaults to a corner radius of 2.
    fun line(x1: Float, y1: Float, x2: Float, y2: Float) = canvas.drawLine(x1, y1, x2, y2, paint)
    fun round(left: Float, top: Float, right: Float, bottom: Float, radius: Float = 2f) =
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)

    // Lower-casing with the root locale keeps matching independent of the device language.
    // Branches are tested in order and the first substring hit wins, so "coffee shop" draws the
    // cup rather than the bag, and "pet shop" draws the paw.
    val category = category.lowercase(Locale.ROOT)
    when {
        listOf("coffee", "cafe", "café").any(category::contains) -> {
            line(31f, 43f, 69f, 43f)
            canvas.drawArc(31f, 38f, 69f, 76f, 0f, 180f, false, paint)
            canvas.drawArc(63f, 43f, 81f, 65f, -90f, 180f, false, paint)
            line(37f, 31f, 37f, 23f); line(49f, 31f, 49f, 23f); line(61f, 31f, 61f, 23f)
        }
        category.contains("baker") -> {
            round(27f, 40f, 73f, 68f, 13f)
            canvas.drawArc(29f, 26f, 71f, 55f, 180f, 180f, false, paint)
            line(39f, 42f, 39f, 48f); line(51f, 39f, 51f, 47f); line(63f, 42f, 63f, 48f)
        }
        category.contains("pharmac") || category.contains("medical") -> {
            // Only this branch switches to fill, which gives a solid cross. The paint is local to
            // this call, so the change does not carry over to other icons.
            paint.style = Paint.Style.FILL
            canvas.drawRect(44f, 28f, 56f, 72f, paint)
            canvas.drawRect(29f, 44f, 71f, 56f, paint)
        }
        category.contains("grocery") || category.contains("supermarket") || category.contains("market") -> {
            line(24f, 31f, 32f, 31f); line(32f, 31f, 39f, 64f); line(39f, 64f, 72f, 64f)
            line(38f, 37f, 77f, 37f); line(77f, 37f, 70f, 56f); line(38f, 56f, 70f, 56f)
            canvas.drawCircle(45f, 74f, 3.6f, paint); canvas.drawCircle(65f, 74f, 3.6f, paint)
        }
        category.contains("fitness") || category.contains("gym") -> {
            line(29f, 50f, 71f, 50f)
            line(29f, 35f, 29f, 65f); line(37f, 39f, 37f, 61f); line(63f, 39f, 63f, 61f); line(71f, 35f, 71f, 65f)
        }
        category.contains("book") -> {
            val book = Path().apply {
                moveTo(50f, 33f); cubicTo(43f, 27f, 31f, 29f, 27f, 32f); lineTo(27f, 69f)
                cubicTo(34f, 65f, 44f, 66f, 50f, 73f); cubicTo(56f, 66f, 66f, 65f, 73f, 69f)
                lineTo(73f, 32f); cubicTo(63f, 29f, 56f, 27f, 50f, 33f); close()
            }
            canvas.drawPath(book, paint); line(50f, 33f, 50f, 73f)
        }
        category.contains("barber") || category.contains("salon") || category.contains("hair") -> {
            canvas.drawCircle(35f, 37f, 9f, paint); canvas.drawCircle(35f, 62f, 9f, paint)
            line(41f, 43f, 74f, 72f); line(41f, 57f, 74f, 29f)
        }
        category.contains("restaurant") || category.contains("kitchen") || category.contains("food") -> {
            line(37f, 29f, 37f, 71f); line(29f, 30f, 29f, 45f); line(45f, 30f, 45f, 45f); line(29f, 45f, 45f, 45f)
            canvas.drawArc(57f, 28f, 75f, 65f, 90f, 180f, false, paint); line(75f, 28f, 75f, 71f)
        }
        category.contains("cycle") || category.contains("bicycle") -> {
            canvas.drawCircle(30f, 63f, 14f, paint); canvas.drawCircle(70f, 63f, 14f, paint)
            line(30f, 63f, 45f, 40f); line(45f, 40f, 60f, 63f); line(60f, 63f, 30f, 63f)
            line(60f, 63f, 70f, 63f); line(70f, 63f, 63f, 39f); line(59f, 39f, 70f, 39f)
        }
        category.contains("print") -> {
            round(30f, 43f, 70f, 66f, 3f); round(37f, 29f, 63f, 43f, 2f)
            round(38f, 60f, 62f, 76f, 1f); line(59f, 51f, 62f, 51f)
        }
        category.contains("pet") -> {
            canvas.drawCircle(32f, 40f, 5f, paint); canvas.drawCircle(45f, 32f, 5f, paint)
            canvas.drawCircle(59f, 32f, 5f, paint); canvas.drawCircle(71f, 42f, 5f, paint)
            val paw = Path().apply {
                moveTo(32f, 66f); cubicTo(30f, 55f, 41f, 48f, 49f, 53f); cubicTo(61f, 45f, 73f, 57f, 69f, 67f)
                cubicTo(66f, 79f, 54f, 73f, 49f, 70f); cubicTo(42f, 74f, 33f, 77f, 32f, 66f); close()
            }
            canvas.drawPath(paw, paint)
        }
        category.contains("flower") || category.contains("floris") -> {
            // Five petals sit 72 degrees apart on a radius of 14 around 50,42. The first, at angle
            // zero, has sin 0 and cos 1, so it lands at 50,56, directly below the centre.
            repeat(5) {
                val angle = it * 2.0 * Math.PI / 5.0
                val x = 50f + (14.0 * sin(angle)).toFloat()
                val y = 42f + (14.0 * cos(angle)).toFloat()
                canvas.drawCircle(x, y, 8f, paint)
            }
            canvas.drawCircle(50f, 42f, 5f, paint)
            line(50f, 57f, 50f, 77f); line(50f, 68f, 39f, 61f); line(50f, 69f, 61f, 60f)
        }
        category.contains("cowork") || category.contains("office") -> {
            round(27f, 30f, 73f, 62f, 2f); line(50f, 62f, 50f, 74f); line(38f, 74f, 62f, 74f)
        }
        category.contains("retail") || category.contains("gift") || category.contains("shop") -> {
            round(31f, 42f, 69f, 73f, 3f); canvas.drawArc(37f, 22f, 63f, 54f, 180f, 180f, false, paint)
        }
        else -> {
            // Categories that match no keyword get a rectangle body with two lines above it and a
            // small rectangle at its bottom edge.
            round(27f, 38f, 73f, 72f, 2f); line(26f, 37f, 74f, 37f); line(32f, 28f, 68f, 28f)
            line(50f, 28f, 50f, 37f); round(43f, 54f, 57f, 72f, 1f)
        }
    }
    return bitmap
}

/**
 * Draws the self-position dot: 52 pixels, with a white ring of radius 24 around a filled disc of
 * radius 18, smaller than the person and item badges.
 */
private fun aroundGpsBitmap(): Bitmap {
    val size = 52
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = AndroidColor.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2f, paint)
    paint.color = AndroidColor.rgb(21, 108, 244)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 8f, paint)
    return bitmap
}

/** Bounds a ten-kilometre visual radius around the current GPS fix. */
private fun aroundGpsBounds(center: LatLng): LatLngBounds {
    // At roughly 111,320 metres per degree, 10 km of latitude is about 0.0898 degrees.
    val latitudeDelta = 10000.0 / 111_320.0
    // A degree of longitude shrinks with cos(latitude), so the same distance needs more degrees
    // away from the equator. At latitude 60, cos is 0.5 and the delta doubles to about 0.1797. The
    // 0.01 floor avoids dividing by zero at the poles, and the 179 cap keeps the span under a full
    // turn.
    val longitudeDelta = (10000.0 / (
        111_320.0 * cos(center.latitude * PI / 180.0).coerceAtLeast(0.01)
        )).coerceAtMost(179.0)
    // North and south are clamped just inside the poles, while east and west keep the raw
    // longitude plus or minus the delta.
    val north = LatLng((center.latitude + latitudeDelta).coerceAtMost(89.999), center.longitude)
    val south = LatLng((center.latitude - latitudeDelta).coerceAtLeast(-89.999), center.longitude)
    val east = LatLng(center.latitude, center.longitude + longitudeDelta)
    val west = LatLng(center.latitude, center.longitude - longitudeDelta)
    // The bounds are the smallest box holding the four points, about 20 km across in each
    // direction.
    return LatLngBounds.Builder().includes(listOf(north, south, east, west)).build()
}

/**
 * Turns any photo into a 104-pixel round marker icon with a white border.
 */
private fun aroundPhotoBitmap(source: Bitmap): Bitmap {
    val size = 104
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val center = size / 2f
    val clip = Path().apply { addCircle(center, center, center - 8f, Path.Direction.CW) }
    // Centre-crops to the largest square. A 300x200 photo gives square 200 and a source rect from
    // 50,0 to 250,200.
    val square = minOf(source.width, source.height)
    val sourceRect = Rect(
        (source.width - square) / 2,
        (source.height - square) / 2,
        (source.width + square) / 2,
        (source.height + square) / 2,
    )
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.WHITE }
    canvas.drawCircle(center, center, size / 2f - 2f, paint)
    // save and restore limit the circular clip of radius 44 to the photo draw. The destination
    // rect, 8 to 96, matches the clip's 88-pixel diameter exactly.
    canvas.save()
    canvas.clipPath(clip)
    // Bitmap filtering smooths the scaling from the source square down to 88 pixels.
    canvas.drawBitmap(
        source,
        sourceRect,
        RectF(8f, 8f, size - 8f, size - 8f),
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
    )
    canvas.restore()
    return output
}

/**
 * Normalises a photo path to an absolute URL. Absolute http or https URLs are kept,
 * protocol-relative ones get https:, and root-relative and bare paths are joined to the portal
 * host. Blank strings match none of the prefix checks, so they still yield an empty string.
 */
private fun aroundPhotoUrl(raw: String): String = when {
    raw.startsWith("http://") || raw.startsWith("https://") -> raw
    raw.startsWith("//") -> "https:$raw"
    raw.startsWith("/") -> "https://portal.example$raw"
    raw.isBlank() -> ""
    else -> "https://portal.example/$raw"
}

/**
 * Makes a blocking request with execute(), so it must run off the main thread; the screen calls it
 * on Dispatchers.IO. Returns null for a blank URL, a non-success status, a missing body, bytes
 * that do not decode as an image, or any thrown exception. A decoded image is cropped into the
 * round marker form.
 */
internal fun aroundDownloadPhoto(raw: String): Bitmap? = aroundPhotoUrl(raw).takeIf(String::isNotBlank)
    ?.let { url ->
        runCatching {
            val request = Request.Builder().url(url).build()
            // use closes the response, and with it the body, whether or not decoding succeeds.
            CitizenHttp.client.newCall(request).execute().use { response ->
                response.takeIf { it.isSuccessful }
                    ?.body
                    ?.bytes()
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }
        }.getOrNull()
    }
    ?.let(::aroundPhotoBitmap)

/**
 * Gives the display name for each item type; unknown types are shown as the raw type string.
 */
internal fun aroundTypeLabel(type: String): String = when (type) {
    "PLACE" -> "Places"
    "EVENT" -> "Events"
    "ALERT" -> "Alerts"
    "ACTIVITY" -> "Activity"
    "BUSINESS" -> "Business"
    "MINE" -> "Mine"
    "PEOPLE" -> "People"
    else -> type
}

/**
 * Gives the single glyph for the round item badge; PEOPLE and any unknown type get a bullet.
 */
internal fun aroundTypeGlyph(type: String): String = when (type) {
    "PLACE" -> "P"
    "EVENT" -> "E"
    "ALERT" -> "!"
    "ACTIVITY" -> "A"
    "BUSINESS" -> "B"
    "MINE" -> "M"
    else -> "•"
}

internal fun aroundOpenBusiness(context: Context, businessId: String) {
    // Blank ids return early, so no profile page is opened with an empty query.
    if (businessId.isBlank()) return
    // Uri.encode escapes the id, so characters such as & or spaces cannot break the query string.
    val url = "https://business.portal.example/profile/?business_id=${Uri.encode(businessId)}"
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. If no app can handle
        // the intent, or starting fails another way, runCatching drops the failure.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Acts as the screen root: it owns the shared state, runs the location, polling and photo effects,
 * and lays controls over either the map or the list.
 */
@Composable
fun HomeAroundScreen(
    onOpenProfile: (username: String, displayName: String) -> Unit,
    onGetDirections: () -> Unit,
) {
    val context = LocalContext.current
    // Starts empty so the map and list can render at once while loading is still true.
    var data by remember { mutableStateOf(HomeAroundData(emptyList(), emptyList(), emptyMap())) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var mapMode by remember { mutableStateOf(true) }
    // Both counters serve only as keys: refresh restarts the polling loops, and recenterRequest
    // tells the map to fit the GPS area again.
    var refresh by remember { mutableIntStateOf(0) }
    var recenterRequest by remember { mutableIntStateOf(0) }
    var selfGps by remember { mutableStateOf<LatLng?>(null) }
    var droneField by remember { mutableStateOf(TrafficWatchSnapshot()) }
    var markerPhotos by remember { mutableStateOf<Map<String, Bitmap>>(emptyMap()) }
    // Re-checked on every resume, so a permission granted in system settings starts the location
    // pulse once the user returns.
    var locationGranted by remember { mutableStateOf(aroundHasLocation(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) locationGranted = aroundHasLocation(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Each accepted fix replaces selfGps, which drives the map, the overlays and, through ready,
    // the polling loops.
    AroundPresencePulse(locationGranted) { location -> selfGps = LatLng(location.latitude, location.longitude) }
    val camera = selfGps
    // Buckets the fix into 0.005-degree cells, so the loops below restart only on real movement.
    // Latitude 51.5031 gives 10300.62, truncated to 10300, and the bucket stays 10300 until
    // latitude reaches 51.505. Before the first fix, ready is null.
    val ready = camera?.let { "${(it.latitude * 200).toInt()}:${(it.longitude * 200).toInt()}" }
    // Fetches traffic flow every 20 seconds using the latest selfGps; until a fix exists, the loop
    // only waits. A failed fetch keeps the previous snapshot.
    LaunchedEffect(refresh, ready) {
        while (isActive) {
            selfGps?.let { gps ->
                runCatching { TrafficWatchApi.flow(gps) }.onSuccess { droneField = it }
            }
            delay(20_000)
        }
    }

    // Reloads around data every 8 seconds, passing null when there is no fix yet. A success clears
    // the error, while a failure keeps the old data and shows the message.
    LaunchedEffect(refresh, ready) {
        while (isActive) {
            runCatching { HomeAroundApi.load(selfGps) }
                .onSuccess { data = it; error = null }
                .onFailure { if (it is CancellationException) throw it; error = it.message }
            // loading is cleared after the first attempt, whether it succeeded or failed. The
            // refresh button sets it again, and the restarted loop clears it.
            loading = false
            delay(8_000)
        }
    }

    // Keyed only on username and photo URL pairs, so position changes in each 8-second reload
    // start no new downloads. A new person or a changed URL does.
    LaunchedEffect(data.people.map { it.username to it.photoUrl }) {
        // Fetches photos one after another on the IO dispatcher and replaces the whole map at
        // once. Demo people and empty URLs are skipped, and a failed download leaves no entry, so
        // that marker keeps its initials.
        markerPhotos = withContext(Dispatchers.IO) {
            data.people
                .filter { !it.isDemo && it.photoUrl.isNotBlank() }
                .mapNotNull { person -> aroundDownloadPhoto(person.photoUrl)?.let { person.username to it } }
                .toMap()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F8FA)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Map and list are alternatives. Switching to the list removes AroundMap from composition,
        // and its dispose block destroys the map view and clears its caches.
        if (mapMode) {
            AroundMap(
                data.people,
                data.aroundItems,
                markerPhotos,
                selfGps,
                recenterRequest,
                droneField.cells,
                droneField.roads,
                onOpenProfile,
            )
        } else {
            AroundList(data.people, data.aroundItems, onOpenProfile)
            }

        // The directions button and the Traffic Watch chip appear only over the map.
        if (mapMode) {
        Column(
    modifier = Modifier
        .align(Alignment.TopStart)
        .padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.Start,
) {
    ElevatedButton(
        onClick = onGetDirections,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Icon(Icons.Filled.Map, contentDescription = null)
        Spacer(Modifier.size(8.dp))
        Text("Get directions")
    }
}
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 10.dp, top = 60.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = .95f),
        ) {
            val cells = droneField.cells
            val roads = droneField.roads
            // Shows the waiting text while there are no cells; otherwise it shows the combined
            // count of roads and cells.
            Text(
                text = if (cells.isEmpty()) "Traffic Watch · Awaiting verified flow" else "Traffic Watch · ${roads.size + cells.size} observations",
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
                fontSize = 11.sp,
            )
        }
        }
        // A thin progress bar runs along the top while loading is true.
        if (loading) LinearProgressIndicator(Modifier
    .fillMaxWidth()
    .align(Alignment.TopCenter))
        Column(
    modifier = Modifier
        .align(Alignment.TopEnd)
        .padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.Start,
) {
    FilledTonalIconButton(onClick = { mapMode = !mapMode }) {
        Icon(
            if (mapMode) Icons.Filled.List else Icons.Filled.Map,
            if (mapMode) "Show list" else "Show map",
        )
    }
    if (mapMode) {
        // Bumps the counter only when location is granted. AroundMap fits the camera when it sees
        // a value it has not handled yet.
        FilledTonalIconButton(onClick = { if (locationGranted) recenterRequest += 1 }) {
            Icon(Icons.Filled.MyLocation, "Center on us")
        }
    }
    // Sets loading and bumps refresh, which cancels and restarts both polling loops so they fetch
    // immediately.
    FilledTonalIconButton(onClick = { loading = true; refresh += 1 }) {
        Icon(Icons.Filled.Refresh, "Refresh")
    }
}
        // This hint stays on the map until the first fix arrives; its wording depends on whether
        // permission is granted.
        if (mapMode && selfGps == null) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.White.copy(alpha = .95f),
                shadowElevation = 2.dp,
            ) {
                Text(
                    if (locationGranted) "Locating your GPS…" else "Allow location to center Around on you",
                    Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    fontSize = 12.sp,
                )
            }
        }
        // The error banner keeps the last failure message until a successful load clears it.
        if (error != null) Surface(
    modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
    shape = RoundedCornerShape(12.dp),
    color = MaterialTheme.colorScheme.errorContainer,
) { Text(error.orEmpty(), Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 11.sp) }
    }
}

@Composable
private fun AroundList(
    people: List<HomeAroundPerson>,
    aroundItems: List<HomeAroundItem>,
    onOpenProfile: (String, String) -> Unit,
) {
    // Shows an empty-state row when there is nothing to show, then the people rows, then the item
    // rows.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (people.isEmpty() && aroundItems.isEmpty()) item {
            Box(Modifier
    .fillMaxWidth()
    .padding(36.dp), contentAlignment = Alignment.Center) {
                Text("Nothing around you yet — tap refresh when data arrives.")
            }
        }
        // Keys are prefixed with P-, or with I- plus the type, so no person and no item of any
        // type can share a key; LazyColumn requires keys to be unique.
        items(people.size, key = { "P-${people[it].username}" }) { AroundPersonRow(people[it], onOpenProfile) }
        items(aroundItems.size, key = { "I-${aroundItems[it].type}-${aroundItems[it].id}" }) {
            AroundListItemContent(aroundItems)(this, it)
        }
    }
}

/**
 * Draws a 40-pixel traffic dot: a white ring of radius 13 around a disc of radius 10 coloured by
 * state. LOW_SPEED and MODERATE have their own colours and any other state gets the default; road
 * polylines use the same three colours.
 */
private fun aroundTrafficBitmap(state: String): Bitmap {
    val color = when (state) {
        "LOW_SPEED" -> Color(0xFFEF4444).toArgb(); "MODERATE" -> Color(0xFFF59E0B).toArgb(); else -> Color(0xFF22C55E).toArgb()
    }
    return Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).also { bitmap ->
        val canvas = Canvas(bitmap); val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = AndroidColor.WHITE; canvas.drawCircle(20f, 20f, 13f, paint)
        paint.color = color; canvas.drawCircle(20f, 20f, 10f, paint)
    }
}

/**
 * Hosts the map view and keeps its annotations in step with the composed state by comparing them
 * with remembered caches on each update.
 */
@Composable
private fun AroundMap(
    people: List<HomeAroundPerson>,
    aroundItems: List<HomeAroundItem>,
    photos: Map<String, Bitmap>,
    selfGps: LatLng?,
    recenterRequest: Int,
    droneCells: List<TrafficWatchCell>,
    droneRoads: List<TrafficWatchRoad>,
    onOpenProfile: (String, String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // mapReady records that the camera has been fitted at least once. handledRecenterRequest
    // starts at -1, so it never matches a real request count at first.
    var mapReady by remember { mutableStateOf(false) }
    var handledRecenterRequest by remember { mutableIntStateOf(-1) }
    // The view is created once, and every cache below is keyed on it, so a new view would start
    // with empty caches.
    val mapView = remember { TalsadexMap.create(context) }
    // Marker caches: people by username, items by type:id plus the self GPS entry, and traffic
    // cells by latitude:longitude:direction.
    val personMarkers = remember(mapView) { mutableMapOf<String, Marker>() }
    val itemMarkers = remember(mapView) { mutableMapOf<String, Marker>() }
    val droneMarkers = remember(mapView) { mutableMapOf<String, Marker>() }
    val droneLines = remember(mapView) { mutableListOf<Polyline>() }
    // droneLineKey holds the signature of the roads currently drawn as polylines.
    var droneLineKey by remember(mapView) { mutableStateOf("") }
    // animators holds the running move animation for each username; animated holds the usernames
    // whose marker already shows the downloaded photo.
    val animators = remember(mapView) { mutableMapOf<String, ValueAnimator>() }
    val animated = remember(mapView) { mutableSetOf<String>() }
    val updatedOpenProfile = rememberUpdatedState(onOpenProfile)

    // Forwards the host lifecycle to the map view, first matching the current state, then
    // following each event.
    DisposableEffect(lifecycleOwner, mapView) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // On dispose the view is handed to TalsadexMap.pauseAndStop, then destroyed unless the
        // host is already destroyed, in which case the observer has already forwarded ON_DESTROY.
        // Running animators are cancelled and the caches cleared, so no stale marker or polyline
        // is reused.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            TalsadexMap.pauseAndStop(mapView, lifecycleOwner.lifecycle)
            if (lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) mapView.onDestroy()
            animators.values.forEach(ValueAnimator::cancel)
            animators.clear()
            droneLines.clear()
            personMarkers.clear()
            itemMarkers.clear()
            droneMarkers.clear()
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, and all annotation syncing happens in update,
        // which runs again as the inputs change.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { updatedView ->
                val mappedItems = aroundItems.filter { it.latitude != null && it.longitude != null }
                // Cell markers are only shown while no road lines are available.
                val mappedCells = if (droneRoads.isNotEmpty()) emptyList() else droneCells
                fun render(map: MapLibreMap) {
                    // Each pass compares the caches with the current lists: stale entries are
                    // removed, new ones added and moved ones repositioned, so markers are not
                    // rebuilt on every recomposition.
                    val icons = IconFactory.getInstance(context)
                    fun person() {
                        val wanted = people.map(HomeAroundPerson::username).toSet()
                        // A username no longer present loses its animator, marker and photo flag
                        // together, so a returning user starts fresh.
                        personMarkers.keys.filter { it !in wanted }.forEach { username ->
                            animators.remove(username)?.cancel()
                            personMarkers.remove(username)?.let(map::removeMarker)
                            animated.remove(username)
                        }
                        people.forEach { person ->
                            val position = LatLng(person.latitude, person.longitude)
                            val marker = personMarkers[person.username]
                            if (marker == null) {
                                // Demo people always get a D badge in the fallback colour; others
                                // get their photo if it is already downloaded, otherwise their
                                // initials.
                                val bitmap = if (person.isDemo) aroundCircleBitmap("D", "DEMO")
                                else photos[person.username] ?: aroundCircleBitmap(aroundInitials(person.name), "PEOPLE")
                                // The snippet encodes the kind and username for the click
                                // listener. Demo markers use a DEMO_PERSON prefix, so they are not
                                // treated as profiles.
                                personMarkers[person.username] = map.addMarker(
                                    MarkerOptions()
                                        .position(position)
                                        .title(person.name)
                                        .snippet(if (person.isDemo) "DEMO_PERSON:${person.username}" else "PERSON:${person.username}")
                                        .icon(icons.fromBitmap(bitmap)),
                                )
                                // A marker created with its photo is marked done at once; one
                                // created with initials is upgraded below once the photo arrives.
                                if (!person.isDemo && photos.containsKey(person.username)) animated += person.username
                                // A new marker already stands at its position, so the move logic
                                // is skipped.
                                return@forEach
                            }
                            marker.title = person.name
                            // Swaps the initials for the photo exactly once per username.
                            if (!person.isDemo && person.username !in animated && photos.containsKey(person.username)) {
                                marker.icon = icons.fromBitmap(photos.getValue(person.username))
                                animated += person.username
                                map.updateMarker(marker)
                            }
                            val source = marker.position
                            // Movement is measured as the sum of the absolute latitude and
                            // longitude differences in degrees, a cheap test rather than a true
                            // distance.
                            val distance = kotlin.math.abs(source.latitude - position.latitude) +
                                kotlin.math.abs(source.longitude - position.longitude)
                            // Anything over 0.000001 degrees counts as a move. Any running
                            // animation is cancelled first, and since source was read from the
                            // marker, the new glide starts from wherever the marker stopped.
                            if (distance > 0.000001) {
                                animators.remove(person.username)?.cancel()
                                // Moves under 0.025 degrees glide over 7.6 seconds; larger jumps,
                                // such as 0.03 degrees, are applied at once.
                                if (distance < 0.025) {
                                    var animatedMoveAt = 0L
                                    animators[person.username] = ValueAnimator.ofFloat(0f, 1f).apply {
                                        duration = 7600L
                                        addUpdateListener { animation ->
                                            val now = SystemClock.uptimeMillis()
                                            val progress = animation.animatedValue as Float
                                            // Throttles marker updates to about one every 110 ms.
                                            // Frames at progress 0.999 or above always pass, so
                                            // the marker lands exactly on the target.
                                            if (now - animatedMoveAt < 110 && progress < 0.999f) return@addUpdateListener
                                            animatedMoveAt = now
                                            marker.position = LatLng(
                                                source.latitude + (position.latitude - source.latitude) * progress,
                                                source.longitude + (position.longitude - source.longitude) * progress,
                                            )
                                            map.updateMarker(marker)
                                        }
                                        start()
                                    }
                                } else {
                                    marker.position = position
                                    map.updateMarker(marker)
                                }
                            }
                        }
                    }
                    fun item() {
                        // The self GPS marker lives in itemMarkers under __SELF_GPS__, so that key
                        // stays in the used set while a fix exists; otherwise the sweep would
                        // delete it on every pass.
                        val used = mappedItems.map { "${it.type}:${it.id}" }.toMutableSet()
                        selfGps?.let { used += "__SELF_GPS__" }
                        itemMarkers.keys.filter { it !in used }.forEach { itemMarkers.remove(it)?.let(map::removeMarker) }
                        // Coordinates were filtered to non-null above, so the !! accesses cannot
                        // fail.
                        mappedItems.forEach { item ->
                            val key = item.type + ":" + item.id; val position = LatLng(item.latitude!!, item.longitude!!)
                            val marker = itemMarkers[key]
                            // Only new markers get an icon, title and snippet; existing ones are
                            // only repositioned.
                            if (marker == null) {
                                val bitmap = if (item.type == "BUSINESS") {
                                    aroundBusinessIconBitmap(item.category, item.isDemo)
                                } else aroundCircleBitmap(aroundTypeGlyph(item.type), item.type)
                                // Only real businesses get a BUSINESS: snippet that the click
                                // listener opens; demo businesses get a plain notice instead.
                                val snippetValue = if (item.type == "BUSINESS") {
                                    if (item.isDemo) "Demo preview · not a verified business" else "BUSINESS:${item.businessId}"
                                } else aroundTypeLabel(item.type) + (if (item.locationLabel.isBlank()) "" else " · ${item.locationLabel}")
                                itemMarkers[key] = map.addMarker(MarkerOptions()
                                    .position(position).title(item.title).snippet(snippetValue).icon(icons.fromBitmap(bitmap)))
                            } else if (kotlin.math.abs(marker.position.latitude - position.latitude) + kotlin.math.abs(marker.position.longitude - position.longitude) > 0.000001) {
                                marker.position = position; map.updateMarker(marker)
                            }
                        }
                    }
                    fun drone() {
                        // Builds a signature from all road geometries and states, so polylines are
                        // rebuilt only when it changes, not on every update.
                        val signature = droneRoads.joinToString("|") { it.geometry.joinToString(";") { p -> "${p.latitude},${p.longitude}" } + "/" + it.state }
                        if (signature != droneLineKey) {
                            droneLines.forEach(map::removePolyline); droneLines.clear()
                            droneRoads.forEach { road ->
                                droneLines += map.addPolyline(PolylineOptions().addAll(road.geometry)
                                    .color(when (road.state) {
                                        "LOW_SPEED" -> Color(0xFFEF4444).toArgb()
                                        "MODERATE" -> Color(0xFFF59E0B).toArgb()
                                        else -> Color(0xFF22C55E).toArgb()
                                    })
                                    .width(8f))
                            }
                            droneLineKey = signature
                        }
                        // While roads exist, mappedCells is empty, so every cell marker is removed
                        // here.
                        val currentKeys = mappedCells.mapTo(mutableSetOf()) { "${it.latitude}:${it.longitude}:${it.direction}" }
                        droneMarkers.keys.filter { it !in currentKeys }.forEach { droneMarkers.remove(it)?.let(map::removeMarker) }
                        mappedCells.forEach { cell ->
                            val key = "${cell.latitude}:${cell.longitude}:${cell.direction}"
                            // Existing cell markers are left unchanged. The title turns a state
                            // such as LOW_SPEED into "low speed".
                            if (!droneMarkers.containsKey(key)) droneMarkers[key] = map.addMarker(MarkerOptions()
                                .position(LatLng(cell.latitude, cell.longitude))
                                .title("Traffic Watch · ${cell.state.replace("_", " ").lowercase(Locale.ROOT)}")
                                .snippet("TRAFFIC:${cell.speedKph.toInt()} km/h · ${cell.contributors} signals · approximate area")
                                .icon(icons.fromBitmap(aroundTrafficBitmap(cell.state))))
                        }
                    }
                    // item() runs before the self marker step, so its sweep already keeps the
                    // __SELF_GPS__ entry.
                    person(); item(); drone()
                    selfGps?.let { gps ->
                        val marker = itemMarkers["__SELF_GPS__"]
                        if (marker == null) {
                            itemMarkers["__SELF_GPS__"] = map.addMarker(MarkerOptions()
                                .position(gps).title("Your GPS position").snippet("GPS").icon(icons.fromBitmap(aroundGpsBitmap())))
                        } else if (kotlin.math.abs(marker.position.latitude - gps.latitude) + kotlin.math.abs(marker.position.longitude - gps.longitude) > 0.000001) {
                            marker.position = gps; map.updateMarker(marker)
                        }
                    }
                    // The listener is replaced on each pass, so it sees the latest people list.
                    // Returning true consumes the tap; demo, traffic, GPS and non-business item
                    // snippets return false.
                    map.setOnMarkerClickListener { marker ->
                        val reference = marker.snippet.orEmpty()
                        when {
                            reference.startsWith("PERSON:") -> {
                                val username = reference.removePrefix("PERSON:")
                                // Only a non-demo person who is still present opens a profile,
                                // through the latest callback.
                                people.firstOrNull { it.username == username && !it.isDemo }?.let { updatedOpenProfile.value(it.username, it.name) }
                                true
                            }
                            reference.startsWith("BUSINESS:") -> { aroundOpenBusiness(context, reference.removePrefix("BUSINESS:")); true }
                            else -> false
                        }
                    }
                    // Fits the camera once at the first fix and again for each new recenter
                    // request.
                    if (selfGps != null && (!mapReady || handledRecenterRequest != recenterRequest)) {
                        // Posting runs the fit after the view has been laid out. With zero size
                        // the fit is skipped and neither flag is set, so a later update retries.
                        updatedView.post {
                            if (updatedView.width <= 0 || updatedView.height <= 0) return@post
                            // The 32-pixel padding keeps the edge of the 10 km box away from the
                            // map border.
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(aroundGpsBounds(selfGps), 32))
                            mapReady = true; handledRecenterRequest = recenterRequest
                        }
                    }
                }
                updatedView.getMapAsync { map -> if (map.style == null) map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { render(map) } else render(map) }
            },
        )

    }
}
