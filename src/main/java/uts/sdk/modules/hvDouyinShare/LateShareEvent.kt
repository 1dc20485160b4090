/*
 * Holds one late share result: request id, status and code.
 */
package uts.sdk.modules.hvDouyinShare

internal class LateShareEvent (
    val requestId: String,
    val status: String,
    val code: String,
)
