package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.media.MediaFileUtil;
import com.valrolin.ui.ProgressListener;
import com.valrolin.ui.pager.MultiPagePreviewManager;
import com.valrolin.ui.slider.SlidingScrollView;
import com.valrolin.ui.web.BaseChromeClient;
import com.valrolin.ui.e.DialogConfig;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.FileUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.WebUtils;
import com.valrolin.util.ads.AdLoader;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.download.TubeChromeClient;
import zendenia.tubemate.download.TubeWebView;
import zendenia.tubemate.download.TubeWebViewClient;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.script.ScriptBridge;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AdDialogHelper;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.fragment.BaseFragment;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.player.ExoPlayerManager;
import zendenia.tubemate.v2.player.PlaybackCallback;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled","DefaultLocale"})
public class TubeMate extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
		AdMediator.MediatorListener,AdLoader.Listener, ScriptListener,ListenerProvider,PermissionManager.PermissionCallback {
	private static int cpuCount = Runtime.getRuntime().availableProcessors();
	private MultiPagePreviewManager pager;
	private AutoCompleteTextView searchField;
	private AdDialogHelper adManager;
	public AdMediator adController;
	private AdLoader adLoader;
	private ScriptBridge jsInterface;
	private DownloadManager httpClient;
	protected Intent startIntent;
	private Intent pendingIntent;

	private TextView subtitleView;
	private TextView badgeText;
	private ProgressBar progressBar;

	private ContextMenuGrids moreMenu;
	
	private ArrayList<DownloadItem> completedItems = new ArrayList<>();

	private LayoutInflater inflater;
	private ExoPlayerManager exoPlayer;
	private VideoPlayerController player;
	private Handler handler = new Handler();
	public DownloadService downloadService;
	private PlaylistManager playlistManager;
	
	private BrowserCallbacks browserCallbacks;
	private DownloadController fabMenu;
	private DrawerController drawer;
	public NestedScrollWebView webView;
	private boolean clearLastUrl;
	private ViewGroup overlayContainer;
	private MediaLibrary downloadManager;

	private List<Boolean> tabFlags = new ArrayList<>();
	private boolean currentTabFlag = false;
	private int currentTabIndex;
	private boolean tabGuideShown;
	private String currentAgent;
	
	public boolean ready = true;
	public AnalyticsTracker analytics;
	private boolean blocked;
	private List<Boolean> checkStates = new ArrayList<>();
	DialogHelper messenger;
	private PermissionManager activityHelper;
	public ConnectivityManager connectivityManager;
	private DownloadItem currentItem;

	protected void handleServiceResult(final Intent intent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(downloadService == null) {
					startIntent = intent;
				} else {
					final PrefsHelper prefs = PrefsHelper.currentInstance();
					if(prefs.getInt("l.ffmpf", 0) < 0) {
						prefs.putInt("l.ffmpf", 1).commit();
					}
					final int cmd = intent.getIntExtra("CMD",0);
					final int id = intent.getIntExtra("ID",0);
					DownloadItem item = id == 0 ? null : downloadService.findDownloadById(id);
					if(intent.getIntExtra("RESULT",1) == 0) {												// success
						switch(cmd) {
							case -9:
							case -8:
							case -5:
							case -3:
							case -2:
								if(item != null && item.rank == 1)	return;
							case -4:
								if(item == null) {
									final String output = intent.getStringExtra("OUTPUT");
									item = downloadService.findDownload(output);
									if(item == null) {
										try	{
											item = new DownloadItem(output);
										} catch (Exception ex) {
											return;
										}
									}
								} else {
									final String fullPath = item.getFullPath();
									final String output = intent.getStringExtra("OUTPUT");
									if(output != null && output.trim().length() > 0 && !output.equals(fullPath))	{
										try	{
											if(cmd == -2 || cmd == -8 || cmd == -9) {
												item.setPath(output);
												try	{
													downloadService.removeDownload(item);
												} catch (Exception ex) {}
												handler.post(new Runnable() {
													@Override
													public void run() {
														(new File(fullPath)).delete();
														(new File(fullPath.substring(0, fullPath.lastIndexOf(".")) + ".smi")).delete();
														if(intent.getBooleanExtra("DEL_INPUT",false)) {
															final String inputs = intent.getStringExtra("INPUT");
															if(inputs != null)
																for(String path : inputs.split(":"))
																	(new File(path)).delete();
														}
													}
												});
											} else {
												FileUtils.copyFile(new File(output), new File(fullPath));
												int appIndex = -1;
												if(output.contains(AppConfig.mcPackages[1]))
													appIndex = 1;
												else if(item.folder.contains(AppConfig.mcPackages[0]))
													appIndex = 0;
												final Intent intent2 = new Intent("DELETE_FILE");
												intent2.putExtra("FILE", output);
												intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent2.setClassName(AppConfig.mcPackages[appIndex], AppConfig.mcPackages[appIndex] + (appIndex == 0 ? ".MainActivity": ".BaseActivity"));
												startActivity(intent2);
											}
										} catch (Exception ex) {
											break;
										}
									}
								}
								item.size = item.fileSize = new File(item.getFullPath()).length();
								messenger.showToast(getString(R.string.completed) + "\n : "+item.getFullPath(), 1, 17, 0);
								if(cmd != -4)
									downloadService.onDownloadFinished(item, false);
								else {
									downloadService.clearStatusListener(item);
								}
								addCompletedItem(item);
								break;

							case -7: {
								final String output = intent.getStringExtra("OUTPUT");
								final File file = new File(output);
								if(file.isFile()) {
									try	{
										final DownloadItem cItem = new DownloadItem(output);
										cItem.size = cItem.fileSize = file.length();
										if(item != null)
											cItem.type = item.type;
										if(item != null)
											cItem.url = item.url;
										cItem.rank = 1;
										cItem.setDate(System.currentTimeMillis());
										downloadService.addOrUpdateDownload(cItem, true);
										MediaFileUtil.scanFile(TubeMate.this, cItem.getFullPath());
										downloadManager.addItem(cItem);
										messenger.showToast(getString(R.string.completed) + ": " + cItem.getFullPath());
									} catch (Exception e) {
									}
								}
								break;
							}
						}
						downloadService.notifyObservers();
					} else {
						final String str = (getString(R.string.error) + "(" + intent.getStringExtra("ERROR") + ")");
						downloadService.postStatus(item, str);
						messenger.showToast(String.format("%s: %s", str, item.getFullPath()));
					}
				}
			}
		});
	}

	private void addCompletedItem(final DownloadItem cItem) {
		if(!completedItems.contains(cItem)) {
			completedItems.add(cItem);
			badgeText.setText(String.valueOf(completedItems.size()));
			badgeText.setVisibility(View.VISIBLE);
		}
	}

	// activity lifecycle related ops.........................................................
	@Override
	protected void onPause() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.getInstance().stopSync();
		if(player != null)
			player.onActivityPause();
		webView.onPause();
		browserCallbacks.updateScreenLock(true);
		if(adController != null)
			adController.pause();
		if(adManager != null)
			adManager.onStart();
		super.onPause();
		if(exoPlayer != null)
			exoPlayer.onPause();
	}
	
	@Override
	protected void onResume() {
		if(AppConfig.localeChanged) {
			handler.post(new Runnable() {
						@Override
						public void run() {
							AppConfig.localeChanged = false;
							restartWithIntent(new Intent(TubeMate.this, TubeMate.class));
						}
					}
			);
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.getInstance().startSync();
		if(player != null) {
			player.onActivityResume();
			if(!player.fullscreen) {
				webView.onResume();
				if(adController != null)
					adController.resume();
				if(adManager != null)
					adManager.onStop();
			}
		}
		super.onResume();
		if(exoPlayer != null)
			exoPlayer.onResume();
	}

	private void restartWithIntent(final Intent intent) {
		finish();
		pendingIntent = intent;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onStop() {
		if(webView != null && webView.getUrl() != null) {
			webView.stopLoading();
			String strUrl = webView.getUrl();
			if(strUrl.contains("youtube.com")) {
				strUrl = strUrl.replace("/#/", "/");
			}
			final PrefsHelper prefs = PrefsHelper.currentInstance();
			if(clearLastUrl)
				prefs.remove("l.last_url");
			else
				prefs.putString("l.last_url", strUrl);
			prefs.commit();
			System.gc();
		}
		super.onStop();
		if(exoPlayer != null)
			exoPlayer.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(exoPlayer != null)
			exoPlayer.onStart();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(requestCode == PermissionManager.OVERLAY_REQUEST_CODE) {
			activityHelper.checkPermissions(TubeMate.this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK :
				handleBackPress();
				break ;
			case KeyEvent.KEYCODE_MENU :
				if(moreMenu.isMenuVisible()) {
					moreMenu.hideMenu();
				} else {
					moreMenu.buildMenuItems();
				}
				break;
			default:
				b = super.onKeyDown(keyCode, event);
				break;
		}
		return b;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.toolbar_tab_button:
				webView.onPause();
				if(tabFlags.size() > currentTabIndex)
					tabFlags.set(currentTabIndex, currentTabFlag);
				else
					tabFlags.add(currentTabFlag);
				pager.show();
				if (fabMenu.expanded)
					fabMenu.collapseMenu();
				if(!tabGuideShown)
					dismissTabGuide();
				break;

			case R.id.toolbar_drawer_button:
				drawer.openDrawer(Gravity.START);
				break;
			case R.id.toolbar_more_button:
			case R.id.drawer_more:
				if(moreMenu.isMenuVisible()) {
					moreMenu.hideMenu();
				} else {
					moreMenu.buildMenuItems();
				}
				break;
			case R.id.main_fab:
				if (fabMenu.expanded) {
					fabMenu.collapseMenu();
				} else {
					parseVideo(browserCallbacks.currentItem);
				}
				break;
			case R.id.footer_previous:
				webView.navigateBack();
				break;

			case R.id.footer_forward:
				webView.navigateForward();
				break;

			case R.id.footer_play:
				if(downloadService.player.isPlaying())
					downloadService.player.pause();
				else
					downloadService.player.start();
				break;
			case R.id.footer_mlist:
				drawer.openDrawer(Gravity.END);
				break;
			case R.id.footer_title:
				player.setFullscreen(-1);
				break;
		}
	}

	public void handleMenuAction(final int menuId, final List<DownloadItem> items) {
		final DownloadItem item0 = items.get(0);
		if (!ready) {
			switch (menuId) {
			case 1001:
				break;
			case 1002:
				if (player.fullscreen)
					player.scheduleRelease();
				break;
			case 1008:
				List<QueueEntry> entries = new ArrayList<>();
				for(DownloadItem item : items) {
					entries.add(new QueueEntry(item));
				}
				playlistManager.showPlaylistChooser(this, entries);
				return;
			case 1010:		try	{
				startDownloadItem(item0);
			} catch (Exception e) {}return;
			case 1011:downloadService.pauseTask(item0);	return;
			case 1014:
				final int[] format = DownloadManager.parseFormat(item0.formatId);
				if (format != null && format[4] != 0)
					showConverterMessage(item0, format[4]);
				return;
			case 1020:
				messenger.newDialog().title(R.string.warning_cap)
						.checkBoxMessage(getString(R.string.do_you_really_want_remove_it), "l.delete_file", getString(R.string.delete_file_from_device), false, new DialogHelper.CheckBoxDialogListener() {
							@Override
							public void onConfirm(int which, boolean value) {
								if(which == DialogInterface.BUTTON_POSITIVE) {
									downloadService.removeDownloads(items, value, true);
									downloadManager.deleteItems(items, false);
									playlistManager.removeVideos(items);
								}
							}

							@Override
							public void bindCheckBox(CheckBox checkBox, String key) {
								super.bindCheckBox(checkBox, key);
								checkBox.setChecked(PrefsHelper.currentInstance().getBoolean(key, true));
							}
						}).positive(R.string.yes).negative(R.string.no).cancelable(true).show();
				return;
			case 1022:downloadService.deleteSubtitleFile(item0);	return;
			case 1023:renameItem(item0);	return;
			case 1025:handleDownloadItems(items);	return;
			case 1030:
				if (item0 != null && item0.url != null && !item0.url.equals("local"))
					webView.loadUrl(DownloadManager.buildStreamUrl(item0));
				drawer.closeDrawer(Gravity.END);
				return;

			case 2001:
				showConverterMessage(item0, -7);
				if (analytics != null)analytics.logAddToCart(5, "mp3");
				return;

			case 2002:
				if (item0 != null) {
					showDownloadChoice(2002, items, null);
				}
				return;
			default:
				return;
			}
			if (exoPlayer != null && exoPlayer.isPlaying) {
				exoPlayer.stopPlayback();
			}
			drawer.openDrawerThen(Gravity.END, new Runnable() {
					@Override
					public void run() {
						try {
							final boolean asVideo = menuId == 1001
									&& !DownloadItem.isAudioExtension(item0.getExtension());
							playItem(item0, asVideo ? 1: 0);
							for (PlaybackCallback listener : playlistManager.listeners) {
								listener.onCompletion();
							}
							if (analytics != null)
								analytics.logAddToCart(2, DownloadItem.isAudioExtension(item0.getExtension()) ? "Audio": menuId == 1002 ? "AsAudio": "Video");
						} catch (Exception e) {
						}
					}
				});
		}
	}

	private void showConverterMessage(final DownloadItem item, final int width) {
		final int convert = ConverterLauncher.convertItem(this, width, item);
		if (convert != 1) {
			final String format = convert == -1 ? String.format("[%s]\n%s\n%s\n%s", getString(R.string.mp3_video_converter), getString(R.string.required_for_1080), getString(R.string.install_it_first), getString(R.string.if_not_supported_please_turn_off)) : String.format("%s\n - %s", getString(R.string.you_need_to_upgrade), DeviceUtils.getAppLabel(this, AppConfig.mcPackages[AppConfig.mcIndex]));
			showConverterDialog(format);
		}
	}

	  private void renameItem(final DownloadItem item) {
		  messenger.newDialog().title(R.string.rename).input(item.getBaseName(), new ValueCallback() {
			  @Override
			  public void onReceiveValue(final Object value) {
				  rename((String) value);
			  }
	  
			  public void rename(final String name) {
				  if (downloadService != null) {
					  downloadService.renameDownload(item, name);
				  }
			  }
		  }).show();
	  }
	

	@Override
	public boolean onSearchRequested() {
		webView.getUrl();
		final String original;
		try {
			original = URLDecoder.decode(WebUtils.getQueryParam(webView.getUrl(), "q"));
		} catch (Exception e) {
			startSearch("", true, null, false);
			return false;
		}
		startSearch(original, true, null, false);
		return false;
	}
	
	private void handleBackPress() {
		if(ready)
			return;
		if(fabMenu.expanded) {
			fabMenu.collapseMenu();
		} else if(drawer.isAnyDrawerOpen()) {
			Fragment page = drawer.getCurrentPage();
			if(!(page instanceof BaseFragment) || !((BaseFragment)page).handleBackPress())
				drawer.closeDrawers();
		} else if (exoPlayer != null && exoPlayer.isPlaying) {
			exoPlayer.stopPlayback();
		} else if (player.fullscreen) {
			player.scheduleRelease();
		} else if(player.overlayContainer.getChildCount() != 0) {
			player.hidePlayer();
		} else if(moreMenu.isMenuVisible()) {
			moreMenu.hideMenu();
		} else if(blocked || !isFullScreen()) {
			return ;
		} else if (webView.isCustomViewShown()) {
			webView.hideCustomView();
		} else if (webView.navigateBack()) {
		} else {
			if(checkStates.get(currentTabIndex))
				browserCallbacks.closeWindow(webView);
			else
				showExitDialog();
		}
	}

	public static boolean isFullScreen() {
		return SlidingScrollView.isAtStart();
	}
  
	private void initPager() {
		pager = new MultiPagePreviewManager(this, overlayContainer,
				webView,
				new MultiPagePreviewManager.PreviewCallback() {
					@Override
					public void onPageChanged(final View view, final int pageCount, final int index) {
						subtitleView.setText(pageCount > 9 ? "9+": String.valueOf(pageCount));
						((NestedScrollWebView)view).onResume();
						if(webView != view) {
							currentTabIndex = index;
							currentTabFlag = tabFlags.get(index);
							if(currentTabFlag)
								fabMenu.hide();
							else
								fabMenu.show();
							setWebView((NestedScrollWebView) view, true);
						}
					}

					@Override
					public View createPage() {
						return createWebView();
					}

					@Override
					public boolean canRemovePage(View view) {
						((WebView)view).loadUrl(AppConfig.indexUrl);
						return true;
					}
					@Override
					public void onPageRemoved(final View view, final int index) {
						((NestedScrollWebView)view).destroy();
						tabFlags.remove(index);
					}
				});
	}

	private NestedScrollWebView createWebView() {
		final NestedScrollWebView webView = new TubeWebView(this);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		webView.setWebViewClient(new TubeWebViewClient(this, browserCallbacks));
		BaseChromeClient webViewClient = new TubeChromeClient(this, webView, browserCallbacks) {
					@Override
					public void onReceivedTitle(WebView view, String title) {
						super.onReceivedTitle(view, title);
						currentAgent = title;
					}
				};
		final RelativeLayout controlsBar = (RelativeLayout) inflater.inflate(R.layout.webview_full_screen_toolbar, null);
		final ImageView backListener = (ImageView) controlsBar.findViewById(R.id.fullscreen_custom_back);
		backListener.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				webView.hideCustomView();
			}
		});

		((TubeChromeClient) webViewClient).setFullscreenToolbar(controlsBar);
		((TubeChromeClient) webViewClient).setFullscreenProgress(inflater.inflate(R.layout.webview_full_screen_progress, null));
		webViewClient.setProgressListener((ProgressListener) browserCallbacks);
		webViewClient.setDialogConfig((DialogConfig) browserCallbacks);

		webView.setDownloadListener(browserCallbacks);
		webView.setWebChromeClient(webViewClient);
		jsInterface = new ScriptBridge(this);
		webView.addJavascriptInterface(jsInterface, "tubemate");
		httpClient.attachWebView(webView);
		tabFlags.add(false);
		checkStates.add(false);
		return webView;
	}
	
}
