package com.talvitia.sushipass.view;

/**
 * The store status display of this release (Hong Kong, as HttpRequestFactory's queue checker).
 */
public class ViewFactory {

    public static IStoreInfoViewHelper GetStoreViewHelper() {
        return new StoreInfoViewHelperHongKong();
    }
}
