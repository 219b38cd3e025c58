package org.sybetra.androidmonitor

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.core.SecretStore
import app.logging.LogUploader
import app.net.ApiResult
import app.ui.anim.ViewFadeListener
import network.RequestBuilder
import java.util.concurrent.TimeUnit

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SecretStore.instance = SecretStore(applicationContext)
        ApiResult.networkState = RequestBuilder(applicationContext, getString(R.string.server_url))
        if (uploader == null) {
            val logUploader = LogUploader()
            logUploader.uploadUrl = ApiResult.getNetworkState().state.get().urlLog
            logUploader.uploadThread.start()
            uploader = logUploader
        }
        setContentView(R.layout.activity_main)
        updateVersionLabel()

        val keepAlive = ComponentName(this, KeepAliveService::class.java)
        getSystemService(JobScheduler::class.java)!!.schedule(
            JobInfo.Builder(KEEP_ALIVE_JOB_ID, keepAlive).setPeriodic(TimeUnit.MINUTES.toMillis(15)).build()
        )
        startService(Intent(this, KeepAliveService::class.java))
    }

    /** Shows the version, and the registered UID if there is one. */
    fun updateVersionLabel() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        val uid = SecretStore.getInstance().readEncrypted("UID")
        requireViewById<TextView>(R.id.version_label).text =
            if (uid == null) "Version $version" else "Version $version, UID $uid"
    }

    /** Fades the record button in, in place of the register form. */
    fun showRecordButton() {
        val recordButton = requireViewById<View>(R.id.record_button)
        recordButton.alpha = 0f
        recordButton.animate().alpha(1f)
            .setListener(ViewFadeListener(true, recordButton, requireViewById(R.id.register_form)))
            .start()
    }

    companion object {
        const val KEEP_ALIVE_JOB_ID = 1

        /** The one LogUploader of the app. */
        @JvmStatic
        var uploader: LogUploader? = null
    }
}
