/*
 * Offers Facebook and phone sign-in plus a tappable terms link, and turns whichever credential
 * comes back into a signIn call on the shared AccountViewModel. Facebook results reach onSuccess
 * through callbackManager, which has to be fed from onActivityResult. Phone results come back as
 * an activity result under the private request code 99 and are read there. Both paths end in
 * login, which shows a dialog through the shared SollezoDialogViewModel and closes it on success
 * or error. An analytics event is sent before each attempt starts.
 */
package com.sollezo.core.ui.auth

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sollezo.core.R
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.extensions.withClickableSpan
import com.sollezo.core.repositories.MixpanelRepository
import com.sollezo.core.ui.auth.phone.BMPhoneLoginActivity
import com.sollezo.core.ui.document.DocumentActivity
import com.sollezo.core.viewmodels.AccountViewModel
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.android.synthetic.main.fragment_bm_login.view.*
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SollezoLoginFragment : Fragment(), FacebookCallback<LoginResult> {

    private val mixpanelRepo: MixpanelRepository by inject()

    private val bmDialogViewModel: SollezoDialogViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bm_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The theme attribute can override the bundled primary color. If it is missing or
        // unreadable, the resource color is kept, and the array is recycled in either case.
        val typedArray = context!!.theme.obtainStyledAttributes(R.styleable.SollezoCoreStyleAttributes)
        var primaryColor: Int = ContextCompat.getColor(context!!, R.color.bm_colorPrimary)
        try {
            primaryColor = typedArray.getColor(R.styleable.SollezoCoreStyleAttributes_bm_primary_color, primaryColor)
        } catch (e: Exception) {
        }
        typedArray.recycle()

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            activity?.finish()
        }
        // showBack is read from the arguments. newInstance defaults it to false, and
        // SollezoLoginActivity passes true.
        requireView().ivBack.visibility = if (showBack) View.VISIBLE else View.GONE

        val termsAndConditionsString: String = getString(R.string.bm_terms_and_conditions)
        val termsString: String = getString(R.string.sollezo_terms_agreement, termsAndConditionsString)

        // Only the terms phrase inside the agreement sentence becomes clickable and tinted with
        // primaryColor. Tapping it opens DocumentActivity with that phrase as the title and a PDF
        // address as the document.
        requireView().findViewById<TextView>(R.id.tvTerms).text =
            SpannableString(termsString)
                .withClickableSpan(termsAndConditionsString,
                                                      true,
                                                      primaryColor) {
                    startActivity(
                        Intent(context, DocumentActivity::class.java).putExtra("TITLE", termsAndConditionsString)
                            .putExtra("DOCUMENT", "https://legal.example/Terminos_y_condiciones.pdf")
                    )
                }
        // Without this movement method, the clickable span in tvTerms would not receive taps.
        requireView().tvTerms.movementMethod = LinkMovementMethod.getInstance()

        requireView().btnFacebookLogin.setOnClickListener {
            mixpanelRepo.sendEvent("Login Intended", JSONObject().put("Source", "Facebook"))
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
        }

        requireView().btnPhoneLogin.setOnClickListener {
            mixpanelRepo.sendEvent("Login Intended", JSONObject().put("Source", "Phone"))
            phoneLogin()
        }

        // Ties the Facebook login result to this fragment's onSuccess, onCancel and onError, which
        // only works once callbackManager is also fed from onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, this)
    }

    /**
     * Created when the fragment is constructed, so it already exists when onViewCreated registers
     * it, even though it is declared below that method.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private fun login(token: String, sessionType: String) {
        bmDialogViewModel.show("Signing in...", false, true)
        // sessionType is "FACEBOOK" or "ACCOUNT_KIT", depending on which path called. The dialog
        // opened just above is closed by whichever of the two callbacks signIn invokes.
        viewModel.signIn(token, sessionType, { bmDialogViewModel.onSuccess() }) { bmDialogViewModel.onError(it) }
    }

    /**
     * Scoped to the host activity, so a host such as SollezoLoginActivity sees the same
     * instance and its signed-in user.
     */
    private val viewModel: AccountViewModel by sharedViewModel()

    private val showBack: Boolean by argument<Boolean>(ARG_SHOW_BACK, false)

    @Suppress("MemberVisibilityCanBePrivate")
    private fun phoneLogin() {
        startActivityForResult(Intent(context!!, BMPhoneLoginActivity::class.java), REQUEST_CODE_PHONE_AUTHENTICATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded first so that a returning Facebook login is dispatched to the FacebookCallback
        // methods of this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_PHONE_AUTHENTICATION) {
            // The phone login screen returns an Account Kit result; any error is only logged
            val loginResult: AccountKitLoginResult? = data?.getParcelableExtra("account_kit_log_in_result")
            // On an error the code is only logged under TAG, and sign-in then depends solely on
            // whether an authorization code is also present.
            if (loginResult?.error != null) {
                val errorMessage = loginResult.error!!.errorType.message
                Log.d(TAG, errorMessage)
            }
            val token = loginResult?.authorizationCode
            // A null data Intent, a missing result or a missing authorization code all leave token
            // null, so no sign-in is attempted.
            if (token != null) {
                login(token, "ACCOUNT_KIT");
            }
        }
    }

    override fun onSuccess(result: LoginResult?) {
        // A result without an access token is ignored, and the user stays on this screen.
        if (result?.accessToken?.token != null) {
            login(result.accessToken.token, "FACEBOOK")
        }
    }

    /**
     * Cancelling the Facebook dialog does nothing, so the user can pick a login method again.
     */
    override fun onCancel() {

    }

    /**
     * The error is only printed, and no message is shown to the user.
     */
    override fun onError(error: FacebookException?) {
        error?.printStackTrace()
    }

    companion object {

        const val ARG_SHOW_BACK = "SHOW_BACK"

        /**
         * withArguments stores SHOW_BACK in the fragment arguments, where the showBack delegate
         * reads it.
         */
        fun newInstance(showBack: Boolean = false): SollezoLoginFragment = SollezoLoginFragment().withArguments(ARG_SHOW_BACK to showBack)

        private const val REQUEST_CODE_PHONE_AUTHENTICATION = 99

        private val TAG: String = SollezoLoginFragment::class.java.simpleName
    }

}
