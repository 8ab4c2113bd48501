/*
 * Lets the user walk through Google Drive folders and pick one to hand back to the calling
 * activity. Browsing starts at a root folder. Tapping a row pushes the shown folder onto a history
 * stack and lists the tapped one, while the "..." row, the back key and the home button pop that
 * stack. Each listing runs through a worker funnel and reports back through callbacks posted to
 * the UI handler, which drop results unless the folder and call stamp still match the current
 * ones. Tapping a row's add button checks that folder for subfolders off the UI thread, then
 * finishes with it in the result intent.
 */
package com.zenretor.mediacase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.DriveFolder;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.lib.WorkerParametrized;
import com.zenretor.mediacase.lib.WorkerParametrizedFunnel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * The layout comes from getContentView, and views are wired in onCreate, which also starts the
 * first listing at the root.
 */
public class ActivityFolderBrowserDrive extends ActionBarActivityBase {


    /* Layout items */
    private Toolbar toolbar = null;
    /**
     * Its adapter is set to null whenever navigation starts, so the next accepted listing builds a
     * fresh adapter.
     */
    private ListView lstContainers = null;
    /**
     * Folder whose contents are on screen or loading; callbacks compare it by reference with the
     * folder they report, so a late answer for a folder already left is ignored.
     */
    private DriveFolder currentFolder = null;
    /**
     * Folders to return to, most recent on top; a non-empty stack also makes the list start with a
     * "..." row.
     */
    private Stack<DriveFolder> history = new Stack<DriveFolder>();
    //the progress bar
    private SwipeRefreshLayout swipeBrowser = null;
    //the worker funnel
    private WorkerParametrizedFunnel funnel = new WorkerParametrizedFunnel(1);
    //the current folders
    private HashMap<String, DriveFolder> allFolders = new HashMap<String, DriveFolder>();
    //the current call for async operation
    private long currentCall = 0;

    //the coach marks
    private View rlCoachMark = null;
    /**
     * Tapping it fades out the coach mark and records in the preferences that it has been seen.
     */
    private View ivGotIt = null;

    /**
     * When an item is clicked...
     */
    private View.OnClickListener clickListenerContainer = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing the adapter empties the list at once and makes the next accepted listing
            // create a new adapter.
            lstContainers.setAdapter(null);
            // The tag was set in getView; the "..." row carries null.
            final DriveFolder folder = (DriveFolder)v.getTag();
            if (folder == null) {
                //as got clicked on back move back in history
                goBack();
            } else {
                //push the current folder in the history
                history.push(currentFolder);

                //load the new one
                displayProgress(new IProgress() {
                    @Override
                    public void onProgressShowing() {
                        // Runs after the short delay in displayProgress, once the refresh spinner
                        // is on.
                        loadFolders(folder);
                    }
                });
            }
        }
    };

    /**
     * When the add button of an item is clicked...
     */
    private View.OnClickListener addFolderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the row's folder; getView sets it on every bind, and the "..." row hides
            // this button.
            final DriveFolder folder = (DriveFolder)v.getTag();
            final ArrayList<DriveFolder> foldersToAdd = new ArrayList<DriveFolder>();
            // Modal dialog from the base class; it is dismissed on the UI thread when the check
            // ends, whatever the result.
            final ProgressDialog pDialog = displayProgress(R.string.generic_inprogress);
            // The check blocks until the Drive listing answers, so it runs on its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null root makes this folder the top of the selection: it is marked with
                    // NOROOTFOLDERID and put in foldersToAdd.
                    final boolean ret = analyzeFolderContent(null, folder, foldersToAdd, false);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pDialog.dismiss();
                            if (ret) {
                                Intent intent=new Intent();
                                // The caller reads the chosen folders from the "drivefolders"
                                // extra as a parcelable list.
                                intent.putParcelableArrayListExtra("drivefolders",foldersToAdd);
                                // When the screen is hosted inside a parent activity, the result
                                // is set on the parent instead.
                                if(getParent() == null) {
                                    setResult(RESULT_OK, intent);
                                } else {
                                    getParent().setResult(RESULT_OK, intent);
                                }
                                finish();
                            } else {
                                displayErrorMessage(R.string.err_generic);
                            }
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Prepares one folder for returning. It gets a root folder ID, joins foldersToAdd only when
     * rootFolder is null, and gets the subfolder flag if a blocking listing finds at least one
     * child. Returns false only when the listing reports an error, and by then the folder is
     * already in foldersToAdd. Example: picking a folder with two subfolders yields a one-item
     * list whose folder has hasSubfolders set to true.
     */
    private boolean analyzeFolderContent(final DriveFolder rootFolder, final DriveFolder f, final ArrayList<DriveFolder> foldersToAdd, boolean recursive) {
        boolean retVal = true;
        final Object waitObject = new Object();

        if (rootFolder == null) {
            f.setRootFolderID(DriveFolder.NOROOTFOLDERID);
            foldersToAdd.add(f);
        } else {
            f.setRootFolderID(rootFolder.getFolderID());
        }

        // Blocks the calling thread until the listing finishes or fails.
        final ObjectRet ret = getFoldersToAdd(f, waitObject);
        if (ret.ret) {
            // An empty listing leaves the subfolder flag as it was.
            if (ret.folders.size() > 0) {
                f.setHasSubfolders(true);
            }
        } else {
            retVal = ret.ret;
        }

        return retVal;
    }

    /**
     * Turns the callback-based Drive listing into a blocking call. Children go into the returned
     * ObjectRet, and an error sets its ret to false.
     */
    private ObjectRet getFoldersToAdd(final DriveFolder folder, final Object waitObject) {
        final ObjectRet ret = new ObjectRet();

        //begin the browsing operation
        //start the operation (separate thread to avoid asyncronous problems...)
        synchronized (waitObject) { // held from before the listing until the wait, so a quick answer cannot notify too early
        // The listing runs on a separate thread because the calling thread waits on waitObject
        // below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataAccess.getInstance().browseGoogleDriveFolders(folder, new GoogleDriveProvider.IGoogleDriveFolderListing() {
                    @Override
                    public void onFoldersRetrieved(GoogleDriveProvider.FolderList list) {
                        // Every delivered batch is appended as it comes; nothing is sorted or
                        // de-duplicated here.
                        for (DriveFolder f: list.folders) {
                            ret.folders.add(f);
                        }
                    }

                    @Override
                    public void onError(DriveFolder folder, int errorCode) {
                        // Set before notifying, so the waiting thread sees the failure when it
                        // wakes.
                        ret.ret = false;
                        synchronized (waitObject) {
                            try { waitObject.notify(); } catch (Exception e) { }
                        }
                    }

                    @Override
                    public void onFinish(DriveFolder folder) {
                        synchronized (waitObject) {
                            try { waitObject.notify(); } catch (Exception e) { }
                        }
                    }
                });
            }
        }).start();

        synchronized (waitObject) {
            // wait releases the monitor even though it is held twice here, which lets the callback
            // thread enter its synchronized block and notify. An interruption is swallowed, and
            // whatever was gathered so far is returned.
            try { waitObject.wait(); } catch (Exception e) { }
        }
        }

        return ret;
    }

    /**
     * Overriden to handle back button
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        // Back walks up the history instead of closing the screen; the default handling runs only
        // when the stack is empty.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (history.empty()) {
                onKeyDown = super.onKeyDown(keyCode, event);
            } else {
                lstContainers.setAdapter(null);
                // Unlike goBack, this reloads at once without going through displayProgress.
                DriveFolder folder = history.pop();
                loadFolders(folder);
                onKeyDown = true;
            }
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;

    }

    /**
     * Called when the activity is resumed from background and some variables get restored
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    /**
     * Called when activitiy is created
     */
    @Override
    protected void onCreate() {
        //initial links to layout items
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Without a toolbar in the layout, no action bar title or up arrow is set.
        if (toolbar!=null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.generic_drivefolders);
            }
        }

        //initial links to layout items
        lstContainers = (ListView)findViewById(R.id.lstItems);
        swipeBrowser = (SwipeRefreshLayout)findViewById(R.id.swipeBrowser);
        swipeBrowser.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
        // Pull-to-refresh relists the current folder. loadFolders gives it a new call stamp, so
        // answers to the older request are dropped.
        swipeBrowser.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFolders(currentFolder);
            }
        });

        //coach marks setup
        rlCoachMark = findViewById(R.id.rlCoachMark);
        // Stays hidden until the stored preference shows the coach mark has not been seen.
        rlCoachMark.setVisibility(View.GONE);

        ivGotIt = findViewById(R.id.ivGotIt);
        Configuration.setRippleEffectonClick(ivGotIt, this);
        ivGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fadeoutView(rlCoachMark);
                // Value 1 marks the coach mark as seen; the read below shows it only while the
                // value is 0.
                DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.FIRSTTIMEBROWSEDRIVE, 1);
            }
        });
        //check if the user has already seen the coach marks
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read off the UI thread; the result is applied through the handler because views
                // may only be touched there.
                final int firstTime = (Integer)DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.FIRSTTIMEBROWSEDRIVE);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (firstTime == 0) {
                            fadeinView(rlCoachMark, 300);
                        }
                    }
                });
            }
        }).start();


        //update the progress                
        displayProgress(new IProgress() {
            @Override
            public void onProgressShowing() {
                // Null means the root; loadFolders builds the root folder object.
                loadFolders(null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browserfolders, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // This item finishes the screen, then still falls through to the superclass handler.
        if(id == R.id.action_mymovies) {
            finish();
        } else if (id == android.R.id.home) {
            // Up acts like back: it pops the history, or closes the screen when there is none.
            if (history.empty()) {
                finish();
            } else {
                lstContainers.setAdapter(null);
                DriveFolder folder = history.pop();
                loadFolders(folder);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overriden to save the current state of the activity whenever it has to be stoped.
     *
     * @param outState
     */
    @Override
    protected void onSaveState(Bundle outState) {
    }

    /**
     * Overriden to return the correct layout to use
     *
     * @return
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_browserdrive;
    }

    /**
     * Used by the "..." row. The pop happens inside the progress callback, after the 50 ms delay,
     * not at tap time.
     */
    private void goBack() {
        if (history.empty()) {
            finish();
        } else {
            lstContainers.setAdapter(null);
            displayProgress(new IProgress() {
                @Override
                public void onProgressShowing() {
                    DriveFolder folder = history.pop();
                    loadFolders(folder);
                }
            });
        }
    }

    /**
     * A null folder adds the "..." row. Other folders are added once per folder ID within the
     * current listing, because loadFolders clears allFolders. Nothing is added when the list has
     * no adapter.
     */
    private void addFolder(DriveFolder folder) {
        if (folder == null) {
            if (lstContainers.getAdapter() != null) {
                ((AdapterDriveFolders)lstContainers.getAdapter()).addContainer(folder);
            }
        } else {
            if (!allFolders.containsKey(folder.getFolderID())) {
                // The ID is recorded only when the row is really added, so a folder skipped for
                // lack of an adapter can still be added later.
                if (lstContainers.getAdapter() != null) {
                    allFolders.put(folder.getFolderID(), folder);
                    ((AdapterDriveFolders)lstContainers.getAdapter()).addContainer(folder);
                }
            }
        }
    }

    /**
     * Starts listing a folder (null for the root) and makes it the current one. The call stamp and
     * currentFolder set here are what every callback checks, so only the newest request can change
     * the screen. Example: tapping A then quickly B makes B current; when A's folders arrive, A is
     * no longer current and they are discarded.
     */
    private void loadFolders(DriveFolder folder) {
        //update the call
        currentCall = new Date().getTime();
        //update the current folder so I know what I am browsing
        currentFolder = folder;
        // A new root object is built on each root load, so a callback is accepted only if the
        // provider hands back this same instance.
        if (folder == null) currentFolder = new DriveFolder(null, "root", "root", "root");
        final DriveFolder browsedFolder = currentFolder;
        //make sure everything is clean
        if (lstContainers.getAdapter() != null) {
            ((AdapterDriveFolders)lstContainers.getAdapter()).clearItems();
        }
        // Resets de-duplication for the new listing.
        allFolders.clear();
        //remove all workers
        funnel.clearWorkers();
        //create the folder worker
        funnel.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
            // The worker's parameter is the call stamp captured at scheduling time, which the
            // callbacks later compare with currentCall.
            @Override
            public Object doWork(Object param) {
                final long call = (Long)param;
                DataAccess.getInstance().browseGoogleDriveFolders(browsedFolder, new GoogleDriveProvider.IGoogleDriveFolderListing() {
                    @Override
                    public void onFoldersRetrieved(final GoogleDriveProvider.FolderList list) {
                        // Sorting runs on a separate thread, and only the finished list is posted
                        // to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                //before adding to the list, sort them by name
                                Collections.sort(list.folders, new Comparator<DriveFolder>() {
                                    public int compare(DriveFolder item1, DriveFolder item2) {
                                        // Case-insensitive by folder name, so "apps" sorts before
                                        // "Backup".
                                        return item1.getFolderName().compareToIgnoreCase(item2.getFolderName());
                                    }
                                });
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //check if the current call is still the one I am processing otherwise do nothing...
                                        if (list.parentFolder == currentFolder && call == currentCall) {
                                            //everything fine display all mediacontainers
                                            swipeBrowser.setRefreshing(false);

                                            // Navigation set the adapter to null. The new
                                            // adapter's backing list is this fresh ArrayList,
                                            // which AdapterDriveFolders changes directly.
                                            if (lstContainers.getAdapter() == null) {
                                                //create the adapter for the list
                                                AdapterDriveFolders adapter = new AdapterDriveFolders(ActivityFolderBrowserDrive.this, R.layout.listitem_folder, new ArrayList<DriveFolder>());
                                                lstContainers.setAdapter(adapter);
                                            }

                                            // A "..." row is added only when there is a folder to
                                            // go back to.
                                            if (!history.empty()) {
                                                addFolder(null);
                                            }

                                            for (DriveFolder folder : list.folders) {
                                                addFolder(folder);
                                            }
                                        }
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onError(final DriveFolder folder, final int errorCode) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //check if the current call is still the one I am processing otherwise do nothing...
                                if (folder == currentFolder && call == currentCall) {
                                    // Only errors for the current request stop the spinner and
                                    // show a message.
                                    swipeBrowser.setRefreshing(false);
                                    //display the error
                                    displayErrorMessage(R.string.err_generic);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish(final DriveFolder folder) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //check if the current call is still the one I am processing otherwise do nothing...
                                if (folder == currentFolder && call == currentCall) {
                                    // Stops the spinner; the rows themselves come from
                                    // onFoldersRetrieved.
                                    swipeBrowser.setRefreshing(false);
                                }
                            }
                        });
                    }
                });
                return null;
            }
        }, currentCall));
    }

    /**
     * Turns the refresh spinner on and runs the listener 50 ms later on the handler, so the
     * spinner shows before the work starts. The listing callbacks turn it off again.
     */
    public void displayProgress(final IProgress listener) {
        //update the progress
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeBrowser.setRefreshing(true);
                listener.onProgressShowing();
            }
        }, 50);
    }

    /**
     * Adapter for contents
     */
    public class AdapterDriveFolders extends ArrayAdapter<DriveFolder> {
        /**
         * Replaced in the constructor by an inflater from the adapter's own context.
         */
        private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        private int resource = -2;
        /**
         * The same list object handed to ArrayAdapter, so changing it and then calling
         * notifyDataSetChanged updates the ListView.
         */
        private List<DriveFolder> containers = null;

        public AdapterDriveFolders(Context context, int resource, List<DriveFolder> items) {
            super(context, resource, items);
            this.resource = resource;
            this.containers = items;
            this.inflater = (LayoutInflater)getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public void clearItems() {
            containers.clear();
            notifyDataSetChanged();
        }

        /**
         * Accepts null, which getView draws as the "..." row.
         */
        public void addContainer(DriveFolder folder) {
            containers.add(folder);
            notifyDataSetChanged();
        }

        /**
         * Rebinds every tag and listener on each call, so a recycled row never keeps the previous
         * folder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DriveFolder container = containers.get(position);

            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.listitem_folder, null);
            }

            //init the clicker
            View viewClicker = v.findViewById(R.id.ivFolderClicker);
            viewClicker.setTag(container);
            Configuration.setRippleEffectonClick(viewClicker, getContext());
            viewClicker.setOnClickListener(clickListenerContainer);

            //init the add folder
            View viewAddFolder = v.findViewById(R.id.ivAddFolder);
            viewAddFolder.setTag(container);
            Configuration.setRippleEffectonClick(viewAddFolder, getContext());
            viewAddFolder.setOnClickListener(addFolderClickListener);

            TextView txtTitle = (TextView)v.findViewById(R.id.txtContainerTitle);
            ImageView img = (ImageView)v.findViewById(R.id.ivContainer);
            img.setImageResource(R.drawable.mydrivefoldersgrey);

            //hide all loading stuff
            v.findViewById(R.id.seperatorMedia).setVisibility(View.VISIBLE);
            // Rows are always shown in their loaded state, with the progress indicator hidden.
            v.findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.pbLoading).setVisibility(View.GONE);

            // A null entry is the "..." row: it has no add button, and its null clicker tag makes
            // the click listener call goBack.
            if (container == null) {
                v.findViewById(R.id.ivAddFolder).setVisibility(View.GONE);
                txtTitle.setText("...");
            } else {
                // Folders whose isAdded is true hide the add button.
                if (container.isAdded()) {
                    v.findViewById(R.id.ivAddFolder).setVisibility(View.GONE);
                } else {
                    v.findViewById(R.id.ivAddFolder).setVisibility(View.VISIBLE);
                }
                txtTitle.setText(container.getFolderName());
            }

            return v;
        }

    }

    /**
     * Called once the progress indicator is shown
     */
    private interface IProgress {
        /**
         * Called on the UI thread after the spinner has been turned on.
         */
        void onProgressShowing();
    }

    /**
     * Result holder shared between the waiting thread and the listing callbacks in
     * getFoldersToAdd.
     */
    class ObjectRet {
        /**
         * Stays true unless onError runs.
         */
        boolean ret = true;
        ArrayList<DriveFolder> folders = new ArrayList<DriveFolder>();
    }
}
