/*
 * Carries the four non-null string fields returned by an Apple identity token request, as a UTS
 * object.
 */
package uts.sdk.modules.hvAppleAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AppleIdentityTokenResult (
    @JsonNotNull
    var status: String,

    @JsonNotNull
    var identityToken: String,

    @JsonNotNull
    var suggestedNickname: String,

    @JsonNotNull
    var code: String
) : UTSObject()
