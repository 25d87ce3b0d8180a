// Stand-in for Flutter's MessageCodec (messages stay objects in process, so nothing is encoded).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
