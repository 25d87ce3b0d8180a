/*
 * Saves one setting per call from the "settingParams" object. The branch is picked by the first
 * key found in a fixed order, so other keys in the same object are ignored. Most branches test
 * only for a key's presence, not its value. Every path that finishes the "settingParams" block
 * returns through finishSuccess, while null params or a missing "settingParams" return the plain
 * result. Any Throwable puts its text under "exception" and skips finishError.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * 各種設定値をローカルに保存
 */
class StorePreferencesLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "StorePreferencesLogic"
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            if (params == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                return result
            }
            // Example: {"lang":"ja","selectedArea":"x"} saves only the language, because the
            // "lang" test comes before "selectedArea".
            if (params.has("settingParams")) {
                val settingParams = params.getJSONObject("settingParams")

                // Presence is enough: "firstOpen": false still stores true.
                if (settingParams.has("firstOpen")) {
                    Log.d(TAG, "@@@ 初回起動フラグON")
                    Setting.setFirstOpen(context, true)
                    finishSuccess(result)

                } else if (settingParams.has("lastUpdatePopupVersion")) {
                    if (settingParams.has("version")) {
                        // The value goes through toString().toInt(), so either a number or a
                        // numeric string works. Anything else throws NumberFormatException into
                        // the catch.
                        Setting.saveLastUpdatePopupVersion(context, settingParams["version"].toString().toInt())
                    }

                } else if (settingParams.has("resevationReultForGoingNow")) { // typo
                    // Counts are saved before the JSON strings are parsed. A malformed
                    // reserveInfoStr or storeInfoStr therefore throws after adults and children
                    // were already stored.
                    if (settingParams.has("adults")) {
                        Setting.saveNumberAdultsSaved(context, settingParams.getInt("adults"))
                    }
                    if (settingParams.has("children")) {
                        Setting.saveNumberChildrenSaved(context, settingParams.getInt("children"))
                    }
                    // Both strings must be present and non-empty. Otherwise only the counts are
                    // saved and no ticketing data is written.
                    if (settingParams.has("storeInfoStr")
                            && settingParams.getString("storeInfoStr").isNotEmpty()
                            && settingParams.has("reserveInfoStr")
                            && settingParams.getString("reserveInfoStr").isNotEmpty()
                    ) {
                        // This branch stores the pair as net ticketing, while the
                        // "resevationReultForLater" branch stores the same pair as a reservation.
                        Setting.saveNetTicketing(
                                context,
                                JSONObject(settingParams.getString("reserveInfoStr")),
                                JSONObject(settingParams.getString("storeInfoStr"))
                        )
                    }

                } else if (settingParams.has("resevationReultForLater")) { // typo
                    if (settingParams.has("adults")) {
                        Setting.saveNumberAdultsSaved(context, settingParams.getInt("adults"))
                    }
                    if (settingParams.has("children")) {
                        Setting.saveNumberChildrenSaved(context, settingParams.getInt("children"))
                    }
                    if (settingParams.has("storeInfoStr")
                            && settingParams.getString("storeInfoStr").isNotEmpty()
                            && settingParams.has("reserveInfoStr")
                            && settingParams.getString("reserveInfoStr").isNotEmpty()
                    ) {
                        Setting.saveReservation(
                                context,
                                JSONObject(settingParams.getString("reserveInfoStr")),
                                JSONObject(settingParams.getString("storeInfoStr"))
                        )
                    }

                } else if (settingParams.has("showRequestReview")) {
                    // The string "true" is the value CountupReservedLogic compares isReviewAsked
                    // against when deciding shouldAskReview.
                    Setting.setReviewAsked(context, "true")
                    Log.d(TAG, "@@@ ---------------------")
                    Log.d(TAG, "@@@ レビュー依頼表示完了")
                    Log.d(TAG, "@@@ ---------------------")

                } else if (settingParams.has("lang")) {
                    Log.d(TAG, "@@@ selectLang " + settingParams.getString("lang"))
                    Setting.saveLanguage(context, settingParams.getString("lang"))

                } else if (settingParams.has("reInsAnnDlg")) {
                    Log.d(TAG, "@@@ 次回アナウンスなしON")
                    Setting.setNoNextTimeAnnouncement(context)

                } else if (settingParams.has("localeSet")) {
                    // Date and locale are saved independently, and either may be absent.
                    if (settingParams.has("setDate")) {
                        Setting.saveLocaleSetDate(context, settingParams.getString("setDate"))
                    }
                    if (settingParams.has("locale")) {
                        Setting.saveLocale(context, settingParams.getString("locale"))
                    }

                } else if (settingParams.has("selectedArea")) {
                    Setting.saveSelectedArea(context, settingParams.getString("selectedArea"))
                }

                // Also reached when settingParams holds none of the known keys, so an unrecognised
                // setting still reports success.
                return finishSuccess(result)
            }

            // Reached only when params has no "settingParams".
            Log.e(TAG, "@@@ 不明な指定:$params")

        } catch (e: Throwable) {
            result.put("exception", e.toString())
            Log.e(TAG, "error occured,", e)
        }
        return result
    }
}
