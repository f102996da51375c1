/*
 * Hosts the Capacitor bridge and adds a biometric lock screen over it. onCreate registers the
 * plugins before the bridge starts and, on Android 9 and up, also builds the lock panel with
 * BlockView. onStart then fetches the biometrics plugin instance, installs the chrome client once
 * and measures the status bar. Each resume lets configureBlockView choose between the lock panel
 * and the web view. Each pause switches to the panel when biometrics are enabled and it is not
 * already up. Both paths go through blockContentView, which moves one of the two views into the
 * content frame, and appIsBlocked records which one is shown.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.annotation.RequiresApi
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.app.migration.FendatorSessionMigrator
import com.fendator.capacitor.plugin.Biometrics.FendatorBiometrics
import com.fendator.capacitor.plugin.Biometrics.view.BiometricView
import com.fendator.capacitor.plugin.DeepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.Mail.FendatorMail
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Parse.getParsePlugin
import com.fendator.capacitor.plugin.Passcode.FendatorPasscode
import com.fendator.capacitor.plugin.PdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.System.FendatorSystem
import com.fendator.capacitor.plugin.Tabs.FendatorTabs
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.plugin.Video.FendatorVideo
import com.fendator.capacitor.util.system.StringManager
import com.fendator.capacitor.util.system.ThemeUtils
import kotlin.math.roundToInt

class MainActivity : BridgeActivity() {
    private val TAG = "MainActivity"
    /**
     * Set only by blockContentView, and only while biometrics are enabled. onPause reads it so a
     * second pause does not block and stamp the time again.
     */
    private var appIsBlocked = false
    /**
     * Guards setCustomWebChromeClient, since onStart runs again each time the activity comes back
     * from being stopped.
     */
    private var didSetWebChromeClient = false
    /**
     * Assigned in onStart on Android 9 and up. configureBlockView and the lock button use it,
     * which is why they work only after onStart has run.
     */
    private lateinit var biometricPlugin: FendatorBiometrics
    /**
     * Built in onCreate only on Android 9 and up; onPause and configureBlockView check the same
     * version before switching to it.
     */
    private lateinit var clBlock: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {

        this.apply {

            // Portrait lock is controlled by the portrait_only bool resource
            val portraitOnly = resources.getBoolean(R.bool.portrait_only)

            // Portrait is requested only when the resource is true; otherwise no orientation is
            // forced here.
            if (portraitOnly) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            // Block View
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The biometrics plugin is registered only where the lock panel exists, and
                // onStart looks it up under the same version check.
                registerPlugin(FendatorBiometrics::class.java)
                // The panel is built now but shown only through blockContentView. Each tap on its
                // button opens a new biometric dialog using the plugin instance fetched in
                // onStart.
                clBlock = BlockView.init(
                    activity = this,
                    icon = AppCompatResources.getDrawable(this, R.drawable.ic_lock),
                    title = StringManager.getString(this, R.string.BiometricsBlockViewTitle),
                    description = StringManager.getString(this, R.string.BiometricsBlockViewMessage),
                    buttonLabel = getString(R.string.BiometricsBlockViewButtonTitle),
                    colorSet = ThemeUtils.getColorSet(),
                    onButtonClick = {
                        BiometricView.create(
                            bridge.activity as BridgeActivity,
                            biometricPlugin
                        ).showBiometricDialog()
                    }
                )
            }

            // Registers the plugins
            registerPlugin(FendatorTabs::class.java)
            registerPlugin(FendatorPasscode::class.java)
            registerPlugin(FendatorParse::class.java)
            registerPlugin(FendatorMail::class.java)
            registerPlugin(FendatorSystem::class.java)
            registerPlugin(FendatorVideo::class.java)
            registerPlugin(FendatorImageGallery::class.java)
            registerPlugin(FendatorTracking::class.java)
            registerPlugin(FendatorDeepLink::class.java)
            registerPlugin(FendatorPdfViewer::class.java)
        }

        // Called after the registrations because BridgeActivity reads the registered plugins during
        // its own onCreate.
        super.onCreate(savedInstanceState)
        (application as? App)?.sessionExtractor?.let { FendatorSessionMigrator(bridge).performMigration(it) }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, but the flag inside makes the chrome client install only once per
        // activity.
        setCustomWebChromeClient()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Looked up by name and cast to the concrete class, so the string must match the
            // plugin's registered name.
            biometricPlugin = bridge.getPlugin("FendatorBiometrics").getInstance() as FendatorBiometrics
        }

        // Lets the bridge web view store and send cookies for other sites as well as its own
        // origin.
        CookieManager.getInstance().setAcceptThirdPartyCookies(
            bridge.webView,
            true
        )

        // Schedules a one-shot measurement after the next layout pass, once the window has real
        // bounds.
        this.calculateStatusBarHeight()
    }

    override fun onResume() {
        Log.v(TAG, "onResume")
        // The block decision runs before super.onResume, so the chosen content view is in place as
        // the activity resumes.
        configureBlockView()
        super.onResume()
    }

    override fun onPause() {
        Log.v(TAG, "onPause")
        // Writes in-memory cookies to storage so they survive the process being ended while the
        // app is in the background.
        CookieManager.getInstance().flush()

        // Blocks only on Android 9 and up, with biometrics enabled and the panel not already
        // shown. The appIsBlocked check keeps a repeated pause from resetting the timestamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && FendatorBiometrics.biometricsEnabled(this) && !appIsBlocked) {
            blockContentView(true)
            // Records when the app left the foreground; on resume, configureBlockView asks
            // FendatorBiometrics whether the timer has elapsed.
            FendatorBiometrics.setTimeStamp(this.applicationContext)
        }
        super.onPause()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Hands the new intent to the Parse plugin when the bridge has one; otherwise the intent
        // is ignored here.
        bridge.getParsePlugin()?.handleNewIntent(intent)
    }

    private fun setCustomWebChromeClient() {
        if (didSetWebChromeClient) return

        val webView: WebView = bridge.webView
        webView.webChromeClient = AppWebChromeClient(bridge)
        didSetWebChromeClient = true
    }

    private fun calculateStatusBarHeight() {

        val mainActivityLayout = (window.decorView) as ViewGroup

        mainActivityLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            @RequiresApi(Build.VERSION_CODES.Q)
            override fun onGlobalLayout() {
                // Removing the listener first makes this a one-shot measurement, so if the height
                // below comes out as zero, nothing schedules it again.
                mainActivityLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val rect = Rect()
                mainActivityLayout.getWindowVisibleDisplayFrame(rect)
                val statusBarHeight: Int = rect.top
                // densityDpi over the baseline 160 gives the px-per-dp factor. For example, 420
                // dpi gives 2.625, so a visible frame top of 63 px becomes 24 dp.
                val density = resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT.toFloat()
                val statusBarHeightDp = statusBarHeight.toFloat() / density

                // A zero or negative top means no status bar offset, so storing the height and
                // density, the transparent bar and the inset listener are all skipped.
                if (statusBarHeightDp <= 0f) {
                    return
                }

                FendatorSystem.setStatusBarHeight(statusBarHeightDp.roundToInt())
                FendatorSystem.setScreenDensity(density)

                // Both calls run only after a positive height was stored, so they depend on this
                // measurement.
                setStatusBarTransparent()
                addWindowInsetListener()
            }
        })
    }

    fun setLayoutFullscreen() {
        var flags = window.decorView.systemUiVisibility // get current flags
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE // add SYSTEM_UI_FLAG_LAYOUT_STABLE to existing flags
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // add SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN to existing flags
        window.decorView.systemUiVisibility = flags // update current flags
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    @Suppress("Deprecation")
    internal fun setStatusBarTransparent() {
        // Translucent status must be cleared and the window must draw system bar backgrounds, or
        // the statusBarColor set below does not take effect.
        window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#66000000")
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun addWindowInsetListener() {
        // Takes the first child of the content frame, which is whatever setContentView last
        // installed. The listener therefore goes on the web view or on the lock panel, depending
        // on which one blockContentView had in place.
        val mainLayout = findViewById<View>(android.R.id.content) as ViewGroup
        val mContentView = mainLayout.getChildAt(0) as ViewGroup
        ViewCompat.setOnApplyWindowInsetsListener(mContentView) {
                v: View,
                windowInsets: WindowInsetsCompat ->
            val bottomInset = windowInsets.systemWindowInsetBottom
            // Only the bottom inset becomes padding, such as a navigation bar or keyboard height;
            // the top stays unpadded so content sits under the transparent status bar.
            v.setPadding(0, 0, 0, bottomInset)
            // The insets are returned unconsumed, so views below this one still receive them.
            windowInsets
        }
    }

    private fun configureBlockView() {
        Log.v(TAG, "configureBlockView")
            // Below Android 9 the method returns here, so the FLAG_SECURE step below is skipped as
            // well.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
            if (FendatorBiometrics.biometricsEnabled(this.applicationContext)) {
                if (FendatorBiometrics.biometricTimerElapsed(this.applicationContext)) {
                    blockContentView(true)
                    // When the timer has elapsed, the panel goes up first and authentication then
                    // starts with no call object.
                    biometricPlugin.authenticate(null)
                } else {
                    blockContentView(false)
                }
            } else {
                blockContentView(false)
            }

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while biometrics
        // are enabled, and it is lifted once they are off.
        if (FendatorBiometrics.biometricsEnabled(this.applicationContext)) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        } else {
            window.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    fun blockContentView(block: Boolean) {
        Log.v(TAG, "blockContentView ($block)")
        // When biometrics are disabled, this does nothing, and appIsBlocked keeps its old value.
        if(FendatorBiometrics.biometricsEnabled(this)) {
            appIsBlocked = block

            var viewGroupToAdd: ViewGroup

            if (block) {
                viewGroupToAdd = clBlock
            } else {
                viewGroupToAdd = bridge.webView
            }

            viewGroupToAdd.apply {
                // A view can have only one parent, so it is detached from its current one before
                // setContentView adds it again; adding an attached view would throw.
                if (parent != null) {
                    var rootView = parent as ViewGroup
                    rootView.removeView(viewGroupToAdd)
                }
            }

            // The view not chosen drops out of the content frame, but clBlock and bridge.webView
            // still hold it for the next swap.
            setContentView(viewGroupToAdd)
        }
    }
}
