/*
 * Requests an Apple identity token through the JS entry point and checks that Android answers
 * failed, unsupported_platform, with an empty token and nickname.
 */
package uts.sdk.modules.hvAppleAuth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import uts.sdk.modules.settle

class AppleAuthTest {
    @Test
    fun identityTokenIsUnsupportedOnAndroid() {
        val result = runBlocking { requestAppleIdentityTokenByJs() }.settle()
        assertEquals(listOf("failed", "", "", "unsupported_platform"), listOf(result.status, result.identityToken, result.suggestedNickname, result.code))
    }
}
