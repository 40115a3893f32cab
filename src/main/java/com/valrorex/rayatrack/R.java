package com.valrorex.rayatrack;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {
        }
    }

    public static final class id {
        public static int btnLogin = 2131230785;
        public static int btnLogout = 2131230786;
        public static int btnPhotoDevice = 2131230787;
        public static int btnPhotoProfile = 2131230788;
        public static int btnSos = 2131230789;
        public static int btnStart = 2131230790;
        public static int btnStop = 2131230791;
        public static int inputEmail = 2131230822;
        public static int inputPassword = 2131230823;
        public static int loginHint = 2131230829;
        public static int loginPanel = 2131230830;
        public static int status = 2131230874;
        public static int trackPanel = 2131230901;
        public static int verLabel = 2131230906;
        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        public static int ic_stat_track = 2131165279;
        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_RayaTrack = 2131624202;
        private style() {
        }
    }
}
