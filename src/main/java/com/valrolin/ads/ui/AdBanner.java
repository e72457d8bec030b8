/*
 * Shows a self-served GIF ad in a container, picking ads from a list downloaded as text.
 * loadNextAd fetches and parses that list on a background thread, then posts showAd to the
 * main-thread handler. showAd downloads or reuses a cached image off the main thread, then adds
 * the image and a close button on the main thread. A click on either view goes to onClick, which
 * records the ad with an expiry minute under the "ad.fa_ci" preference, notifies the listener and
 * hides the banner. resumeAd prunes that record, reporting ads whose packages have since been
 * installed.
 */
package com.valrolin.ads.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrolin.download.HttpDownloader;
import com.valrolin.ui.widget.GifView;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.PrefsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import zendenia.tubemate.v4.R;

/**
 * Self-served GIF ad banner, loaded from a text list of ads.
 * Clicked ads are remembered in the preferences for an hour.
 */
public class AdBanner implements View.OnClickListener {
	/**
	 * Class of ad List items
	 */
	public class Item {
		/**
		 * The ad id
		 */
		public final int id;
		/**
		 * The image Url
		 */
		public String imageUrl;
		/**
		 * The target link package name
		 */
		public String packageName;
		private String customUrl;

		public Item(int id, String imageUrl, String packageName, String customUrl) {
			this.id = id;
			this.imageUrl = imageUrl;
			this.packageName = packageName;
			this.customUrl = customUrl;
		}

		public String getTargetUrl() {
			// customUrl takes priority when it is set; otherwise the result is a store details
			// link built from packageName.
			return this.customUrl != null ? this.customUrl : "market://details?id=" + this.packageName;
		}
	}

	private Activity activity;
	private ViewGroup container;
	private String adListUrl;
	private String cacheDir;
	private GifView gifView;
	private AdBannerListener listener;

	/**
	 * Set by the loader thread and read by showAd, onClick and the image thread; it is the ad
	 * currently on screen.
	 */
	protected Item currentAd;
	protected Handler handler;
	/**
	 * Parsed ads not yet shown, taken from the front by nextAvailableAd.
	 */
	protected ArrayList<Item> queue;
	private HttpDownloader fetcher;
	private Runnable refreshRunnable;
	private long refreshDelay;

	public AdBanner(Activity activity, ViewGroup container, String adListUrl, String cacheDir, AdBannerListener listener) {
		this.activity = activity;
		this.container = container;
		this.adListUrl = adListUrl;
		this.cacheDir = cacheDir;
		this.listener = listener;
		this.handler = new Handler(activity.getMainLooper());
		this.queue = new ArrayList<Item>();
	}

	/**
	 * Returns at once when no list URL was given; all other work happens on a new thread, and
	 * failures there are silently dropped.
	 */
	public void loadNextAd() {
		if (this.adListUrl == null) {
			return;
		}
		// Clearing this turns any refresh runnable still waiting in the handler into a no-op when
		// it runs (see hideAd).
		this.refreshRunnable = null;
		new Thread() {
			public void run() {
				try {
					currentAd = nextAvailableAd();
					// The list is downloaded again only after the queue has run dry.
					if (currentAd == null) {
						HttpDownloader downloader = new HttpDownloader();
						String adList = downloader.getText(adListUrl);
						parseAdList(adList);
						currentAd = nextAvailableAd();
					}
					if (currentAd != null) {
						handler.post(new Runnable() {
							public void run() {
								showAd();
							}
						});
					}
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	/**
	 * Removes items from the front until it finds one whose package is not installed; skipped
	 * items are discarded, and null means the queue is empty.
	 */
	protected Item nextAvailableAd() {
		while (queue.size() > 0) {
			Item item = queue.remove(0);
			if (!DeviceUtils.isPackageInstalled(this.activity, item.packageName)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Each line has the form id;imageUrl;package with an optional fourth field, customUrl; for
	 * example "7;img;com.a.b" gives Item 7 with no customUrl.
	 */
	protected void parseAdList(String adList) {
		StringTokenizer t = new StringTokenizer(adList, "\n");
		while (t.hasMoreTokens()) {
			try {
				String[] tokens = t.nextToken().split(";");
				// A package field of one character or less is queued without an install check;
				// lines with fewer than three fields or a non-numeric id throw and are skipped by
				// the catch.
				if (tokens[2] == null || tokens[2].length() <= 1 || !DeviceUtils.isPackageInstalled(this.activity, tokens[2])) {
					queue.add(new Item(Integer.parseInt(tokens[0]), tokens[1], tokens[2], tokens.length > 3 ? tokens[3] : null));
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Does nothing while a banner is already showing, because gifView is only cleared by hideAd or
	 * by a failed load.
	 */
	public void showAd() {
		if (this.gifView == null) {
			this.gifView = new GifView(activity);
			new Thread() {
				public void run() {
					try {
						// With cacheDir "/c" and id 7 the image is cached at "/c/7.gif"; an
						// existing file is reused without a download.
						File imgFile = new File(String.format("%s/%d.gif", cacheDir, currentAd.id));
						if (!imgFile.exists()) {
							if (fetcher == null) {
								fetcher = HttpDownloader.createMobileClient();
							}
							fetcher.downloadResumable(currentAd.imageUrl, imgFile);
						}
						FileInputStream fis = new FileInputStream(imgFile);
						gifView.load(fis);
						handler.post(new Runnable() {
							public void run() {
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								// The image is added first and the close button second, so the
								// button sits on top at the top-right corner.
								container.addView(gifView, params);
								
								params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								ImageView button = new ImageView(activity);
								button.setImageResource(R.drawable.ic_cancel_white_24dp);
								container.addView(button, params);

								gifView.setOnClickListener(AdBanner.this);
								button.setOnClickListener(AdBanner.this);
								if (listener != null) {
									listener.onAdShown(currentAd.id);
								}
							}
						});
					} catch (Exception ex) {
						// Clearing gifView lets showAd run again, and loadNextAd moves on to the
						// next queued ad. With none left the list is not fetched again, so ads
						// that fail are not tried over and over.
						gifView = null;
						if (queue.size() > 0) loadNextAd();
					}
				}
			}.start();
		}
	}

	/**
	 * Removes every view from the container, not just the banner's own, then schedules a reload
	 * when refreshDelay is positive.
	 */
	public void hideAd() {
		if (this.gifView != null) {
			container.removeAllViews();
			this.gifView.destroy();
			this.gifView = null;
		}
		if (this.refreshDelay > 0) {
			this.refreshRunnable = new Runnable() {
				@Override
				public void run() {
					// Only the latest runnable posted here acts; a newer hideAd or a loadNextAd
					// call replaces or clears refreshRunnable, so older ones do nothing.
					if (refreshRunnable == this) {
						loadNextAd();
					}
				}
			};
			this.handler.postDelayed(this.refreshRunnable, this.refreshDelay);
		}
	}

	public void pauseAd() {
		if (this.gifView != null) {
			this.gifView.pause();
		}
	}

	public void resumeAd() {
		if (this.gifView != null) {
			this.gifView.resume();
		}
		this.pruneExpiredAds();
	}

	/**
	 * The saved value holds ";id:package:expiryMinute" entries; installed packages are reported
	 * and dropped, and others are kept until they expire.
	 */
	private void pruneExpiredAds() {
		final String saved = PrefsHelper.currentInstance().getString("ad.fa_ci", "");
		if ("".equals(saved)) {
			return;
		}
		new Thread() {
			public void run() {
				StringTokenizer entries = new StringTokenizer(saved, ";");
				String newStr = "";
				try {
					while (entries.hasMoreTokens()) {
						String s = entries.nextToken();
						StringTokenizer fields = new StringTokenizer(s, ":");
						String adId = fields.nextToken();
						String pkg = fields.nextToken();
						if (DeviceUtils.isPackageInstalled(activity, pkg)) {
							if (listener != null) {
								listener.onAdInstalled(Integer.parseInt(adId));
							}
						} else {
							long expiredTime = Long.parseLong(fields.nextToken());
							// An ad clicked at minute 1000 expires at 1060, so it is kept through
							// minute 1059 and dropped from minute 1060 on.
							if (expiredTime > System.currentTimeMillis() / 60000) {
								newStr = String.format("%s;%s", newStr, s);
							}
						}
					}
				} catch (Exception ex) {
				}
				// The preference is only written when at least one entry was dropped.
				if (!saved.equals(newStr)) {
					PrefsHelper.currentInstance().putString("ad.fa_ci", newStr).commit();
				}
			}
		}.start();
	}

	/**
	 * Both the image and the close button end up here, and either one appends an entry for the
	 * current ad, for example ";7:com.a.b:1060".
	 */
	@Override
	public void onClick(View v) {
		PrefsHelper prefs = PrefsHelper.currentInstance();
		String saved = prefs.getString("ad.fa_ci", "");
		long expiryMinute = System.currentTimeMillis() / 60000 + 60;
		prefs.putString("ad.fa_ci", String.format("%s;%s:%s:%s", saved, this.currentAd.id, this.currentAd.packageName, expiryMinute)).commit();
		
		// Only a tap on the image opens the target; the close button just records the ad and hides
		// the banner.
		if (v == this.gifView) {
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.currentAd.getTargetUrl())));
		}
		
		if (this.listener != null) {
			this.listener.onAdClicked(this.currentAd.id);
		}

		this.hideAd();
	}
}
