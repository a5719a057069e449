/*
 * Robolectric tests for Facebook and phone sign-in, the account screen and its sections, editing
 * the account, sign-out, and how `startSollezo` combines Koin properties. Tests seed or read users
 * in `backend.state` and read verification codes through `PhoneAuthProvider.lastCodeFor`. They
 * wait on view text or on activity finishing, because sign-in and account loads complete
 * asynchronously. `pickCountry` at the end drives the country picker dialog that the phone tests
 * share. The property test stops and restarts Koin itself, so it relies on no state left by a
 * sign-in.
 */
package com.sollezo.core

import android.app.Application
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.int
import backend.obj
import backend.objects
import backend.str
import com.google.firebase.auth.PhoneAuthProvider
import com.google.zxing.BarcodeFormat
import com.sollezo.core.lifecycle.startSollezo
import com.sollezo.core.extensions.addOnTextChanged
import com.sollezo.core.models.BMModule
import com.sollezo.core.repositories.SessionRepository
import com.sollezo.core.ui.auth.AccountFragment
import com.sollezo.core.ui.auth.BMEditAccountActivity
import com.sollezo.core.ui.auth.phone.BMPhoneLoginActivity
import com.sollezo.core.ui.balance.BMTeamBalanceActivity
import com.sollezo.core.ui.balance.BMTeamBalanceScanActivity
import com.sollezo.core.ui.dialogs.BMGenericDialogFragment
import com.sollezo.core.ui.dialogs.BMOptionDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module.module
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-in, account and sign-out, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest : CoreTest() {

    @Test
    fun facebookLoginShowsTheAccountAndAsksForAName() {
        val main = openTab(R.id.menu_profile)
        waitFor<View>(main, R.id.btnFacebookLogin).performClick()
        // `tvId` exists only in the signed-in account view, so its appearance marks a finished
        // sign-in.
        waitUntil { main.findViewById<TextView>(R.id.tvId) != null }
        // A Facebook sign-in with no matching user creates a new one, appended last.
        val user = backend.state.users.last()
        assertEquals("FACEBOOK", user.objects("logins").single().str("sessionType"))
        assertEquals("ID: ${user.int("id")}", main.text(R.id.tvId))
        assertEquals("Sin nombre", main.text(R.id.tvName))

        // A new account has no name: the prompt asks for one and saves it.
        waitUntil { main.find<BMGenericDialogFragment>() != null }
        val prompt = main.find<BMGenericDialogFragment>()!!.requireView()
        prompt.findViewById<EditText>(R.id.etInput).setText("Carla Ruiz")
        prompt.findViewById<View>(R.id.btnPositive).performClick()
        waitUntil { main.text(R.id.tvName) == "Carla Ruiz" }
        // The backend's user object itself carries the saved name.
        assertEquals("Carla Ruiz", user.str("name"))
        assertNull(main.find<BMGenericDialogFragment>())
    }

    @Test
    fun phoneLoginSendsResendsAndSignsIn() {
        // A phone user the backend already knows by the Firebase uid of +524447771234.
        val known = obj(
            "id" to backend.state.newId(), "name" to "Marta Gómez", "accountType" to "Phone", "publicKey" to "pk_marta",
            "logins" to listOf(mapOf("sessionType" to "FIREBASE", "token" to "phone-524447771234"))
        ).also { backend.state.users.add(it) }
        val main = openTab(R.id.menu_profile)
        waitFor<View>(main, R.id.btnPhoneLogin).performClick()
        val phone = next<BMPhoneLoginActivity>()
        pickCountry(phone, "+54")
        phone.findViewById<EditText>(R.id.etPhone).setText("1123456789")
        phone.findViewById<View>(R.id.btnSend).performClick()
        // The code step shows the picked code plus the typed number: "+54" + "1123456789" =
        // "+541123456789".
        waitUntil { phone.text(R.id.tvPhone) == "+541123456789" }

        // Back to the form, then send again from it (the default country, Mexico).
        phone.findViewById<View>(R.id.ivBack).performClick()
        waitUntil { phone.findViewById<EditText>(R.id.etPhone) != null }
        // Back on the form, the country code shows "+52" again, not the "+54" picked before.
        assertTrue(phone.text(R.id.tvCountryCode)!!.endsWith("+52"))
        phone.findViewById<EditText>(R.id.etPhone).setText("4441112233")
        phone.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { phone.text(R.id.tvPhone) == "+524441112233" }
        // Resending makes a new code (the stand-in keeps only the latest); that one signs in.
        val first = PhoneAuthProvider.lastCodeFor("+524441112233")
        phone.findViewById<View>(R.id.btnResendCode).performClick()
        val latest = PhoneAuthProvider.lastCodeFor("+524441112233")
        // Two requests for the same number give different codes, and only the latest is used
        // below.
        assertNotEquals(first, latest)
        waitUntil { true }
        phone.findViewById<EditText>(R.id.pinView)!!.setText(latest)
        phone.findViewById<View>(R.id.btnNext).performClick()
        waitUntil { phone.isFinishing }
        val user = backend.state.users.last()
        assertEquals("Phone", user.str("accountType"))
        // The backend gets the user's ID token and stores the uid taken from it.
        assertEquals("phone-524441112233", user.objects("logins").single().str("token"))
        waitUntil { main.text(R.id.tvId) == "ID: ${user.int("id")}" }

        // Signed out, the known user signs in and reaches their own account, not a new one.
        main.findViewById<View>(R.id.tvSignOut).performClick()
        waitFor<View>(main, R.id.btnPhoneLogin).performClick()
        val again = next<BMPhoneLoginActivity>()
        again.findViewById<EditText>(R.id.etPhone).setText("4447771234")
        again.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { again.findViewById<EditText>(R.id.pinView) != null }
        again.findViewById<EditText>(R.id.pinView).setText(PhoneAuthProvider.lastCodeFor("+524447771234"))
        again.findViewById<View>(R.id.btnNext).performClick()
        waitUntil { again.isFinishing }
        // The last user is still the one created above, so no new account was made for the known
        // number.
        assertEquals(user, backend.state.users.last())
        waitUntil { main.text(R.id.tvId) == "ID: ${known.int("id")}" }
        assertEquals("Marta Gómez", main.text(R.id.tvName))
        // The session's user comes from an existing account, so it is not flagged as new.
        assertFalse(StandAloneContext.getKoin().get<SessionRepository>().user.value!!.isNew)
    }

    @Test
    fun phoneNumberAndCodeChecks() {
        // With default country code "0", no country is preselected, which is why a number alone
        // leaves Send disabled.
        StandAloneContext.getKoin().setProperty("DEFUALT_PHONE_COUNTRY_CODE", "0")
        val phone = Robolectric.buildActivity(BMPhoneLoginActivity::class.java).setup().get()
        val send = phone.findViewById<View>(R.id.btnSend)!!
        assertFalse("empty", send.isEnabled)
        phone.findViewById<EditText>(R.id.etPhone).setText("4441234567")
        assertFalse("no country picked", send.isEnabled)
        pickCountry(phone, "+52")
        assertTrue(send.isEnabled)
        phone.findViewById<EditText>(R.id.etPhone).setText("44412345")
        // Eight characters are refused and nine accepted, so nine is the shortest number allowed.
        assertFalse("8 characters", send.isEnabled)
        phone.findViewById<EditText>(R.id.etPhone).setText("444123456")
        assertTrue("9 characters", send.isEnabled)
        send.performClick()
        waitUntil { phone.findViewById<EditText>(R.id.pinView) != null }

        val next = phone.findViewById<View>(R.id.btnNext)!!
        assertFalse("empty", next.isEnabled)
        // The code was sent to "+52" + "444123456".
        val code = PhoneAuthProvider.lastCodeFor("+52444123456")!!
        phone.findViewById<EditText>(R.id.pinView).setText(code.take(5))
        assertFalse("5 digits", next.isEnabled)
        // Shifts each digit by one, wrapping 9 to 0 (e.g. "123459" becomes "234560"), so the code
        // keeps six digits but matches in none.
        val wrong = code.map { if (it == '9') '0' else it + 1 }.joinToString("")
        phone.findViewById<EditText>(R.id.pinView).setText(wrong)
        assertTrue("6 digits", next.isEnabled)
        // A wrong code is refused with an error and signs nobody in.
        next.performClick()
        waitUntil { dialog(phone)?.let { visible(it.findViewById(R.id.btnOk)) } == true }
        // The two seeded users are all there is, so the wrong code created no account.
        assertEquals(2, backend.state.users.size)
        assertFalse(phone.isFinishing)
    }

    @Test
    fun accountShowsHeaderBalancesAndWallet() {
        signedIn()
        val main = openTab(R.id.menu_profile)
        waitUntil { main.text(R.id.tvId) == "ID: 1001" }
        assertEquals("Ana López", main.text(R.id.tvName))
        assertEquals("ana.lopez@mail.example", main.text(R.id.tvEmail))
        assertTrue(visible(main.findViewById(R.id.ivAccountType)))

        // Only this team's balance (28), then the FAQ row.
        val sections = main.findViewById<RecyclerView>(R.id.rvAccountSections)
        // Two sections: one balance row for this team, then the FAQ row.
        waitUntil { count(sections) == 2 }
        val row = sections.row(0)
        assertEquals("Monedero Santos de San Luis", row.text(R.id.tvSectionTitle))
        assertEquals("$150.00", row.text(R.id.tvSectionValue))
        row.performClick()
        val balance = next<BMTeamBalanceActivity>()
        assertEquals("$150.00", balance.text(R.id.tvBalance))
        // Two wallet movements are listed under the balance.
        assertEquals(2, count(balance.findViewById(R.id.rvMovements)))

        balance.findViewById<View>(R.id.scanCard).performClick()
        val scan = next<BMTeamBalanceScanActivity>()
        waitUntil { scan.text(R.id.tvUserName) == "Ana López" }
        assertEquals("Saldo en monedero: $150.00", scan.text(R.id.tvBalance))
        // A set drawable shows the scan screen rendered a QR for the user.
        assertNotNull(scan.findViewById<android.widget.ImageView>(R.id.ivQr).drawable)
    }

    @Test
    fun accountViewMadeAgainAsksOnceAndUpdatesOnce() {
        // No name, so the account screen opens the name prompt.
        signedIn(ana.copy(name = null))
        var emissions = 0
        // Counts each value the session's user LiveData emits, to compare with the screen's
        // updates.
        val user = StandAloneContext.getKoin().get<SessionRepository>().user.apply { observeForever { emissions++ } }
        waitUntil { user.value != null }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, AccountFragment.newInstance()).commit()
        waitUntil { host.find<BMGenericDialogFragment>() != null }
        // Back from the back stack the view is made again: still one prompt, one update per user.
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        waitUntil { host.findViewById<View>(R.id.tvId) == null }
        // Popping brings the account fragment back and makes its view again.
        host.supportFragmentManager.popBackStack()
        waitUntil { host.text(R.id.tvId) == "ID: 1001" }
        // Still one prompt: making the view again must not add a second dialog.
        assertEquals(1, fragments(host.supportFragmentManager).count { it is BMGenericDialogFragment })
        var updates = 0
        // Counts each change to the email text from here on.
        host.findViewById<TextView>(R.id.tvEmail).addOnTextChanged { updates++ }
        emissions = 0
        // A second sign-in with another email drives one more user emission through the recreated
        // view.
        signedIn(ana.copy(name = null, email = "ana@otro.example"))
        waitUntil { host.text(R.id.tvEmail) == "ana@otro.example" }
        // One text update per emission means the earlier view's observer was not left behind to
        // update the email twice.
        assertEquals(emissions, updates)
        assertEquals(1, fragments(host.supportFragmentManager).count { it is BMGenericDialogFragment })
    }

    @Test
    fun editAccountSavesNameAndEmail() {
        signedIn()
        val main = openTab(R.id.menu_profile)
        waitUntil { main.text(R.id.tvId) == "ID: 1001" }
        // The edit button shows its own icon, not the club's logo.
        assertEquals(R.drawable.ic_bm_edit, shadowOf(main.findViewById<ImageView>(R.id.ivEdit).drawable).createdFromResId)
        main.findViewById<View>(R.id.ivEdit).performClick()
        val edit = next<BMEditAccountActivity>()
        waitUntil { edit.text(R.id.tiName) == "Ana López" }
        edit.findViewById<EditText>(R.id.tiName).setText("Ana María López")
        edit.findViewById<EditText>(R.id.tiEmail).setText("ana.maria@mail.example")
        edit.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { edit.isFinishing }
        // Looks the user up by public key, so the check reads the backend's stored record.
        val user = backend.state.userByKey(ana.publicKey)!!
        assertEquals("Ana María López", user.str("name"))
        assertEquals("ana.maria@mail.example", user.str("email"))
        // The account screen shows the saved values after the edit screen closes.
        waitUntil { main.text(R.id.tvName) == "Ana María López" && main.text(R.id.tvEmail) == "ana.maria@mail.example" }
    }

    @Test
    fun signOutReturnsToTheLoginScreen() {
        signedIn()
        val main = openTab(R.id.menu_profile)
        waitUntil { main.text(R.id.tvId) == "ID: 1001" }
        main.findViewById<View>(R.id.tvSignOut).performClick()
        // The login button returning marks the end of sign-out.
        waitUntil { main.findViewById<View>(R.id.btnFacebookLogin) != null }
        assertNull(main.findViewById<View>(R.id.tvId))
        // Signed out, the Orders tab has nothing to show.
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_orders
        waitUntil { main.findViewById<View>(R.id.ivEmpty) != null }
        assertTrue(visible(main.findViewById(R.id.ivEmpty)))
        // The signed-out orders list has no rows.
        assertEquals(0, count(main.findViewById(R.id.rvTickets)))
    }

    @Test
    fun startSollezoMergesProperties() {
        val koin = StandAloneContext.getKoin()
        val app = RuntimeEnvironment.getApplication() as Application
        // Values set for this app when the tests start it with team 28.
        assertEquals(28, koin.getProperty<Int>("TEAM_ID"))
        assertEquals(app.getString(R.string.app_name_santos), koin.getProperty<String>("TEAM_NAME"))
        assertEquals(15, koin.getProperty<Int>("LNBP_TEAM_ID"))
        assertEquals(BarcodeFormat.QR_CODE, koin.getProperty<BarcodeFormat>("BARCODE_TYPE"))
        assertEquals("52", koin.getProperty<String>("DEFUALT_PHONE_COUNTRY_CODE"))
        assertEquals(true, koin.getProperty<Boolean>("ALLOW_LINK_MEMBERSHIP"))
        assertEquals(false, koin.getProperty<Boolean>("DEVELOPMENT"))

        // A later module wins, the fixed keys overwrite module values, and no team means no TEAM_ID.
        StandAloneContext.stopKoin()
        // Restarted with a team name but no team id, and two modules that both set `STORE_ID`.
        app.startSollezo(teamName = "Equipo", sollezoModules = listOf(
            BMModule(module { }, mapOf("STORE_ID" to "a", "TEAM_NAME" to "Módulo", "BARCODE_TYPE" to "x")),
            BMModule(module { }, mapOf("STORE_ID" to "b"))
        ))
        val restarted = StandAloneContext.getKoin()
        // Both modules set `STORE_ID`; the later one's "b" replaces "a".
        assertEquals("b", restarted.getProperty<String>("STORE_ID"))
        // The `teamName` argument "Equipo" replaces the module's "Módulo".
        assertEquals("Equipo", restarted.getProperty<String>("TEAM_NAME"))
        // The module's "x" for `BARCODE_TYPE` is replaced by QR_CODE.
        assertEquals(BarcodeFormat.QR_CODE, restarted.getProperty<BarcodeFormat>("BARCODE_TYPE"))
        // With no team id, the property is absent and the default null is returned.
        assertNull(restarted.getProperty<Int?>("TEAM_ID", null))
    }

    /** Opens the country picker and picks the option that ends with [code]. */
    private fun pickCountry(activity: androidx.fragment.app.FragmentActivity, code: String) {
        activity.findViewById<View>(R.id.tvCountryCode).performClick()
        waitUntil { activity.find<BMOptionDialogFragment>() != null }
        val options = activity.find<BMOptionDialogFragment>()!!.requireView().findViewById<RecyclerView>(R.id.rvOptions)
        (0 until count(options)).map { options.row(it) }.first { it.text(R.id.tvOption)!!.endsWith(code) }.performClick()
        // Picking a row closes the dialog; waiting for that keeps the check below from reading the
        // old code.
        waitUntil { activity.find<BMOptionDialogFragment>() == null }
        assertTrue(activity.text(R.id.tvCountryCode)!!.endsWith(code))
    }
}
