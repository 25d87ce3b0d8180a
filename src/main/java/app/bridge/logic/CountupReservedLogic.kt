/*
 * Increments the stored count of confirmed reservations and decides whether the caller should show
 * a review request. It returns the new count and the decision flags. Any Throwable, including a
 * non-integer threshold parameter, yields an error result with the exception text.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * 予約確定成功回数のカウントアップ
 */
class CountupReservedLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "CountupReservedLogic"
        private const val REVIEW_THRESHOLD = 3
    }
    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        // Defaults to 3 unless the caller passes "shouldRequestReviewCount".
        var threshold = REVIEW_THRESHOLD
        try {
            if (params != null && params.has("shouldRequestReviewCount")) {
                threshold = params.getInt("shouldRequestReviewCount")
            }

            val reservedCountBeforeIncrement = Setting.loadNumberTicketsCreated(context)
            /* 予約確定回数をカウントアップ */
            Setting.setNumberTicketsCreated(context, reservedCountBeforeIncrement + 1)

            // Read back after saving, so the returned count is whatever Setting now holds.
            val reservedCountAfterIncrement = Setting.loadNumberTicketsCreated(context)
            val isReviewAsked = (Setting.isReviewAsked(context) == "true")

            Log.d(TAG, "@@@ after count:$reservedCountAfterIncrement/ isReviewAsked*$isReviewAsked / threshold: $threshold")

            /* 指定回数以上予約確定し、レビュー依頼が未表示ならレビューを促す */
            val shouldAskReview = !isReviewAsked && reservedCountAfterIncrement >= threshold
            Log.d(TAG, "@@@ shouldAskReview: $shouldAskReview")

            result.put("reservedCnt", reservedCountAfterIncrement)
            result.put("isReviewAsked", isReviewAsked)
            result.put("shouldAskReview", shouldAskReview)
            // Always false in this logic.
            result.put("shouldOpenReviewByNativeAPI", false)
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
