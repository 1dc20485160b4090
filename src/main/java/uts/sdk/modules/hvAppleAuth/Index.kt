/*
 * Answers Apple identity token requests with an already-resolved failure, and offers the same
 * result as a coroutine Deferred.
 */
package uts.sdk.modules.hvAppleAuth

import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

fun requestAppleIdentityToken(): UTSPromise<AppleIdentityTokenResult> {
	// Resolves and never rejects, so callers must check status and code.
	return UTSPromise.resolve(AppleIdentityTokenResult("failed", "", "", "unsupported_platform"))
}

suspend fun requestAppleIdentityTokenByJs(): Deferred<AppleIdentityTokenResult> {
	return requestAppleIdentityToken().toDeferred()
}
