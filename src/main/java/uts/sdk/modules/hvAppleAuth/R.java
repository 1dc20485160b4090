package uts.sdk.modules.hvAppleAuth;

public final class R {
    private R() {
    }
}
