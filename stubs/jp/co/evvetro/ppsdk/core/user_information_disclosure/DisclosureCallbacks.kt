// Stand-ins for the push/geo SDK's disclosure views (missing): the rows in a dialog, or in a panel
// over the lower half of the screen; closing either calls the app's callback.
package jp.co.evvetro.ppsdk.core.user_information_disclosure

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.UserInformationDisclosureEntity

private const val TITLE = "ご利用者情報"
private const val CLOSE = "閉じる"

class DialogDisclosureCallback(private val activity: Activity) : (UserInformationDisclosureEntity) -> Unit {
    override fun invoke(entity: UserInformationDisclosureEntity) {
        AlertDialog.Builder(activity)
            .setTitle(TITLE)
            .setMessage(entity.text())
            .setPositiveButton(CLOSE, null)
            .setOnDismissListener { UserInformationDisclosureCallbackHolder.finish() }
            .show()
    }
}

class LowerHalfDisclosureCallback(private val activity: Activity) : (UserInformationDisclosureEntity) -> Unit {
    override fun invoke(entity: UserInformationDisclosureEntity) {
        val dialog = Dialog(activity)
        val panel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(TextView(activity).apply { text = TITLE })
        panel.addView(ScrollView(activity).apply { addView(TextView(activity).apply { text = entity.text() }) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        panel.addView(Button(activity).apply { text = CLOSE; setOnClickListener { dialog.dismiss() } })
        dialog.setContentView(panel)
        dialog.setOnDismissListener { UserInformationDisclosureCallbackHolder.finish() }
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.displayMetrics.heightPixels / 2)
        }
        dialog.show()
    }
}
