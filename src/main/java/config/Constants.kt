/*
 * Holds a single compile-time default: thirty seconds, in milliseconds.
 */
package config

object Constants {
    /** How long the app may stay in the background and still resume the same session. */
    const val DEFAULT_SESSION_TIMEOUT_MS: Long = 30000L
}
