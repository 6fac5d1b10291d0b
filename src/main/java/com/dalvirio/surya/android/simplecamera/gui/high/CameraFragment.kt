/*
 * Runs the camera preview screen. It connects the shutter, lens switch, flash, exposure, zoom,
 * aspect, gallery, settings and purchase controls to an AutoFitTextureView that it builds and
 * tears down itself. The lifecycle sets the order of work: onAttach takes the listener from the
 * host, and onViewCreated looks up the views and places the exposure bar. onResume starts the
 * background HandlerThread before openPreview, and onPause calls closeCamera before stopping that
 * thread. Aspect mode and lens facing are stored through CameraUtils and read fresh on each call.
 * Lens and aspect changes rebuild the preview with closeCamera then openPreview, which recreates
 * the texture view and resets flashMode to 0.
 */
package com.dalvirio.surya.android.simplecamera.gui.high

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.logging.CallerPosition
import androidx.fragment.app.Fragment
import anim.AnimationFactory
import app.base.BaseActivity
import app.callbacks.CallbackDispatcher
import app.camera.CameraSurfaceListener
import app.camera.TapFocusListener
import app.camera.ViewUpdateTask
import com.dalvirio.surya.android.simplecamera.R
import com.dalvirio.surya.android.simplecamera.gui.IABActivity
import com.dalvirio.surya.android.simplecamera.gui.gallery.ActivityMyGallery
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivity
import com.dalvirio.surya.android.simplecamera.util.gui.SensorOrientationTracker
import com.dalvirio.surya.android.simplecamera.widgetEx.FocusView
import app.logging.ErrorLogger
import app.prefs.AdPreferences
import app.ui.CameraUtils
import app.ui.MediaImageHelper
import app.ui.PermissionHelper
import app.billing.DebugLog
import app.billing.getActionBarHeight
import app.billing.getScreenWidth

class CameraFragment : Fragment(), View.OnClickListener {

    // Multi-Threading
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Started in onResume and quit and joined in onPause, so it is null while the fragment is
     * paused; backgroundHandler runs on this thread's looper and has the same lifetime.
     */
    var backgroundThread: HandlerThread? = null
    @JvmField
    var backgroundHandler: Handler? = null

    /**
     * Set in onAttach from the CameraHost; the gallery button also casts it to
     * ActivityCamera2.CameraListenerImpl to reach that listener's activity.
     */
    lateinit var listener: CameraListener
    lateinit var orientationListener: SensorOrientationTracker
    lateinit var thumbnails: MediaImageHelper
    val permissionHelper = PermissionHelper()

    //region > Controls
    lateinit var takePictureButton: View
    lateinit var switchCameraButton: View
    lateinit var flashButton: ImageView
    lateinit var evButton: ImageView
    lateinit var evSeekBar: SeekBar
    lateinit var galleryButton: ImageView
    lateinit var settingsButton: View
    lateinit var buttonContainer: View
    lateinit var infoText: TextView
    lateinit var flashModeText: TextView
    lateinit var exposureText: TextView
    lateinit var aspectButton: ImageView
    lateinit var cameraContainer: FrameLayout
    lateinit var iabButton: View
    //endregion

    //region > Camera
    @JvmField
    var textureView: AutoFitTextureView? = null

    lateinit var focusView: FocusView

    /**
     * Flash mode index from 0 to 3, labelled OFF, ON, AUTO and TORCH in flashModeText; the flash
     * button cycles it and openPreview resets it to 0.
     */
    var flashMode = 0
    //endregion

    //region > Zoom UI
    lateinit var zoomContainer: View
    lateinit var zoomSeekBar: SeekBar
    //endregion

    interface CameraListener

    interface CameraHost {
        val listener: CameraListener
    }

    /**
     * Throws ClassCastException when the hosting context does not implement CameraHost, because
     * listener is lateinit and is read later by the gallery button.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CameraHost) {
            listener = context.listener
        } else {
            throw ClassCastException(" must implements ${CameraHost::class.java.simpleName}")
        }
    }

    //region > Listeners
    val zoomChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Forwards every progress value, whether from the user or from code, to the preview; the
        // range is 0 to 40 as set in onViewCreated, and nothing happens while no preview exists.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            textureView?.setZoom(progress)
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {

        }

        // Hides the zoom bar 4 seconds after the finger lifts, but only when the zoom bar type
        // preference is 0; with any other value the bar stays shown.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            textureView ?: return

            if (AdPreferences.getZoomBarType(activity) == 0) {
                mainHandler.postDelayed(hideZoomRunnable, 4_000L)
            }
        }
    }

    val exposureChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // Ignores changes made in code, such as the reset in the EV button branch, so only
        // dragging sets compensation. Progress is an offset from the low end of the range: for a
        // range of -12 to 12, progress 5 gives -7.
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            textureView ?: return

            if (!fromUser) return

            textureView?.apply {
                val er = getExposureCompensationRange()

                val pc = er.lower + progress
                setExposureConpensation(pc)
            }
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {

        }

        override fun onStopTrackingTouch(p0: SeekBar?) {

        }
    }
    //endregion

    //region > View.OnClickListener
    override fun onClick(v: View) {
        // Branches on view identity, so each case compares against the exact instances assigned in
        // onViewCreated.
        when (v) {
            takePictureButton -> {
                focusAndCapture()

                // Disables the shutter so a second tap cannot start another capture meanwhile, and
                // posts ViewUpdateTask for it on the main thread one second later.
                takePictureButton.isEnabled = false
                mainHandler.postDelayed(ViewUpdateTask(takePictureButton, 0), 1000L)

                // Shows the purchase button after each capture unless remove_ads was bought;
                // onResume hides it again.
                if (!AdPreferences.isPurchased(context, "remove_ads")) {
                    iabButton.visibility = View.VISIBLE
                }
            }

            // Flips the lens facing, then checks whether the new lens has a picture size for the
            // current aspect mode. A result of -1 means it has none, so selectCamera moves to
            // another aspect and the icon is updated before the preview reopens.
            switchCameraButton -> {
                if (CameraUtils.getLensFacing(activity) == CameraCharacteristics.LENS_FACING_BACK) {
                    CameraUtils.setCameraId(activity, CameraCharacteristics.LENS_FACING_FRONT)
                } else {
                    CameraUtils.setCameraId(activity, CameraCharacteristics.LENS_FACING_BACK)
                }

                closeCamera()
                val camId = CameraUtils.getPictureSizeIndex(activity, CameraUtils.getLensFacing(activity), CameraUtils.getCameraAspectMode(activity))
                if (-1 == camId) {
                    selectCamera()
                    updateAspectIcon()
                }

                openPreview()
            }

            // Opens settings and finishes the host activity, so this camera screen is not kept
            // behind the settings screen.
            settingsButton -> {
                startActivity(Intent(activity, SettingsActivity::class.java))
                requireActivity().finish()
            }

            flashButton -> {
                // Cycles through 0, 1, 2 and 3, then wraps: TORCH (3) goes back to OFF (0).
                flashMode++
                if (flashMode > 3) flashMode = 0

                // Needs an open preview. The mode is applied to the preview first, then the icon
                // and the label are updated to match.
                textureView!!.setFlashMode(flashMode)
                updateFlashIcon(flashMode)

                when (flashMode) {
                    0 -> {
                        flashModeText.text = " OFF "
                        flashModeText.setBackgroundResource(R.drawable.corner_rounded_rect_white)
                    }

                    1 -> {
                        flashModeText.text = " ON "
                        flashModeText.setBackgroundResource(R.drawable.corner_rounded_rect_orange)
                    }

                    2 -> {
                        flashModeText.text = " AUTO "
                        flashModeText.setBackgroundResource(R.drawable.corner_rounded_rect_orange)
                    }

                    3 -> {
                        flashModeText.text = " TORCH "
                        flashModeText.setBackgroundResource(R.drawable.corner_rounded_rect_orange)
                    }

                    else -> throw IllegalStateException("unknown flash mode")
                }
                // Shows the label and fades it from full opacity to none over 400 ms after a 1
                // second delay; clearAnimation first cancels any fade still running from an
                // earlier tap.
                flashModeText.visibility = View.VISIBLE
                flashModeText.clearAnimation()
                val fadeoutanime: Animation = AnimationFactory.alpha(400L, 1F, 0F).apply { startOffset = 1_000L }
                flashModeText.startAnimation(fadeoutanime)
            }

            evButton -> {
                // Hiding the bar also resets exposure to the middle of the range. For -12 to 12,
                // pi is (12 - -12) / 2 = 12, so progress becomes 12 and compensation 0. The
                // listener skips this progress change because it is not from the user.
                if (evSeekBar.visibility == View.VISIBLE) {
                    evSeekBar.visibility = View.GONE

                    evButton.clearAnimation()
                    evButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)


                    val er = textureView!!.getExposureCompensationRange()
                    val pi = (er.upper - er.lower) / 2
                    evSeekBar.progress = pi

                    val pc = er.lower + pi
                    textureView!!.setExposureConpensation(pc)


                } else {
                    // Showing the bar tints the EV button orange and flashes the exposure label
                    // with the same delayed fade the flash label uses.
                    evSeekBar.visibility = View.VISIBLE

                    evButton.clearAnimation()
                    evButton.setColorFilter(resources.getColor(android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN)
                    exposureText.visibility = View.VISIBLE

                    if (evSeekBar.visibility == View.VISIBLE) {
                        exposureText.setText(R.string.exposure_bias)
                        exposureText.setBackgroundResource(R.drawable.corner_rounded_rect_orange)
                    } else {
                        exposureText.text = " OFF "
                        exposureText.setBackgroundResource(R.drawable.corner_rounded_rect_white)
                    }
                    exposureText.clearAnimation()
                    val fadeoutanime: Animation = AnimationFactory.alpha(400L, 1F, 0F).apply { startOffset = 1_000L }
                    exposureText.startAnimation(fadeoutanime)
                }
            }

            // Starts the gallery through the listener's activity with request code 1001, so the
            // result goes to that activity and not to this fragment; the cast throws if the
            // listener is any other CameraListener type.
            galleryButton -> {
                listener as ActivityCamera2.CameraListenerImpl
                (listener as ActivityCamera2.CameraListenerImpl).activity.startActivityForResult(
                        Intent(
                                (listener as ActivityCamera2.CameraListenerImpl).activity.applicationContext,
                                ActivityMyGallery::class.java),
                        1001)
            }

            // Moves to the next usable aspect and updates the icon, closes the camera, then
            // reopens the preview 100 ms later on the main looper.
            aspectButton -> {
                selectCamera()
                updateAspectIcon()

                closeCamera()

                val uiHandler = Handler(Looper.getMainLooper())
                uiHandler.postDelayed(Runnable {
                    openPreview()
                }, 100L)
            }

            iabButton -> startActivity(Intent(activity, IABActivity::class.java))
        }
    }
    //endregion


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_camera2, container, false)
    }

    /**
     * Must run before onResume. It creates the orientation tracker and the thumbnail helper and
     * assigns every lateinit control that later callbacks use; each lookup uses !!, so a missing
     * id fails here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        orientationListener = SensorOrientationTracker(requireActivity(), rotationCallback)
        thumbnails = MediaImageHelper(requireActivity())

        takePictureButton = view.findViewById<View>(R.id.button_takePicture)!!
        activity
        takePictureButton.setOnClickListener(this)
        takePictureButton.visibility = View.VISIBLE

        settingsButton = view.findViewById<View>(R.id.button_settings)!!
        settingsButton.setOnClickListener(this)

        galleryButton = view.findViewById<ImageView>(R.id.button_mygallery)!!
        galleryButton.setOnClickListener(this)

        switchCameraButton = view.findViewById<View>(R.id.button_switchCamera)!!
        switchCameraButton.setOnClickListener(this)

        flashButton = view.findViewById<ImageView>(R.id.button_flash)!!
        flashButton.setOnClickListener(this)

        aspectButton = view.findViewById<ImageView>(R.id.button_aspect)!!
        aspectButton.setOnClickListener(this)
        updateAspectIcon()

        zoomContainer = view.findViewById<View>(R.id.zoomContainer)!!

        zoomSeekBar = view.findViewById<SeekBar>(R.id.seekBar_zoom)!!
        // Zoom progress runs from 0 to 40 and is passed unchanged to setZoom.
        zoomSeekBar.max = 40
        zoomSeekBar.setOnSeekBarChangeListener(zoomChangeListener)

        buttonContainer = view.findViewById<View>(R.id.buttonContainer)!!
        view.findViewById<TextView>(R.id.textView_debug)
        infoText = view.findViewById<TextView>(R.id.textView_info)!!
        flashModeText = view.findViewById<TextView>(R.id.textView_flashMode)!!
        exposureText = view.findViewById<TextView>(R.id.textView_exposure)!!
        cameraContainer = view.findViewById<FrameLayout>(R.id.cameraContainer)!!
        iabButton = view.findViewById<View>(R.id.button_iab)!!
        iabButton.setOnClickListener(this)

        evButton = view.findViewById<ImageView>(R.id.button_switch_ev)!!
        evButton.setOnClickListener(this)

        evSeekBar = view.findViewById<SeekBar>(R.id.seekBar_ev)!!
        evSeekBar.setOnSeekBarChangeListener(exposureChangeListener)

        // Places the exposure bar. Width is 32 dp converted to pixels, and translationX is half
        // the screen width minus that width: at density 2.0 on a window 1080 px wide, 540 - 64 =
        // 476.
        val px = requireContext().resources.displayMetrics.density
        val width = px * 32

        val control = evSeekBar

        // Screen width of the hosting window
        val windowActivity = requireActivity()
        // API 30 and up read the window bounds from currentWindowMetrics; older versions use the
        // default display size.
        val screenWidth: Int = if (30 <= Build.VERSION.SDK_INT) {
            val metrics = windowActivity.windowManager.currentWindowMetrics
            Size(metrics.bounds.width(), metrics.bounds.height()).width
        } else {
            val point = Point()
            val windowManager = windowActivity.applicationContext.getSystemService("window") as WindowManager
            windowManager.defaultDisplay.getSize(point)
            point.x
        }
        control.translationX = screenWidth / 2F - width.toInt()

        // Focus
        focusView = view.findViewById<FocusView>(R.id.focusView)!!

        // ActionBar - Toolbar
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!.apply {
            title = ""
        }
        (requireActivity() as BaseActivity).delegate.setSupportActionBar(toolbar)

        // The lens switch is shown only when both the back and front lenses pass canUseCamera2. A
        // CameraAccessException is logged with the caller's position and ends the activity.
        try {
            val b = CameraUtils.canUseCamera2(
                    requireActivity(),
                    CameraCharacteristics.LENS_FACING_BACK
            ) && CameraUtils.canUseCamera2(
                    requireActivity(),
                    CameraCharacteristics.LENS_FACING_FRONT
            )

            if (b)
                switchCameraButton.visibility = View.VISIBLE
            else {
                switchCameraButton.visibility = View.GONE
            }

        } catch (e: CameraAccessException) {
            val localizedMessage = e.localizedMessage
            val location = CallerPosition.format(Thread.currentThread().stackTrace[3], StringBuilder(), ':', ':')
            Log.e(DebugLog.tag, "$location $localizedMessage")
            requireActivity().finish()
        }
    }

    /**
     * Creates the background thread and handler before openPreview; onPause mirrors this by
     * tearing them down only after closeCamera.
     */
    override fun onResume() {
        super.onResume()

        // Multi-Threading
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        backgroundHandler = Handler(backgroundThread!!.looper)

        openPreview()

        // Update thumbnails
        val count = thumbnails.countImages()
        if (count == 0) {
            galleryButton.clearAnimation()
            galleryButton.visibility = View.GONE

        } else {
            val thumbnail = thumbnails.getThumbnail(count - 1)
            galleryButton.setImageDrawable(thumbnail)
            galleryButton.visibility = View.VISIBLE
        }

        zoomContainer.visibility = View.GONE

        // Bottom padding by the height of the action bar
        val containerActivity = requireActivity()
        // Both containers get bottom padding equal to the theme's action bar size in pixels, or 0
        // when that attribute does not resolve.
        val containerValue = TypedValue()
        buttonContainer.setPadding(
                0,
                0,
                0,
                if (containerActivity.theme.resolveAttribute(android.R.attr.actionBarSize, containerValue, true))
                    TypedValue.complexToDimensionPixelSize(containerValue.data, containerActivity.resources.displayMetrics)
                else 0

        )
        val zoomActivity = requireActivity()
        val zoomValue = TypedValue()
        zoomContainer.setPadding(
                0,
                0,
                0,
                if (zoomActivity.theme.resolveAttribute(android.R.attr.actionBarSize, zoomValue, true))
                    TypedValue.complexToDimensionPixelSize(zoomValue.data, zoomActivity.resources.displayMetrics)
                else 0
        )

        infoText.visibility = View.GONE

        // Sensors are registered here and unregistered in onPause, so the rotation animations only
        // run while the fragment is resumed.
        orientationListener.registerSensors()

        iabButton.visibility = View.GONE
    }

    /**
     * closeCamera runs first. The thread is then stopped with quitSafely, which lets messages
     * already due finish, and join blocks until the thread ends. The two fields are cleared only
     * after join returns.
     */
    override fun onPause() {
        // Close the camera before release threads
        closeCamera()

        // Multi-Threading
        backgroundThread!!.apply {
            quitSafely()
            try {
                join()

                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                ErrorLogger.log(CallerPosition.format(Thread.currentThread().stackTrace[3], StringBuilder(), ':', ':'), ' ', "${e.localizedMessage}", DebugLog.tag)
            }
        }

        // Unregisters the tracker from its own sensor manager, pairing with registerSensors in
        // onResume.
        orientationListener.sensorManager.unregisterListener(orientationListener)

        super.onPause()
    }

    //region >>>>>>>>>>>> Operations
    fun closeCamera() {
        // Returns at once when no preview exists, so a repeated call does nothing.
        textureView ?: return

        textureView!!.setOnTouchListener(null)

        try {
            // Holds the texture view's open/close lock while the session, device and reader are
            // closed in that order and the listeners are detached. The lock is released in
            // finally, and an interruption is rethrown as RuntimeException.
            textureView!!.cameraOpenCloseLock.acquire()

            textureView!!.captureSession?.close()
            textureView!!.captureSession = null

            textureView!!.cameraDevice?.close()
            textureView!!.cameraDevice = null

            textureView!!.imageReader?.close()
            textureView!!.imageReader = null

            textureView!!.setSurfaceTextureListener(null)
            textureView!!.setCallback(null)

        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)

        } finally {
            textureView!!.cameraOpenCloseLock.release()
        }

        // The view is removed and the field set to null, so the next openPreview inserts a fresh
        // AutoFitTextureView at index 0 instead of adding it next to an old one.
        cameraContainer.removeView(textureView)
        textureView = null
    }

    /**
     * Advances the aspect mode between 1 and 2 until the current lens reports a picture size index
     * other than -1, then saves that mode. From mode 1 it tries 2 first; from mode 2 the value 3
     * wraps to 1.
     */
    fun selectCamera() {
        var aspectMode = CameraUtils.getCameraAspectMode(activity)
        var selectedId: Int

        do {
            aspectMode++
            if (aspectMode > 2) {
                aspectMode = 1
            }

            selectedId = CameraUtils.getPictureSizeIndex(activity, CameraUtils.getLensFacing(activity), aspectMode)
        } while (selectedId == -1)

        CameraUtils.setCameraAspectMode(activity, aspectMode)
    }

    /**
     * Sizes the container from the screen width and the saved aspect mode. At 1080 px wide, mode 1
     * gives 1080 * 4 / 3 = 1440 px, placed below the action bar; any other mode gives 1080 * 16 /
     * 9 = 1920 px with no top margin.
     */
    fun openPreview() {
        val windowWidth = getScreenWidth(requireActivity())
        val windowHeight: Int
        val offsetY: Int

        if (CameraUtils.getCameraAspectMode(context) == 1) {
            // 4:3
            windowHeight = windowWidth * 4 / 3

            offsetY = getActionBarHeight(requireActivity())

        } else {
            // 16:9
            windowHeight = windowWidth * 16 / 9

            offsetY = 0
        }

        // Resize the size of camera preview according to selected aspect ratio
        val containerParam = cameraContainer.layoutParams as FrameLayout.LayoutParams
        containerParam.height = windowHeight
        containerParam.topMargin = offsetY
        cameraContainer.layoutParams = containerParam

        // Construct
        textureView = AutoFitTextureView(requireActivity(), null).also {
            it.activity = requireActivity()
            it.setSurfaceTextureListener(CameraSurfaceListener(it))

            // The view is its own touch listener; pinches reach ZoomScaleListener and taps reach
            // TapFocusListener through the detectors set next.
            it.setOnTouchListener(it)
            it.scaleDetector = ScaleGestureDetector(requireActivity(), ZoomScaleListener(it))
            it.gestureDetector = GestureDetector(requireActivity(), TapFocusListener(it, requireActivity()))

            it.setCallback(textureStateCallback)
        }

        // Adding layout programmatically
        cameraContainer.addView(textureView, 0)

        // Each new preview starts with the flash off, so the icon is reset to match.
        flashMode = 0
        updateFlashIcon(flashMode)
    }

    /**
     * When geotagging is on and location permission is still required, requests location with a
     * CallbackDispatcher for this fragment; otherwise clears the preview's location.
     */
    fun focusAndCapture() {

        if (AdPreferences.isGeotagEnabled(requireContext()) && permissionHelper.isRequired(requireContext())) {
            permissionHelper.requestLocation(requireContext(), CallbackDispatcher(this))
        } else {
            textureView!!.setLocation(null)

            getString(R.string.msg_focusing)
        }
    }
    //endregion

    //region >>>>>>>>>>>>> UI code
    fun updateAspectIcon() {
        // Only modes 1 and 2 have icons; any other value leaves the current image in place.
        when (CameraUtils.getCameraAspectMode(activity)) {
            1 -> aspectButton.setImageResource(R.drawable.ic_aspect4x3)
            2 -> aspectButton.setImageResource(R.drawable.ic_aspect16x9)
        }
    }

    /**
     * Mode 0 is tinted white and modes 1 to 3 orange; any value outside 0 to 3 throws, and the
     * flash cycle in onClick keeps the value inside that range.
     */
    fun updateFlashIcon(flashMode: Int) {
        when (flashMode) {
            0 -> {
                flashButton.clearAnimation()
                flashButton.setImageResource(R.drawable.ic_flashoff_100)
                flashButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }

            1 -> {
                flashButton.clearAnimation()
                flashButton.setImageResource(R.drawable.ic_flashon_100)
                flashButton.setColorFilter(resources.getColor(android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN)
            }

            2 -> {
                flashButton.clearAnimation()
                flashButton.setImageResource(R.drawable.ic_flashauto_100)
                flashButton.setColorFilter(resources.getColor(android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN)
            }

            3 -> {
                flashButton.clearAnimation()
                flashButton.setImageResource(R.drawable.ic_flashtorch_100)
                flashButton.setColorFilter(resources.getColor(android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN)
            }

            else -> throw IllegalStateException("unknown flash mode")
        }
    }
    //endregion

    //region > Runnable
    @JvmField
    val hideZoomRunnable = object : Runnable {
        // Removes its own pending posts first, so hides queued by earlier drags do not run again
        // later.
        override fun run() {
            mainHandler.removeCallbacks(this)

            zoomContainer.visibility = View.GONE
        }
    }

    @JvmField
    val hideFocusRunnable = object : Runnable {
        // Clears the focus indicator's showing flag and redraws it, after cancelling any of its
        // own queued copies.
        override fun run() {
            mainHandler.removeCallbacks(this)

            focusView.showing = false
            focusView.invalidate()
        }
    }
    //endregion

    //region > Callback
    val rotationCallback = object : SensorOrientationTracker.OrientationListener {
        // Rotates each visible control for 300 ms about its centre, from fromOrientation to
        // toOrientation.
        override fun onOrientationChanged(fromOrientation: Int, toOrientation: Int) {
            var fO = fromOrientation
            var tO = toOrientation

            val controls = arrayOf(
                    takePictureButton,
                    galleryButton,
                    settingsButton,
                    flashButton,
                    aspectButton,
                    switchCameraButton,

                    evButton
            )
            // The wrap between 270 and 0 is remapped to -90 so the turn is 90 degrees and not 270:
            // 270 → 0 becomes -90 → 0, and 0 → 270 becomes 0 → -90.
            if (fromOrientation == 270 && toOrientation == 0) {
                // You have to rotate ccw
                fO = -90

            } else if (fromOrientation == 0 && toOrientation == 270) {
                // You have to rotate cw
                tO = -90
            }

            for (control in controls) {
                if (control?.visibility == View.VISIBLE) {
                    val rotateAnime = AnimationFactory.rotate(
                            300L,
                            fO, tO,
                            control.width / 2, control.height / 2
                    )
                    control.startAnimation(rotateAnime)
                }
            }
        }
    }
    //endregion

    //region>>>>>>>>>>>> Camera States
    val textureStateCallback = TextureStateCallback()

    /** The preview's callback; the Java camera classes reach this fragment through it. */
    inner class TextureStateCallback : AutoFitTextureView.PreviewCallback {
        @JvmField
        val fragment = this@CameraFragment
    }
    //endregion

    companion object {
        @JvmField
        val TAG = CameraFragment::class.java.simpleName
    }
}
