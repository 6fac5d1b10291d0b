/*
 * Shows the device's photos as a swipeable, zoomable full-screen pager and a details dialog for
 * the current photo. MyViewPager gets its pages from PhotoPagerAdapter, which builds one PhotoView
 * per media store image through MediaImageHelper. Each page selection updates the shared
 * `position`, the action bar subtitle and, when a network transport is present, starts an
 * AddressLookupTask with a CallbackDispatcher wrapping this fragment. showDetails reads the EXIF
 * data at `position` and shows it in an AlertFragment. onViewCreated must run before onResume or
 * onPause, since both use the lateinit pager.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery

import android.content.ContentUris
import android.content.Context
import android.graphics.PointF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import app.logging.CallerPosition
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.github.chrisbanes.photoview.PhotoView
import com.dalvirio.surya.android.simplecamera.R
import com.dalvirio.surya.android.simplecamera.util.gui.MyViewPager

import app.base.BaseActivity

import java.io.File
import java.io.IOException
import java.util.Locale

import app.factory.OtherResultFactory

import app.ui.AddressLookupTask
import app.ui.MediaImageHelper
import app.ui.ProgressDialogFragment
import app.callbacks.CallbackDispatcher
import app.billing.AlertFragment
import app.billing.DebugLog
import compat.AddressResolver
import android.media.ExifInterface
import app.map.ShowMapListener
import app.logging.ErrorLogger

/**
 * Registered as the pager's page change listener so it can follow swipes; onPageSelected is the
 * only callback that does work.
 */
class GalleryDetailFragment : Fragment(), ViewPager.OnPageChangeListener {
    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var pager: MyViewPager
    /**
     * The fragment's own helper, separate from the adapter's; it serves counting, the content
     * resolver and path lookups in showDetails.
     */
    lateinit var helper: MediaImageHelper
    /**
     * Index of the shown photo in media store order; it is saved and restored under the key
     * "position".
     */
    @JvmField
    var position: Int = 0
    /**
     * Replaced by a new CallbackDispatcher each time a lookup starts, so it holds only the latest
     * one.
     */
    var task: AddressLookupTask.AddressCallback? = null

    /**
     * Pages are built lazily by the pager; each page is a PhotoView that also serves as its own
     * key object.
     */
    inner class PhotoPagerAdapter : PagerAdapter() {
        /**
         * Built when the adapter is constructed, so the fragment must be attached at that point or
         * requireActivity throws.
         */
        val helper: MediaImageHelper = MediaImageHelper(requireActivity())


        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The check is on the exact class, so only a plain PhotoView has its drawable cleared
            // before removal.
            if (`object`.javaClass == PhotoView::class.java) {
                (`object` as PhotoView).setImageDrawable(null)
            }
            // The cast relies on the object being the view that instantiateItem returned.
            container.removeView(`object` as View)
            System.gc()
        }

        override fun getCount(): Int {
            // Asks the helper on every call, so the page count follows the media store at the time
            // the pager asks.
            return this.helper.countImages()
        }

        /** One zoomable page per photo, in the order of the media store query. */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photoView = PhotoView(container.context)
            photoView.setImageURI(this.helper.getImageUri(position))
            photoView.setOnDoubleTapListener(PhotoViewDoubleTapListener(this, photoView))
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return photoView
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Matches instantiateItem, which returns the view itself as the page key.
            return view === `object`
        }
    }

    /**
     * Inner class so that onPostExecute can call the enclosing fragment's showDetails with the
     * resolved address.
     */
    inner class LocationLoadTask constructor(
        activity: BaseActivity?,
        location: PointF?,
        latlng: Array<String?>?
    ) : AsyncTask<Void, Void, String?>() {
        /**
         * Set in onPreExecute and dismissed in onPostExecute; AsyncTask runs those two on the main
         * thread around doInBackground.
         */
        var task: ProgressDialogFragment? = null
        var latlng: Array<String?>? = null
        var location: PointF? = null
        var activity: BaseActivity? = null

        init {
            this.activity = activity
            this.location = location
            this.latlng = latlng
        }

        override fun onPreExecute() {
            super.onPreExecute()
            val progressDialog = ProgressDialogFragment()
            val args = Bundle()
            // A null message and cancelable set to false give a title-only dialog the user cannot
            // dismiss while the lookup runs.
            args.putString("title", "Processing...")
            args.putString("message", null)
            args.putBoolean("cancelable", false)
            progressDialog.arguments = args
            task = progressDialog

            // Needs a non-null activity; commit is asynchronous, so the dialog may show only after
            // this method returns.
            val manager = activity!!.supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.add(progressDialog, ProgressDialogFragment.TAG)
            transaction.commit()
        }

        override fun doInBackground(vararg unused: Void?): String? {
            val sLatitude = latlng!![0].toString()
            val sLongitude = latlng!![1].toString()
            val latitude = sLatitude.toDouble().toFloat()
            val longitude = sLongitude.toDouble().toFloat()
            val point = PointF(latitude, longitude)
            // The result may be null; showDetails then falls back to coordinates.
            return AddressResolver.getAddress(activity, point.x, point.y, true)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Dismisses with state loss allowed, so this still works if the activity has already
            // saved its state.
            if (task!!.dialog != null) {
                task!!.dismissAllowingStateLoss()
            }
            // Passes the constructor's location, not the parsed point; a null location leads
            // showDetails to a one-button dialog.
            showDetails(location, result)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Keeps `position` current before the subtitle and the address lookup read it.
     */
    override fun onPageSelected(position: Int) {
        this.position = position
        updateSubtitle(position, this.helper.countImages())
        startLoadingIfConnected()
    }

    /**
     * Builds a label/value text for the photo at `position` and shows it in a dialog. The address
     * is preferred over raw coordinates, and a non-null location adds a map button.
     */
    fun showDetails(location: PointF?, address: String?) {
        var body: String? = null
        // The query has no projection, selection or sort order, so row `position` must match the
        // adapter's order for the right photo to be described.
        val cursor = this.helper.resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            null, null, null, null
        )
        if (cursor != null) {
            cursor.moveToPosition(this.position)
            val columnIndex = cursor.getColumnIndexOrThrow("_id")
            val id = cursor.getLong(columnIndex)
            // The cursor is closed as soon as the id is read; everything after this point works
            // from the file path.
            cursor.close()
            val mediaUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id
            )
            // A photo without a path reads as a missing file, like an unreadable one.
            val path = this.helper.getPathFromUri(mediaUri) ?: ""
            // The fifteen labels are read by index below, so both arrays must keep the same order.
            var labels = arrayOf<String?>("タイトル: ", "時刻: ", "場所: ", "幅: ", "高さ: ", "ファイルサイズ: ", "メーカー: ", "モデル: ", "フラッシュ: ", "レンズ焦点距離: ", "ホワイトバランス: ",
                "絞り: ", "露出時間: ", "ISO: ", "パス: ")
            val en_labels = arrayOf<String?>("Title: ", "Time: ", "Location: ", "Width: ", "Height: ", "File size: ", "Maker: ", "Model: ", "Flash: ", "Focal length: "
                , "White balance: ", "Aperture: ", "Exposure time: ", "ISO: ", "Path: ")
            val lang = Locale.getDefault()
            // Locale equality is exact: only ja_JP picks Japanese, while a plain "ja" locale falls
            // back to English.
            if (lang != Locale.JAPAN) {
                labels = en_labels
            }

            val builder = StringBuilder()
            try {
                // An unreadable path throws IOException here, which leaves body null; the dialog
                // is still shown afterwards.
                val attr = ExifInterface(path)
                // Title
                var title = File(path).name
                // Cuts at the first dot, so "a.b.jpg" gives the title "a".
                val pos = title.indexOf(".")
                if (pos != -1) title = title.substring(0, pos)
                builder.append(labels[0]).append(title).append("\n\n")
                // Time
                val time = attr.getAttribute("DateTimeDigitized")
                if (!TextUtils.isEmpty(time)) {
                    builder.append(labels[1]).append(time).append("\n\n")
                }
                // Location
                if (address != null) {
                    builder.append(labels[2]).append(address).append("\n\n")
                } else if (location != null) {
                    builder.append(labels[2])
                        .append(location.x).append(", ").append(location.y).append("\n\n")
                }
                // Width
                val width = attr.getAttributeInt("ImageWidth", -1)
                // -1 marks a missing tag, so absent dimensions are left out rather than printed.
                if (width != -1) builder.append(labels[3]).append(width).append("\n\n")
                // Height
                val height = attr.getAttributeInt("ImageLength", -1)
                if (height != -1) builder.append(labels[4]).append(height).append("\n\n")
                // FileSize
                val size = File(path).length()
                // File.length returns 0 for a missing file, which is formatted as a zero size.
                builder.append(labels[5]).append(Formatter.formatFileSize(this.helper.activity.applicationContext, size)).append("\n\n")
                // Maker
                val maker = attr.getAttribute("Make")
                if (!TextUtils.isEmpty(maker)) builder.append(labels[6]).append(maker).append("\n\n")
                // Model
                val model = attr.getAttribute("Model")
                if (!TextUtils.isEmpty(model)) builder.append(labels[7]).append(model).append("\n\n")
                // Flash
                val flash = attr.getAttributeInt("Flash", -1)
                // Only the flash values 0 and 1 are shown; any other value leaves out the flash
                // line.
                if (flash == 0) {
                    var flash_off = "FLASH OFF"
                    if(lang == Locale.JAPAN) flash_off = "フラッシュOFF"
                    builder.append(labels[8]).append(flash_off).append("\n\n")
                } else if (flash == 1) {
                    var flash_on = "FLASH ON"
                    if(lang == Locale.JAPAN) flash_on = "フラッシュON"
                    builder.append(labels[8]).append(flash_on).append("\n\n")
                }
                // FocalLength
                val focal_length = attr.getAttributeDouble("FocalLength", -1.0)
                if (focal_length != -1.0) builder.append(labels[9]).append(focal_length).append(" mm\n\n")
                // WhiteBalance
                val wb = attr.getAttributeInt("WhiteBalance", -1)
                // As with the flash, white balance values other than 0 and 1 produce no line.
                if (wb == 0) {
                    var white_balance = "AUTO"
                    if(lang == Locale.JAPAN) white_balance = "オート"
                    builder.append(labels[10]).append(white_balance).append("\n\n")
                } else if (wb == 1) {
                    var white_balance = "MANUAL"
                    if(lang == Locale.JAPAN) white_balance = "マニュアル"
                    builder.append(labels[10]).append(white_balance).append("\n\n")
                }
                // FNumber
                val aperture = attr.getAttributeDouble("FNumber", -1.0)
                // For example, an FNumber of 2.8 is shown as "f/2.8".
                if (aperture != -1.0) builder.append(labels[11]).append("f/").append(aperture).append("\n\n")
                // ExposureTime
                val exposure = attr.getAttributeDouble("ExposureTime", -1.0)
                if (exposure != -1.0) {
                    // Shows the exposure as "1/N" with N = whole part of 1/exposure. Example:
                    // 0.004 s gives 1000 / 0.004 = 250000, then 250000 / 1000 = 250, so "1/250".
                    // One second or more is shown in seconds.
                    val numerator = (1000 / exposure).toInt()
                    val divider = numerator / 1000
                    // A 2.0 s exposure is shown as "2.0 s"; below one second the "1/N" form is
                    // used.
                    val exposureTime = if (exposure >= 1.0) "$exposure s" else "1/$divider"
                    builder.append(labels[12]).append(exposureTime).append("\n\n")
                }
                // ISO
                val iso = attr.getAttributeInt("ISOSpeed", -1)
                if (iso != -1) builder.append(labels[13]).append(iso).append("\n\n")
                // PATH
                builder.append(labels[14]).append(path).append("\n\n")
                // Build text.
                body = builder.toString()
            } catch (e: IOException) {
                // Logs the failure with the frame at stack index 3 as the caller position; body
                // stays null.
                ErrorLogger.log(CallerPosition.format(Thread.currentThread().stackTrace[3], StringBuilder(), ':', ':'), ' ', e.localizedMessage!!, DebugLog.tag)
            }
        }

        var title = "Details"
        if(Locale.getDefault() == Locale.JAPAN) title = "詳細情報"
        val fragment: AlertFragment
        // Without a location there is nothing to map, so only a single button is offered.
        if (location == null) {
            fragment = AlertFragment.newInstance(
                AlertFragment.ButtonType.OneButton,
                title,
                body, null, null, null, true
            )
            fragment.show(childFragmentManager)
            return
        }
        fragment = AlertFragment.newInstance(
            AlertFragment.ButtonType.TwoButtons,
            title,
            body, getString(android.R.string.ok), getString(R.string.show_map), null, true
        )
        // The listener gets the fragment and the location so the map button can use them.
        fragment.listener = ShowMapListener(this@GalleryDetailFragment, location)
        fragment.show(childFragmentManager)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement GalleryHost, and its listener must also be an
        // OtherResultFactory or the cast throws ClassCastException.
        if (context is GalleryHost) {
            context.getGalleryListener() as OtherResultFactory
            return
        }
        throw ClassCastException(context.javaClass.getSimpleName() + " must implements "
                + GalleryHost::class.java.getSimpleName())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Lets onOptionsItemSelected receive the home button.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_gallery_detail, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the whole hosting activity instead of popping the fragment.
        if (item.itemId == android.R.id.home) {
            val activity = activity
            if (activity != null) {
                activity.finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Mirrors onResume, so the fragment is among the pager's listeners only while it is resumed.
        pager.removeOnPageChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val pager = this.pager
        pager.addOnPageChangeListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated so a recreated fragment reopens on the same photo.
        outState.putInt("position", this.position)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            this.position = savedInstanceState.getInt("position")
        } else {
            // Without a saved state the fragment needs arguments; missing arguments throw, while a
            // missing key gives 0.
            this.position = arguments!!.getInt("position")
        }
        this.helper = MediaImageHelper(requireActivity())
        val v = requireView()
        val images = this.helper.countImages()
        this.updateSubtitle(this.position, images)
        pager = v.findViewById<MyViewPager>(R.id.viewPager)!!
        pager.adapter = PhotoPagerAdapter()
        // The fragment joins the pager's listeners only in onResume, so this initial selection
        // does not reach onPageSelected; the lookup is started explicitly on the next line.
        pager.setCurrentItem(this.position)
        startLoadingIfConnected()
    }

    fun updateSubtitle(position: Int, total: Int) {
        // Returns quietly when the fragment is detached.
        if (activity == null) return
        val activity = activity as BaseActivity?
        val bar = activity!!.supportActionBar
        // For example, position 0 of 12 photos shows "1 / 12".
        bar?.setSubtitle("${position + 1} / ${total}")
    }

    /**
     * Starts an address lookup for the current photo only when the active network has a usable
     * transport.
     */
    fun startLoadingIfConnected() {
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork
        var hasNetwork = false
        if (network != null) {
            val info = manager.getNetworkCapabilities(network)
            if (info != null) {
                // Only Wi-Fi, cellular, Ethernet or Bluetooth count; a network with none of these
                // is treated as offline.
                hasNetwork = info.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || info.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || info.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || info.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            }
        }
        if (!hasNetwork) {
            return
        }
        task = null
        task = CallbackDispatcher(this)
        // The lookup gets the current position and the fragment's helper, and reports through the
        // new dispatcher.
        AddressLookupTask(activity, helper, position, task).execute()
    }

    interface GalleryListener

    /**
     * onAttach enforces this contract on the host activity.
     */
    interface GalleryHost {
        fun getGalleryListener(): GalleryDetailFragment.GalleryListener
    }

    companion object {
        /**
         * The simple class name, usable as a fragment tag.
         */
        val TAG: String = GalleryDetailFragment::class.java.simpleName
    }
}
