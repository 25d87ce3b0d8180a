/*
 * It shows nothing: onCreate forwards the tap and finishes at once.
 */
package jp.co.quarotia.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * 通知タップの受け口：PUSHのextrasを起動中のMainActivityへ渡して前面に出す（無ければextras付きで起動する）
 */
class DummyNotificationReceiverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val main = (application as? QuarotiaFlutterApplication)?.currentMainActivity()
        val launch = Intent(this, MainActivity::class.java)
        // A live MainActivity gets the extras cached and is brought forward without a new instance
        // being created. A finishing or missing one is replaced instead.
        if (main != null && !main.isFinishing) {
            extras?.let { main.cacheExtras(it) }
            launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        } else {
            extras?.let { launch.putExtras(it) }
            // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of a fresh task
            // that carries the extras.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(launch)
        finish()
    }
}
