package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.ac;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valrolin.ads.AdMediator;
import com.valrolin.download.HttpDownloader;
import com.valrolin.ui.ProgressListener;
import com.valrolin.ui.pager.MultiPagePreviewManager;
import com.valrolin.ui.e.DialogConfig;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.ui.e.ScrollAwareSwipeRefreshLayout;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.callback.CallbackHolder;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.BrowserCallback;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.DownloadThread;
import zendenia.tubemate.helpers.PermissionHelper;
import zendenia.tubemate.v2.download.DownloadRequest;
import zendenia.tubemate.v2.download.DownloadRequestProcessor;
import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
public class TubeMate extends AppCompatActivity implements
		View.OnClickListener, View.OnTouchListener, AdMediator.MediatorListener,
        CallbackHolder.Callback, ScriptListener, ListenerProvider, PermissionHelper.PermissionCallback {
	private static int          cpuCount = Runtime.getRuntime().availableProcessors();

	private DownloadController	fabMenu;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ProgressBar         progressBar;
	private DownloadItem currentItem;
	private VideoInfo currentInfo;
    private DownloadRequestProcessor cacheManager;
	DialogHelper messenger;
	private DownloadRequest downloadList;
	private MultiPagePreviewManager 		pager;
	private android.support.v7.app.a_2			actionBar;
	private AutoCompleteTextView  urlField;
    private DrawerController drawer;
    private View forwardButton;
    private View backButton;
	private int					currentTabIndex;
	private AppDatabase historyStore;
    private BrowserCallbacks browserCallbacks;
	private PlaylistManager playlistManager;
	private String 		currentAgent;
    private ViewGroup			overlayContainer;
    private ScrollAwareSwipeRefreshLayout swipeRefresh;
    private ImageView backArrow;
    private boolean rightSwipeGuideShown;
    public NestedScrollWebView  webView;
    public DownloadService downloadService;
    public ConnectivityManager  connectivityManager;
    protected Intent            startIntent;
    public AnalyticsTracker     analytics;
	public AdMediator	adController;
    private ViewGroup			container;
	private VideoPlayerController player;
	public boolean			ready                   = true;
	private Handler handler = new Handler();
	private boolean			currentTabFlag          = false;
	private List<Boolean> checkStates = new ArrayList<>();

	public class BrowserCallbacks implements ac.b_2, DownloadListener, ProgressListener, DialogConfig, BrowserCallback {
		private boolean firstTime = true;
		private Runnable screenOnTask;
		private Runnable pageLoadTask;
		private Runnable hideControlsTask;
		public VideoInfo currentItem;
		
		public void cancelPendingTasks() {
			updateScreenLock(true);
			if(pageLoadTask != null) {
				handler.removeCallbacks(pageLoadTask);
				pageLoadTask = null;
			}
			if(hideControlsTask != null) {
				handler.removeCallbacks(hideControlsTask);
				hideControlsTask = null;
			}
		}

        @Override
        public boolean isDialogEnabled() {
            return true;
        }

        @Override
        public String getTitle() {
            return getString(R.string.app_name);
        }

        @Override
        public void onProgress(View view, int progress) {
            if(!ready) {
                progressBar.setProgress(progress);
                if(progressBar.getVisibility() == View.INVISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                if(progress == 100) {
                    swipeRefresh.setRefreshing(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!ready)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, 300L);
                }
            }
        }

        @Override
        public void showDialog(String message, String subMessage) {}

        @Override
		public void showMessage(String message) {
			try {
				if(message.startsWith("tubemate:")) {
					onNavigate(message.substring(9));
				} else if(message.startsWith("sam")) {
					if(DeviceUtils.isPackageInstalled(getApplicationContext(), "com.slideme.sam.manager")) {
						Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(message));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						startActivity(intent);
					} else {
						showMessageWithAction(R.string.please_install_slideme,
								new Runnable() {
									@Override
									public void run() {
										webView.loadUrl(PrefsHelper.currentInstance().getString("l.slide", "http://slideme.org/sam6.apk"));
									}
								});
					}
				} else if(!message.startsWith("youku")) {
					Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(message));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception ignore) {
			}
		}

        @Override
        public void onItemReady(VideoInfo info, boolean opened) {
            if(!ready) {
                currentItem = info;
                currentTabFlag = true;
                fabMenu.hide();
                adController.startRotation();
                if (firstTime) {
                    scheduleLibraryCheck();
                    firstTime = false;
                }
                if(opened) {
                    if(!AppConfig.playOnPage) {
                        webView.onPause();
                        parseVideo(info);
                        webView.onResume();
                    } else {
                        messenger.newBuilder().setTitle(R.string.warning_cap).setMessage(R.string.please_turn_off_play_on_page, "l.pop.c", new DialogHelper.CheckBoxDialogListener() {
                            @Override
                            public void onConfirm(int which, boolean checkBoxChecked) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    startActivity(new Intent(TubeMate.this, TubeMatePref.class));
                                } else  {
                                    webView.onPause();
                                    parseVideo(currentItem);
                                    webView.onResume();
                                }
                            }

                        }).setPositiveButton(android.R.string.ok).setNeutralButton(R.string.settings).show();
                    }
                }
            }
        }

        @Override
        public void onBack() {
            if(currentTabFlag && !ready) {
                currentItem = null;
                currentTabFlag = false;
                fabMenu.show();
            }
        }

        @Override
        @Deprecated
		public void onNavigate(String link) {
			if(link.equals("downloads")) {
				drawer.openDrawer(Gravity.END);
			} else if(link.equals("preferences")) {
				startActivity(new Intent(getApplicationContext(), TubeMatePref.class));
			}
		}
		
		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
			if ("application/vnd.android.package-archive".equals(mimeType)
					|| url.endsWith(".apk") || (Uri.parse(url).getEncodedPath().endsWith(".apk"))) {
				if(!url.contains("letv")) {
					String fileName = HttpDownloader.getFileName(url, contentDisposition);
					final String targetPath = String.format("%s/Download/%s", AppConfig.storageRoot, fileName);

					final String message = String.format("%s:\n%s\n\n%s", getString(R.string.downloading_file), targetPath, getString(R.string.please_wait));
					final DownloadThread thread = new DownloadThread(TubeMate.this, url, targetPath, new DownloadThread.Listener() {
						@Override
						public void onStarted(final DownloadThread thread, String outPath, String mimeType) {
							showProgress(message, true, false);
							if (progressDialog != null) {
								progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										thread.openInstaller = false;
										messenger.showToast(R.string.canceled);
									}
								});
							}
						}

						@Override
						public void onProgress(long total, long cur) {
							String msg = String.format("%s\n(%s/%s)", message, DownloadService.formatSize(cur), DownloadService.formatSize(total));
							fabMenu.onLog(msg);
						}

						@Override
						public void onError(Exception ex) {
							dismissProgress();
							if(ex != null) {
								messenger.showToast(String.format("%s %s", getString(R.string.failed_to_download),
										getString(R.string.try_other_sites)));
							}
						}
					});
					thread.start();
				}
			}
		}

		@Override
		public void handleUrl(WebView view, final String url, boolean pageLoad) {
			if(view != webView) {
				view.onPause();
			} else {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					urlField.setText(url, false);
				else {
					urlField.setText(url);
					urlField.dismissDropDown();
				}
				
				if(pageLoad && !url.startsWith("file")) {
					// Saved to history only if no newer page load replaced this task in the meantime.
					pageLoadTask = new Runnable() {
						@Override
						public void run() {
							if(equals(pageLoadTask)) {
								try {
									historyStore.addHistory(url, TubeMate.this.currentAgent);
								} catch(Exception ignore) {
									
								}
		                		pageLoadTask = null;
								
							}
						}
					};
					handler.postDelayed(pageLoadTask, 5000);
				}
				if(hideControlsTask == null) {
					hideControlsTask = new Runnable() {
						@Override
						public void run() {
							if(webView != null) {
								backButton.setEnabled(webView.canGoBack());
								forwardButton.setEnabled(webView.canGoForward());
							}
							hideControlsTask = null;
						}
					};
					handler.postDelayed(hideControlsTask, 1000);
				}
			}
		}
	
		@Override
		public WebView prepareWebView(final WebView view, boolean fromDownload) {
		
			final NestedScrollWebView page = (NestedScrollWebView) pager.addPage();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int pos = pager.indexOfView(page);
                    if(pos != -1) {
                        pager.showPage(page);
                        checkStates.set(pos, true);
                    }
                }
            }, 300);

			return page;
		}

		@Override
		public void attachWebView(WebView view) {
			final int pos = pager.indexOfView(view);
			pager.showAnimated(new Runnable() {
				@Override
				public void run() {
					pager.getCurrentPosition();
					try {
						pager.removePage(pos, true);
					} catch(Exception ignore) {}
				}
			});
		}

		@Override
		public void onClose() {
			if(!TubeMate.this.ready && handler != null) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				screenOnTask = new ClearScreenOnTask();
				handler.postDelayed(screenOnTask, 60 * 1000);
			}
		}

		@Override
		public void a() {
            if(webView != null) {
                webView.reload();
            }
		}

		public void updateScreenLock(boolean pageCompleted) {
			if(screenOnTask != null) {
				handler.removeCallbacks(screenOnTask);
			}
			screenOnTask = null;
			if(pageCompleted) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}

		// Clears the keep-screen-on flag unless a newer task has replaced this one.
		public class ClearScreenOnTask implements Runnable {
			@Override
			public void run() {
				if(screenOnTask == this) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					screenOnTask = null;
				}
			}
		}
	}

    public class DownloadController implements DownloadManager.Callback {

		public class FormatSelection {
			public ArrayList<FormatEntry> formats = new ArrayList<>();
			public ArrayList<Integer> indexes = new ArrayList<>();
		}

		private final ConstraintLayout constraintLayout;
		private FloatingActionButton fabCancel;
		private ViewGroup container;
		private ArrayList<DownloadItem> items = null;
		private ArrayList<AnalyticsTracker.TrackingItem> debugLog = new ArrayList<>();
		protected VideoInfo adapter = null;
		private Animation openAnim;
		private Animation closeAnim;
		private Animation containerEnter;
		private Animation closeListAnim;
		private ViewGroup.LayoutParams contentParams;
		private ViewGroup contentView;
		private LinearLayout expandedMenu;
		private FloatingActionButton fabOptionA;
		private FloatingActionButton fabOptionB;
		private FloatingActionButton fabOptionC;
		private ConstraintLayout.LayoutParams menuLayoutParams;
		private boolean expanded;
		private f.a.a_2 guide;
		private FloatingActionButton downloadFab;

		public DownloadController(ConstraintLayout constraintLayout) {

			this.constraintLayout = constraintLayout;
			this.fabCancel = (FloatingActionButton) constraintLayout.findViewById(R.id.main_fab);
			fabCancel.setOnClickListener(TubeMate.this);
			fabCancel.requestLayout();
			container = (ViewGroup) constraintLayout.findViewById(R.id.resolution_layout);
			openAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_open);
			closeAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_close);
			containerEnter = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_open_list);
			closeListAnim = AnimationUtils.loadAnimation(TubeMate.this, R.anim.fab_close_list);
			Animation.AnimationListener closeListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if(animation == closeListAnim) {
						container.removeView(contentView);
					}  else {
						DownloadController.this.constraintLayout.removeView(DownloadController.this.expandedMenu);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			};
			closeListAnim.setAnimationListener(closeListener);
			closeAnim.setAnimationListener(closeListener);
		}

		public void destroy() {
			
			if(adapter != null) {
				adapter.clearFormats();
				adapter = null;
			}
            if (items != null) {
                for (DownloadItem item : items)
                    item.clearState();
                items.clear();
                items = null;
            }

			fabCancel.setOnClickListener(null);
			fabCancel = null;			
		}

		public void buildMenu() {
			expandedMenu = (LinearLayout) inflater.inflate(R.layout.v3_fab_expanded, null);
			downloadFab = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_download);
			fabOptionA = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_play);
			fabOptionB = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_playlist);
			fabOptionC = (FloatingActionButton) expandedMenu.findViewById(R.id.main_fab_share);
			menuLayoutParams = new ConstraintLayout.LayoutParams(
					ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
			menuLayoutParams.j = R.id.main_fab;
			menuLayoutParams.g=R.id.main_fab;
			menuLayoutParams.d=R.id.main_fab;
			menuLayoutParams.D = 0;

			expandedMenu.setOrientation(LinearLayout.VERTICAL);
			expandedMenu.setGravity(Gravity.CENTER_HORIZONTAL);

			contentView = (ViewGroup) inflater.inflate(R.layout.dlg_resolution, null);
			contentParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		private void collapseMenu() {
			overlayContainer.setVisibility(View.GONE);
			expandedMenu.startAnimation(closeAnim);
			container.startAnimation(closeListAnim);
			fabCancel.setImageResource(R.drawable.ic_download);
			fabCancel.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
			expanded = false;
			webView.onResume();
			if(browserCallbacks.currentItem != null
					&& (browserCallbacks.currentItem.type == 5 ||
						browserCallbacks.currentItem.type == 12)) {
				browserCallbacks.onBack();
			}
			if(guide != null) {
				guide.b();
				guide = null;
			}
		}

		public void setItems(ArrayList<DownloadItem> items) {
			this.items = items;
		}

		public void addItem(DownloadItem item) {
			if (items == null)
				items = new ArrayList<DownloadItem>();
            else {
                items.clear();
            }

            items.add(item);
		}

		public void onConfigChanged(Configuration paramConfiguration) {
			if (paramConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				;
		}

		public void show() {
			if(expanded) {
				collapseMenu();
			}
			fabCancel.b();
		}

		public void hide() {
			fabCancel.a();
		}

		public boolean isShown() {
			return fabCancel.isShown();
		}

		public void onMenuItemSelected(int formatCode, int index) {
			if (ready)
				return;			
			
			if (adapter != null) {
				int itag = DownloadManager.getDashAudioItag(index);
				switch (formatCode) {
					case 8:
						sendTitleToPage();
						break;

					case 1000: { // download
						ArrayList<VideoInfo> list = wrapInList(adapter);
						downloadList = new DownloadRequest(list, index);
		    			cacheManager.start(downloadList, new DownloadRequestProcessor.ResultCallback() {
							@Override
							public void onResult(DownloadRequest requestList) {
								if (!ready) {
									for(VideoInfo info : requestList.items) {
										if(info.channel != null) {
											queueDownload(info, requestList.formatCode);
										}
									}
									currentInfo = null;
									currentItem = null;
									downloadList = null;
									if(!rightSwipeGuideShown) {
										final CoordinatorLayout layout = (CoordinatorLayout) findViewById(R.id.main_content_layout);
										backArrow = new ImageView(TubeMate.this);
										backArrow.setImageResource(R.drawable.ic_arrow_left_grey);
										CoordinatorLayout.LayoutParams param = new CoordinatorLayout.LayoutParams(
												(int)getResources().getDimension(R.dimen.guide_button_width),
												(int)getResources().getDimension(R.dimen.guide_button_height));
										param.c=Gravity.CENTER_VERTICAL | Gravity.RIGHT;
										layout.addView(backArrow, param);
										handler.post(new Runnable() {
											@Override
											public void run() {
												try {
													showRightSwipeGuide(layout);
												} catch(Throwable ex) {
													//ignore
												}
											}
										});

									}
								}
							}

						});
                        break;
					}

					case 1001: // play
						if (DownloadItem.isAudioExtension(getString(DownloadManager.findFormatRow(index)[1]))) {
							if(itag > 0) {
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
									showMessageWithAction(R.string.not_supported, null);
									return;
								}
								if(adapter.getFormat(itag) == null)
									itag = DownloadManager.audioItag;
							} else {
								itag = index;
							}
                    		player.enqueueItems(0, wrapInList(adapter), itag);
							if(analytics != null) {
								analytics.logAddToCart(1, "Audio");
								analytics.logVirtualCurrencySpend(adapter, index, false, null, TubeMate.this);
							}
							break;
						}
			    		if(itag > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    			showMessageWithAction(R.string.not_supported, null);
			    			return;
			    		}
						askPlayerChoice(wrapInList(adapter), index);
						break;
					
					case 1008: { // add to playlist
						if(itag > 0) {
			    			showMessageWithAction(R.string.not_supported, null);
			    			return;
			    		}
						if(adapter.type == 0) {
        		    		messenger.showToast(R.string.failed_to_add_playlist);
        		    		break;
        		    	}

						List<QueueEntry> list;
						if(adapter.related != null) {
							list = new ArrayList<QueueEntry>();
							for(VideoInfo item : adapter.related) {
								list.add(new QueueEntry(item, index));
							}
						} else {
							list = Collections.singletonList(new QueueEntry(adapter, index));
						}
        		    	playlistManager.showPlaylistChooser(TubeMate.this, list);
						break;
					}

					default:
						break;
				}
			}
			
			if(expanded) {
				collapseMenu();
			}
		}
    }
}
