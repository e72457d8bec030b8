package com.valrolin.ui;

import com.valrolin.ui.pager.PagerResources;

/**
 * The resource names the web view classes read, with the numbers PagerResources gives them.
 */
public final class R2 {

    public static final class layout {
        public static final int custom_full_screen = PagerResources.Layout.custom_full_screen;
        public static final int video_loading_progress = PagerResources.Layout.video_loading_progress;
    }

    public static final class drawable {
        public static final int default_video_poster = PagerResources.Drawable.default_video_poster;
    }
}
