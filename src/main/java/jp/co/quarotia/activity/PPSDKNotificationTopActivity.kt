/*
 * Forwards the launching intent to PPNoticeManager.onNoticeClick and then finishes at once,
 * without showing a screen of its own.
 */
package jp.co.quarotia.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.co.evvetro.ppsdk.notice.PPNoticeManager

class PPSDKNotificationTopActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PPNoticeManager.onNoticeClick(intent)

        finish()
    }
}
