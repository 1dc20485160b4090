package uts.sdk.modules.hvAlbumMediaPreparation;

public final class R {
    private R() {
    }
}
