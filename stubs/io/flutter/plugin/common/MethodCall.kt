// Stand-in for Flutter's engine (no registry here serves it): only the members this project calls.
package io.flutter.plugin.common

/** A call from the Dart side: [method] and its [arguments], a map from name to value. */
class MethodCall(val method: String, val arguments: Map<String, Any?>) {
    /**
     * Arguments must be a map here; Flutter's MethodCall accepts any object.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
