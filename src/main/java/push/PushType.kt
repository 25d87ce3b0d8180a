/*
 * Kinds of server push, each holding the key string that names its kind to Flutter.
 */
package push

/**
 * サーバーPUSHの種類。keyはFlutterへ渡す種類名。
 */
enum class PushType(val key: String) {
    CampaignAndNews("campaignAndNews"),
    DeepLink("deepLink"),
    MaidoInformation("maidoInformation"),
    MessageOnly("messageOnly"),
    Questionnaire("questionnaire"),
    Reservation("reservation"),
    Sfmc("sfmc")
}
