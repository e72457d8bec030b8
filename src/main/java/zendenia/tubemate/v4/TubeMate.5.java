package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrolin.ads.AdMediator;
import com.valrolin.util.DeviceUtils;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;
import com.valrolin.util.NetworkUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;
import com.valrolin.util.WebUtils;
import com.valrolin.common.loader.AdLoader;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.ui.e.ScrollAwareSwipeRefreshLayout;
import com.valrolin.util.directorychooser.DirectoryChooserConfig;
import com.valrolin.util.directorychooser.DirectoryChooserFragment;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptBridge;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AdDialogHelper;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.download.DownloadController;
import zendenia.tubemate.v2.download.DownloadRequest;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.player.VideoPlayerController;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

@SuppressLint({"SetJavaScriptEnabled", "DefaultLocale"})
public class TubeMate extends AppCompatActivity implements
    View.OnClickListener, View.OnTouchListener,
    AdMediator.MediatorListener, AdLoader.Listener, ScriptListener, ListenerProvider, PermissionManager.Listener {

  private static final String ACTION_EXTERN_CONVERT = "EXTERN_CONVERT";

  private Handler handler = new Handler();
  private boolean paused;
  private boolean blocked;
  private boolean clearLastUrl;

  private int bottomInset;
  private ProgressDialog progressDialog;

  public AdMediator adController;
  private AutoCompleteTextView urlInput;
  public NestedScrollWebView webView;
  public AnalyticsTracker analytics;

  private LayoutInflater inflater;

  private BrowserCallbacks callback0;
  private VideoPlayerController player;
  private ViewGroup container;
  private DownloadRequest downloadList;

  public boolean ready = true;
  protected Intent startIntent;
  private VideoInfo currentInfo;
  private AdDialogHelper adManager;
  private AdLoader adLoader;
  public ConnectivityManager connectivityManager;
  private ScrollAwareSwipeRefreshLayout swipeRefresh;

  DialogHelper messenger;

  private DrawerController drawer;

  private ParseCallback fabMenu;
  private DownloadManager httpClient;
  private DownloadController cacheManager;
  public DownloadService downloadService;
  private DownloadItem currentItem;

  private void setWebView(final NestedScrollWebView nextWebView, final boolean freshVisit) {
    if (webView != null) {
      ViewGroup group = (ViewGroup) webView.getParent();
      group.removeAllViews();
      container.removeView(group);
    }

    if (webView != null)
      webView.setOnTouchListener(null);
    webView = nextWebView;
    webView.setOnTouchListener(this);

    swipeRefresh = new ScrollAwareSwipeRefreshLayout(getApplicationContext());
    swipeRefresh.setDistanceToTriggerSync(
            (int) getResources().getDimension(R.dimen.webview_refresh_distance));
    swipeRefresh.setOnRefreshListener(callback0);
    swipeRefresh.addView(webView, new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.bottomMargin = bottomInset;
    container.addView(swipeRefresh, 0, params);
    webView.requestFocus();

    String nextUrl = webView.getUrl();
    if (nextUrl == null) {
      if (freshVisit) {
        webView.postDelayed(new Runnable() {
          public void run() {
            if (webView.getUrl() == null)
              webView.loadUrl(AppConfig.indexUrl);
          }
        }, 500);
      }
    } else {
      updateUrlField();
    }
  }

  private void updateUrlField() {
    if (Build.VERSION.SDK_INT >= 17)
      urlInput.setText(webView.getUrl(), false);
    else {
      urlInput.setText(webView.getUrl());
      urlInput.dismissDropDown();
    }
  }

  private void loadStatsPage() {
    runOnUiThread(new Runnable() {
      public void run() {
        webView.loadUrl("http://" + AppConfig.host
                  + "/u.jsp?m=" + AppConfig.marketName
                  + "&l=" + AppConfig.locale.getLanguage()
                  + "&c=" + AppConfig.locale.getCountry()
                  + "&vc=" + AppConfig.versionCode);
      }
    });
  }

  private void scanFolder(final String folder) {
    PrefsHelper prefs = PrefsHelper.currentInstance();
    String cached = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
    if (folder == null || folder.equals(cached)) {
      return;
    }

    String msgText = getString(R.string.adding_files_in_x, folder)
        + " " + getString(R.string.please_wait);

    showProgress(msgText, false, false);
    new Thread() {
      @Override
      public void run() {
        if (downloadService != null) {
          downloadService.scanFolder(folder, true);
        }
        dismissProgress();
      }
    }.start();
  }

  private void showExitDialog() {
    blocked = true;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    int exitMsgId = R.string.do_you_want_exit;
    if (downloadService != null && downloadService.hasActiveTasks()) {
      exitMsgId = R.string.do_you_want_stop_all_before_exit;

      builder.setNeutralButton(R.string.background, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              blocked = false;
              moveTaskToBack(true);
              dialog.dismiss();
            }
          });
    }

    builder.setMessage(exitMsgId).setCancelable(true)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            clearLastUrl = true;
            blocked = false;

            if (downloadService != null)
              downloadService.collectPausedDownloads();
            dialog.dismiss();
            player.scheduleRelease();

            if (downloadService != null && Build.VERSION.SDK_INT > 7) {
              downloadService.notifications.cancelAll();
            }
            restartWithIntent(null);
          }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            blocked = false;
            dialog.dismiss();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            blocked = false;
          }
        });
    builder.show();
  }

  public void showProgress(final String msg, final boolean cancelable, boolean horizontal) {
    try {
      progressDialog = new ProgressDialog(this);
    } catch (Exception e0) {
      e0.printStackTrace();
      return;
    }

    try {
      progressDialog.setMessage(msg);
      progressDialog.setCancelable(cancelable);

      if (horizontal) {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressDrawable(
            getResources().getDrawable(R.drawable.progress_horizontal));
      } else
        progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
              onProgressCancelled();
            }
          });
      progressDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void dismissProgress() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
        progressDialog.setOnCancelListener(null);
        progressDialog = null;
      } catch (Exception e) {
      }
    }
  }

  public void showShareDialog(final String desc0) {
    String urlText;
    if (callback0.currentItem != null && callback0.currentItem.id != null)
      urlText = DownloadManager.buildDownloadUrl(callback0.currentItem);
    else
      urlText = webView.getUrl();
    final String url = urlText;

    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.dlg_share, null);
    final EditText input = (EditText) group.findViewById(R.id.text);
    input.setText(getString(R.string.like_to_share_this) + "\n\n");
    final TextView desc = (TextView) group.findViewById(R.id.desc);
    desc.setText(desc0 + "\n" + url);

    new AlertDialog.Builder(this).setTitle(getString(R.string.share)).setView(group)
        .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            String text = input.getText().toString();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, text.replace("\n", ""));
            intent.putExtra(Intent.EXTRA_TEXT,
                    text
                    + desc.getText() + "\n\n"
                    + getString(R.string.powered_by_tubemate));

            intent = Intent.createChooser(intent, getString(R.string.share));
            startActivity(intent);

            if (analytics != null) {
              try {
                String host = new URL(url).getHost();
                analytics.logAddToCart(4, host);
              } catch (MalformedURLException ignore) {
              }
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }

  protected void sendTitleToPage() {
    runOnUiThread(new Runnable() {
      public void run() {
        if (!ready) {
          webView.loadUrl("javascript:window.tubemate.a(1, [(typeof tgetT != 'undefined')?tgetT():'']);");
        }
      }
    });
  }

  private void handleIntent(Intent intent0) {
    if (webView == null)
      return;

    String action = intent0.getAction();
    String mimeType = intent0.getType();
    String url0 = intent0.getDataString();
    if (Intent.ACTION_MAIN.equals(action)) {
      if (webView.getUrl() == null)
        loadStartPage();
    } else if (Intent.ACTION_SEND.equals(action)) {
      String url = URLDecoder.decode(intent0.toUri(0));
      final VideoInfo info = httpClient.parseUrl(url);
      if (info == null) {
        url = Sites.buildSearchUrl(webView.getUrl(), 1, null);
        webView.loadUrl(url);
        return;
      }

      if (info.id == null) {
        webView.loadUrl(Sites.formatUrl(info.type, 1, null));
      } else {
        url = DownloadManager.buildDownloadUrl(info);
        if (url != null) {
          webView.loadUrl(url);
        } else if (webView.getUrl() == null) {
          url = Sites.buildSearchUrl(webView.getUrl(), 1, null);
          webView.loadUrl(url);
        }
        handler.postDelayed(new Runnable() {
          public void run() {
            parseVideo(info);
          }
        }, 2000);
      }
    } else if (Intent.ACTION_VIEW.equals(action)) {
      if (!isLoadableUrl(url0)) {
        if (webView.getUrl() == null)
          loadStartPage();
        return;
      }
      webView.loadUrl(url0);

      final VideoInfo info = httpClient.parseUrl(url0);
      if (info == null) {
        return;
      }
      if ((info.type == 1 || info.type == 4) && info.id != null) {
        handler.postDelayed(new Runnable() {
          public void run() {
            parseVideo(info);
          }
        }, 2000);
      } else if (info.type == 12) {
        handler.postDelayed(new Runnable() {
          public void run() {
            webView.loadUrl(ScriptBridge.postScript);
          }
        }, 2000);
      } else if (info.type == 5) {
        handler.postDelayed(new Runnable() {
          public void run() {
            webView.loadUrl(ScriptBridge.dataScript);
          }
        }, 2000);
      }
    } else if (ACTION_EXTERN_CONVERT.equals(action)) {
      handleServiceResult(intent0);
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ((mimeType != null && mimeType.startsWith("video/"))
          || (url0 != null && WebUtils.isVideoUrl(url0))) {
      if (intent0.getBooleanExtra("TubeMate", false)) {
        String title0 = intent0.getStringExtra(Intent.EXTRA_TITLE);
        playUrl(url0, title0);
      } else {
        VideoInfo info = new VideoInfo(0, url0);
        parseVideo(info);
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.P".equals(action)) {
      player.setFullscreen(0);
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.C".equals(action)) {
      int uid = intent0.getIntExtra(Intent.EXTRA_UID, 0);
      switch (uid) {
        case 2:
          downloadService.cleanTempFiles();
          break;
        case 4:
          reloadPage(true, true);
          messenger.showToast(R.string.local_cache_has_been_cleared);
          if (webView.getUrl() == null)
            loadStartPage();
          break;
        case 6:
          paused = PrefsHelper.currentInstance().getBoolean("pref_player_internal", true);
          break;
        case 7:
          webView.reload();
          break;
        case 10:
          refreshLibrary();
          messenger.showToast(intent0.getStringExtra("msg"));
          break;
        default:
          break;
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.S".equals(action)) {
      String url = "http://m.youtube.com/select_site";
      webView.loadUrl(url);
    } else if ("tm.CM3".equals(action)) {
      String msg = intent0.getStringExtra("msg");
      if (downloadService != null) {
        DownloadItem item = downloadService.findDownload(msg);
        convertToMp3(item);
      }
      if (webView.getUrl() == null)
        loadStartPage();
    } else if ("tm.L".equals(action)) {
      drawer.openDrawer(Gravity.END);
    } else if (!"ACTION_POSTJOB".equals(action)) {
      String url = url0;
      if (url == null || !isLoadableUrl(url)) {
        url = Sites.formatUrl(1, 1, null);
      } else if (url.startsWith("vnd.youtube")) {
        VideoInfo info = new VideoInfo();
        info.type = 1;
        StringTokenizer tkn = new StringTokenizer(url, ":/?");
        tkn.nextToken();
        if (tkn.hasMoreTokens()) {
          info.id = tkn.nextToken();
        } else {
          info.id = url.substring(url.length() - 12);
        }

        int nt = NetworkUtils.getNetworkType(this);
        info.live = (nt == 1);
        url = DownloadManager.buildDownloadUrl(info);

        if (intent0.getBooleanExtra("TubeMate", false) && fabMenu == null) {
          parseVideo(info);
          return;
        }
      }
      webView.loadUrl(url);
    }
  }

  private static boolean isLoadableUrl(String url) {
    if (url == null)
      return true;
    String scheme = Uri.parse(url.trim()).getScheme();
    return scheme == null
        || !(scheme.equalsIgnoreCase("javascript") || scheme.equalsIgnoreCase("file"));
  }

  private String buildSavePath(final VideoInfo info, int quality) {
    if (info == null) {
      return null;
    }

    int[] entry = DownloadManager.findFormatRow(quality);
    if (entry == null) {
      entry = DownloadManager.findFormatRow(18);
    }
    if (entry == null) {
      return null;
    }

    PrefsHelper prefs = PrefsHelper.currentInstance();

    String ext = getString(entry[1]);
    String folder = null;
    if (DownloadItem.isAudioExtension(ext)) {
      folder = prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3");
    } else {
      folder = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
    }

    // Formats that need the external converter must be saved where the converter can reach them
    if (Build.VERSION.SDK_INT >= 19 && entry[4] != 0) {
      if (!folder.startsWith(AppConfig.storageRoot)) {
        if (!AppConfig.extraDirWritable) {
          if (isExternalStorageSupported()) {
            final String folder0 = folder;
            runOnUiThread(new Runnable() {
              public void run() {
                new AlertDialog.Builder(TubeMate.this).setTitle(R.string.warning_cap)
                    .setMessage(String.format("[%s] %s\n%s\n%s",
                        getString(R.string.warning_cap),
                        getString(R.string.external_storage),
                        getString(R.string.folder_will_be_deleted_when_uninstalling,
                            getString(R.string.mp3_video_converter)), folder0))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).show();
              }
            });
          } else {
            if (DownloadItem.isAudioExtension(ext))
              folder = AppConfig.storageRoot + "/mp3";
            else
              folder = AppConfig.storageRoot + "/Video";

            final String folder0 = folder;
            runOnUiThread(new Runnable() {
              @SuppressLint("StringFormatInvalid")
              public void run() {
                new AlertDialog.Builder(TubeMate.this).setTitle(R.string.warning_cap)
                    .setMessage(String.format("%s\n%s (%s)",
                        getString(R.string.converter_can_not_access_folder,
                            getString(R.string.mp3_video_converter),
                            getString(R.string.app_name)),
                        getString(R.string.video_is_downloaded_in_internal_storage),
                        folder0))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    }).show();
              }
            });
          }
        }
      }
    }

    if (!folder.endsWith("/"))
      folder = folder.trim() + "/";
    String file = String.format("%s%s%s%s.%s",
        folder, FileUtils.sanitizeFileName(info.channel),
        (entry[2] != 0) ? ("_" + getString(entry[2])) : "",
        (entry[3] == R.string.w_3d) ? String.format("_%s", getString(entry[3])) : "", ext);
    return file;
  }

  private boolean isExternalStorageSupported() {
    return DeviceUtils.getVersionCode(this, AppConfig.mcPackages[AppConfig.mcIndex])
        >= AppConfig.magicBytes[AppConfig.mcIndex];
  }

  protected void playItem2(final DownloadItem item, final int what) {
    try {
      if (!paused || (what == 1 && item.enabled)) {
        playItem(item, what);
      } else {
        if (what == 1) {
          adController.showVideoInterstitial(new Runnable() {
            public void run() {
              player.enqueueItem(what, item);
            }
          });
        } else {
          player.enqueueItem(what, item);
        }
      }
    } catch (Exception e) {
      messenger.showToast(
          String.format("%s : %s", getString(R.string.can_not_play), item.getFullPath()));
    }
  }

  // Exposed to the page's script interface.
  @JavascriptInterface
  public void startDownload() {

    int[] entry = DownloadManager.findFormatRow(currentItem.quality);
    int free = ConverterLauncher.getConverterState(this);

    if (entry != null && entry[4] != 0 && free != 1) {
      String msg = null;
      if (free == -1) {
        msg = String.format("[%s]\n%s\n%s\n%s",
            getString(R.string.mp3_video_converter),
            getString(R.string.required_for_1080),
            getString(R.string.install_it_first),
            getString(R.string.if_not_supported_please_turn_off));

      } else {
        msg = String.format("%s\n - %s",
            getString(R.string.you_need_to_upgrade),
            DeviceUtils.getAppLabel(this, AppConfig.mcPackages[AppConfig.mcIndex]));
      }

      showConverterDialog(msg);

    } else {
      try {
        if (downloadService != null) {
          if ((entry[1] == R.string.ext_mp3 || entry[1] == R.string.ext_m4a)
              && downloadList != null && downloadList.editMetadata) {
            showDownloadChoice(1000, Collections.singletonList(currentItem), currentInfo);
          } else {
            downloadService.startDownload(currentInfo, currentItem);
          }
        }
      } catch (Exception e) {
        Logger.logError(e);
        messenger.showToast(R.string.failed_to_connect_server);
      }

      if (Build.VERSION.SDK_INT >= 23) {
        requestBatteryOptimizationExemption();
      }
    }
  }

  private void requestBatteryOptimizationExemption() {
    try {
      Intent intent = new Intent();
      String packageName = AppConfig.packageName;
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      Boolean supported = (Boolean) Reflect.invokeMethodWithArg(pm, "isIgnoringBatteryOptimizations", packageName);
      if (!supported) {
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
      }
    } catch (Exception e) {
    }
  }

  public void moveItems(final List<DownloadItem> items) {
    DownloadItem sample = items.get(0);

    new DirectoryChooserConfig.Builder(1)
        .setTitle(getString(R.string.move))
        .setBaseDir(sample.folder)
        .setWritable(true)
        .setDefaultFolder(DownloadItem.isAudioExtension(sample.getExtension()) ? "/mp3" : "/Video")
        .setListener(new DirectoryChooserFragment.ConfigListener() {
          public void onCancelChooser() {
          }

          public void onSelectDirectory(String dir, String base) {
            int ok = 0;
            for (DownloadItem item : items) {
              if (base == null || base.equals(item.folder)) {
                String path = item.getFullPath();
                if (MediaUtils.moveMediaItem(TubeMate.this, path, dir, item, item.external)) {
                  ok++;
                }
              }
            }

            messenger.showToast(getString(R.string.x_videos_has_been_moved, ok));
          }
        }).build()
        .show(this);
  }

  public void showMessageWithAction(int msg_id, final Runnable action) {
    new AlertDialog.Builder(this).setMessage(msg_id)
        .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                  handler.post(action);
                }
                dialog.dismiss();
              }
            })
        .show();
  }
}
