package com.amazon.webruntime;

/**
 * A class which holds all the resources for this application
 */
public final class R {
    /**
     * The String resources
     */
    public static final class string {
        public static final int app_name = 0x7f040000;
    }

    /**
     * The Layout resources
     */
    public static final class layout {
        public static final int layout = 0x7f030000;
        public static final int main = 0x7f030001;
    }

    /**
     * The Id resources
     */
    public static final class id {
        public static final int service = 0x7f050000;
    }
    /**
     * The Drawable resources
     */
    public static final class drawable {
        public static final int ic_settings_kindle = 0x7f020000;
    }

    /**
     * The Attr resources
     */
    public static final class attr {
    }

}
