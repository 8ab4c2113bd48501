/*
 * Runs the launcher screen, which ties the navigation drawer to four content fragments that stay
 * in the FragmentManager and are only shown or hidden. The int field section records the visible
 * one. It is saved and restored with the instance state, decides what Back does, and decides
 * whether results go to the Drive browser or to My Movies. onCreate must set up the drawer before
 * it calls showSection, because showSection updates the drawer's selection and icon. A single
 * billing listener serves every purchase call and updates the drawer's buy entry.
 */
package com.zenretor.mediacase;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.base.FragmentBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.BillingProvider;
import com.zenretor.mediacase.fragments.FragmentBrowserDLNA;
import com.zenretor.mediacase.fragments.FragmentBrowserDrive;
import com.zenretor.mediacase.fragments.FragmentMoviesNowPlaying;
import com.zenretor.mediacase.fragments.FragmentNavigationDrawer;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;

/**
 * The launcher. Hosts the navigation drawer and the four sections (0 My Movies, 22 now playing,
 * 50 DLNA browser, 51 Drive browser), starts the other screens and forwards their results.
 */
public class ActivityMain extends ActionBarActivityBase implements FragmentNavigationDrawer.NavigationDrawerCallbacks {
    /**
     * Codes that callers pass to pressBack; 4 means the DLNA browser (section 50) and 2 the Drive
     * browser (section 51).
     */
    public static final int FRAGMENTBROWSEDRIVE = 2;
    public static final int FRAGMENTBROWSEDLNA = 4;
    /**
     * Request codes that this activity handles itself; none falls in the 400 to 406 range that
     * onActivityResult forwards to fragments.
     */
    private static final int ACTIVITYFOLDERSDLNAREQUESTCODE = 108;
    private static final int ACTIVITYFOLDERSDRIVEREQUESTCODE = 109;
    private static final int ACTIVITYSETTINGSREQUESTCODE = 110;
    private static final int ACTIVITYPURCHASEREQUESTCODE = 111;
    private static final int ACCOUNTSPERMISSIONREQUESTCODE = 105;

    /**
     * Stays null until onCreate finds the drawer fragment in the layout, which is why the billing
     * callback and setNavigationDrawerMovie check it first.
     */
    private FragmentNavigationDrawer navigationDrawer = null;
    /**
     * Drawer position of the visible section, which should be one of 0, 22, 50 or 51; onCreate
     * shows whatever value it holds after onRestoreState.
     */
    private int section = 0;

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    protected void onRestoreState(Bundle bundle) {
        // Falls back to My Movies when the bundle has no saved section.
        section = bundle.getInt("section", 0);
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        bundle.putInt("section", section);
    }

    @Override
    protected void onCreate() {
        // Tab fragments that the child FragmentManager re-creates after a restore are handed back
        // to My Movies, so its tabs keep receiving updates.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                // A non-null savedInstanceState marks a fragment that was re-created from saved
                // state rather than newly added.
                if (savedInstanceState != null && f.getParentFragment() instanceof FragmentTabbedMyMovies) {
                    ((FragmentTabbedMyMovies) f.getParentFragment()).saveFragment(f);
                }
            }
        }, true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        navigationDrawer = (FragmentNavigationDrawer) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp has to run before the show and hide calls below, and before showSection uses the
        // drawer.
        navigationDrawer.setUp(toolbar, R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // The browse entries appear only when manual search is allowed; onActivityResult repeats
        // this check after parental control or settings return.
        if (DataAccess.getInstance().isManualSearchAllowed()) {
            navigationDrawer.showBrowse();
        } else {
            navigationDrawer.hideBrowse();
        }
        // The answer comes back through billingListener, which then shows or hides the buy entry.
        DataAccess.getInstance().getPurchasedProducts(billingListener);
        showSection(section);
    }

    /**
     * Serves the purchased-products query, the purchase, the consume call and the purchase result.
     * Each callback posts its work to the activity's handler instead of touching views directly.
     */
    private final BillingProvider.IBillingPurchase billingListener = new BillingProvider.IBillingPurchase() {
        @Override
        public void onDone() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (navigationDrawer == null) {
                        return;
                    }
                    // Unlicensed users keep the buy entry visible; once licensed, it is hidden.
                    if (DataAccess.getInstance().isLicensed()) {
                        navigationDrawer.hideBuy();
                    } else {
                        navigationDrawer.showBuy();
                    }
                }
            });
        }

        @Override
        public void onNotSupported() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    displayErrorMessage(R.string.err_billingnotsupported);
                }
            });
        }
    };

    /**
     * Positions 0, 22, 50 and 51 switch sections, and the other listed positions open screens or
     * start billing; any position not listed does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int position, final boolean isUserDriven) {
        // The drawer selects 0 by itself while the layout is inflated, before the fields are set,
        // and its restored item after a restore, where the restored section stays.
        if (!isUserDriven) {
            return;
        }
        switch (position) {
            case 0: case 22: case 50: case 51:
                showSection(position);
                break;
            case 10:
                // Uses the request code that ActivitySettings defines, so the result takes the
                // generic "state" path in onActivityResult.
                startActivityForResult(new Intent(this, ActivityDriveAccount.class), ActivitySettings.ACTIVITYDRIVEACCOUNTREQUESTCODE);
                break;
            case 20:
                startActivityForResult(new Intent(this, ActivityFoldersDLNA.class), ACTIVITYFOLDERSDLNAREQUESTCODE);
                break;
            case 21:
                startActivityForResult(new Intent(this, ActivityFoldersDrive.class), ACTIVITYFOLDERSDRIVEREQUESTCODE);
                break;
            case 23:
                startActivityForResult(new Intent(this, ActivityParentalControl.class), ActivitySettings.ACTIVITYPARENTALCONTROLREQUESTCODE);
                break;
            case 30:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_help))));
                } catch (Exception e) {
                    // No app can open the page
                }
                break;
            case 31:
                startActivity(new Intent(this, ActivityAbout.class));
                break;
            case 41:
                logEventBuyItemClick();
                // The store flow reports back to onActivityResult under
                // ACTIVITYPURCHASEREQUESTCODE, which passes the data to onPurchasedFinished.
                DataAccess.getInstance().purchasePremiumUpgrade(this, ACTIVITYPURCHASEREQUESTCODE, billingListener);
                break;
            case 42:
                // Goes through billingListener, so the buy entry is updated again when consumption
                // ends.
                DataAccess.getInstance().consumeProduct(billingListener);
                break;
            case 43:
                startActivityForResult(new Intent(this, ActivitySettings.class), ACTIVITYSETTINGSREQUESTCODE);
                break;
        }
    }

    @Override
    public void onOpenRandomMovieDetails(SmartMovie movie) {
        Intent intent = new Intent(this, ActivityMovieDetails.class);
        // putExtra accepts this only because SmartMovie is Parcelable or Serializable.
        intent.putExtra("movie", movie);
        startActivity(intent);
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    public void pressBack(int which) {
        // For example, which = 4 goes back from section 50 and which = 2 from section 51; any
        // other value goes back from the current section.
        goBackFrom(which == FRAGMENTBROWSEDLNA ? 50 : which == FRAGMENTBROWSEDRIVE ? 51 : section);
    }

    public void setNavigationDrawerMovie(SmartMovie movie) {
        if (navigationDrawer != null) {
            navigationDrawer.showMoviePicture(movie);
        }
    }

    public void onGoogleAccountConnected(String accountName) {
        logEventGoogleDriveConnected();
        // onActivityResult later shows this stored name whenever a returned state does not contain
        // "disconnected".
        Configuration.googleDriveAccount = accountName;
        navigationDrawer.showGoogleDriveAccount(accountName);
    }

    public void onGoogleAccountDisconnected() {
        logEventGoogleDriveDisconnected();
        navigationDrawer.showGoogleDriveAccount(null);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then returns any other section toward My Movies, and
        // only on My Movies falls through to the default Back.
        if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else if (section != 0) {
            goBackFrom(section);
        } else {
            super.onBackPressed();
        }
    }

    private void goBackFrom(int from) {
        // Each browser can consume Back itself when its onBack returns true; otherwise the app
        // switches to My Movies. For example, in section 50 with onBack true, the DLNA browser
        // stays visible.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(tagOf(from));
        if (from == 50 && frag != null && ((FragmentBrowserDLNA) frag).onBack()) {
            return;
        }
        if (from == 51 && frag != null && ((FragmentBrowserDrive) frag).onBack()) {
            return;
        }
        showSection(0);
    }

    private static String tagOf(int position) {
        // Any position other than 22, 50 or 51, including 0, maps to the My Movies tag.
        switch (position) {
            case 22: return FragmentMoviesNowPlaying.TAG;
            case 50: return FragmentBrowserDLNA.TAG;
            case 51: return FragmentBrowserDrive.TAG;
            default: return FragmentTabbedMyMovies.TAG;
        }
    }

    /**
     * Sections are kept and shown or hidden, so My Movies keeps its discovery and listeners.
     */
    private void showSection(int position) {
        FragmentManager fm = getSupportFragmentManager();
        if (section == 22 && position != 22 && fm.findFragmentByTag(FragmentMoviesNowPlaying.TAG) != null) {
            ((FragmentMoviesNowPlaying) fm.findFragmentByTag(FragmentMoviesNowPlaying.TAG)).onBack();
        }
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        // Every pass visits all four sections: the target one is added or shown, and each other
        // one that exists is hidden and told it is no longer visible.
        for (int p : new int[] {0, 22, 50, 51}) {
            FragmentBase frag = (FragmentBase) fm.findFragmentByTag(tagOf(p));
            if (p == position) {
                if (frag == null) {
                    frag = (FragmentBase) (p == 0 ? FragmentTabbedMyMovies.newInstance() : p == 22 ? FragmentMoviesNowPlaying.newInstance()
                            : p == 50 ? FragmentBrowserDLNA.newInstance() : FragmentBrowserDrive.newInstance());
                    // The new fragment starts not visible to the user; the posted
                    // setFragmentVisible call below turns that on.
                    frag.setUserVisibleHint(false);
                    ft.add(R.id.container, frag, tagOf(p));
                } else {
                    ft.show(frag);
                }
                // Its resume hook runs once its view exists.
                final FragmentBase shown = frag;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        shown.setFragmentVisible(true, true);
                    }
                });
            } else if (frag != null) {
                ft.hide(frag);
                // Hidden sections are notified at once, while the shown one is notified only after
                // the posted runnable runs.
                frag.setFragmentVisible(false, true);
            }
        }
        // Allowing state loss lets a section switch that comes after the state has been saved,
        // such as one from a result callback, go ahead instead of throwing IllegalStateException.
        ft.commitAllowingStateLoss();
        section = position;
        // My Movies shows the burger icon, and every other section shows the back arrow, which
        // leads back toward My Movies.
        if (position == 0) {
            navigationDrawer.setMyMoviesSelected();
            navigationDrawer.showBurgerInsteadOfBack();
        } else {
            if (position == 22) {
                navigationDrawer.setNowPlayingSelected();
            } else if (position == 50) {
                navigationDrawer.setBrowseDlnaSelected();
            } else {
                navigationDrawer.setBrowseDriveSelected();
            }
            navigationDrawer.showBackInsteadOfBurger();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // With no action view on the search item, the menu still inflates but search submits
        // nothing.
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    Intent intent = new Intent(ActivityMain.this, ActivityMoviesByCategory.class);
                    intent.putExtra("query", s);
                    startActivityForResult(intent, FragmentTabbedMyMovies.ACTIVITYMOVIEINFOREQUESTCODE);
                    // Returning false leaves SearchView's default submit handling in place after
                    // the new screen is started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private FragmentTabbedMyMovies getMyMovies() {
        return (FragmentTabbedMyMovies) getSupportFragmentManager().findFragmentByTag(FragmentTabbedMyMovies.TAG);
    }

    private void refreshMyMovies() {
        // Does nothing while the My Movies fragment has not been added yet.
        if (getMyMovies() != null) {
            getMyMovies().refresh(true, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentBrowserDrive browserDrive = (FragmentBrowserDrive) getSupportFragmentManager().findFragmentByTag(FragmentBrowserDrive.TAG);
        if (requestCode == ACTIVITYPURCHASEREQUESTCODE) {
            DataAccess.getInstance().onPurchasedFinished(data, billingListener);
        } else if (requestCode >= 400 && requestCode <= 406) {
            if (section == 51 && browserDrive != null) {
                browserDrive.onActivityResultCallable(requestCode, resultCode, data);
            } else if (getMyMovies() != null) {
                getMyMovies().onActivityResultCallable(requestCode, resultCode, data);
            }
        } else if (data != null) {
            // Drive account, parental control, folders and settings relay "state" and "refresh"
            // as ActivitySettings reads them.
            String state = data.getStringExtra("state");
            if (state != null) {
                // A state containing "disconnected" clears the account shown in the drawer, and
                // any other state shows Configuration.googleDriveAccount.
                navigationDrawer.showGoogleDriveAccount(state.contains("disconnected") ? null : Configuration.googleDriveAccount);
            }
            // My Movies is refreshed when a state exists without "norefresh", or when the
            // "refresh" extra is true. For example, "disconnected" both clears the account and
            // refreshes.
            if ((state != null && !state.contains("norefresh")) || data.getBooleanExtra("refresh", false)) {
                refreshMyMovies();
            }
            // These two screens can change whether manual search is allowed, so the browse entries
            // are checked again.
            if (requestCode == ActivitySettings.ACTIVITYPARENTALCONTROLREQUESTCODE || requestCode == ACTIVITYSETTINGSREQUESTCODE) {
                if (DataAccess.getInstance().isManualSearchAllowed()) {
                    navigationDrawer.showBrowse();
                } else {
                    navigationDrawer.hideBrowse();
                }
            }
        }
        // Runs even when data is null, so a settings screen that returns nothing can still trigger
        // a reload.
        if (requestCode == ACTIVITYSETTINGSREQUESTCODE && DataAccess.getInstance().isReloadMoviesNeeded()) {
            refreshMyMovies();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ACCOUNTSPERMISSIONREQUESTCODE) {
            return;
        }
        // An empty result array, as when the request is cancelled, counts as denied; only the
        // first entry is read.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        FragmentBrowserDrive browserDrive = (FragmentBrowserDrive) getSupportFragmentManager().findFragmentByTag(FragmentBrowserDrive.TAG);
        if (!granted) {
            logEventGoogleDriveAccountPermissionNotGranted();
        }
        // Uses the same routing as the 400 to 406 results: the Drive browser when it is visible,
        // otherwise My Movies.
        if (section == 51 && browserDrive != null) {
            if (granted) {
                browserDrive.onAccountsPermissionGranted();
            } else {
                browserDrive.onAccountsPermissionDenied();
            }
        } else if (getMyMovies() != null) {
            if (granted) {
                getMyMovies().onAccountsPermissionGranted();
            } else {
                getMyMovies().onAccountsPermissionDenied();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false for a configuration-change re-creation, so the DataAccess singleton
        // is cleaned up only when the screen really ends.
        if (isFinishing()) {
            DataAccess.getInstance().cleanUP();
        }
        super.onDestroy();
    }
}
