package com.valrolin.ui;

import com.valrolin.ui.pager.PagerResources;

/**
 * The resource names the ui and web view classes read, with the numbers PagerResources gives them.
 */
public final class R {

    public static final class layout {
        public static final int custom_full_screen = PagerResources.Layout.custom_full_screen;
        public static final int video_loading_progress = PagerResources.Layout.video_loading_progress;
    }

    public static final class drawable {
        public static final int default_video_poster = PagerResources.Drawable.default_video_poster;
        public static final int ic_action_next_item = PagerResources.Drawable.ic_action_next_item;
        public static final int ic_action_previous_item = PagerResources.Drawable.ic_action_previous_item;
    }
}
