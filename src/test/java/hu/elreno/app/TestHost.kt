package hu.elreno.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import hu.elreno.app.campaigns.CampaignsModel
import hu.elreno.app.contacts.ContactsApi
import hu.elreno.app.contacts.ContactsModel
import hu.elreno.app.net.ApiClient
import hu.elreno.app.store.Prefs
import hu.elreno.app.store.SecureStore
import hu.elreno.stub.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Shared set-up of the job tests: one stand-in server per test sandbox, a phone with one SIM and
 * the app's permissions, and the app signed in and paired through its own login and pairing code.
 */
object TestHost {
    val server: StandIn by lazy { StandIn().start() }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** One SIM (subscription 1, slot 0) and the app's runtime permissions granted. */
    fun phone(): SubscriptionInfo {
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
        )
        val sim = SubscriptionInfoBuilder.newBuilder()
            .setId(1).setSimSlotIndex(0).setCarrierName("Teszt").buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfoList(listOf(sim))
        return sim
    }

    /** Points the app's server-URL setting at [server], and signs in through performLogin. */
    fun signIn(server: StandIn = this.server): ContactsModel {
        ContactsModel.reset()
        CampaignsModel.reset()
        val prefs = Prefs(context)
        prefs.baseUrl = server.baseUrl
        val secure = SecureStore(context)
        val error = mutableStateOf("")
        runBlocking {
            performLogin(prefs, secure, {}, context.resources, mutableStateOf(server.email),
                mutableStateOf(server.password), error, mutableStateOf(true))
        }
        check(secure.get("user_token") != null) { "login failed: ${error.value}" }
        return ContactsModel.get { ContactsApi(ApiClient(prefs.baseUrl)) { secure.get("user_token") } }
    }

    /** Signs in, then pairs this phone's SIM through pairDevice with the account token. */
    fun signInAndPair(): ContactsModel {
        val m = signIn()
        val error = mutableStateOf<String?>(null)
        runBlocking {
            pairDevice(Prefs(context), JSONObject().put("name", "Teszt"), SecureStore(context), phone(),
                {}, context.resources, {}, mutableStateOf(""), error, mutableStateOf(true))
        }
        check(SecureStore(context).get("device_token") != null) { "pairing failed: ${error.value}" }
        return m
    }
}
