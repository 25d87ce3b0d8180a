/*
 * Each constant carries a fixed lowercase key, returned by getKey().
 */
package domain

/**
 * お知らせの種類。keyは既読IDリストの保存キー（readIdList.<key>）に使う。
 */
enum class NoticeType(private val key: String) {
    Announcement("announcement"),
    Campaign("campaign");

    fun getKey(): String = key
}
