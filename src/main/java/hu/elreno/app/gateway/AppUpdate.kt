package hu.elreno.app.gateway

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import hu.elreno.app.BuildConfig
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Self-update. The API's latest-version answer is stored verbatim in
 * prefs; the APK is downloaded, checked against its SHA-256 and handed
 * to the system package installer.
 */
object AppUpdate {
    /** Minimum interval between API probes unless forced. */
    private const val CHECK_EVERY_MS = 6L * 60 * 60 * 1000

    /**
     * Fields come from the API answer; missing numbers read as 0 and missing strings as "", so an
     * empty sha256 fails the download check.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val minSupported: Int,
    )

    /** Cached verbatim answer from the last probe, if it said there was
     *  a build available at all. */
    fun latest(prefs: Prefs): Info? {
        /**
         * No stored answer means no probe has succeeded yet, so there is no update to report.
         */
        val raw = prefs.updateJson ?: return null
        return try {
            val o = JSONObject(raw)
            // An absent "available" key reads as false, so a partial answer offers nothing.
            if (!o.optBoolean("available")) return null
            Info(
                versionCode = o.optInt("version_code"),
                versionName = o.optString("version_name"),
                url = o.optString("url"),
                sha256 = o.optString("sha256"),
                minSupported = o.optInt("min_supported_code"),
            )
        } catch (_: Exception) {
            // A malformed stored answer is treated like no build available.
            null
        }
    }

    /** Whether this build installs its own updates. */
    val selfInstall = true

    /** The available build, if its versionCode is above this build's. */
    fun newer(prefs: Prefs): Info? = latest(prefs)?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }

    fun unsupported(prefs: Prefs): Boolean {
        // The raw answer, not newer(): the minimum applies even when no
        // newer build is offered.
        val info = latest(prefs) ?: return false
        // True when this build's versionCode is below the server's minimum, e.g. minSupported 12.
        return info.minSupported > BuildConfig.VERSION_CODE
    }

    /** Probe the API, at most every CHECK_EVERY_MS (or when forced). */
    suspend fun check(api: ApiClient, deviceToken: String, prefs: Prefs, force: Boolean = false) {
        // At most one probe per 6 h (21,600,000 ms); a negative difference, from a clock set back,
        // also counts as recent.
        if (!force && System.currentTimeMillis() - prefs.updateCheckedAt < CHECK_EVERY_MS) return
        val reply = api.appVersion(deviceToken)
        // The answer is stored before the timestamp, so a failed call leaves both unchanged and
        // the next call retries.
        prefs.updateJson = reply.toString()
        prefs.updateCheckedAt = System.currentTimeMillis()
    }

    /**
     * Download the APK WHOLE and verify its digest before it may be
     * installed. Same-origin or https only.
     */
    suspend fun download(context: Context, prefs: Prefs, info: Info): File = withContext(Dispatchers.IO) {
        val from = Uri.parse(info.url)
        val server = Uri.parse(prefs.baseUrl)
        val sameOrigin = from.scheme == server.scheme && from.host == server.host
        // Plain http is accepted only from the configured server's own scheme and host.
        require(from.scheme == "https" || sameOrigin) { "insecure_url" }
        // Exactly 64 hex digits, so a missing or short digest stops the download before any bytes
        // are fetched.
        require(Regex("^[0-9a-fA-F]{64}$").matches(info.sha256)) { "no_checksum" }
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Clears older downloads so the cache never holds more than this one build.
        dir.listFiles()?.forEach { it.delete() } // never keep two builds
        val file = File(dir, "ElreNo-${info.versionCode}.apk")
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
            .newCall(Request.Builder().url(info.url).build())
            .execute()
            .use { resp ->
                require(resp.isSuccessful) { "http_${resp.code}" }
                val digest = MessageDigest.getInstance("SHA-256")
                // The digest is fed the same bytes as the file, so the check covers exactly what
                // was written.
                resp.body.byteStream().use { src ->
                    file.outputStream().use { dst ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = src.read(buf)
                            if (n < 0) break
                            digest.update(buf, 0, n)
                            dst.write(buf, 0, n)
                        }
                    }
                }
                // Lowercase hex; the comparison ignores case, so an uppercase digest from the API
                // also matches.
                val got = digest.digest().joinToString("") { "%02x".format(it) }
                if (!got.equals(info.sha256, ignoreCase = true)) {
                    // Removed so an unverified file is never left for install() to find.
                    file.delete()
                    error("checksum_mismatch")
                }
            }
        file
    }

    /** Installing a downloaded APK programmatically needs the per-app
     *  "install unknown apps" grant. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Hand the verified APK to the system installer. */
    fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        // The read grant lets the installer open the content URI; NEW_TASK allows starting from a
        // non-Activity context.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
