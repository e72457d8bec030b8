/*
 * A setup screen that lists other installed builds from knownPackages, plus any "fakes" package
 * names stored in preferences, and lets the user request their uninstallation. onCreate builds the
 * views and then handles the intent. Unless the intent carries pref=true, handling also starts a
 * background migration of legacy files. The list is rebuilt on every intent and every resume, and
 * the activity finishes itself whenever the list is empty. Back is ignored, so only Skip or an
 * empty list closes it.
 */
package zendenia.tubemate.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.util.DeviceUtils;
import com.valrolin.util.FileUtils;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LanguageWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VersionChecker extends Activity implements android.view.View.OnClickListener {

	public final String[] knownPackages = {
			"zendenia.tubemate.home",
			"zendenia.tubemate.a2",
			"zendenia.tubemate.slide",
			"zendenia.tubemate.amazon",			
			"zendenia.tubemate2.home",			
			"zendenia.tubemate.beta"
	};
	
	private ArrayAdapter<String> adapter;
	private boolean fromPref;
	private String currentVersion;
	private Button uninstallButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_checkold);
		
		initViews();
		handleIntent();
	}
	
	protected void handleIntent() {
		fromPref = getIntent().getBooleanExtra("pref", false);
		if (!fromPref)
			moveOldFiles();
		loadVersionList();
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent();
	}

	public void initViews() {
		uninstallButton = (Button) findViewById(R.id.checkold_uninstall_btn);
		uninstallButton.setOnClickListener(this);
		findViewById(R.id.checkold_skip_btn).setOnClickListener(this);
		
        adapter = new ArrayAdapter<String>(this, R.layout.folderchooser_list_item, new ArrayList<String>());
		((ListView) findViewById(R.id.setup_wizard_checkold_list)).setAdapter(adapter);
		
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Joins name and code with a dot: versionName 4.1 and versionCode 1100 give
			// "4.1.1100".
			currentVersion = pi.versionName +"."+ pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	currentVersion = "Not Found";
        }
		
		((CheckBox) findViewById(R.id.check_old_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored flag is inverted: ticking the box saves l.check_old as false.
				PrefsHelper.currentInstance().putBoolean("l.check_old", !isChecked).commit();
			}
		});
	}
	
	protected void uninstallOldVersions() {
		for (int i=0; i<adapter.getCount(); i++) {
			String text = adapter.getItem(i);
			// Each entry has the form "package (details)", so the text before the first space is
			// the package name. For example, "zendenia.tubemate.a2 (3.0.300)" yields
			// zendenia.tubemate.a2. One uninstall request is made per listed entry.
			DeviceUtils.uninstallPackage(this, text.substring(0, text.indexOf(' ')));
		}
	}

	protected void loadVersionList() {
		adapter.clear();
		
		String currentPackage = getPackageName();
		
		for (int i=0; i<knownPackages.length; i++) {
			// The running package is skipped so that the app never lists itself as an old version.
			if (!knownPackages[i].equals(currentPackage)) {
				PackageInfo pi = DeviceUtils.getPackageInfo(this, knownPackages[i]);
				if (pi != null) {
					adapter.add(knownPackages[i] +" ("+ pi.versionName +"."+ pi.versionCode +")");
				}
			}
		}
		
		// "fakes" holds space-separated package names. The empty default yields no tokens.
		StringTokenizer st = new StringTokenizer(PrefsHelper.currentInstance().getString("fakes", ""), " ");
		
		while (st.hasMoreTokens()) {
			String pkg = st.nextToken();
			if (DeviceUtils.isPackageInstalled(this, pkg))
				adapter.add(pkg +" (Fake!!)");
		}
		
		adapter.notifyDataSetChanged();
		
		TextView tv = (TextView) findViewById(R.id.setup_wizard_checkold_desc1);

		// An empty list always finishes the activity. The toast is shown only when the screen was
		// opened from preferences.
		if (adapter.getCount() == 0) {
			if (fromPref) {
				Toast.makeText(this, getString(R.string.there_is_no_old_versions), Toast.LENGTH_LONG).show();
			}
			finish();
		} else {
			uninstallButton.setEnabled(true);
			tv.setText(getString(R.string.old_versions_are_found) +"\n\n" + getString(R.string.current_version) +" : "+ currentVersion);
		}
	}
	
	// Moves legacy .inf files into the inf folder and .jpg files into the image folder
	protected void moveOldFiles() {
		// This runs on its own thread, so file work stays off the main thread and the list can
		// load at once.
		new Thread() {
			public void run() {
				File sourceDir = new File(AppConfig.appDir);
				File targetDir = new File(AppConfig.imageDir);
				if (!sourceDir.exists())
					sourceDir.mkdir();
				if (!targetDir.exists())
					targetDir.mkdir();

				File[] flist = sourceDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.getName().endsWith(".inf"))
							return true;
						return false;
					}
				});
				if (flist != null) {
					for (File f : flist) {
						try {
							// post.inf is left in place. Any exception, such as a file with fewer
							// than three lines, skips only that file.
							if ("post.inf".equals(f.getName()))
								continue;
							BufferedReader br = new BufferedReader(new FileReader(f));
							File targetFile = FileUtils.createFile(String.format("%s/inf/%s", AppConfig.appDir, f.getName()));
							BufferedWriter bw = new BufferedWriter(new FileWriter(targetFile));
							// The copy gets a first line of 1 followed by the first three lines of
							// the source. The first line is reused as the image title.
							bw.write("1\n");
							String title = br.readLine();
							bw.write(title);
							bw.newLine();
							bw.write(br.readLine());
							bw.newLine();
							bw.write(br.readLine());
							bw.newLine();
							
							br.close();
							bw.close();
							f.delete();
							
							f = new File(f.getAbsolutePath().replace(".inf", ".jpg"));
							// The .jpg with the same base name is renamed into the image folder as
							// the title. For example, abc.inf whose first line is "My Clip" moves
							// abc.jpg to "My Clip.jpg".
							f.renameTo(new File(targetDir, title +".jpg"));
						} catch (Exception ignored) {}
						
					}
				}
				
				// The second pass moves any remaining .jpg files into the image folder under their
				// own names.
				flist = sourceDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						if (pathname.getName().endsWith(".jpg"))
							return true;
						return false;
					}
				});
				if (flist != null) {
					for(File f : flist) {
						try {
							f.renameTo(new File(targetDir, f.getName()));
						} catch (Exception ignored) {}
					}
				}
			}
		}.start();
	}
	

	
	
	@Override
	protected void onResume() {
		// Reloading on resume refreshes the list after uninstall prompts return, and it finishes
		// the screen once nothing is left.
		loadVersionList();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is ignored on this screen
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkold_skip_btn:
			finish();
			break;
		case R.id.checkold_uninstall_btn:
			// The screen stays open here; the list is refreshed by the next onResume.
			uninstallOldVersions();
			break;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that this screen's resources resolve in AppConfig.locale.
		super.attachBaseContext(LanguageWrapper.wrap(newBase, AppConfig.locale));
	}	
}
