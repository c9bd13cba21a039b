package com.welvavio;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837518;
    }
    public static final class layout {
        public static final int admob_preference = 2130903040;
        public static final int main = 2130903044;
        public static final int seekbar_preference = 2130903047;
    }
    public static final class string {
        public static final int hello = 2131099648;
        public static final int app_name = 2131099649;
    }
    public static final class id {
        public static final int ad = 2131165193;
        public static final int linearLayout1 = 2131165203;
        public static final int seekbar_minus = 2131165204;
        public static final int seekbar_pref_value = 2131165205;
        public static final int seekbar_plus = 2131165206;
        public static final int seekbar_pref_seekbar = 2131165207;
    }
}
