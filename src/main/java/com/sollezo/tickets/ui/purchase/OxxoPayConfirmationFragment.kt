/*
 * Shows an Oxxo Pay payment slip built from a PurchaseResponse passed in the fragment arguments,
 * and lets the user save that slip as a JPEG in the public Pictures/Sollezo folder. newInstance
 * stores the response, and onViewCreated fills the amount, reference and expiration views. It then
 * sets the activity-scoped PurchaseViewModel's button so that it saves the slip. On API 23 and up,
 * the button first checks the storage permission, and onRequestPermissionsResult saves once the
 * permission is granted. saveScreenshot shows a loader through the shared dialog view model,
 * writes the image on the io scheduler, and reports success or failure on the main thread.
 */
package com.sollezo.tickets.ui.purchase

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.withArguments
import com.sollezo.core.ui.dialogs.DialogButton
import com.sollezo.core.ui.dialogs.DialogSettings
import com.sollezo.core.ui.dialogs.DialogType
import com.sollezo.core.viewmodels.SollezoDialogViewModel
import com.sollezo.tickets.R
import com.sollezo.tickets.models.PurchaseResponse
import com.sollezo.tickets.models.PurchaseUIController
import com.sollezo.tickets.viewmodels.PurchaseViewModel
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.viewModelByClass
import org.koin.core.parameter.emptyParameterDefinition

/**
 * Oxxo Pay confirmation fragment.
 */
class OxxoPayConfirmationFragment : Fragment() {

    /**
     * Read under ARG_OXXO_PAY_CHARGE, the key that newInstance fills.
     */
    private val purchaseResponse: PurchaseResponse by argument(ARG_OXXO_PAY_CHARGE)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_oxxo_pay_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses two decimals after a dollar sign, so 150.5 shows as "$150.50"; the decimal
        // separator follows the default locale.
        requireView().findViewById<TextView>(R.id.tvAmount).text =
              String.format("$%.2f", purchaseResponse.amount)
        // A missing payment or reference shows as empty text.
        requireView().findViewById<TextView>(R.id.tvReference).text =
              purchaseResponse.payment?.reference ?: ""
        // expires_at is taken as seconds since the epoch and multiplied by 1000 for Date's
        // milliseconds. When it is null, tvExpiration keeps its layout text.
        purchaseResponse.payment?.expires_at?.let {
            requireView().findViewById<TextView>(R.id.tvExpiration).text =
                SimpleDateFormat("'Expira el' dd 'de' MMM yyyy',' HH:mm 'hrs'",
                                 Locale.getDefault()).format(Date(it * 1000))
        }
        // Sets the button of the host's shared purchase UI, so the label becomes "save" and a tap
        // runs the action below.
        purchaseViewModel.uiController.value = PurchaseUIController(
            buttonText = getString(R.string.save),
            buttonAction = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From Android M, write access must be granted at runtime; below M the
                    // install-time grant is enough. context!! throws if the fragment is detached.
                    if (ContextCompat.checkSelfPermission(context!!,
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                        saveScreenshot()
                    } else {
                        // The fragment's own requestPermissions sends the result back to
                        // onRequestPermissionsResult with this request code.
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                           REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION)
                    }
                } else {
                    saveScreenshot()
                }
            },
            buttonEnabled = true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Only one permission is requested, so only the first result is checked. A denial or an
        // empty result (an interrupted request) does nothing.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION &&
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveScreenshot()
        }
    }

    private fun saveScreenshot() {
        // A non-cancellable loader stays up until the save completes (onSuccess) or fails (onError).
        bmDialogViewModel.show(getString(R.string.saving_image), cancelable = false,
                               showProgress = true)
        Completable.fromAction {
            // If the ScrollView is not found, no file is written, yet the success path still runs.
            requireView().findViewById<ScrollView>(R.id.oxxoScrollView)?.let {
                Log.d(TAG, "Saving oxxopay image...")
                // The bitmap is sized to the ScrollView's only child, so it covers the full
                // content and not just the visible part. ARGB_8888 uses 4 bytes per pixel, so
                // 1080×3000 takes about 13 MB.
                val bitmap = Bitmap.createBitmap(it.getChildAt(0).width,
                                                 it.getChildAt(0).height,
                                                 Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Paints the background first, or fills with white when there is none, so the
                // JPEG, which has no alpha, gets an opaque backdrop.
                it.background?.draw(canvas) ?: canvas.drawColor(Color.WHITE)
                it.draw(canvas)
                val directory = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Sollezo")
                // The result is ignored; an existing directory is fine.
                directory.mkdirs()
                // The name carries a timestamp to the second, so two saves in the same second
                // share one name and the second overwrites the first.
                val file = File(directory, SimpleDateFormat("'Oxxo_pago_'yyyyMMdd_HHmmss",
                                                            Locale.getDefault()).format(
                    Date()) + ".jpg")
                val out = FileOutputStream(file)
                // Quality 80 on the 0–100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            bmDialogViewModel.onSuccess()
            // The alert's positive button goes back through the host activity. activity!! throws
            // if the fragment has been detached by then.
            bmDialogViewModel.showAlert(activity!!, DialogSettings(
                type = DialogType.ALERT,
                message = "La imagen se ha guardado con exito",
                cancelable = true,
                positiveButton = DialogButton { activity?.onBackPressed() }
            ))
        }, { bmDialogViewModel.onError(it.localizedMessage) })
    }

    companion object {
        private val TAG = OxxoPayConfirmationFragment::class.java.simpleName
        private const val ARG_OXXO_PAY_CHARGE = "OXXO_PAY_CHARGE"
        /**
         * Matched in onRequestPermissionsResult to recognise this fragment's request.
         */
        private const val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 4321

        /**
         * newInstance
         *
         * @param charge Receives the charge
         *
         * @return OxxoPayConfirmationFragment
         */
        @JvmStatic
        fun newInstance(charge: PurchaseResponse): OxxoPayConfirmationFragment {
            // Pairs the charge with the key that purchaseResponse reads.
            return OxxoPayConfirmationFragment().withArguments(ARG_OXXO_PAY_CHARGE to charge)
        }
    }

    /**
     * Both view models are resolved lazily from the host activity, so their state is shared with
     * the activity's other screens. Access throws IllegalStateException while no activity is
     * attached.
     */
    private val purchaseViewModel: PurchaseViewModel by viewModelByClass(
        PurchaseViewModel::class,
        from = {
            activity ?: throw IllegalStateException(
                "Parent activity should not be null")
        },
        parameters = emptyParameterDefinition())

    private val bmDialogViewModel: SollezoDialogViewModel by viewModelByClass(
        SollezoDialogViewModel::class,
        from = {
            activity ?: throw IllegalStateException(
                "Parent activity should not be null")
        },
        parameters = emptyParameterDefinition())
}
