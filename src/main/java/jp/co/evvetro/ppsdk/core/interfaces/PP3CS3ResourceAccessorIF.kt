package jp.co.evvetro.ppsdk.core.interfaces

/**
 * listObjects is paged. Start with a null continuationToken, then pass the ContinuationToken from
 * each response to fetch the next page.
 */
interface PP3CS3ResourceAccessorIF {
    /**
     * リソースファイルの一覧取得
     *
     * @param: リソースパスプレフィックス(ディレクトリ)　例：ads/v3/riyogaiyo
     * @param: S3レスポンス内のContinuationTokenを設定する　例：null、・・・
     * Return: S3レスポンスＢｏｄｙ
     */
    fun listObjects(prefix: String?, continuationToken: String?): PP3CListObjectsV2Output?

    /**
     * リソースファイル_単一取得
     *
     * @param: リソースパス
     * Return: ファイル内容（String）
     */
    fun getObject(url: String?): String?

    /**
     * リソースファイル_複数一括取得
     *
     * @param: リソースパスObj(ArrayList)
     * @param: 個別コールバック
     */
    fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback:(PP3CS3Obj, String) -> Unit?)

}
