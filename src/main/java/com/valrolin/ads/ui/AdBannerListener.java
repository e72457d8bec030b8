package com.valrolin.ads.ui;

/**
 * Ad banner listeners
 */
public interface AdBannerListener {
	/**
	 * Ad image shown
	 * @param id of the item
	 */
	void onAdShown(int id);

	/**
	 * Ad image clicked
	 * @param id of the item
	 */
	void onAdClicked(int id);

	/**
	 * Ad package was installed
	 * @param id of the item
	 */
	void onAdInstalled(int id);
}
