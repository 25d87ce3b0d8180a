/*
 * Collects the geo module's shared constants: the timestamp pattern for stored times, keys for
 * intent extras, the geo database path, its schema version and table names, and the polygon area
 * names.
 */
package jp.co.evvetro.ppsdk.geo.consts

/**
 * The time pattern is fixed-width, with 24-hour hours and three millisecond digits. Two strings in
 * this pattern therefore sort as text in the same order as in time.
 */
object PP3GConst {
    /** GEO定数 */

    /** GEO時間フォーマット */
    const val DATABASE_TIME_FORMAT: String = "yyyy/MM/dd HH:mm:ss.SSS"

    // intentキー
    const val INTENT_KEY_GEO_RESULT = "intent_key_geo_result"
    const val INTENT_KEY_INSIDE_PUSH_ID = "intent_key_inside_push_id"
    /**
     * The key value leaves out the word geo that the constant name has, so search by value when
     * tracing it.
     */
    const val INTENT_KEY_GEO_EVENT_CONTINUE_FLAG = "intent_key_event_continue_flag"


    /** Geoに関するDB設定 */
    /** geo DB名 */
    const val DATABASE_NAME_GEO = "/ppsdk3/db/geo.ppdb"
    /** geoDB version */
    const val GEO_DATABASE_VERSION = 2
    /** GEOテーブル名 */
    const val DATABASE_TABLE_NAME_GEO_DATA = "geo_data"
    /** GEOに紐づくS3Fileパステーブル */
    const val DATABASE_TABLE_NAME_GEO_S3FILE_PATH = "geo_s3file_path"
    /** GEOの状態テーブル */
    const val DATABASE_TABLE_NAME_GEO_STATE = "geo_state"
    /** GEOとS3Fileパスをまとめたデータテーブル */
    const val DATABASE_TABLE_NAME_GEO_DATA_AND_S3FILE = "geo_data_and_s3file"
    /** タグデータ格納テーブル */
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA = "geo_tag_data"
    /** GEOタグに紐づくお知らせデータ格納テーブル */
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_NOTICE_DATA = "geo_tag_data_and_notice_data"
    /** geoタグとgeoテーブルを紐づけるテーブル */
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_GEO_DATA = "geo_tag_data_and_geo_data"
    /** ポリゴンエリア名接頭辞 */
    const val PP_GEO_AREA_POLYGON_PREFIX = "PolyGeoArea_"
    /** エリア名(Large) */
    const val PP_GEO_AREA_LARGE_NAME = "PolyGeoAreaLarge"
    /** GEOエリア名 */
    const val PP_GEO_AREA_POLYGON_NAME = "PolyGeoArea"
}
