package hu.elreno.app.gateway

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import hu.elreno.stub.StandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The self-update download keeps only a build whose digest matches, from https or the server. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun downloadChecksOriginAndDigestAndKeepsNoUnverifiedFile() = runBlocking {
        // 100,000 bytes counting up through the byte values give the server a file with real
        // content to report a digest for.
        val apk = File(ctx.filesDir, "ElreNo-12-1.2.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        val server = StandIn(updateFile = apk).start()
        try {
            val prefs = Prefs(ctx)
            prefs.baseUrl = server.baseUrl
            val api = ApiClient(prefs.baseUrl)
            val token = api.pairWithCode(server.pairingCode(), JSONObject()).getString("device_token")
            // check writes to prefs and newer reads only prefs, so the found build reaches the
            // test through prefs.
            AppUpdate.check(api, token, prefs, force = true)
            val info = AppUpdate.newer(prefs)!!
            assertArrayEquals(apk.readBytes(), AppUpdate.download(ctx, prefs, info).readBytes())

            // runCatching turns a thrown refusal into its message, and gives null when the
            // download succeeds.
            suspend fun refusal(i: AppUpdate.Info) = runCatching { AppUpdate.download(ctx, prefs, i) }.exceptionOrNull()?.message
            assertEquals("checksum_mismatch", refusal(info.copy(sha256 = "0".repeat(64))))
            // The updates cache is empty after the mismatch, so the file that failed its digest is
            // not kept.
            assertEquals(emptyList<String>(), File(ctx.cacheDir, "updates").list()!!.toList())
            // Dropping one character leaves a 63-character digest, which is refused as missing
            // rather than as mismatched.
            assertEquals("no_checksum", refusal(info.copy(sha256 = info.sha256.drop(1))))
            assertEquals("insecure_url", refusal(info.copy(url = "http://example.com/ElreNo-12.apk")))
        } finally {
            server.stop()
        }
    }
}
