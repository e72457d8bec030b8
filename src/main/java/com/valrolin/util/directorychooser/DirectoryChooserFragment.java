/*
 * Runs a dialog that lets the user walk folders from a start directory, create new ones, switch
 * storage volumes and hand the chosen path to a listener. Builder packs the options into the
 * arguments Bundle, onCreate reads them back and fills the storage lists, and onCreateView builds
 * the views the click handlers use. Every navigation goes through changeDirectory, which updates
 * currentDir, the path label, the folder list, the FAB and the listener together. The storage
 * arrays are static, so every instance shares them.
 */
package com.valrolin.util.directorychooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolin.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class DirectoryChooserFragment extends AppCompatDialogFragment implements
        View.OnClickListener, FolderAdapter.OnItemClickListener {

    /**
     * onDirectoryChosen fires on submit and onDirectoryChanged on each changeDirectory;
     * canNavigate is true when the path does not contain the first storage path as a substring.
     */
    public interface OnDirectoryChosenListener {
        void onDirectoryChosen(int requestId, String chosenDir, boolean canNavigate);
        void onDirectoryChanged(int requestId, String changedDir, boolean canNavigate);
    }

    /**
     * Set only by Builder.build and not kept in the arguments, so a fragment recreated from its
     * arguments has no listener; onDetach clears it.
     */
    private OnDirectoryChosenListener listener;

    private FloatingActionButton fab;
    private TextView currentFolderText;

    private FolderAdapter adapter;

    private int requestId;
    private String title, baseDir, currentDir;
    private boolean showHidden;
    private boolean writable;
    private boolean canWriteCurrent;
    /**
     * Appended to a storage root when a volume is picked; onCreate adds a leading separator, so
     * Download becomes /Download.
     */
    private String defaultFolder = "";

    /**
     * Five string ids in fixed order: dialog title, storage dialog title, first storage label,
     * label for further storages, new-folder title; a supplied array needs all five.
     */
    private int[] textResIds;

    /**
     * Index into storagePaths of the last picked volume, pre-checked in the storage dialog; starts
     * at 0.
     */
    private int selectedStorage;
    private static final String externalStoragePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private static String[] storagePaths;
    private static String[] storageLabels;
    private static boolean hasMultipleStorages = false;
    private static boolean externalWritable = false;

    /**
     * A public no-argument constructor is required because the framework re-creates fragments with
     * it; options arrive through the arguments.
     */
    public DirectoryChooserFragment() {
        Logger.logCaller();
    }

    /**
     * Removes any dialog already shown under the same tag first, so repeated calls leave one
     * chooser.
     */
    public void showDialog(AppCompatActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment prev = manager.findFragmentByTag("DirectoryChooserFragment");
        if (prev != null) {
            manager.beginTransaction().remove(prev).commit();
        }
        show(manager, "DirectoryChooserFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logCaller();
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Missing keys fall back to the defaults given here; browsing starts at baseDir.
        if (args != null) {
            requestId = args.getInt("ID");
            title = args.getString("TITLE", null);
            baseDir = args.getString("BASE_DIR", Environment
                    .getExternalStorageDirectory().getAbsolutePath());
            writable = args.getBoolean("WRITABLE", false);
            showHidden = args.getBoolean("HIDDEN", false);
            defaultFolder = args.getString("DEFAULT_FOLDER", "");
            if (!defaultFolder.startsWith(File.separator)) {
                defaultFolder = File.separator + defaultFolder;
            }
            currentDir = baseDir;
            canWriteCurrent = new File(currentDir).canWrite();

            textResIds = getArguments().getIntArray("TEXT_RES");
            if (textResIds == null) {
                textResIds = new int[] {
                        ResourceIds.StringIds.choose_a_folder,
                        ResourceIds.StringIds.storage,
                        ResourceIds.StringIds.internal_storage,
                        ResourceIds.StringIds.external_storage,
                        ResourceIds.StringIds.new_folder
                };
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog);
        } else {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        initStorageLists();
    }

    /**
     * Lists the primary storage first, then each further non-null media directory the platform
     * reports, numbered by its array index. E.g. [primary, null, card] gives two paths with labels
     * internal and external #2. Before API 19 only the primary root is listed.
     */
    private void initStorageLists() {
        File[] externalMediaDirs = null;

        if(Build.VERSION.SDK_INT >= 21) {
            externalMediaDirs =  getActivity().getExternalMediaDirs();
        } else if(Build.VERSION.SDK_INT == 19){
            externalMediaDirs = getActivity().getExternalFilesDirs(null);
        }

        if(Build.VERSION.SDK_INT >= 19) {
            if(externalMediaDirs != null) {
                // Counts null entries too, so a reported but unmounted volume still counts.
                hasMultipleStorages = (externalMediaDirs.length > 1);

                ArrayList<String> paths = new ArrayList<String>();
                ArrayList<String> labels = new ArrayList<String>();

                paths.add(externalStoragePath);
                labels.add(getString(textResIds[2]));
                for(int i = 1; i < externalMediaDirs.length; i++) {
                    if(externalMediaDirs[i] != null) {
                        paths.add(externalMediaDirs[i].getAbsolutePath());
                        labels.add(String.format("%s #%d", getString(textResIds[3]), i));
                    }
                }
                storagePaths = new String[paths.size()];
                storageLabels = new String[labels.size()];
                paths.toArray(storagePaths);
                labels.toArray(storageLabels);

                if(hasMultipleStorages) {
                    try {
                        // probe whether a file can be created three levels above the secondary storage directory
                        String testPath = externalMediaDirs[1].getParentFile().getParentFile().getParentFile().getAbsolutePath() + "/t_" +
                                (System.currentTimeMillis() / 1000L);
                        File tf = new File(testPath);
                        boolean ok = tf.createNewFile();
                        // externalWritable is set only when the test file could be created, and
                        // the file is deleted at once; any exception, such as a missing parent,
                        // leaves it unchanged.
                        if(ok) {
                            externalWritable = true;
                            tf.delete();
                        }

                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            storagePaths = new String[] {
                    externalStoragePath
            };
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(ResourceIds.LayoutIds.folder_chooser, container, false);

        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        TextView titleTextView = (TextView) content.findViewById(ResourceIds.ViewIds.directorychooser_title);
        titleTextView.setText(title != null ? title : getString(textResIds[0]));

        currentFolderText = (TextView) content.findViewById(ResourceIds.ViewIds.folderchooser_current_folder);
        currentFolderText.setText(currentDir);

        int[] buttonIds = new int[] {
            ResourceIds.ViewIds.folderchooser_submit,
            ResourceIds.ViewIds.folderchooser_cancel,
            ResourceIds.ViewIds.folderchooser_fab,
            ResourceIds.ViewIds.directorychooser_storage
        };

        for(int buttonId: buttonIds) {
            content.findViewById(buttonId).setOnClickListener(this);
        }

        setupRecycler((RecyclerView) content.findViewById(ResourceIds.ViewIds.folderchooser_recycler));

        View storageBt = content.findViewById(ResourceIds.ViewIds.directorychooser_storage);
        // With one storage there is nothing to switch to, so the storage button is hidden.
        if(storagePaths.length == 1) {
            storageBt.setVisibility(View.GONE);
        }
        fab = (FloatingActionButton) content.findViewById(ResourceIds.ViewIds.folderchooser_fab);

        // The behaviour is attached in code so its listener can read canWriteCurrent; scrolling
        // down always hides the FAB.
        CoordinatorLayout.LayoutParams
                layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        ScrollAwareFABBehavior behavior = new ScrollAwareFABBehavior();
        behavior.setVisibilityListener(new ScrollAwareFABBehavior.ScrollVisibilityListener() {
            @Override
            public void onHide(View view) {
                fab.hide();
            }

            @Override
            public void onShow(View view) {
                // The show callback acts only while the current folder is writable.
                if(canWriteCurrent) {
                    fab.show();
                }
            }
        });
        layoutParams.setBehavior(behavior);
        fab.requestLayout();
        return content;
    }

    private void setupRecycler(RecyclerView recycler) {
        adapter = new FolderAdapter(recycler, listDirectories(currentDir, writable));
        adapter.setOnItemClickListener(this);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        recycler.setAdapter(adapter);
    }

    /**
     * Returns .. first when a parent exists (and, with needsWritePermission, is writable), then
     * subdirectory names sorted by File order, hidden ones dropped unless showHidden. E.g. Music,
     * .cache and DCIM with showHidden false give [.., DCIM, Music].
     */
    private ArrayList<String> listDirectories(String currentDirPath,
            boolean needsWritePermission) {
        ArrayList<String> directoryList = new ArrayList<String>();
        File currentDirFile = new File(currentDirPath);
        if (currentDirFile.getParent() != null
                && (!needsWritePermission || currentDirFile.getParentFile().canWrite())) {
            directoryList.add("..");
        }
        File[] dirsFiles = currentDirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory()
                        && (showHidden || !file.isHidden());
            }
        });
        // listFiles returns null for a path that is not a readable directory, leaving at most the
        // .. entry.
        if (dirsFiles != null) {
            Arrays.sort(dirsFiles);
            for (int i = 0; i < dirsFiles.length; ++i) {
                if (dirsFiles[i].isDirectory()) {
                    directoryList.add(dirsFiles[i].getName());
                }
            }
        }
        return directoryList;
    }

    @Override
    public void onAttach(Context activity) {
        Logger.logCaller();
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Logger.logCaller();
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        Logger.logCaller();
        super.onDestroyView();
        // setupRecycler makes a new adapter when the view is created again.
        if(adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onClick(final View view) {
        // Each button's action runs 300 ms later through the view's message queue.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                int vid = view.getId();
                if (vid == ResourceIds.ViewIds.folderchooser_submit) {
                    if (listener != null) {
                        // The label always holds currentDir; picking the untouched base directory
                        // sends no callback, but the dialog closes either way.
                        String chosenDir = currentFolderText.getText().toString();
                        if(!baseDir.equals(chosenDir)) {
                            // Any path under storagePaths[0] gives canNavigate false; a path on
                            // another volume gives true.
                            listener.onDirectoryChosen(requestId, chosenDir, !chosenDir.contains(storagePaths[0]));
                        }
                    }
                    dismiss();
                } else if (vid == ResourceIds.ViewIds.folderchooser_cancel) {
                    dismiss();
                } else if (vid == ResourceIds.ViewIds.folderchooser_fab) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(textResIds[4]);
                    final EditText input = new EditText(getActivity());
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    dialog.setView(input);

                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // mkdir makes one level inside currentDir; on failure the dialog just
                            // closes and the current folder stays.
                            File newDir = new File(currentDir + File.separator
                                    + input.getText().toString());
                            if (newDir.mkdir()) {
                                changeDirectory(newDir.getAbsolutePath());

                            }
                            dlg.dismiss();
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.create().show();
                } else if (vid == ResourceIds.ViewIds.directorychooser_storage) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(textResIds[1]);
                    // The chosen volume opens at its root plus defaultFolder, which
                    // changeDirectory creates when missing.
                    dialog.setSingleChoiceItems(storageLabels, selectedStorage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedStorage = which;
                            changeDirectory(storagePaths[which] + defaultFolder);
                            if(!fab.isShown()) {
                                fab.show();
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.create().show();
                }
            }
        }, 300L);

    }

    @Override
    public void onItemClick(View view, final int position) {
        String item = adapter.getItem(position);
        final String path;
        // Other items are joined to currentDir without doubling the separator at the root: / plus
        // mnt gives /mnt, /mnt plus media gives /mnt/media.
        if ("..".equals(item)) {
            File file = new File(currentDir);
            path = file.getParent();
        } else {
            path = (currentDir.equals(File.separator) ? currentDir : currentDir
                    + File.separator)
                    + item;
        }

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeDirectory(path);
            }
        }, 300L);
    }

    /**
     * A missing directory is created (one level only) before it is listed; the label, list, FAB
     * and listener are then updated in that order.
     */
    private void changeDirectory(String path) {
        currentDir = path;
        File file = new File(currentDir);

        if(file.isFile()) {// might be a file created with the same name: its folder is shown.
            currentDir = file.getParent();
            file = new File(currentDir);
        }

        if(!file.exists()) {
            file.mkdir();
        }

        currentFolderText.setText(currentDir);
        adapter.setItems(listDirectories(currentDir, writable));

        canWriteCurrent = new File(currentDir).canWrite();
        if (canWriteCurrent) {// when write not permitted, hide FAB
            if (!fab.isShown()) {
                fab.show();
            }
        } else {
            if (fab.isShown()) {
                fab.hide();
            }
        }

        if (listener != null) {
            // canNavigate is computed from the path as passed in, before any swap to the parent
            // folder.
            listener.onDirectoryChanged(requestId, currentDir, !path.contains(storagePaths[0]));
        }
    }

    /**
     * Stores options under the keys onCreate reads and hands the listener to the fragment in
     * build. No setter writes HIDDEN, so built fragments keep showHidden false.
     */
    public static class Builder {
        OnDirectoryChosenListener listener;
        Bundle arguments = new Bundle();

        public Builder(int requestId) {
            arguments.putInt("ID", requestId);
        }

        public Builder setBaseDir(String baseDir) {
            arguments.putString("BASE_DIR", baseDir);
            return this;
        }

        public Builder setTextResIds(int[] textResIds) {
            arguments.putIntArray("TEXT_RES", textResIds);
            return this;
        }

        public Builder setWritable(boolean writable) {
            arguments.putBoolean("WRITABLE", writable);
            return this;
        }

        public Builder setDefaultFolder(String defaultFolder) {
            arguments.putString("DEFAULT_FOLDER", defaultFolder);
            return this;
        }

        public Builder setListener(OnDirectoryChosenListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTitle(String title) {
            arguments.putString("TITLE", title);
            return this;
        }

        public DirectoryChooserFragment build() {
            DirectoryChooserFragment fragment = new DirectoryChooserFragment();
            fragment.setArguments(arguments);
            fragment.listener = listener;
            return fragment;
        }
    }
}
