package uts.sdk.modules.hvDouyinShare;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int hv_douyin_file_paths = 0x7f110002;

        private xml() {
        }
    }
}
