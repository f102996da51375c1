/*
 * Runs a job once the app may write images: from Android 10 on it runs at once, below that the
 * storage write permission is checked and, if missing, requested through a launcher registered in
 * the constructor, and the job runs from the grant callback. The object must be created before the
 * activity is started, since registerForActivityResult must be called by then.
 */
package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fendator.capacitor.util.bitmap.isMinSdk29

class WritePermissionJobExecutor(val activity: AppCompatActivity) {
    private var onWritePermissionGranted: (() -> Unit)? = null
    private val writePermission: String = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    init {
        // From Android 10 on no runtime permission is needed to write images, so no launcher is registered
        if (!isMinSdk29()) {
            this.requestPermissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    this.onWritePermissionGranted?.invoke();
                } else {
                    activity.toast("Permission not granted.")
                }
            }
        }
    }

    fun hasWritePermission(): Boolean {
        return when {
            isMinSdk29() -> true
            else -> ContextCompat.checkSelfPermission(this.activity, this.writePermission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun perform(jobUnit: () -> Unit) {
        when (this.hasWritePermission()) {
            true -> jobUnit.invoke()
            else -> {
                // Only one job is held, so a second call before the result arrives replaces the
                // first; on denial the stored job stays but is not run.
                this.onWritePermissionGranted = jobUnit;
                this.requestPermissionLauncher?.launch(this.writePermission);
            }
        }
    }
}
