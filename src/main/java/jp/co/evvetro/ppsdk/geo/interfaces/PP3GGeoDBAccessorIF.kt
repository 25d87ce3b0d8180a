package jp.co.evvetro.ppsdk.geo.interfaces

import java.util.ArrayList

/**
 * Access to the geo.ppdb tables. getGeoDataList returns Any?, so callers must cast the result. The
 * paged reads differ: notIncludeStart is Int? for geo_data and String for geo_s3file_path. Write
 * and delete methods report success as Boolean, while registerGeoStateData returns an Int.
 */
interface PP3GGeoDBAccessorIF {
    /**
     * geoDB保存データ取得処理
     *
     * @param limit 取得件数
     * @param tableName テーブル名
     * @return geo
     */
    fun getGeoDataList(limit: Int, tableName: String): Any?

    /**
     * [geo_data]mesh取得
     *
     * @param meshList
     * @param notIncludeStart
     * @param limit
     * @return
     */
    fun getGeoDataListByMeshList(meshList: ArrayList<String>, notIncludeStart: Int?, limit: Int?): ArrayList<PP3GGeoDataDBEntity>

    /**
     * [geo_data]geoIDリストから取得
     *
     * @param geoIDList
     * @return
     */
    fun getGeoDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoDataDBEntity>

    /**
     *[geo_data]inside_push_idから取得
     *
     * @param insidePushId
     * @return
     */
    fun getGeoDataListByInsidePushId(insidePushId: Int): ArrayList<PP3GGeoDataDBEntity>

    /**
     * [geo_data]情報登録
     *
     * @param geoListData
     * @param s3GeoFilePath
     * @param lastUpdateTime
     * @return
     */
    fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean

    /**
     * The result is nullable, so callers must handle null apart from a count of zero.
     */
    fun countGeoDBData(tableName: String): Int?

    /**
     * [geo_data]S3ファイルパスからレコード削除
     *
     * @param geoS3FilePath
     * @return
     */
    fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean

    /**
     * [geo_s3file_path]レコード取得
     *
     * @param notIncludeStart
     * @param limit
     * @return
     */
    fun getGeoS3FilePathDataList(notIncludeStart: String, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>

    /**
     * S3ファイルパス取得
     *
     * @param meshList
     * @param update_flag
     * @return
     */
    fun getS3FilePathListByMeshList(meshList: ArrayList<String>, update_flag: Boolean): ArrayList<PP3GGeoS3FilePathDBEntity>

    /**
     * [geo_s3file_path]レコード登録
     *
     * @param entity
     * @return
     */
    fun registerOrUpdateGeoS3FilePath(entity: PP3GGeoS3FilePathDBEntity): Boolean


    /**
     * [geo_state]レコード登録
     *
     * @param geoStateData
     * @return
     */
    fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int

    /**
     * [geo_state]レコード取得
     *
     * @param geoIDList
     * @return
     */
    fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>

    /**
     * [geo_state]レコード取得
     *
     * @param geoTagId
     * @return
     */
    fun getGeoStateListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoStateDBEntity>

    /**
     * [geo_state]レコード有効期限削除
     *
     * @param time
     * @return
     */
    fun deleteGeoStateDataBeforeTime(time: String): Boolean


    /**
     * [geo_state]geoIDリストからレコード削除
     *
     * @param geoIDList
     * @return
     */
    fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean



    /**
     * タグとお知らせのデータ入手
     *
     * @param geoTagId
     * @return
     */
    fun getGeoTagDataAndNoticeDataListByGeoTagId(geoTagId: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>

    /**
     * タグ取得
     *
     * @param geoTagId
     * @return
     */
    fun getGeoTagDataListByGeoTagId(geoTagId: Int): PP3GGeoTagDataDBEntity?

}
