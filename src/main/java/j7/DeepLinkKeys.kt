/*
 * String constants naming the deep-link extra and its parameter field.
 */
package j7

/**
 * ディープリンク起動時のIntent extraのキー。extraの値はJSON文字列で、paramsKeyにパラメータを持つ。
 */
object DeepLinkKeys {
    const val deepLinkKey = "deeplink"
    const val paramsKey = "params"
}
