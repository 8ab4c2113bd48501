/*
 * Browses a Google Drive account as a list of folders and video files, one page at a time. Every
 * load goes through connectToGoogleDrive, which checks the accounts permission, connects,
 * authorizes and then calls loadFolderContent. loadFolderContent runs one browse call on a
 * single-thread funnel. Its callbacks post back through handler and update the list only if they
 * still match currentFolder and currentCall. The adapter's getView asks for the next page when the
 * last row is drawn and more pages remain. The fragment fields are shared by the click handlers,
 * the adapter and the callbacks: page tokens, the loading flags, the folder history and the
 * deduplication map.
 */
package com.zenretor.mediacase.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.ActivityVideoFile;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.DriveFolder;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.lib.WorkerParametrized;
import com.zenretor.mediacase.lib.WorkerParametrizedFunnel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/*
 This class is for browsing fragment contents in a google drive account
  */
public class FragmentBrowserDrive extends FragmentBase {

    public static final String TAG = FragmentBrowserDrive.class.getSimpleName();
    //request codes for overriding activities logic
    public static final int ACTIVITYRESOLVECONNECTIONREQUESTCODE = 402;
    /**
     * The recovery intent from authorization is started with this code. The connection resolutions
     * use the code above. onActivityResultCallable reconnects on RESULT_OK for either code.
     */
    public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 405;

    //listview to show contents
    private ListView lstItems = null;
    //the currently browsed folder
    private DriveFolder currentFolder = null;
    //the page token for continuing loading the file list
    private String currentFolderPageToken = null;
    //same with above, for videofiles
    private String currentVideoFilesPageToken = null;
    //history for the back button
    private Stack<DriveFolder> history= new Stack<>();
    /**
     * The pull-to-refresh spinner also serves as the progress indicator for every load. It is
     * switched off by the result, error and resolve callbacks.
     */
    private SwipeRefreshLayout swipeBrowser = null;
    //a funnel of one thread where we perform the task of fetching data from google drive
    private WorkerParametrizedFunnel funnel = new WorkerParametrizedFunnel(1);
    //a mapping of all content
    private HashMap<String, DriveContentFile> allDriveContentFiles = new HashMap<>();
    //if no more pages to retrieve
    private boolean stopLoading = false;
    //the currently executing call
    private long currentCall = 0;
    //whether currently loading next page content
    private boolean currentlyLoadingMore = false;
    //if retrieving failed
    private boolean failedLoadingMore = false;

    public static Fragment newInstance() {
        return new FragmentBrowserDrive();
    }

    /**
     * checkPermission stops a connect attempt while the GET_ACCOUNTS request is pending. This
     * restarts it. Because the stored page tokens are kept, the interrupted load continues where
     * it was.
     */
    public void onAccountsPermissionGranted() {
        connectToGoogleDrive(Configuration.googleDriveAccount);
    }

    /**
     * Without the permission nothing can be shown, so the spinner is stopped and the fragment is
     * left through ActivityMain.
     */
    public void onAccountsPermissionDenied() {
        swipeBrowser.setRefreshing(false);
        goBack();
    }

    /**
     * This returns true only when the result was RESULT_OK for one of the two request codes; both
     * cases reconnect. Any other result returns false and leaves handling to the caller.
     */
    public boolean onActivityResultCallable(int requestCode, int resultCode, Intent data) {
        boolean ret = false;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITYRESOLVECONNECTIONREQUESTCODE) {
                ret = true;
                connectToGoogleDrive(Configuration.googleDriveAccount);
            } else if (requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE) {
                ret = true;
                connectToGoogleDrive(Configuration.googleDriveAccount);
            }
        }

        return ret;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {}

    /**
     * Clears the paging flags and binds the views, then starts browsing at the root once the
     * spinner is showing.
     */
    @Override
    protected void onInitialize() {
        //initialize variable
        stopLoading = false;
        currentlyLoadingMore = false;
        failedLoadingMore = false;

        lstItems = (ListView) v.findViewById(R.id.lstItems);

        //display progress for google auth
        swipeBrowser = (SwipeRefreshLayout) v.findViewById(R.id.swipeBrowser);
        swipeBrowser.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
        // A manual refresh drops both page tokens and the flags. The reconnect then loads the
        // current folder from its first page, and since both tokens are null the list is cleared
        // first.
        swipeBrowser.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentFolderPageToken = null;
                currentVideoFilesPageToken = null;
                stopLoading = false;
                currentlyLoadingMore = false;
                failedLoadingMore = false;
                connectToGoogleDrive(Configuration.googleDriveAccount);
            }
        });

        // Browsing starts from a DriveFolder built with the account name from DataAccess and
        // "root" for its other three arguments.
        displayProgress(new IProgress() {
            @Override
            public void onProgressShowing() {
                String account = DataAccess.getInstance().getGoogleDriveAccountName();
                currentFolder = new DriveFolder(account, "root", "root", "root");
                connectToGoogleDrive(Configuration.googleDriveAccount);
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState)
    {}

    @Override
    protected int getContentView() {
        return R.layout.fragment_browser;
    }

    /**
     * Returns true when the back press was used to leave a subfolder, and false when history is
     * empty so the caller can handle it. Removing the adapter makes the first callback of the new
     * load build a fresh one.
     */
    public boolean onBack() {
        boolean ret = false;

        if (!history.empty()) {
            ret = true;
            // Popped when back is pressed, so a second quick press sees the folder already gone.
            final DriveFolder folder = history.pop();

            //goes back to previous folder
            lstItems.setAdapter(null);
            displayProgress(new IProgress() {
                @Override
                public void onProgressShowing() {
                    currentFolder = folder;
                    currentFolderPageToken = null;
                    currentVideoFilesPageToken = null;
                    stopLoading = false;
                    currentlyLoadingMore = false;
                    failedLoadingMore = false;
                    connectToGoogleDrive(Configuration.googleDriveAccount);
                }
            });
        }

        return ret;
    }

    //show progress
    public void displayProgress(final IProgress listener) {
        // Each folder change goes through here, so the spinner is already on when the listener
        // starts connecting. Both steps run on handler after a 50 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeBrowser.setRefreshing(true);
                listener.onProgressShowing();
            }
        }, 50);
    }

    /**
     * This does nothing unless the host is ActivityMain, which receives this fragment's id in
     * pressBack.
     */
    private void goBack() {
        if (getActivity() != null && getActivity() instanceof ActivityMain)
            ((ActivityMain)getActivity()).pressBack(ActivityMain.FRAGMENTBROWSEDRIVE);
    }

    //add a content file to an adapter
    private void addDriveContentFile(DriveContentFile dFile) {
        // The key is chosen from which field is set. For example, a row with only a folder whose
        // ID is F uses key F, and the go-back row with both fields null uses key null. HashMap
        // accepts a null key, so at most one go-back row is added per load.
        String key = null;
        if (dFile.videoFile == null && dFile.folder == null)
            key = null;
        else if (dFile.videoFile == null)
            key = dFile.folder.getFolderID();
        else
            key = dFile.videoFile.getDriveID();

        // Entries already added are skipped, which keeps the go-back row from being added twice
        // when both the folder and the video callbacks add it.
        if (!allDriveContentFiles.containsKey(key)) {
            // Entries are recorded and shown only once an adapter exists. Both result callbacks
            // create the adapter before calling here.
            if (lstItems.getAdapter() != null)
            {
                if (key == null)
                    allDriveContentFiles.put(null, dFile);
                else
                if (dFile.videoFile == null)
                    allDriveContentFiles.put(dFile.folder.getFolderID(), dFile);
                else
                    allDriveContentFiles.put(dFile.videoFile.getDriveID(), dFile);

                ((AdapterDriveContent)lstItems.getAdapter()).addFile(dFile);
            }
        }
    }

    //load the next set of contents of a folder into the listview
    private void loadFolderContent(final DriveFolder folder, final String cFolderPageToken, final String cVideoFilesPageToken) {
        // Starts one page load of folder with the given tokens. Null tokens for both mean a first
        // page, which also clears the list.
        swipeBrowser.setRefreshing(true);

        failedLoadingMore = false;
        currentlyLoadingMore = true;
        // The stamp is passed to the worker as its parameter and read back as (Long) o in each
        // callback, which compares it with currentCall.
        currentCall = new Date().getTime();

        //clear data if necessary
        if (cFolderPageToken == null && cVideoFilesPageToken == null)
            if (lstItems.getAdapter() != null)
                ((AdapterDriveContent)lstItems.getAdapter()).clearItems();
        // Unlike the clearItems call above, this line runs on every load.
        allDriveContentFiles.clear();
        funnel.clearWorkers();

        //initiate the call
        funnel.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
            // o is the currentCall value captured when the worker was added. Results come back
            // through the listener, each asking for up to 100 items.
            @Override
            public Object doWork(final Object o) {
                //retrieve the content of the folder
                DataAccess.getInstance().browseGoogleDriveContent(folder, 100, cFolderPageToken, cVideoFilesPageToken, new GoogleDriveProvider.IGoogleDriveContentListing() {
                    //videos have been retrieved
                    @Override
                    public void onVideosRetrieved(String accountName, GoogleDriveProvider.VideoFilesList filesList, DriveFolder folder) {
                        final GoogleDriveProvider.VideoFilesList files = filesList;
                        final DriveFolder f = folder;

                        // The stamp of the call that produced these results, checked against
                        // currentCall before anything is shown.
                        final long call = (Long)o;

                        // Results are applied on handler. They are ignored unless the folder is
                        // the very currentFolder object, the call is the latest, and the fragment
                        // is still attached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //check if call is valid and if fragment is still attached to the activity
                                if (f == currentFolder && call == currentCall && getActivity() != null) {
                                    //notify list content change
                                    if (lstItems.getAdapter() == null) {
                                        // The adapter is built lazily. onBack and folder clicks
                                        // set it to null, so the first result of a new folder
                                        // starts an empty list.
                                        AdapterDriveContent adapter = new AdapterDriveContent(getActivity(), new ArrayList<DriveContentFile>());
                                        lstItems.setAdapter(adapter);
                                    }

                                    //add the goback folder if folder call and, if not yet there
                                    if (!history.isEmpty() && cFolderPageToken == null && cVideoFilesPageToken == null)
                                        addDriveContentFile(new DriveContentFile());

                                    //list the retrieved files
                                    for (File file : files.driveVideos) {
                                        DriveContentFile dFile = new DriveContentFile();
                                        // Each Drive File becomes a SmartMovie through DataAccess,
                                        // and the row keeps that movie for playback.
                                        dFile.videoFile = DataAccess.getInstance().createMovie(file);

                                        addDriveContentFile(dFile);
                                    }

                                    //check if no longer loading folders and end of retrieving
                                    if (swipeBrowser.isRefreshing())
                                        swipeBrowser.setRefreshing(false);

                                    // Once the video token and the folder token stored earlier are
                                    // both null, stopLoading stops getView from showing the
                                    // loading row on the last item. If either token is still set,
                                    // drawing the last row starts another load with both stored
                                    // tokens.
                                    currentVideoFilesPageToken = files.nextPageToken;
                                    if (currentVideoFilesPageToken == null && currentFolderPageToken == null) {
                                        stopLoading = true;
                                        if (lstItems.getAdapter() != null)
                                            ((AdapterDriveContent) lstItems.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }

                    //folders have been retrieved
                    @Override
                    public void onFoldersRetrieved(GoogleDriveProvider.FolderList list) {
                        // For folder results, the spinner is switched off here only when a full
                        // page of 100 or more folders came back. Otherwise it is left for the
                        // video callback to clear.
                        final GoogleDriveProvider.FolderList folders = list;

                        final long call = (Long)o;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //check if call is valid and if fragment is still attached to the activity
                                if (folders.parentFolder == currentFolder && call == currentCall && getActivity() != null) {
                                    //notify list content change
                                    if (lstItems.getAdapter() == null) {
                                        AdapterDriveContent adapter = new AdapterDriveContent(getActivity(), new ArrayList<DriveContentFile>());
                                        lstItems.setAdapter(adapter);
                                    }

                                    //add the goback folder if folder call and, if not yet there
                                    if (!history.isEmpty() && cFolderPageToken == null && cVideoFilesPageToken == null)
                                        addDriveContentFile(new DriveContentFile());

                                    // The folder token is stored before the entries are added. The
                                    // video callback tests it when deciding whether paging has
                                    // ended.
                                    currentFolderPageToken = folders.nextPageToken;
                                    //list the retrieved folders
                                    for (DriveFolder folder : folders.folders) {
                                        // Folder rows carry only the DriveFolder, which the click
                                        // listener opens.
                                        DriveContentFile dFile = new DriveContentFile();
                                        dFile.folder = folder;

                                        addDriveContentFile(dFile);
                                    }

                                    //check if no longer loading folders
                                    if (folders.folders.size() >= 100)
                                        if (swipeBrowser.isRefreshing())
                                            swipeBrowser.setRefreshing(false);
                                }
                            }
                        });
                    }

                    //error while retrieving
                    @Override
                    public void onError(DriveFolder f, int errorCode) {
                        final DriveFolder folder = f;

                        final long call = (Long)o;

                        // On an error for the latest call, the loading flags are switched to the
                        // failed state, which turns the last row into a retry row.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //check if call is valid
                                if (folder == currentFolder && call == currentCall) {
                                    //notify list content change
                                    failedLoadingMore = true;
                                    currentlyLoadingMore = false;
                                    swipeBrowser.setRefreshing(false);
                                    // With nothing listed there is no row to hold a retry, so a
                                    // generic error message is shown instead. Otherwise the
                                    // adapter is only redrawn.
                                    if (lstItems.getAdapter() == null || lstItems.getAdapter().getCount() == 0) {
                                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase)
                                            ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                                    }
                                    else
                                        ((AdapterDriveContent) lstItems.getAdapter()).notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    //finished this call
                    @Override
                    public void onFinished() {
                        // This runs after every browse call and clears the flag without checking
                        // the folder or the call stamp.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //done loading more content
                                currentlyLoadingMore = false;
                            }
                        });
                    }
                });

                // The worker's return value is not used, since results arrive through the
                // listener.
                return null;
            }
        }, currentCall));
    }

    //connect to google drive
    private void connectToGoogleDrive(final String originalAccount) {
        // A missing permission ends this attempt here. onAccountsPermissionGranted starts it again
        // once the permission is given.
        if (checkPermission() == false)
            return;

        DataAccess.getInstance().connectToGoogleDrive(null, new GoogleDriveProvider.IGoogleDriveConnection() {
            @Override
            public void onConnected(final String accountName) {
                // Only a connected account is authorized, and only an authorized one is browsed.
                DataAccess.getInstance().authorizeGoogleDrive(accountName, new GoogleDriveProvider.IGoogleDriveAuthorization() {
                    @Override
                    public void onAuthorized() {
                        final boolean sameAccount;
                        if (originalAccount == null || accountName == null)
                            sameAccount = false;
                        else
                            sameAccount = accountName.compareTo(originalAccount) == 0;

                        boolean needsRefresh = false;
                        if (sameAccount)
                            needsRefresh = false;
                        else {
                            int originalAccountFolderCount = DataAccess.getInstance().getDriveWatchedFolders(originalAccount).size();
                            int accountFolderCount = DataAccess.getInstance().getDriveWatchedFolders().size();

                            if (originalAccountFolderCount == 0)
                                if (accountFolderCount == 0)
                                    needsRefresh = false;
                                else
                                    needsRefresh = true;
                            else if (accountFolderCount == 0)
                                needsRefresh = true;
                            else
                                if (originalAccountFolderCount == accountFolderCount)
                                    needsRefresh = true;
                                else
                                    needsRefresh = true;
                        }

                        // The activity is told which account connected, and currentFolder takes
                        // that account name. The load then uses the stored page tokens: null for a
                        // first page, or the next tokens when paging.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    ((ActivityMain) getActivity()).onGoogleAccountConnected(accountName);
                                }
                                currentFolder.setUsername(accountName);
                                loadFolderContent(currentFolder, currentFolderPageToken, currentVideoFilesPageToken);
                            }
                        });
                    }

                    // Authorization needs the user's consent. The intent is started on the
                    // activity, so the result reaches the activity's onActivityResult with code
                    // 405.
                    @Override
                    public void onResolve(final Intent recoveryIntent) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    swipeBrowser.setRefreshing(false);
                                    getActivity().startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Authorization failed, so the spinner is stopped and a generic error is
                        // shown without retrying.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    swipeBrowser.setRefreshing(false);
                                    ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onResolve(final ConnectionResult connectionResult) {
                // The Play Services connection needs a user action such as picking an account.
                // startResolutionForResult reports back with code 402, and a failure to start it
                // shows the generic error.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            swipeBrowser.setRefreshing(false);
                            try {
                                connectionResult.startResolutionForResult(getActivity(), ACTIVITYRESOLVECONNECTIONREQUESTCODE);
                            } catch (IntentSender.SendIntentException e) {
                                ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResolve(final Intent intent) {
                // This is the intent form of a connection resolution. It uses the same code 402 as
                // above, so onActivityResultCallable handles both the same way.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            swipeBrowser.setRefreshing(false);
                            try {
                                getActivity().startActivityForResult(intent, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
                            } catch (Exception e) {
                                ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                            }
                        }
                    }
                });
            }

            @Override
            public void onTimedOut() {
                // A connection that timed out gets its own timeout message rather than the generic
                // one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            swipeBrowser.setRefreshing(false);
                            ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_timeout);
                        }
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                // The connection failure is mapped by code, as listed below, with the spinner
                // stopped first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            swipeBrowser.setRefreshing(false);
                                    /*
                                    * We have below some error codes and their explanation
                                    *
                                    * error code -1 marked as an unknown error
                                    * error code -2 marked as incorrect google permissions
                                    * other error codes are based on
                                    * com.google.android.gms.common.ConnectionResult
                                    */
                            if (errorCode == -1) {
                                ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                            } else if (errorCode == -2) {
                                ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_googledriveaccountspermission);
                            } else {
                                try {
                                    // Codes other than -1 and -2 are shown as the Play Services
                                    // error dialog; if that fails, the generic message is shown.
                                    GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0).show();
                                } catch (Exception e) {
                                    ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true only when GET_ACCOUNTS is already granted. Otherwise it asks the activity to
     * request the permission with code 105 in both branches and returns false, so the caller
     * stops.
     */
    private boolean checkPermission() {
        boolean ret = true;

        int permissionState = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS);
        // If the permission is not granted, request it.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS},
                        105);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS},
                        105);
            }
            ret = false;
        }

        return ret;
    }

    //represent the file content
    private class DriveContentFile {
        /**
         * A row has either a folder or a videoFile. A row with both null is the go-back entry,
         * drawn as "..." and handled in the click listener.
         */
        private DriveFolder folder = null;
        private SmartMovie videoFile = null;
    }

    //this is the adapter for displaying the files in fragment browser listview
    public class AdapterDriveContent extends ArrayAdapter<DriveContentFile> {

        /**
         * The list given to the constructor is also handed to ArrayAdapter. Changes made by
         * clearItems and addFile are therefore what getCount reports.
         */
        private LayoutInflater inflater = null;
        private int resource = R.layout.listitem_file;
        private List<DriveContentFile> contentFiles = null;

        public AdapterDriveContent(Context context, List<DriveContentFile> items) {
            super(context, R.layout.listitem_file, items);

            contentFiles = items;
            // The inflater is taken from the adapter's context and used by getView for new rows.
            if (getContext() != null) {
                inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        /**
         * Empties the backing list and redraws; used when a first page starts loading.
         */
        public void clearItems() {
            contentFiles.clear();
            notifyDataSetChanged();
        }

        /**
         * Each add redraws at once, so rows appear as each entry arrives.
         */
        public void addFile(DriveContentFile f) {
            contentFiles.add(f);
            notifyDataSetChanged();
        }

        /**
         * Every row is rebound in full because views are recycled. The clicker's tag carries the
         * row's entry to clickListenerContentFile.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriveContentFile f = contentFiles.get(position);
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(resource, null);
            }

            View viewClicker = v.findViewById(R.id.ivClicker);
            viewClicker.setTag(f);
            Configuration.setRippleEffectonClick(viewClicker, getContext());
            viewClicker.setOnClickListener(clickListenerContentFile);

            TextView txtTitle = (TextView)v.findViewById(R.id.txtFile);
            ImageView ivFile = (ImageView)v.findViewById(R.id.ivFile);

            // The row's text and icon follow its kind. The go-back row and folders share the
            // folder icon, and videos use the movie icon.
            if (f == null || (f.folder == null && f.videoFile == null)) {
                txtTitle.setText("...");
                ivFile.setImageResource(R.drawable.mydrivefoldersgrey);
            } else if (f.videoFile == null) {
                txtTitle.setText(f.folder.getFolderName());
                ivFile.setImageResource(R.drawable.mydrivefoldersgrey);
            } else {
                txtTitle.setText(f.videoFile.getFilename());
                ivFile.setImageResource(R.drawable.mymoviesgrey);
            }

            View rlLoadMore = v.findViewById(R.id.rlLoadMore);
            View pbLoadMore = v.findViewById(R.id.pbLoadMore);
            TextView txtLoadMore = (TextView)v.findViewById(R.id.txtLoadMore);

            // The footer is hidden first so that a recycled view does not keep it on a row that is
            // no longer last.
            rlLoadMore.setVisibility(View.GONE);
            //display progress for the last portion of the list
            if (position == getCount() - 1 && !stopLoading && !failedLoadingMore) {
                rlLoadMore.setOnClickListener(null);
                pbLoadMore.setVisibility(View.VISIBLE);
                txtLoadMore.setText(R.string.generic_loading);
                rlLoadMore.setVisibility(View.VISIBLE);

                if (!currentlyLoadingMore)
                    connectToGoogleDrive(Configuration.googleDriveAccount);
            }
            else if (position == getCount() - 1 && failedLoadingMore) {
                // After a failure, the last row offers a retry instead of loading again by itself.
                rlLoadMore.setVisibility(View.VISIBLE);
                txtLoadMore.setText(R.string.err_loadmore);
                pbLoadMore.setVisibility(View.GONE);
                rlLoadMore.setOnClickListener(clickListenerRetryLoading);
            }

            return  v;
        }

        /**
         * Clearing the failed flag and redrawing lets getView take the loading branch for the last
         * row, which starts the load again.
         */
        private View.OnClickListener clickListenerRetryLoading = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedLoadingMore = false;
                AdapterDriveContent.this.notifyDataSetChanged();
            }
        };
    }

    private View.OnClickListener clickListenerContentFile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DriveContentFile cf = ((DriveContentFile)v.getTag());
            // Rows without a video are either the go-back entry or a folder. Both remove the
            // adapter so that the next results start a new list.
            if (cf.videoFile == null) {
                lstItems.setAdapter(null);
                //(going back folder)
                if (cf.folder == null) {
                    //go back normally
                    goBack();
                }
                //(folder button)
                else {
                    //initialize going to folder contents
                    history.push(currentFolder);
                    // The current folder is pushed onto history before leaving it, and onBack
                    // later pops it. The new folder then loads from its first page with all flags
                    // reset.
                    displayProgress(new IProgress() {
                        @Override
                        public void onProgressShowing() {
                            currentFolder = cf.folder;
                            currentFolderPageToken = null;
                            currentVideoFilesPageToken = null;
                            stopLoading = false;
                            currentlyLoadingMore = false;
                            failedLoadingMore = false;

                            connectToGoogleDrive(Configuration.googleDriveAccount);
                        }
                    });
                }
            }

            else {
                //(file button)
                Intent intent = new Intent(getContext(), ActivityVideoFile.class);
                // ActivityVideoFile gets the movie under "movie" and the play type "playfile".
                Bundle b = new Bundle();
                b.putParcelable("movie", ((DriveContentFile) v.getTag()).videoFile);
                b.putString("playtype", "playfile");

                intent.putExtras(b);
                getActivity().startActivity(intent);
            }
        }
    };

    //used for showing progress before changing to next state
    private interface IProgress {
        /**
         * This is called on handler once the spinner is showing, and is where a folder change sets
         * its state and connects.
         */
        void onProgressShowing();
    }
}
