package com.valrolin.ui.pager;

/**
 * The resource names this package reads, with the numbers PagerResources gives them.
 */
final class R {

    static final class layout {
        static final int default_multi_page_preview_manager = PagerResources.Layout.default_multi_page_preview_manager;
        static final int default_preview_item = PagerResources.Layout.default_preview_item;
    }

    static final class id {
        static final int btn_add = PagerResources.Id.btn_add;
        static final int btn_remove = PagerResources.Id.btn_remove;
        static final int img_expended = PagerResources.Id.img_expended;
        static final int img_item = PagerResources.Id.img_item;
        static final int tab_manager_tabs = PagerResources.Id.tab_manager_tabs;
        static final int title = PagerResources.Id.title;
        static final int viewpager = PagerResources.Id.viewpager;
    }

    static final class dimen {
        static final int preivew_item_space = PagerResources.Dimen.preivew_item_space;
        static final int preivew_item_width = PagerResources.Dimen.preivew_item_width;
    }
}
