/*
 * Process-wide mutable slot for the channel; tests reset it to null.
 */
package cache

/** The channel code that getChannel reads once per process. */
object ChannelCache {
    var channel: String? = null
}
