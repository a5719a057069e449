/*
 * Lets the user take a camera photo or pick a gallery image, lay sticker image views over it, undo
 * the newest sticker, show info popups for stickers that have a link, and share the combined
 * layout as a JPEG. A camera or gallery click stores its launcher in pendingAction, and
 * checkForPermissions runs it at once or leaves it to onRequestPermissionsResult. The image comes
 * back through onActivityResult, which loads it into ivSelfie with Glide and switches the screen
 * to editing. stickersMap and stickerPopUpWindows share the same ImageView keys, so undo,
 * showStickerInfo and dismissStickerInfo stay in step. The view model supplies the sticker list
 * and the shop info state through observed LiveData.
 */
package com.sollezo.teams.ui.stickers

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.drawToBitmap
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager
import com.sollezo.core.extensions.argument
import com.sollezo.core.extensions.dpToPx
import com.sollezo.core.extensions.nonNullObserve
import com.sollezo.core.extensions.withArguments
import com.sollezo.teams.R
import com.sollezo.teams.models.TeamSticker
import com.sollezo.teams.viewmodels.ShopInfoState
import com.sollezo.teams.viewmodels.StickersViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_stickers.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A Fragment that adds/removes stickers on a
 * selfie image.
 */
class StickersFragment : Fragment() {

    private val stickersViewModel: StickersViewModel by viewModel()
    /**
     * Both values are read back under the keys that newInstance writes, so the companion keys and
     * these delegates must stay paired.
     */
    private val title: String by argument(ARG_TITLE)
    private val showBackButton: Boolean by argument(ARG_SHOW_BACK_BUTTON)

    /**
     * Starts from the core accent colour resource and replaces it with the theme attribute when it
     * resolves; any exception keeps the fallback. Being lazy, it needs an attached context on
     * first use.
     */
    private val accentColor by lazy {
        val typedArray = context!!
                .theme
                .obtainStyledAttributes(com.sollezo.core.R.styleable.SollezoCoreStyleAttributes)
        var accentColor = ContextCompat.getColor(context!!, com.sollezo.core.R.color.bm_colorAccent)
        try {
            accentColor = typedArray.getColor(com.sollezo.core.R.styleable.SollezoCoreStyleAttributes_bm_accent_color, accentColor)
        } catch (e: Exception) {
        }
        // The TypedArray is recycled only after the colour has been read from it.
        typedArray.recycle()
        accentColor
    }

    /**
     * mutableMapOf keeps insertion order, which is what lets undo take keys.last() as the most
     * recently added sticker.
     */
    internal val stickersMap = mutableMapOf<ImageView, TeamSticker>()
    /**
     * Keyed by the same ImageViews as stickersMap, so removing a sticker can also dismiss its
     * popup.
     */
    private val stickerPopUpWindows = mutableMapOf<ImageView, PopupWindow>()

    /**
     * Set by openCameraAction before the camera starts and read by processCapturedPhoto once the
     * result arrives.
     */
    private var capturedPhotoUri: String? = null

    /**
     * Holds the action of the latest camera or gallery click. It is not cleared after running, so
     * a later permission grant reruns the last choice.
     */
    private var pendingAction: (() -> Unit)? = null

    private val filterAdapter by lazy {
        FilterAdapter { sticker -> addSticker(sticker) }
    }

    /**
     * Inserts an empty MediaStore image entry to get a content URI that the camera app writes
     * into, then launches the capture only if some activity can handle it.
     */
    private val openCameraAction: () -> Unit = {

        val values = ContentValues(1)
        values.put(
                MediaStore.Images.Media.MIME_TYPE,
                "image/jpg")
        val fileUri: Uri? = context?.contentResolver?.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            // Ensure that there's a camera activity to handle the intent
            resolveActivity(context!!.packageManager)?.also {
                // Holds the content URI as a string; processCapturedPhoto resolves it to a file
                // path later.
                capturedPhotoUri = fileUri.toString()
                // With EXTRA_OUTPUT the camera writes the full image to the URI instead of
                // returning it in the result intent.
                putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                // Grants the camera app read and write access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                startActivityForResult(this, TAKE_PHOTO_REQUEST)
            }
        }
    }

    /**
     * An ACTION_PICK for any image type; the chosen image URI returns as data.data in
     * onActivityResult.
     */
    private val openGalleryAction = {
        val selectPictureIntent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
        startActivityForResult(selectPictureIntent, GALLERY_REQUEST)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stickers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The back icon is tinted with the theme accent colour, and the click is forwarded to the
        // activity.
        if (showBackButton) {
            requireView().toolbar.navigationIcon = ContextCompat.getDrawable(context!!, R.drawable.ic_back)?.apply {
                DrawableCompat.setTint(this, accentColor)
            }
            requireView().toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        } else {
            requireView().toolbar.navigationIcon = null
        }

        requireView().tvTitle.text = title

        requireView().rvFilters.adapter = filterAdapter

        // The camera needs only write access, while the gallery asks for both read and write.
        requireView().ivCamera.setOnClickListener {
            pendingAction = openCameraAction
            checkForPermissions(listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

        requireView().ivGallery.setOnClickListener {
            pendingAction = openGalleryAction
            checkForPermissions(listOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

        requireView().fabStoreInfo.setOnClickListener {
            stickersViewModel.toggleShopInfo()
        }

        // Removes the most recently added sticker view from the layout and dismisses its popup, if
        // any. addSticker shows this button, and it hides again once no stickers remain.
        requireView().fabUndo.setOnClickListener {
            val sticker = stickersMap.keys.last()
            stickersMap.remove(sticker)
            requireView().selfieLayout.removeView(sticker)

            stickerPopUpWindows.remove(sticker)?.dismiss()

            if (stickersMap.isEmpty()) {
                requireView().fabUndo.visibility = View.GONE
            }
        }

        // Observing with viewLifecycleOwner detaches these observers when the view is destroyed.
        stickersViewModel.stickers.nonNullObserve(viewLifecycleOwner) {
            filterAdapter.setStickers(it)
        }

        // ENABLED tints the button with the primary colour and opens popups; DISABLED greys it and
        // closes them; any other state changes nothing.
        stickersViewModel.shopInfoState.nonNullObserve(viewLifecycleOwner) {
            when (it) {
                ShopInfoState.ENABLED -> {
                    requireView().fabStoreInfo.setColorFilter(ContextCompat.getColor(context!!, R.color.bm_colorPrimary))
                    showStickerInfo()
                }
                ShopInfoState.DISABLED -> {
                    requireView().fabStoreInfo.setColorFilter(ContextCompat.getColor(context!!, R.color.bm_disabled))
                    dismissStickerInfo()
                }
                else -> {
                }
            }
        }

        // Called after the observers are registered, so the loaded stickers reach the adapter.
        stickersViewModel.getTeamStickers()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // The stored action runs only if every requested permission was granted. An empty
                // result array, as when the request is interrupted, runs nothing.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) pendingAction?.invoke()
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Only successful results are handled. After either image loads, the picker is hidden, the
     * shop info button appears and a Share item is added to the toolbar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {

                // The camera result carries no image, so the photo is found again through the
                // stored URI.
                TAKE_PHOTO_REQUEST -> processCapturedPhoto()

                GALLERY_REQUEST -> {
                    val selectedImage: Uri? = data?.data
                    Glide.with(this)
                            .load(selectedImage)
                            .apply(RequestOptions().centerCrop())
                            .into(requireView().ivSelfie)
                }
            }

            requireView().pickerLayout.visibility = View.GONE
            requireView().fabStoreInfo.visibility = View.VISIBLE

            // The Share item uses id 0 and always shows as an action; returning false leaves the
            // click unconsumed.
            requireView().toolbar.menu.add(Menu.NONE, 0, Menu.NONE, "Share").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                icon = ContextCompat.getDrawable(context!!, R.drawable.ic_share)?.apply {
                    DrawableCompat.setTint(this, accentColor)
                }
                setOnMenuItemClickListener {
                    shareImage()
                    return@setOnMenuItemClickListener false
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Requests only the permissions still missing. For the gallery with read granted but write
     * not, only write is requested; if none are missing, the pending action runs immediately.
     */
    private fun checkForPermissions(permissions: List<String>) {
        val notGrantedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(context!!, it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGrantedPermissions.isNotEmpty()) {
            requestPermissions(notGrantedPermissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        } else {
            pendingAction?.invoke()
        }
    }

    /**
     * Loads the captured photo into the selfie view
     */
    @Suppress("UseExpressionBody")
    private fun processCapturedPhoto() {
        // Queries the DATA column of the stored content URI to get the photo's file path, then
        // loads that file.
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context?.contentResolver?.query(Uri.parse(capturedPhotoUri), proj, null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            val filePath = cursor.getString(0)
            cursor.close()

            Glide.with(this)
                    .load(Uri.fromFile(File(filePath)))
                    .apply(RequestOptions().centerCrop())
                    .into(requireView().ivSelfie)
        }
    }

    /**
     * Adds the given sticker to a selfie
     * @param sticker The sticker that will be added
     */
    internal fun addSticker(sticker: TeamSticker) {
        // The sticker is 150dp wide with its height following the image, since adjustViewBounds
        // keeps the aspect ratio. A generated id gives the view a unique identity inside the
        // ConstraintLayout, and touches go to a MultiTouchListener.
        val imageView = ImageView(context).apply {
            layoutParams = ConstraintLayout.LayoutParams(dpToPx(150f), ViewGroup.LayoutParams.WRAP_CONTENT)
            id = ViewCompat.generateViewId()
            adjustViewBounds = true
            Glide.with(this@apply)
                    .load(sticker.image)
                    .into(this@apply)

            setOnTouchListener(MultiTouchListener())
        }

        // Adding the view to selfieLayout is what puts the sticker into the bitmap that shareImage
        // draws.
        requireView().selfieLayout.addView(imageView)

        stickersMap[imageView] = sticker
        requireView().fabUndo.visibility = View.VISIBLE
    }

    /**
     * Builds a popup only for stickers whose link is non-null: 120dp wide, transparent background,
     * a StickerInfoView as content, shown below the sticker and centred horizontally.
     */
    private fun showStickerInfo() {
        stickersMap
                .filter { it.value.link != null }
                .forEach { (imageView, sticker) ->
                    stickerPopUpWindows[imageView] = PopupWindow(context).apply {
                        setBackgroundDrawable(ContextCompat.getDrawable(context!!, android.R.color.transparent))
                        width = imageView.dpToPx(120f)
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        contentView = StickerInfoView(context!!, sticker)

                        // Animates the layout change in stickersContainer as the popup appears.
                        TransitionManager.beginDelayedTransition(requireView().stickersContainer)
                        showAsDropDown(imageView, 0, 0, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    }
                }
    }

    /**
     * Clearing after dismissing leaves no stale popups for undo or the next showStickerInfo to
     * find.
     */
    private fun dismissStickerInfo() {
        stickerPopUpWindows.forEach {
            it.value.dismiss()
        }
        stickerPopUpWindows.clear()
    }

    private fun shareImage() {
        // The bitmap is drawn here on the main thread; the file work runs on the io scheduler, and
        // the share chooser is started back on the main thread.
        val bitmap = requireView().selfieLayout.drawToBitmap()
        Single.create<Uri> {
            val directory = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The timestamp runs from year to seconds, joined by underscores; createTempFile also
            // adds its own random part, so two shares in the same second still get separate files.
            val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
            // Uses the app-specific pictures directory; if that is null, createTempFile falls back
            // to the default temporary directory.
            val file = File.createTempFile(
                    "Sticker_$timeStamp",
                    ".jpg",
                    directory)

            try {
                FileOutputStream(file).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                    outputStream.flush()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
                it.onError(e)
            }
            // A content URI of the app's file provider, which the receiving app can read.
            it.onSuccess(FileProvider.getUriForFile(context!!, "${context!!.packageName}.fileprovider", file))
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uri ->
                    val shareIntent = Intent()
                    shareIntent.type = "image/*"
                    shareIntent.action = Intent.ACTION_SEND
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(Intent.createChooser(shareIntent, ""))
                }, { it.printStackTrace() })
    }

    companion object {
        /**
         * Request codes tell apart the permission, camera and gallery callbacks.
         */
        private const val PERMISSION_REQUEST_CODE = 1001

        private const val TAKE_PHOTO_REQUEST = 1010
        private const val GALLERY_REQUEST = 1011

        private const val ARG_TITLE = "TITLE"
        private const val ARG_SHOW_BACK_BUTTON = "_SHOW_BACK_BUTTON"

        /**
         * Creates a new instance of [StickersFragment]
         *
         * @param title at the top of the screen
         *
         * @return a new instance of [StickersFragment]
         */
        @JvmStatic
        fun newInstance(title: String = "", showBackButton: Boolean = false) = StickersFragment().withArguments(
                ARG_TITLE to title,
                ARG_SHOW_BACK_BUTTON to showBackButton
        )
    }
}
