/*
 * Runs the tabbed movie-library screen and routes data into its five tab fragments. On setup it
 * builds the pager and tab strip, starts DLNA discovery and registers a movie-fetcher listener
 * with DataAccess; if any watched folders exist, it then watches media servers and Google Drive
 * folders and hands the videos it finds to DataAccess movie-info workers. Every DataAccess
 * callback is reposted to the handler and then passed on to whichever tab fragments are registered
 * in the pager adapter's map and active. The add-media dialog leads to the DLNA folder browser, or
 * through permission, Drive connection and authorization to the Drive folder browser. Their
 * results come back through onActivityResultCallable, are stored as watched folders and trigger a
 * refresh. A status bar slides in while the library is being built, and a hide is queued once
 * movies are fetched.
 */
package com.zenretor.mediacase.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretor.mediacase.ActivityFolderBrowserDLNA;
import com.zenretor.mediacase.ActivityFolderBrowserDrive;
import com.zenretor.mediacase.ActivityMain;
import com.zenretor.mediacase.R;
import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.base.TabbedFragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.DriveFolder;
import com.zenretor.mediacase.data.MovieGenre;
import com.zenretor.mediacase.data.MovieYear;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.data.providers.DLNAProvider;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.zenretor.mediacase.lib.ExpandAnimationStatus;
import com.zenretor.mediacase.lib.PagerSlidingTabStrip;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.item.Item;

public class FragmentTabbedMyMovies extends TabbedFragmentBase {
    public final static String TAG = FragmentTabbedMyMovies.class.getSimpleName();

    /**
     * Pager positions of the tab fragments. They also key the adapter's fragment map, so they must
     * match both the TITLES order and the cases in getItem.
     */
    public static final int FRAGMENTGENRES = 0;
    public static final int FRAGMENTYEARS = 1;
    public static final int FRAGMENTMOVIES = 2;
    public static final int FRAGMENTLATEST = 3;
    public static final int FRAGMENTOTHERS = 4;

    /**
     * Equals the number of tabs and is used as the offscreen page limit, which keeps all five tab
     * fragments instantiated even when their tab is not on screen.
     */
    public static final int FRAGMENTSSIZE = 5;

    /**
     * Request codes for activities started from here. Each is launched through
     * getActivity().startActivityForResult, so results reach the hosting activity first. The DLNA,
     * Drive, resolve-connection, authorization and movie-info codes are matched in
     * onActivityResultCallable; the account-picker code is not matched there.
     */
    private static final int ACTIVITYBROWSERDLNAREQUESTCODE = 400;
    private static final int ACTIVITYBROWSERDRIVEREQUESTCODE = 403;
    public static final int ACTIVITYRESOLVECONNECTIONREQUESTCODE = 402;
    public static final int ACTIVITYPICKACCOUNTREQUESTCODE = 404;
    public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 405;
    public static final int ACTIVITYMOVIEINFOREQUESTCODE = 406;


    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    private ImageView ivAddMedia = null;
    private View rlNoMedia = null;
    private View fab = null;

    private View statusBar = null;
    private TextView txtStatusBar = null;

    private Dialog dialogFolderTypes = null;

    /**
     * Becomes true after the first onMoviesFetched and is never reset in this class; exposed
     * through areMoviesFetched.
     */
    private boolean moviesFetched = false;

    /**
     * Holds dp until onInitialize converts it in place to pixels. It is the height the status bar
     * expands to and collapses from; on a density-2.0 screen, 32 dp becomes 64 px.
     */
    private int statusBarHeight = 32;

    /**
     * Used only by displayStatus and hideStatus. hideStatus queues a 5000 ms sleep worker followed
     * by the collapse worker, and both methods call clearWorkers before doing anything else.
     */
    private WorkerFunnel funnelStatus = new WorkerFunnel(1);

    /**
     * Modal progress shown while connecting to Google Drive. Every connection and authorization
     * callback dismisses it, and connectToGoogleDrive reuses it while it is still showing, so
     * repeated taps do not open a second one.
     */
    private ProgressDialog pDialogDriveConnect = null;


    public static FragmentTabbedMyMovies newInstance() {
        return new FragmentTabbedMyMovies();
    }

    /**
     * Retries the Drive connection with the stored account once the GET_ACCOUNTS permission that
     * checkPermission requested has been granted.
     */
    public void onAccountsPermissionGranted()
    {
        connectToGoogleDrive(Configuration.googleDriveAccount);
    }

    public void onAccountsPermissionDenied()
    {

    }

    /**
     * Handles results forwarded from the host activity. Only RESULT_OK is acted on. The return
     * value is true exactly when the request code is one of the five matched here, which tells the
     * caller whether the result was consumed; a cancelled result or the account-picker code
     * returns false.
     */
    public boolean onActivityResultCallable(int requestCode, int resultCode, Intent data)
    {
        boolean ret = false;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTIVITYBROWSERDLNAREQUESTCODE) {
                // The folder browsers return their selections as parcelable array lists under
                // these extra keys. The selections are stored on a background thread by
                // addDLNAFolders and addDriveFolders.
                ArrayList<DLNAFolder> dlnaFolders = data.getParcelableArrayListExtra("dlnafolders");

                addDLNAFolders(dlnaFolders);

                ret = true;
            } else if (requestCode == ACTIVITYBROWSERDRIVEREQUESTCODE) {
                ArrayList<DriveFolder> driveFolders = data.getParcelableArrayListExtra("drivefolders");

                addDriveFolders(driveFolders);

                ret = true;
            } else if (requestCode == ACTIVITYMOVIEINFOREQUESTCODE) {
                // Returning from the movie-info screen with data reloads only the other-videos
                // tab, and only if that tab is registered and active.
                if (data != null) {
                    FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
                    if (fragmentVideoFiles != null) {
                        if (fragmentVideoFiles.isActive()) {
                            fragmentVideoFiles.showOtherMovies(true);
                        }
                    }
                }

                ret = true;
            } else if (requestCode == ACTIVITYRESOLVECONNECTIONREQUESTCODE) {
                ret = true;

                connectToGoogleDrive(Configuration.googleDriveAccount);
            } else if (requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE) {
                ret = true;

                connectToGoogleDrive(Configuration.googleDriveAccount);
            }
        }

        return ret;
    }

    /**
     * Sets up the screen in an order later steps rely on: views first, then pager and tabs,
     * listeners, discovery and the status bar, and finally loading.
     */
    @Override
    protected void onInitialize() {
        // These lookups use v, the inherited root view. They must run before any listener or
        // status method touches these fields.
        fab = (FloatingActionButton) v.findViewById(R.id.fab);
        tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        pager = (ViewPager) v.findViewById(R.id.viewPager);
        adapter = new MyPagerAdapter(getChildFragmentManager());
        statusBar = v.findViewById(R.id.rlStatusBar);
        txtStatusBar = (TextView)v.findViewById(R.id.txtStatusBar);

        // The adapter is set on the pager before the tab strip is bound to it.
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(FRAGMENTSSIZE);

        // Converts the dp values to pixels. applyDimension multiplies by the display density and
        // the cast truncates, so at density 1.5 the 32 dp bar becomes 48 px and the 4 dp page
        // margin becomes 6 px.
        statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, statusBarHeight, getResources().getDisplayMetrics());

        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        tabs.setViewPager(pager);

        // The empty-library panel starts hidden; loadMovies shows it only when there are no
        // watched folders.
        rlNoMedia = v.findViewById(R.id.rlNoMedia);
        rlNoMedia.setVisibility(View.GONE);

        pager.setBackgroundResource(R.drawable.color_transparent);

        setMenuClickListeners();

        ivAddMedia = (ImageView) v.findViewById(R.id.ivAddMedia);
        ivAddMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayFolderTypesDialog();
            }
        });

        // Both the normal end of DLNA discovery and its error callback post onDlnaDiscoveryEnded
        // to the handler, so the tabs are told discovery is over in either case.
        DataAccess.getInstance().startDLNADiscovery(new DLNAProvider.IDiscovery() {
            @Override
            public void onDiscoveryEnded() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDlnaDiscoveryEnded();
                    }
                });
            }

            @Override
            public void onError() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDlnaDiscoveryEnded();
                    }
                });
            }
        });

        // Registered under this fragment. onDestroy and onPreRefresh remove it by passing this,
        // and onPostRefresh adds it back.
        DataAccess.getInstance().addMovieInfoFetcherListener(this, movieFetcherListener);

        fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    displayFolderTypesDialog();
                }
        });


        // initStatusBar must run before anything reads the status bar tag. displayStatus and
        // hideStatus unbox the tag to int, and a missing tag would throw.
        initStatusBar();

        // moviesFilled is inherited state. When it is false, the watched folders are checked and
        // the watchers start. When it is true, the tabs are redrawn from existing data and no
        // watchers are started.
        if(!moviesFilled) {
            loadMovies();
        } else {
            onMoviesFetched(false);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.tabbedfragment_movies;
    }

    /**
     * Registers a tab fragment in the adapter's map under the position from getFragmentType,
     * keeping the first instance stored for that position. Fragments the pager reuses from the
     * FragmentManager never pass through getItem, so this is how such instances can enter the map.
     * An unrecognized fragment would be stored under -1, a key none of this class's lookups use.
     */
    @Override
    public void saveFragment(Fragment frag)
    {
        int type = getFragmentType(frag);
        MyPagerAdapter adapter = (MyPagerAdapter)(pager.getAdapter());
        if(adapter.fragments.get(type) == null) {
            adapter.fragments.put(type, (FragmentBase) frag);
        }
    }

    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    protected void onSaveState(Bundle outState)
    {

    }

    /**
     * Removes both listeners that were registered under this fragment by onInitialize and
     * initiateMediaServerWatch.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        DataAccess.getInstance().removeMovieInfoFetcherListener(this);
        DataAccess.getInstance().removeMediaServerListener(this);
    }

    /**
     * Prepares the tabs for a reload. The drawer's random movie is cleared and thRandomMovie is
     * reset, so the next onMoviesFetched starts a new pick. Both DataAccess listeners are removed;
     * onPostRefresh re-adds the fetcher listener, and loadMovies re-adds the server listener when
     * folders exist. With onTop true, the genre, year, movie and other-video tabs keep their
     * items; the recently-added tab is always cleared and shown in progress when registered and
     * active.
     */
    protected void onPreRefresh(boolean onTop)
    {
        if(getActivity() != null) {
            ((ActivityMain) getActivity()).setNavigationDrawerMovie(null);
        }
        thRandomMovie = null;

        rlNoMedia.setVisibility(View.GONE);
        tabs.setVisibility(View.VISIBLE);
        rlNoMedia.setVisibility(View.GONE);

        DataAccess.getInstance().removeMediaServerListener(this);
        DataAccess.getInstance().removeMovieInfoFetcherListener(this);

        FragmentGenres fragmentGenres = (FragmentGenres) (adapter.getFragment(FRAGMENTGENRES));
        if (fragmentGenres != null) {
            if (fragmentGenres.isActive()) {
                if(!onTop) {
                    fragmentGenres.clearItems();
                    fragmentGenres.displayProgress();
                }
            }
        }

        FragmentYears fragmentYears = (FragmentYears) (adapter.getFragment(FRAGMENTYEARS));
        if (fragmentYears != null) {
            if (fragmentYears.isActive()) {
                if(!onTop) {
                    fragmentYears.clearItems();
                    fragmentYears.displayProgress();
                }
            }
        }

        FragmentMovies fragmentMovies = (FragmentMovies) (adapter.getFragment(FRAGMENTMOVIES));
        if (fragmentMovies != null) {
            if (fragmentMovies.isActive()) {
                if(!onTop) {
                    fragmentMovies.clearItems();
                    fragmentMovies.displayProgress();
                }
            }
        }

        FragmentLatestMovies fragmentLatestMovies = (FragmentLatestMovies) (adapter.getFragment(FRAGMENTLATEST));
        if (fragmentLatestMovies != null) {
            if (fragmentLatestMovies.isActive()) {
                fragmentLatestMovies.clearItems();
                fragmentLatestMovies.displayProgress();
            }
        }

        FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
        if (fragmentVideoFiles != null) {
            if (fragmentVideoFiles.isActive()) {
                if(!onTop) {
                    fragmentVideoFiles.clearItems();
                    fragmentVideoFiles.displayProgress();
                }
            }
        }
    }

    /**
     * Re-registers the fetcher listener removed in onPreRefresh before loadMovies restarts the
     * watchers, so updates from the new scan reach the tabs.
     */
    protected void onPostRefresh()
    {
        DataAccess.getInstance().addMovieInfoFetcherListener(this, movieFetcherListener);
        loadMovies();
    }

    /**
     * Tells each registered, active tab that DLNA discovery has finished. Tabs not yet created or
     * not active are skipped and receive no notice.
     */
    protected void onDlnaDiscoveryEnded()
    {
        FragmentGenres fragmentGenres = (FragmentGenres) (adapter.getFragment(FRAGMENTGENRES));
        if (fragmentGenres != null) {
            if (fragmentGenres.isActive()) {
                fragmentGenres.onDiscoveryEnded();
            }
        }

        FragmentYears fragmentYears = (FragmentYears) (adapter.getFragment(FRAGMENTYEARS));
        if (fragmentYears != null) {
            if (fragmentYears.isActive()) {
                fragmentYears.onDiscoveryEnded();
            }
        }
        FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
        if (fragmentVideoFiles != null) {
            if (fragmentVideoFiles.isActive()) {
                fragmentVideoFiles.onDiscoveryEnded();
            }
        }

        FragmentMovies fragmentMovies = (FragmentMovies) (adapter.getFragment(FRAGMENTMOVIES));
        if (fragmentMovies != null) {
            if (fragmentMovies.isActive()) {
                fragmentMovies.onDiscoveryEnded();
            }
        }

        FragmentLatestMovies fragmentLatestMovies = (FragmentLatestMovies) (adapter.getFragment(FRAGMENTLATEST));
        if (fragmentLatestMovies != null) {
            if (fragmentLatestMovies.isActive()) {
                fragmentLatestMovies.onDiscoveryEnded();
            }
        }
    }

    /**
     * Returns false for every item, so the selection is not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    /**
     * Reads the watched-folder count on a new thread and posts the UI decision back to the
     * handler. A positive count starts both the media-server watcher and the Drive watcher, with
     * one recovery attempt allowed for Drive. Zero switches to the empty state: tabs hidden,
     * no-media panel shown, white pager background. addDLNAFolders and addDriveFolders undo that
     * state.
     */
    private void loadMovies()
    {
        new Thread(new Runnable() {
            public void run() {
                final int count = DataAccess.getInstance().getWatchedFolderCount();

                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (count > 0) {
                                initiateMediaServerWatch();
                                initiateGoogleDriveWatch(true);
                            } else {
                                tabs.setVisibility(View.GONE);
                                rlNoMedia.setVisibility(View.VISIBLE);
                                pager.setBackgroundResource(R.drawable.color_white);
                            }
                        }
                    });
            }
        }).start();
    }

    /**
     * Shows the source-choice dialog, at most one at a time. The field is non-null while a dialog
     * is open, and both the cancel and dismiss listeners reset it to null, so the next call builds
     * a fresh dialog.
     */
    private void displayFolderTypesDialog() {
        if (dialogFolderTypes == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setInverseBackgroundForced(true);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.dialog_foldertypes, null);

            builder = builder.setView(dialog)
                    .setCancelable(true);

            // Each choice first dismisses the dialog, which also clears the field through the
            // dismiss listener, and then starts its flow. DLNA opens the folder browser directly;
            // Drive goes through connectToGoogleDrive with the stored account.
            final View viewDLNAClicker = dialog.findViewById(R.id.ivDlnaClicker);
            final View viewDriveClicker = dialog.findViewById(R.id.ivDriveClicker);

            Configuration.setRippleEffectonClick(viewDLNAClicker, getActivity());
            viewDLNAClicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFolderTypes.dismiss();

                    onAddDLNAFolderClicked();
                }
            });

            Configuration.setRippleEffectonClick(viewDriveClicker, getActivity());
            viewDriveClicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFolderTypes.dismiss();

                    connectToGoogleDrive(Configuration.googleDriveAccount);
                }
            });


            // show() creates and displays the dialog. The field is assigned here, before any click
            // can reach the handlers above that dismiss it.
            dialogFolderTypes = builder.show();
            dialogFolderTypes.setCancelable(true);
            dialogFolderTypes.setCanceledOnTouchOutside(true);
            dialogFolderTypes.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialogFolderTypes = null;
                }
            });
            dialogFolderTypes.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogFolderTypes = null;
                }
            });
        }
    }

    /**
     * Opens the Play services account chooser limited to the Google account type; its result comes
     * back under ACTIVITYPICKACCOUNTREQUESTCODE.
     */
    private void pickGoogleAccount()
    {
        final String[] acceptableAccountTypes = {"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, acceptableAccountTypes, false, null, null, null, null);
        getActivity().startActivityForResult(intent, ACTIVITYPICKACCOUNTREQUESTCODE);
    }

    /**
     * Connects and authorizes Google Drive, then opens the Drive folder browser. When GET_ACCOUNTS
     * is not granted, only the permission request happens. originalAccount is used only for
     * comparison with the account that ends up connected; the connect call itself receives null.
     * Every callback posts its UI work to the handler and dismisses the progress dialog first.
     */
    private void connectToGoogleDrive(final String originalAccount)
    {
        if(checkPermission()) {
            // A new modal progress is created only when none exists or the previous one is no
            // longer showing.
            if (pDialogDriveConnect == null || (pDialogDriveConnect != null && !pDialogDriveConnect.isShowing())) {
                pDialogDriveConnect = ((ActionBarActivityBase) (getActivity())).displayModalProgress(R.string.generic_inprogress);
            }

            if (getActivity() != null) {
                ((ActivityMain) getActivity()).logEventGoogleDriveConnectInitiated();
            }
            DataAccess.getInstance().connectToGoogleDrive(null, new GoogleDriveProvider.IGoogleDriveConnection() {
                @Override
                public void onConnected(final String accountName) {
                    DataAccess.getInstance().authorizeGoogleDrive(accountName, new GoogleDriveProvider.IGoogleDriveAuthorization() {
                        @Override
                        public void onAuthorized() {
                            boolean sameAccount = false;
                            boolean needsRefresh = false;

                            // sameAccount requires both names to be non-null and equal. Otherwise
                            // a refresh is needed if either the listing for originalAccount or the
                            // no-argument listing is non-empty. Counts of 3 and 0 give
                            // needsRefresh true; counts of 0 and 0 give no refresh.
                            if(originalAccount != null && accountName != null && accountName.compareTo(originalAccount) == 0) {
                                sameAccount = true;
                            }
                            else
                            {
                                int originalAccountFolderCount = DataAccess.getInstance().getDriveWatchedFolders(originalAccount).size();
                                int accountFolderCount = DataAccess.getInstance().getDriveWatchedFolders().size();

                                if(originalAccountFolderCount == 0 && accountFolderCount == 0) {
                                    needsRefresh = false;
                                } else {
                                    needsRefresh = true;
                                }
                            }

                            // needsRefresh is only ever set in the branch where sameAccount is
                            // false, so this always equals needsRefresh.
                            final boolean refresh = (needsRefresh && !sameAccount) ? true : false;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pDialogDriveConnect != null) {
                                        pDialogDriveConnect.dismiss();
                                    }
                                    if (getActivity() != null) {
                                        ((ActivityMain)getActivity()).onGoogleAccountConnected(accountName);
                                    }

                                    // Both branches open the Drive folder browser; the refresh
                                    // branch first reloads the library because watched Drive
                                    // folders were involved.
                                    if(refresh) {
                                        refresh(true, false);

                                        onAddDriveFolderClicked();
                                    } else {
                                        onAddDriveFolderClicked();
                                    }
                                }
                            });
                        }

                        // Authorization needs user action. The recovery intent is launched from
                        // the activity, and its OK result under
                        // ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE restarts the connection.
                        @Override
                        public void onResolve(final Intent recoveryIntent) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pDialogDriveConnect != null) {
                                        pDialogDriveConnect.dismiss();
                                    }
                                    if (getActivity() != null) {
                                        getActivity().startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pDialogDriveConnect != null) {
                                        pDialogDriveConnect.dismiss();
                                    }
                                    if (getActivity() != null) {
                                        ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_generic);
                                    }
                                }
                            });
                        }
                    });
                }

                // A resolvable connection problem: the resolution is started from the activity,
                // and its OK result under ACTIVITYRESOLVECONNECTIONREQUESTCODE restarts the
                // connection. If the intent cannot be sent, a generic error is shown.
                @Override
                public void onResolve(final ConnectionResult connectionResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialogDriveConnect != null) {
                                pDialogDriveConnect.dismiss();
                            }
                            if (getActivity() != null) {
                                try {
                                    connectionResult.startResolutionForResult(getActivity(), ACTIVITYRESOLVECONNECTIONREQUESTCODE);
                                } catch (IntentSender.SendIntentException e) {
                                    ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_generic);
                                }
                            }
                        }
                    });
                }

                // Same flow as above when the provider hands over a plain intent; any exception
                // from launching it shows the generic error.
                @Override
                public void onResolve(final Intent intent) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialogDriveConnect != null) {
                                pDialogDriveConnect.dismiss();
                            }
                            if (getActivity() != null) {
                                try {
                                    getActivity().startActivityForResult(intent, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
                                } catch (Exception e) {
                                    ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_generic);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTimedOut() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialogDriveConnect != null) {
                                pDialogDriveConnect.dismiss();
                            }
                            if (getActivity() != null) {
                                ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_timeout);
                            }
                        }
                    });
                }

                // Error codes map as follows: -1 shows the generic error, -2 shows the
                // accounts-permission message, and any other code goes to the Play services error
                // dialog, whose failures are ignored.
                @Override
                public void onError(final int errorCode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pDialogDriveConnect != null) {
                                pDialogDriveConnect.dismiss();
                            }
                            if (getActivity() != null) {
                                if (errorCode == -1) {
                                    ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_generic);
                                } else if (errorCode == -2) {
                                    ((ActionBarActivityBase) (getActivity())).displayErrorMessage(R.string.err_googledriveaccountspermission);
                                } else {
                                    try {
                                        GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0).show();
                                    }
                                    catch(Exception exc) {
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only when GET_ACCOUNTS is already granted. Otherwise it requests the permission
     * through the activity and returns false, so connectToGoogleDrive stops; the user's answer
     * arrives later and asynchronously.
     */
    private boolean checkPermission()
    {
        boolean ret = true;
        int permissionState = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            ret = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.GET_ACCOUNTS }, 105);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.GET_ACCOUNTS }, 105);
            }
        }

        return ret;
    }

    private void setMenuClickListeners()
    {

    }

    private void onAddDLNAFolderClicked()
    {
        // Both browsers are started from the activity, so their selections come back through
        // onActivityResultCallable under these request codes.
        Intent intent = new Intent(getActivity(), ActivityFolderBrowserDLNA.class);

        getActivity().startActivityForResult(intent, ACTIVITYBROWSERDLNAREQUESTCODE);
    }

    private void onAddDriveFolderClicked()
    {
        Intent intent = new Intent(getActivity(), ActivityFolderBrowserDrive.class);

        getActivity().startActivityForResult(intent, ACTIVITYBROWSERDRIVEREQUESTCODE);
    }

    /**
     * Redraws the tabs after DataAccess reports fetched movies. With onlyMovies true, only the
     * all-movies and recently-added tabs refresh; with false, genres, years and other videos
     * refresh too. It also starts the random drawer pick if none is pending and queues the status
     * bar's hide.
     */
    private void onMoviesFetched(boolean onlyMovies)
    {
        runRandomMovieThread();

        hideStatus();

        if(!onlyMovies) {
            FragmentGenres fragmentGenres = (FragmentGenres) (adapter.getFragment(FRAGMENTGENRES));
            if (fragmentGenres != null) {
                if (fragmentGenres.isActive()) {
                    fragmentGenres.showGenres(true);
                }
            }

            FragmentYears fragmentYears = (FragmentYears) (adapter.getFragment(FRAGMENTYEARS));
            if (fragmentYears != null) {
                if (fragmentYears.isActive()) {
                    fragmentYears.showYears();
                }
            }

            FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
            if (fragmentVideoFiles != null) {
                if (fragmentVideoFiles.isActive()) {
                    fragmentVideoFiles.showOtherMovies(true);
                }
            }
        }

        FragmentMovies fragmentMovies = (FragmentMovies) (adapter.getFragment(FRAGMENTMOVIES));
        if (fragmentMovies != null) {
            if (fragmentMovies.isActive()) {
                fragmentMovies.showMovies(true);
            }
        }

        FragmentLatestMovies fragmentLatestMovies = (FragmentLatestMovies) (adapter.getFragment(FRAGMENTLATEST));
        if (fragmentLatestMovies != null) {
            if (fragmentLatestMovies.isActive()) {
                fragmentLatestMovies.showLatestMovies(true);
            }
        }

        moviesFetched = true;
    }

    /**
     * Routes a removal by category. The movie-list categories remove the SmartMovie from their
     * tab; the year and genre categories pass a MovieYear or MovieGenre that is updated, not
     * removed. obj must match the cast for its category, and other categories are ignored.
     */
    private void onMovieRemoved(Object obj, DataAccess.MOVIECATEGORY type)
    {
        if(type == DataAccess.MOVIECATEGORY.MOVIETMDB) {
            FragmentMovies fragmentMovies = (FragmentMovies) (adapter.getFragment(FRAGMENTMOVIES));
            if (fragmentMovies != null) {
                if (fragmentMovies.isActive()) {
                    fragmentMovies.removeMovie((SmartMovie) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIELATEST) {
            FragmentLatestMovies fragmentLatestMovies = (FragmentLatestMovies) (adapter.getFragment(FRAGMENTLATEST));
            if (fragmentLatestMovies != null) {
                if (fragmentLatestMovies.isActive()) {
                    fragmentLatestMovies.removeMovie((SmartMovie) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIEYEAR) {
            FragmentYears fragmentYears = (FragmentYears) (adapter.getFragment(FRAGMENTYEARS));
            if (fragmentYears != null) {
                if (fragmentYears.isActive()) {
                    fragmentYears.updateYear((MovieYear) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIEGENRE) {
            FragmentGenres fragmentGenres = (FragmentGenres) (adapter.getFragment(FRAGMENTGENRES));
            if (fragmentGenres != null) {
                if (fragmentGenres.isActive()) {
                    fragmentGenres.updateGenre((MovieGenre) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIEOTHER) {
            FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
            if (fragmentVideoFiles != null) {
                if (fragmentVideoFiles.isActive()) {
                    fragmentVideoFiles.removeMovie((SmartMovie) obj);
                }
            }
        }
    }

    /**
     * Only year, genre and other-video additions are handled; additions in any other category do
     * nothing here.
     */
    private void onMovieAdded(Object obj, DataAccess.MOVIECATEGORY type)
    {
        if(type == DataAccess.MOVIECATEGORY.MOVIEYEAR) {
            FragmentYears fragmentYears = (FragmentYears) (adapter.getFragment(FRAGMENTYEARS));
            if (fragmentYears != null) {
                if (fragmentYears.isActive()) {
                    fragmentYears.updateYear((MovieYear) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIEGENRE) {
            FragmentGenres fragmentGenres = (FragmentGenres) (adapter.getFragment(FRAGMENTGENRES));
            if (fragmentGenres != null) {
                if (fragmentGenres.isActive()) {
                    fragmentGenres.updateGenre((MovieGenre) obj);
                }
            }
        } else if(type == DataAccess.MOVIECATEGORY.MOVIEOTHER) {
            FragmentVideoFiles fragmentVideoFiles = (FragmentVideoFiles) (adapter.getFragment(FRAGMENTOTHERS));
            if (fragmentVideoFiles != null) {
                if (fragmentVideoFiles.isActive()) {
                    fragmentVideoFiles.addMovie((SmartMovie) obj, true);
                }
            }
        }
    }

    /**
     * Each callback is reposted to the handler, so the fragment's methods run on the handler's
     * thread rather than the caller's.
     */
    private DataAccess.IMoviesFetcher movieFetcherListener = new DataAccess.IMoviesFetcher() {
        @Override
        public void onMoviesUpdated(final boolean onlyMovies)
        {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        onMoviesFetched(onlyMovies);
                    }
                }
            );
        }

        // Building the library slides the status bar in; a later onMoviesFetched queues its hide.
        @Override
        public void onBuildingLibrary()
        {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            displayStatus(R.string.generic_buildinglibrary);
                        }
                    }
            );
        }

        @Override
        public void onMovieRemoved(final Object obj, final DataAccess.MOVIECATEGORY type)
        {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            FragmentTabbedMyMovies.this.onMovieRemoved(obj, type);
                        }
                    }
            );
        }

        @Override
        public void onMovieAdded(final Object obj, final DataAccess.MOVIECATEGORY type)
        {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            FragmentTabbedMyMovies.this.onMovieAdded(obj, type);
                        }
                    }
            );
        }
    };

    /**
     * Non-null once a random pick has started, and it stays set after the thread ends. Only one
     * pick runs until onPreRefresh clears it.
     */
    private Thread thRandomMovie = null;

    /**
     * Waits 2000 ms on a new thread, then takes a random movie from DataAccess and posts it to the
     * navigation drawer if the fragment is still attached. An interrupted sleep just ends the wait
     * early.
     */
    private void runRandomMovieThread()
    {
        if(thRandomMovie == null) {
            thRandomMovie = new Thread(new Runnable() {
                public void run() {
                    try{
                        Thread.sleep(2000);
                    }catch(Exception exc) {}

                    final SmartMovie movieRandom = DataAccess.getInstance().getRandomMovie();

                    handler.post(new Runnable() {
                        public void run() {
                            if(getActivity() != null) {
                                ((ActivityMain) getActivity()).setNavigationDrawerMovie(movieRandom);
                            }
                        }
                    });
                }
            });
            thRandomMovie.start();
        }
    }

    /**
     * Stores the selected DLNA folders on a new thread. Only the first folder's media server
     * serial number is looked up. If the list is empty or that server is unknown, nothing is
     * stored and the screen is unchanged. Otherwise every folder is added, the empty state is
     * undone and a refresh starts on the handler.
     */
    private void addDLNAFolders(final ArrayList<DLNAFolder> dlnaFolders)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (dlnaFolders.size() > 0) {
                    final String mediaServerSN = dlnaFolders.get(0).getMediaServerSN();
                    DLNAServer server = DataAccess.getInstance().getMediaServer(mediaServerSN);

                    if (server != null) {
                        for (DLNAFolder dFolder : dlnaFolders) {
                            DataAccess.getInstance().addDLNAWatchedFolder(dFolder);
                        }

                        handler.post(new Runnable() {
                            public void run() {
                                tabs.setVisibility(View.VISIBLE);
                                rlNoMedia.setVisibility(View.GONE);
                                pager.setBackgroundResource(R.drawable.color_transparent);

                                refresh(true, true);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Stores every selected Drive folder on a new thread, then leaves the empty state and
     * refreshes. There is no size check, so an empty list still triggers the refresh.
     */
    private void addDriveFolders(final ArrayList<DriveFolder> driveFolders)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(DriveFolder dFolder : driveFolders) {
                    DataAccess.getInstance().addDriveWatchedFolder(dFolder);
                }

                handler.post(new Runnable() {
                    public void run() {
                        tabs.setVisibility(View.VISIBLE);
                        rlNoMedia.setVisibility(View.GONE);
                        pager.setBackgroundResource(R.drawable.color_transparent);

                        refresh(true, true);
                    }
                });
            }
        }).start();
    }


    /** Pager adapter that creates the tab fragments and keeps them by position. */
    public  class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab fragments by position, filled by getItem and saveFragment and read by getFragment. A
         * position stays null until its fragment is created or registered.
         */
        private SparseArray<FragmentBase> fragments = new SparseArray<FragmentBase>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Parcelable saveState(){
            return null;
        }

        // Returns the fragment for the position (if instantiated)
        public FragmentBase getFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Built while the adapter is constructed, using the outer fragment's resources, so the
         * adapter can only be created while the fragment is attached. The order must match the
         * FRAGMENT position constants.
         */
        private final String[] TITLES = {
               getResources().getString(R.string.tab_bygenre),
               getResources().getString(R.string.tab_byyear),
               getResources().getString(R.string.tab_movies),
               getResources().getString(R.string.tab_recentlyadded),
               getResources().getString(R.string.tab_others)
        };

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            // The tab count comes from TITLES, so it must stay in step with the position
            // constants, FRAGMENTSSIZE and the getItem switch.
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored fragment for the position if there is one; otherwise it creates
            // the matching tab fragment and stores it, so repeated calls for a position return the
            // same instance. A position outside 0 to 4 would reach default and yield null, but
            // getCount keeps the pager within range.
            Fragment f = null;

            if(fragments.get(position) != null) {
                f = fragments.get(position);
            }
            else {
                switch (position) {
                    case FRAGMENTGENRES:
                        f = FragmentGenres.newInstance();
                        break;
                    case FRAGMENTYEARS:
                        f = FragmentYears.newInstance();
                        break;
                    case FRAGMENTMOVIES:
                        f = FragmentMovies.newInstance();
                        break;
                    case FRAGMENTLATEST:
                        f = FragmentLatestMovies.newInstance();
                        break;
                    case FRAGMENTOTHERS:
                        f = FragmentVideoFiles.newInstance();
                        break;
                    default:
                        break;
                }

                if(fragments.get(position) == null) {
                    fragments.put(position, (FragmentBase) f);
                }
            }

            return f;
        }
    }

    /**
     * Maps a fragment to its pager position by class; anything that is none of the five tab types
     * gives -1.
     */
    private int getFragmentType(Fragment fragment)
    {
        int ret = -1;

        if(fragment instanceof FragmentGenres) {
            ret = FRAGMENTGENRES;
        }
        else if(fragment instanceof FragmentYears) {
            ret = FRAGMENTYEARS;
        }
        else if(fragment instanceof FragmentMovies) {
            ret = FRAGMENTMOVIES;
        }
        else if(fragment instanceof FragmentLatestMovies) {
            ret = FRAGMENTLATEST;
        }
        else if(fragment instanceof FragmentVideoFiles) {
            ret = FRAGMENTOTHERS;
        }

        return ret;
    }

    public boolean areMoviesFetched()
    {
        return moviesFetched;
    }

    /**
     * Asks DataAccess to list videos in the watched Drive folders and passes each batch, with its
     * account name and folder, to a movie-info worker. Per-folder errors and finish events are not
     * acted on.
     */
    private void initiateGoogleDriveWatch(final boolean tryRecover)
    {
        DataAccess.getInstance().autoRetrieveGoogleDriveMovies(new GoogleDriveProvider.IGoogleDriveFolderMoviesListing() {
            @Override
            public void onVideosRetrieved(String username, ArrayList<File> driveMovies, DriveFolder folder) {
                DataAccess.getInstance().addMovieInfoWorker(username, driveMovies, folder);
            }

            @Override
            public void onError(DriveFolder folder, int errorCode) {

            }

            @Override
            public void onFinish(DriveFolder folder) {

            }

            @Override
            public void onAccountDisconnected() {
                // On the first disconnect, listing is retried once with recovery disabled, so this
                // recursion goes at most one level deep. A second disconnect revokes Drive access.
                if (tryRecover) {
                    initiateGoogleDriveWatch(false);
                } else {
                    DataAccess.getInstance().revokeGoogleDrive(new GoogleDriveProvider.IGoogleDriveRevoke() {
                        @Override
                        public void onSuccess() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The stored account is cleared before the activity is told. A
                                    // later connect attempt therefore has a null originalAccount
                                    // and takes the folder-count branch.
                                    Configuration.googleDriveAccount = null;
                                    if (getActivity() != null) {
                                        ((ActivityMain) getActivity()).onGoogleAccountDisconnected();

                                        try {
                                            Toast.makeText(getActivity(), R.string.err_googleaccountdisconnectedy, Toast.LENGTH_LONG).show();
                                        } catch (Exception exc) {
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onTimedOut() {

                        }

                        @Override
                        public void onError(int errCode) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the server listener under this fragment before starting discovery, then browses
     * each server reported as added; removed servers are not acted on.
     */
    private void initiateMediaServerWatch()
    {
        DataAccess.getInstance().addMediaServerListener(this, new DataAccess.IMediaServerListener () {
            @Override
            public void onMediaServerRemoved(DLNAServer server) {

            }

            @Override
            public void onMediaServerAdded(DLNAServer server) {
                getMovies(server);
            }
        });

        DataAccess.getInstance().discoverDLNAServers();
    }

    /**
     * Lists every video on the server. Non-empty item batches are posted to the handler and queued
     * for movie-info lookup with the folder they came from. A changed folder ID is written back to
     * the watched-folder store on a new thread.
     */
    private void getMovies(final DLNAServer server)
    {
        server.listAllVideos(new DLNAServer.IMediaServerVideoBrowser() {
            @Override
            public void onVideosFetched(final DLNAFolder browsedFolder, final List<Item> items, final List<DLNAFolder> folders) {
                if (items != null && items.size() > 0) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                getMoviesInfo(server, browsedFolder, items);
                            }
                        });
                }
            }

            @Override
            public void onDLNAFolderIDUpdated(final DLNAFolder originalFolder) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataAccess.getInstance().updateDLNAWatchedFolder(originalFolder);
                    }
                }).start();
            }
        });
    }

    /**
     * Queues movie-info work keyed by the server's serial number and title; a null or empty item
     * list queues nothing.
     */
    private void getMoviesInfo(DLNAServer server, DLNAFolder folder, List<Item> items)
    {
        if (items != null && items.size() != 0) {
            DataAccess.getInstance().addMovieInfoWorker(server.getSerialNumber(), server.getTitle(), folder, items);
        }
    }

    /**
     * Resets the status bar to its collapsed state: zero top margin, gone, and tag 0. The cast
     * assumes the bar's parent is a RelativeLayout.
     */
    private void initStatusBar()
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusBar.getLayoutParams();

        params.topMargin = 0;

        statusBar.setVisibility(View.GONE);
        statusBar.setLayoutParams(params);
        statusBar.setTag(0);
    }

    /**
     * Slides the status bar down to statusBarHeight over 200 ms with an overshoot, but only from
     * the collapsed state (tag 0). When the bar is already shown (tag 1), the message is not
     * replaced. When the slide ends, the tab strip is moved behind its siblings so the bar draws
     * over it.
     */
    private void displayStatus(int resID)
    {
        funnelStatus.clearWorkers();

        if((int)(statusBar.getTag()) == 0) {
            statusBar.setVisibility(View.VISIBLE);
            statusBar.setTag(1);
            txtStatusBar.setText(resID);
            ExpandAnimationStatus anim = new ExpandAnimationStatus(statusBar, ExpandAnimationStatus.DIRECTION.DOWN, statusBarHeight);
            anim.setDuration(200);
            anim.setInterpolator(new OvershootInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sendViewToBack(tabs);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            statusBar.startAnimation(anim);
        }
    }

    /**
     * Queues the collapse behind a 5000 ms sleep worker. The collapse runs on the handler and only
     * when the bar is shown (tag 1). It brings the tabs to the front, sets the tag to 0 at once so
     * a later displayStatus can expand the bar again, and hides the bar when the upward slide
     * ends.
     */
    private void hideStatus()
    {
        funnelStatus.clearWorkers();

        funnelStatus.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                try{
                    Thread.sleep(5000);
                }catch(Exception exc) {}

                return null;
            }
        }));
        funnelStatus.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if((int)(statusBar.getTag()) == 1) {
                                    tabs.bringToFront();
                                    statusBar.setTag(0);
                                    ExpandAnimationStatus anim = new ExpandAnimationStatus(statusBar, ExpandAnimationStatus.DIRECTION.UP, statusBarHeight);
                                    anim.setDuration(200);
                                    anim.setInterpolator(new OvershootInterpolator());
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            statusBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                    statusBar.startAnimation(anim);
                                }
                            }
                        });

                return null;
            }
        }));
    }

    /**
     * Re-adding the child at index 0 puts it first in the parent's drawing order, so it is drawn
     * beneath its siblings; a view without a parent is left alone.
     */
    private void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }
}
