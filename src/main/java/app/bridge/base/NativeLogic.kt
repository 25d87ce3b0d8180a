package app.bridge.base

/**
 * Dartから呼ばれるネイティブロジックの共通型
 */
interface NativeLogic
