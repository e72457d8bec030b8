package com.valrolin.ui;

import com.valrolin.ui.pager.PagerResources;

/**
 * The resource names the ui classes read, with the numbers PagerResources gives them.
 */
public final class R {

    public static final class drawable {
        public static final int ic_action_next_item = PagerResources.Drawable.ic_action_next_item;
        public static final int ic_action_previous_item = PagerResources.Drawable.ic_action_previous_item;
    }
}
