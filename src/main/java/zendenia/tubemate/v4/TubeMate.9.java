package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.p;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.valrolin.ads.AdMediator;
import com.valrolin.ui.pager.FragmentPageAdapter;
import com.valrolin.ui.e.NestedScrollWebView;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.async.AsyncTaskHelper;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.extract.VideoUrlExtractor;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.SelectableAdapter;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.script.ScriptListener;
import zendenia.tubemate.helpers.AutoCompleteTextView;
import zendenia.tubemate.helpers.PermissionManager;
import zendenia.tubemate.v2.download.FormatEntry;
import zendenia.tubemate.v2.fragment.AudioFragment;
import zendenia.tubemate.v2.fragment.BaseFragment;
import zendenia.tubemate.v2.fragment.BookmarkFragment;
import zendenia.tubemate.v2.fragment.DownloadFragment;
import zendenia.tubemate.v2.fragment.FragmentListener;
import zendenia.tubemate.v2.fragment.HistoryFragment;
import zendenia.tubemate.v2.fragment.ListenerProvider;
import zendenia.tubemate.v2.fragment.PlaylistFragment;
import zendenia.tubemate.v2.fragment.VideoFragment;
import zendenia.tubemate.v2.player.PlaybackCallback;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v2.player.VideoPlayerController;

import f.a.h;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
public class TubeMate extends AppCompatActivity	
	implements View.OnClickListener, View.OnTouchListener,
		AdMediator.MediatorListener, AsyncTaskHelper.Listener, ScriptListener, ListenerProvider, PermissionManager.PermissionCallback {
	private boolean activityFlag;
	private AutoCompleteTextView searchInput;
	private DrawerController drawer;
	private boolean guideFlagA;
	private PlaylistManager playlistManager;
	public NestedScrollWebView webView;
	public DownloadService downloadService;
	public AnalyticsTracker analytics;
	private boolean viewFlag;
	private ContextMenuGrids moreMenu;
	private VideoPlayerController player;
	public boolean ready = true;
	private Handler handler = new Handler();

	public class DownloadController implements VideoUrlExtractor.Listener
	{
		private FloatingActionButton downloadFab;
		private FloatingActionButton fabOptionA;
		private FloatingActionButton fabOptionB;
		private LinearLayout expandedMenu;
		protected VideoInfo adapter = null;
		private final ConstraintLayout rootLayout;
		private ViewGroup container;
		private Animation closeListAnim;
		
		private class ResolutionClickListener implements View.OnClickListener
		{
			private final SelectableAdapter<?> formatAdapter;
			private final ItemSelection selection;
			private final int selectedRes;

			public ResolutionClickListener(SelectableAdapter<?> formatAdapter, ItemSelection selection, int selected)
			{
				this.formatAdapter = formatAdapter;
				this.selection = selection;
				this.selectedRes = selected;
			}

			@Override
			public void onClick(View view)
			{
				// Only acts while ready is false; with the default of true a tap on any format
				// button does nothing.
				if (!ready)
				{
					// A selectedPosition of -1 means no format row is chosen yet, so the user is
					// prompted instead of indexing formatCodes.
					if (formatAdapter.selectedPosition == -1)
					{
						Snackbar.a(view, R.string.select_resolution, -1).a("Action", null).a();
					}
					else
					{
						final int fmt = selection.formatCodes.get(formatAdapter.selectedPosition);
						// Menu command depends on which floating button was tapped
						int command = 8;
						if (view.getId() == downloadFab.getId())
						{
							command = 1000;
						}
						else if (view.getId() == fabOptionA.getId())
						{
							command = 1001;
						}
						else if (view.getId() == fabOptionB.getId())
						{
							command = 1008;
						}
						onMenuItemSelected(command, fmt);
						// The per-site preference is written only when the choice differs from the
						// value this listener was built with, which avoids a commit on every tap.
						// The key is "l.dc_res" followed by the site detected from the web view's
						// URL.
						if (fmt != selectedRes)
						{
							// Remember the chosen resolution per site
							PrefsHelper.currentInstance()
							.putInt("l.dc_res" + Sites.detectSite(webView.getUrl(), false), fmt)
							.commit();
						}
					}
				}
			}
		}

		public class ItemSelection
		{
			public ArrayList<FormatEntry> items = new ArrayList<FormatEntry>();
			public ArrayList<Integer> formatCodes = new ArrayList<Integer>();
		}
	}

	public class ServiceCallbacks implements FragmentListener
	{
		/**
		 * Handle event raised from fragment.
		 * @param fragment Fragment that raised event
		 * @param action Action command
		 * @param args Action data
		 */
		@Override
		public void onFragmentAction(p fragment, final int action, final Bundle args)
		{
			// Posted rather than run inline, so the action runs later on the handler's thread,
			// after the fragment's own callback has returned.
			handler.post(new Runnable() 
			{
				@Override
				public void run()
				{
					switch(action)
					{
						case 1:
						{
							// A fullscreen player is released first so the page load below is not
							// hidden behind it.
							if (player.fullscreen)
							{
								player.scheduleRelease();
							}
							// Closes the left drawer; the URL is loaded only once the close
							// callback runs the queued action.
							drawer.openDrawerThen(Gravity.START, new Runnable()
							{
								@Override
								public void run()
								{
									webView.loadUrl(args.getString("data"));
								}
							});
							break;
						}
						case 2:
						{
							int menuItem = args.getInt("cmd");
							int position = args.getInt("id");
							// The "id" argument is a position in the download service list, not an
							// item id. The item is wrapped as a one-element list so the same
							// handler serves single and multiple selections.
							DownloadItem item = downloadService.getDownloadAt(position);
							handleMenuAction(menuItem, Collections.singletonList(item));
							break;
						}
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onItemAction(p fragment, int actionType, DownloadItem item)
		{
			handleMenuAction(actionType, Collections.singletonList(item));
		}

		@Override
		public void onItemsAction(p fragment, int actionType, List<DownloadItem> items)
		{
			handleMenuAction(actionType, items);
		}

		@Override
		public void onFragmentReady(p fragment)
		{
			if (fragment instanceof BookmarkFragment)
			{
				BookmarkFragment bookmarkFragment = (BookmarkFragment) fragment;
				if (bookmarkFragment.getType() == 1)
				{
				}
			}
			else if (fragment instanceof PlaylistFragment)
			{
			}
			else if (PlaybackCallback.class.isInstance(fragment))
			{
				// Fragments that implement PlaybackCallback are removed from the playlist
				// manager's listeners here.
				playlistManager.removeListener((PlaybackCallback) fragment);
			}
			else if (HistoryFragment.class.isInstance(fragment))
			{
			}
		}

		public void playMedia(final Playlist playlist, final int mediaType, final int fragType)
		{
			// The right drawer is closed first; playback starts only after the close callback runs
			// this action.
			drawer.openDrawerThen(Gravity.END, new Runnable()
			{
				@Override
				public void run()
				{
					if (player.fullscreen)
					{
						player.scheduleRelease();
					}
					
					player.playPlaylist(playlist, mediaType, fragType);
					
					if (analytics != null)
					{
						// A playlist position of 1 is logged as "Video"; every other value is
						// logged as "Audio".
						analytics.logAddToCart(3, playlist.position == 1 ? "Video" : "Audio");
					}
				}
			});
		}
	}

	public class DrawerController implements DrawerLayout.f_2
	{
		private p currentPage;
		private h guideTour;
		private Runnable pendingAction = null;
		private DrawerPanel leftPanel;
		private DrawerPageListener leftListener;
		private DrawerPanel rightPanel;
		private DrawerPageListener rightListener;
		private DrawerLayout drawerLayout;
		private int screenSize;

		public DrawerController(Bundle inStateState)
		{
			List<PanelPageFactory> pages = new ArrayList<PanelPageFactory>();
			List<Integer> iconIds = new ArrayList<Integer>();
			// The page numbers map to fragments in PanelPageFactory. The icon lists must follow
			// the same order, because tab i gets icon i.
			pages.add(new PanelPageFactory(0));
			pages.add(new PanelPageFactory(1));
			iconIds.add(R.drawable.ic_url_history);
			iconIds.add(R.drawable.ic_bookmark);

			// Both panels use R.id.drawer_tab, but each one looks it up inside its own navigation
			// view, so they get separate tab bars.
			leftPanel = new DrawerPanel(R.id.main_drawer_left, R.id.drawer_viewpager, R.id.drawer_tab, pages, iconIds, inStateState);
			leftListener = new DrawerPageListener(Gravity.START);
			leftPanel.pager.a(leftListener);

			pages = new ArrayList<PanelPageFactory>();
			iconIds = new ArrayList<Integer>();
			pages.add(new PanelPageFactory(2));
			pages.add(new PanelPageFactory(3));
			pages.add(new PanelPageFactory(4));
			pages.add(new PanelPageFactory(5));
			iconIds.add(R.drawable.ic_download_list);
			iconIds.add(R.drawable.ic_playlist);
			iconIds.add(R.drawable.ic_video_file);
			iconIds.add(R.drawable.ic_audio_file);

			rightPanel = new DrawerPanel(R.id.main_drawer_right, R.id.drawer_viewpager2, R.id.drawer_tab, pages, iconIds, inStateState);
			rightListener = new DrawerPageListener(Gravity.END);
			rightPanel.pager.a(rightListener);
			// The "more" button is registered on the right panel only; release() clears this
			// listener again.
			rightPanel.navigationView.findViewById(R.id.drawer_more).setOnClickListener(TubeMate.this);
			
			drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerLayout.a(this);

			// The left drawer starts on its last page, which is bookmarks. Closing the drawer
			// returns it there as well.
			leftPanel.pager.setCurrentItem(leftPanel.adapter.getCount() - 1);
			this.screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Must run after both panels exist, because it sets the width on both navigation
			// views.
			updateDrawerWidth(getResources().getConfiguration().orientation);
		}

		public void release()
		{
			// Callbacks are removed before any field is nulled. After this, every field used by
			// the callbacks is null, so the controller must not be used again.
			drawerLayout.b(this);
			drawerLayout = null;
			
			View more = rightPanel.navigationView.findViewById(R.id.drawer_more);
			if (more != null)
			{
				more.setOnClickListener(null);
			}
			rightPanel.pager.b(rightListener);
			rightListener = null;
			rightPanel.release();
			rightPanel = null;

			leftPanel.pager.b(leftListener);
			leftListener = null;
			leftPanel.release();
			leftPanel = null;

			pendingAction = null;
		}

		public void openDrawer(int gravity)
		{
			drawerLayout.e(gravity);
		}

		public void closeDrawer(int gravity)
		{
			drawerLayout.f(gravity);
		}

		public void closeDrawers()
		{
			drawerLayout.b();
		}

		@Override
		public void a(View drawerView, float slideOffset)
		{

		}

		@Override
		public void a(View drawerView)
		{
			// Right-page index 1 is always a PlaylistFragment (factory page 3), which is why the
			// casts here and in the close handler are valid.
			if (drawerView == rightPanel.navigationView)
			{
				if (player.fullscreen)
				{
					rightPanel.pager.setCurrentItem(1);
					PlaylistFragment f = (PlaylistFragment) rightPanel.getPage(1);
					f.openPlaylistByTitle(player.mediaPlayer.currentPlaylist.name);
					currentPage = f;
				}
				else
				{
					currentPage = rightPanel.getPage(rightPanel.pager.getCurrentItem());
				}
				// The right-drawer guide is shown on each open until the user dismisses it.
				// Dismissing it sets the flag and stores "l.guide.right".
				if (!guideFlagA)
				{
					guideTour = h.b(TubeMate.this).b(h.b_2.CLICK).b(
						new f.a.g().a(getResources().getColor(android.R.color.holo_red_light))
							.a(String.format("%s, %s, %s, %s",
								getString(R.string.download),
								getString(R.string.playlist), getString(R.string.video), getString(R.string.audio)))
							.b(getString(R.string.guide_drawer_right))
					)
						.b(new f.a.c_2().a(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								guideTour.b();
								guideTour = null;
								guideFlagA = true;
								PrefsHelper.currentInstance().getEditor().putBoolean("l.guide.right", true).commit();
							}
						}))
						.a(rightPanel.navigationView.findViewById(R.id.drawer_tab));
				}
				clearPendingItems();
			}
			else
			{
				currentPage = leftPanel.getPage(leftPanel.pager.getCurrentItem());
			}
		}

		@Override
		public void b(View drawerView)
		{
			// Runs when a drawer closes: it hides the menu, resets the page state, and puts each
			// panel back on its home page.
			if (moreMenu != null && moreMenu.isMenuVisible())
			{
				moreMenu.hideMenu();
			}
			if (currentPage != null && currentPage instanceof BaseFragment)
			{
				((BaseFragment) currentPage).resetState();
			}
			if (drawerView == rightPanel.navigationView)
			{
				if (rightPanel.pager.getCurrentItem() != 0)
				{
					rightPanel.pager.setCurrentItem(0);
				}
				PlaylistFragment pm = (PlaylistFragment) rightPanel.adapter.getItem(1);
				if (pm != null)
				{
					pm.resetState();
				}
			}
			else if (drawerView == leftPanel.navigationView)
			{
				if (leftPanel.pager.getCurrentItem() != leftPanel.adapter.getCount() - 1)
				{
					leftPanel.pager.setCurrentItem(leftPanel.adapter.getCount() - 1);
				}
			}
			// Run the action queued by openDrawerThen once the drawer has closed
			if (pendingAction != null)
			{
				handler.post(pendingAction);
				pendingAction = null;
			}
			currentPage = null;
			if (guideTour != null)
			{
				guideTour.b();
				guideTour = null;
			}
		}

		@Override
		public void a(int newState)
		{

		}

		public boolean isDrawerOpen(int gravity)
		{
			return drawerLayout.g(gravity);
		}

		public boolean isAnyDrawerOpen()
		{
			return drawerLayout.g(Gravity.START) || drawerLayout.g(Gravity.END);
		}

		public p getCurrentPage()
		{
			return currentPage;
		}

		public void openDrawerThen(int gravity, Runnable postOpenAction)
		{
			// Only one action is kept; a second call before the close replaces the first. The
			// action runs from the close callback, not here.
			pendingAction = postOpenAction;
			closeDrawer(gravity);
		}

		public void onConfigChanged(Configuration newConfig)
		{
			updateDrawerWidth(newConfig.orientation);
		}

		private void updateDrawerWidth(int orientation)
		{
			int drawerWidth;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				int h = getResources().getDisplayMetrics().heightPixels;
				int w = getResources().getDisplayMetrics().widthPixels;
				// In landscape the drawer is 70% of the longer screen side. For example, 1920x1080
				// gives 1344 px.
				h = h > w ? h : w;
				drawerWidth = (int) (h * 0.7);
			} else
			{
				// In portrait, xlarge screens get 70% of the width (1600 px gives 1120 px). Every
				// other size fills the parent.
				drawerWidth = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ?
					(int) (getResources().getDisplayMetrics().widthPixels * 0.7) :
					ViewGroup.LayoutParams.MATCH_PARENT;
			}
			DrawerLayout.g params = (DrawerLayout.g) leftPanel.navigationView.getLayoutParams();
			params.width = drawerWidth;
			leftPanel.navigationView.setLayoutParams(params);

			params = (DrawerLayout.g) rightPanel.navigationView.getLayoutParams();
			params.width = drawerWidth;
			rightPanel.navigationView.setLayoutParams(params);
		}

		public void saveState(Bundle outState)
		{
			leftPanel.adapter.saveState(outState);
			rightPanel.adapter.saveState(outState);
		}

		public p getPage(int side, int page)
		{
			// Any gravity other than START selects the right panel.
			DrawerPanel panel = side == Gravity.START ? leftPanel : rightPanel;
			return panel.adapter.getItem(page);
		}

		class DrawerPageListener implements ViewPager.f_2
		{
			int gravity;

			public DrawerPageListener(int gravity)
			{
				this.gravity = gravity;
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels)
			{
				if (moreMenu != null && moreMenu.isMenuVisible())
				{
					moreMenu.hideMenu();
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				// The home page is the last page for the left drawer and page 0 for the right. The
				// home page passes 0 to the drawer layout, and every other page passes 2.
				if (position == (gravity == Gravity.START ? leftPanel.adapter.getCount() - 1 : 0))
				{
					drawerLayout.a(0, gravity);
				}
				else
				{
					drawerLayout.a(2, gravity);
				}
				// The page being left has its search and selection dismissed before currentPage
				// moves to the new page.
				if (currentPage != null && currentPage instanceof BaseFragment)
				{
					((BaseFragment) currentPage).dismissSearchAndSelection();
				}
				currentPage = (gravity == Gravity.START ? leftPanel : rightPanel).adapter.getItem(position);
				// The history page reloads every time it is selected.
				if (currentPage instanceof HistoryFragment)
				{
					((HistoryFragment) currentPage).reload();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		}

		public class DrawerPanel
		{
			private NavigationView navigationView;
			private ViewPager pager;
			private TabLayout tabs;
			private final List<Integer> iconIds;
			private FragmentPageAdapter adapter;

			public DrawerPanel(int navigationViewId, int viewPagerId, int tabLayoutId,
			                   List<PanelPageFactory> pages, List<Integer> iconIds, Bundle instanceState)
			{
				this.navigationView = (NavigationView) findViewById(navigationViewId);
				this.pager = (ViewPager) navigationView.findViewById(viewPagerId);
				this.tabs = (TabLayout) navigationView.findViewById(tabLayoutId);
				this.iconIds = iconIds;
				
				// Each panel passes its own pager id as the adapter name.
				adapter = new FragmentPageAdapter(f(), String.valueOf(viewPagerId));
				for (PanelPageFactory factory : pages)
				{
					adapter.addFragment(instanceState, factory, null);
				}
				
				pager.setAdapter(adapter);
				tabs.setupWithViewPager(pager);
				for (int i = 0; i < this.iconIds.size(); i++)
				{
					tabs.a(i).c(this.iconIds.get(i));
				}
			}

			public void release()
			{
				// The tabs are detached before the pager adapter is cleared.
				tabs.setupWithViewPager(null);
				pager.setAdapter(null);
				adapter = null;
				tabs = null;
				pager = null;
				navigationView = null;
			}

			public p getPage(int index)
			{
				return adapter.getItem(index);
			}
		}

		private class PanelPageFactory implements FragmentPageAdapter.FragmentProvider
		{
			private final int page;

			public PanelPageFactory(int page)
			{
				this.page = page;
			}

			@Override
			public p createFragment()
			{
				p fragment;
				switch (page)
				{
					case 0:
						fragment = new HistoryFragment.Builder().build();
						break;
					case 1:
						fragment = new BookmarkFragment.Builder().setType(1).build();
						break;
					case 2:
						fragment = new DownloadFragment.Builder().build();
						break;
					case 3:
						fragment = new PlaylistFragment.Builder().build();
						break;
					case 4:
						fragment = new VideoFragment.Builder().build();
						break;
					// Any page number above 4 produces the audio list.
					default:
						fragment = new AudioFragment.Builder().build();
						break;
				}
				return fragment;
			}
		}
	}
}
