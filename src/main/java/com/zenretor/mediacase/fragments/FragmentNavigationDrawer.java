/*
 * Builds and drives the app's slide-out navigation panel: it inflates the panel layout, maps each
 * tappable entry to a fixed integer position, and reports selections to the host activity through
 * the callback interface declared at the bottom. The host activity must implement that interface,
 * which onAttach enforces, and must call setUp after the view exists. setUp is where the drawer
 * layout, the container view and the drawer toggle are assigned, and onConfigurationChanged,
 * onOptionsItemSelected and the back/burger methods use the toggle without a null check. The
 * highlight methods recolor the four main rows so that exactly one looks selected, and the
 * show/hide methods toggle whole rows. The selected position is kept across recreation through the
 * saved-state bundle. A default preference records whether the user has ever opened the drawer,
 * and setUp uses it to decide whether to open the drawer on first start.
 */
package com.zenretor.mediacase.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.providers.PreferenceProvider;

public class FragmentNavigationDrawer extends Fragment {


  /**
   * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition and onCreate reads
   * it back.
   */
  private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

  /**
   * Key in the default shared preferences. It reads false until onDrawerOpened first runs and
   * writes true, and from then on setUp no longer opens the drawer on start.
   */
  private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

  /**
   * Assigned in onAttach from the host activity and set back to null in onDetach. selectItem and
   * the movie-header click check it for null before calling it.
   */
  private NavigationDrawerCallbacks mCallbacks;

  /**
   * Created in setUp and null before that. It also serves as the drawer listener, the menu-item
   * handler and the source of the toolbar's burger or back icon.
   */
  private ActionBarDrawerToggle mDrawerToggle;

  /**
   * Assigned in setUp and null before it. isDrawerOpen, closeDrawer, selectItem and
   * onCreateOptionsMenu all test it before use.
   */
  private DrawerLayout mDrawerLayout;
  /**
   * View in the host activity found by the id passed to setUp. It is the drawer that gets opened,
   * closed and queried.
   */
  private View mFragmentContainerView;
  /**
   * Root view returned by onCreateView. showGoogleDriveAccount searches it again for the account
   * label.
   */
  private View mDrawerView;

  /**
   * Last position passed to selectItem, with 0 (the movie-list entry) as the default. The
   * positions are the literal numbers used in the click listeners in onCreateView.
   */
  private int mCurrentSelectedPosition = 0;
  /**
   * True only when onCreate received a non-null bundle. This stops setUp from opening the drawer
   * automatically after a recreation.
   */
  private boolean mFromSavedInstanceState;
  /**
   * Cached copy of the PREF_USER_LEARNED_DRAWER preference. It is read once in onCreate and
   * updated in memory when the drawer is first opened.
   */
  private boolean mUserLearnedDrawer;

  /**
   * Header area whose background the highlight methods change: white while movies are selected,
   * the lightest grey for any other entry.
   */
  private View rlHeader = null;

  /**
   * Each row, icon and label triplet here and below is assigned in onCreateView and restyled by
   * the set...Selected methods.
   */
  private View rlMovies = null;
  private ImageView ivMovies = null;
  private TextView txtMovies = null;

  private View rlBrowseDlna = null;
  private ImageView ivBrowseDlna = null;
  private TextView txtBrowseDlna = null;

  private View rlBrowseDrive = null;
  private ImageView ivBrowseDrive = null;
  private TextView txtBrowseDrive = null;

  private View rlNowPlaying = null;
  private ImageView ivNowPlaying = null;
  private TextView txtNowPlaying = null;

  /**
   * Row that showBuy and hideBuy make visible or gone.
   */
  private View rlBuy = null;

  /**
   * The header image, the title text and the overlay clicker are filled in or reset by
   * showMoviePicture.
   */
  private ImageView ivLogo = null;
  private TextView txtMovieTitle = null;
  private View ivMovieClicker = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read before any drawer exists, so setUp can later decide whether to open the drawer
    // automatically.
    mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getBoolean(PREF_USER_LEARNED_DRAWER, false);

    // A restored bundle replaces the default position 0 and marks the start as a restore. onCreate
    // then reports that position to the host with isUserDriven false; mDrawerLayout is still null
    // at that point, so no drawer is closed.
    if (savedInstanceState != null) {
      mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
      mFromSavedInstanceState = true;
    }

    // Select the restored item, or the default item (0).
    selectItem(mCurrentSelectedPosition, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Indicate that this fragment would like to influence the set of actions in the action bar.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    mDrawerView = inflater.inflate(R.layout.fragment_navigationdrawer, container, false);

    TextView txtGoogleDriveAccount = (TextView) mDrawerView.findViewById(R.id.txtGoogleDrive);
    // The account is copied into the static Configuration.googleDriveAccount, and the label shows
    // it in parentheses. A null account shows the not-connected string instead; for example "x"
    // displays as "(x)".
    String googleDriveAccount = (String) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.GOOGLEDRIVEACCOUNT);
    Configuration.googleDriveAccount = googleDriveAccount;
    if (googleDriveAccount != null) {
      txtGoogleDriveAccount.setText("(" + googleDriveAccount + ")");
    } else {
      txtGoogleDriveAccount.setText(R.string.generic_drivenotconnected);
    }

    View rlGoogleDrive = mDrawerView.findViewById(R.id.rlGoogleDrive);
    View ivMoviesClicker = mDrawerView.findViewById(R.id.ivMoviesClicker);
    View ivBrowseDLNAClicker = mDrawerView.findViewById(R.id.ivBrowseDlnaClicker);
    View ivBrowseDriveClicker = mDrawerView.findViewById(R.id.ivBrowseDriveClicker);
    View ivDLNAFoldersClicker = mDrawerView.findViewById(R.id.ivDLNAFoldersClicker);
    View ivDriveFoldersClicker = mDrawerView.findViewById(R.id.ivGoogleDriveFoldersClicker);
    View rlParentalControl = mDrawerView.findViewById(R.id.rlParentalControl);
    View ivSettingsClicker = mDrawerView.findViewById(R.id.ivSettingsClicker);
    View txtHelp = mDrawerView.findViewById(R.id.txtHelp);
    View ivAboutClicker = mDrawerView.findViewById(R.id.ivAboutClicker);
    View ivBuyClicker = mDrawerView.findViewById(R.id.ivBuyClicker);
    View ivFreeFullVersionClicker = mDrawerView.findViewById(R.id.ivFreeFullVersionClicker);
    View txtConsume = mDrawerView.findViewById(R.id.txtConsume);
    View ivNowPlayingClicker = mDrawerView.findViewById(R.id.ivNowPlayingClicker);

    // Each listener below calls selectItem with a fixed position and isUserDriven true, and the
    // host decides what each number means. Most clickers also get the ripple effect from
    // Configuration; rlGoogleDrive, rlParentalControl, txtHelp and txtConsume do not.
    Configuration.setRippleEffectonClick(ivNowPlayingClicker, getActivity());
    ivNowPlayingClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectItem(22, true);
      }
    });

    rlGoogleDrive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(10, true);
      }
    });

    Configuration.setRippleEffectonClick(ivBrowseDLNAClicker, getActivity());
    ivBrowseDLNAClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(50, true);
      }
    });

    Configuration.setRippleEffectonClick(ivBrowseDriveClicker, getActivity());
    ivBrowseDriveClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(51, true);
      }
    });

    Configuration.setRippleEffectonClick(ivMoviesClicker, getActivity());
    ivMoviesClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(0, true);
      }
    });

    Configuration.setRippleEffectonClick(ivSettingsClicker, getActivity());
    ivSettingsClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(43, true);
      }
    });

    Configuration.setRippleEffectonClick(ivDLNAFoldersClicker, getActivity());
    ivDLNAFoldersClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(20, true);
      }
    });

    Configuration.setRippleEffectonClick(ivDriveFoldersClicker, getActivity());
    ivDriveFoldersClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(21, true);
      }
    });

    rlParentalControl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(23, true);
      }
    });

    txtHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(30, true);
      }
    });

    Configuration.setRippleEffectonClick(ivAboutClicker, getActivity());
    ivAboutClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        selectItem(31, true);
      }
    });

    Configuration.setRippleEffectonClick(ivBuyClicker, getActivity());
    ivBuyClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectItem(41, true);
      }
    });

    Configuration.setRippleEffectonClick(ivFreeFullVersionClicker, getActivity());
    ivFreeFullVersionClicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectItem(53, true);
      }
    });

    txtConsume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectItem(42, true);
      }
    });

    // These lookups cache the views that the highlight and visibility methods change. Those
    // methods throw a NullPointerException if they are called before onCreateView has run.
    rlHeader = mDrawerView.findViewById(R.id.rlHeader);
    rlBuy = mDrawerView.findViewById(R.id.rlBuy);

    rlMovies = mDrawerView.findViewById(R.id.rlMovies);
    ivMovies = (ImageView) mDrawerView.findViewById(R.id.ivMovies);
    txtMovies = (TextView) mDrawerView.findViewById(R.id.txtMovies);

    rlBrowseDlna = mDrawerView.findViewById(R.id.rlBrowseDlna);
    ivBrowseDlna = (ImageView) mDrawerView.findViewById(R.id.ivBrowseDlna);
    txtBrowseDlna = (TextView) mDrawerView.findViewById(R.id.txtBrowseDlna);

    rlBrowseDrive = mDrawerView.findViewById(R.id.rlBrowseDrive);
    ivBrowseDrive = (ImageView) mDrawerView.findViewById(R.id.ivBrowseDrive);
    txtBrowseDrive = (TextView) mDrawerView.findViewById(R.id.txtBrowseDrive);

    rlNowPlaying = mDrawerView.findViewById(R.id.rlNowPlaying);
    ivNowPlaying = (ImageView) mDrawerView.findViewById(R.id.ivNowPlaying);
    txtNowPlaying = (TextView) mDrawerView.findViewById(R.id.txtNowPlaying);

    ivLogo = (ImageView) mDrawerView.findViewById(R.id.ivLogo);
    txtMovieTitle = (TextView) mDrawerView.findViewById(R.id.txtMovieName);
    ivMovieClicker = mDrawerView.findViewById(R.id.ivMovieClicker);

    return mDrawerView;
  }

  /**
   * Returns false until setUp has supplied a drawer layout. After that, it reports only whether
   * the container view's drawer is open.
   */
  public boolean isDrawerOpen() {
    return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
  }

  /**
   * closeDrawers closes every drawer in the layout, whereas selectItem closes only the container
   * view.
   */
  public void closeDrawer() {
    if (mDrawerLayout != null) {
      mDrawerLayout.closeDrawers();
    }
  }

  /**
   * Requires onCreateView to have run, as do hideBuy, hideBrowse and showBrowse.
   */
  public void showBuy() {
    rlBuy.setVisibility(View.VISIBLE);
  }

  public void hideBuy() {
    rlBuy.setVisibility(View.GONE);
  }

  /**
   * The DLNA and Drive browse rows are always hidden or shown together.
   */
  public void hideBrowse() {
    rlBrowseDlna.setVisibility(View.GONE);
    rlBrowseDrive.setVisibility(View.GONE);
  }

  public void showBrowse() {
    rlBrowseDlna.setVisibility(View.VISIBLE);
    rlBrowseDrive.setVisibility(View.VISIBLE);
  }

  /**
   * Each highlight method follows one pattern. The chosen row gets a smoke background,
   * primary-colored text and its colored icon. Each other row has its background removed (resource
   * 0), gets the default item text color and shows its grey icon.
   */
  public void setMyMoviesSelected() {
    rlHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_white));

    rlMovies.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_smoke));
    txtMovies.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.color_primary));
    ivMovies.setImageResource(R.drawable.mymovies);

    rlBrowseDlna.setBackgroundResource(0);
    txtBrowseDlna.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDlna.setImageResource(R.drawable.browsedlnagrey);

    rlBrowseDrive.setBackgroundResource(0);
    txtBrowseDrive.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDrive.setImageResource(R.drawable.browsedrivegrey);

    rlNowPlaying.setBackgroundResource(0);
    txtNowPlaying.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivNowPlaying.setImageResource(R.drawable.nowplayinggrey);
  }

  /**
   * Same pattern as setMyMoviesSelected, with the DLNA browse row highlighted and the header set
   * to the lightest grey.
   */
  public void setBrowseDlnaSelected() {
    rlHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_lightestgrey));

    rlBrowseDlna.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_smoke));
    txtBrowseDlna.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.color_primary));
    ivBrowseDlna.setImageResource(R.drawable.browsedlna);

    rlMovies.setBackgroundResource(0);
    txtMovies.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivMovies.setImageResource(R.drawable.mymoviesgrey);

    rlBrowseDrive.setBackgroundResource(0);
    txtBrowseDrive.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDrive.setImageResource(R.drawable.browsedrivegrey);

    rlNowPlaying.setBackgroundResource(0);
    txtNowPlaying.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivNowPlaying.setImageResource(R.drawable.nowplayinggrey);
  }

  /**
   * Highlights the Drive browse row and greys out the other three rows.
   */
  public void setBrowseDriveSelected() {
    rlHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_lightestgrey));

    rlBrowseDrive.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_smoke));
    txtBrowseDrive.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.color_primary));
    ivBrowseDrive.setImageResource(R.drawable.browsedrive);

    rlBrowseDlna.setBackgroundResource(0);
    txtBrowseDlna.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDlna.setImageResource(R.drawable.browsedlnagrey);

    rlMovies.setBackgroundResource(0);
    txtMovies.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivMovies.setImageResource(R.drawable.mymoviesgrey);

    rlNowPlaying.setBackgroundResource(0);
    txtNowPlaying.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivNowPlaying.setImageResource(R.drawable.nowplayinggrey);
  }

  /**
   * Highlights the now-playing row and greys out the movies and both browse rows.
   */
  public void setNowPlayingSelected() {
    rlHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_lightestgrey));

    rlNowPlaying.setBackgroundColor(ContextCompat.getColor(getActivity(), R.drawable.color_smoke));
    txtNowPlaying.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.color_primary));
    ivNowPlaying.setImageResource(R.drawable.nowplaying);

    rlBrowseDlna.setBackgroundResource(0);
    txtBrowseDlna.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDlna.setImageResource(R.drawable.browsedlnagrey);

    rlMovies.setBackgroundResource(0);
    txtMovies.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivMovies.setImageResource(R.drawable.mymoviesgrey);

    rlBrowseDrive.setBackgroundResource(0);
    txtBrowseDrive.setTextColor(ContextCompat.getColor(getActivity(), R.drawable.font_draweritem_color));
    ivBrowseDrive.setImageResource(R.drawable.browsedrivegrey);
  }

  /**
   * Must be called once the activity's views exist. It assigns the container view and the drawer
   * layout, builds the toggle, may open the drawer, and registers the toggle as the drawer
   * listener.
   */
  public void setUp(Toolbar mToolbar, int fragmentId, DrawerLayout drawerLayout) {
    mFragmentContainerView = getActivity().findViewById(fragmentId);
    mDrawerLayout = drawerLayout;

    // set a custom shadow that overlays the main content when the drawer opens
    mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

    // getActionBar casts the host to AppCompatActivity. Home-as-up makes the toolbar show the
    // toggle's navigation indicator.
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);

    // ActionBarDrawerToggle ties together the the proper interactions
    // between the navigation drawer and the action bar app icon.
    mDrawerToggle = new ActionBarDrawerToggle(
        getActivity(),                    /* host Activity */
        mDrawerLayout,                    /* DrawerLayout object */
        mToolbar,                         /* toolbar hosting the drawer indicator */
        R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
        R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
    ) {
      @Override
      public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // The isAdded check avoids calling getActivity on a detached fragment. Invalidating the
        // menu rebuilds it through onCreateOptionsMenu with the new open or closed state.
        if (isAdded()) {
          getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        if (isAdded()) {
          // Only the first open writes the preference. apply saves it asynchronously, and the
          // in-memory flag is already true for the rest of this session.
          if (!mUserLearnedDrawer) {
            // The user manually opened the drawer; store this flag to prevent auto-showing
            // the navigation drawer automatically in the future.
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
          }
          getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }
      }
    };

    // The first sync makes the indicator match the drawer state right away.
    mDrawerToggle.syncState();

    // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
    if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
      // Opens the drawer only on a first start that is not a restore and where the user has never
      // opened the drawer before.
      mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    // Defer code dependent on restoration of previous instance state.
    mDrawerLayout.post(new Runnable() {
      @Override
      public void run() {
        // Syncs the indicator again after pending layout work, once any restored drawer state has
        // been applied.
        mDrawerToggle.syncState();
      }
    });

    // Registering the toggle is what makes onDrawerOpened and onDrawerClosed above run.
    // setDrawerListener replaces any listener set earlier.
    mDrawerLayout.setDrawerListener(mDrawerToggle);
  }

  /**
   * Records the position, closes the drawer if setUp has run, then notifies the host if one is
   * attached. The call from onCreate happens before setUp, so it only records the position and
   * notifies the host.
   */
  private void selectItem(int position, boolean isUserDriven) {
    mCurrentSelectedPosition = position;
    if (mDrawerLayout != null) {
      mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
    if (mCallbacks != null) {
      mCallbacks.onNavigationDrawerItemSelected(position, isUserDriven);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement the callbacks fails here with a ClassCastException that
      // carries a clearer message.
      mCallbacks = (NavigationDrawerCallbacks) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // After this, selectItem and the movie-header click skip the host notification.
    mCallbacks = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving the position lets onCreate restore it and keep the drawer from opening automatically
    // after recreation.
    outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    // mDrawerToggle is used here without a null check, so setUp must run before any configuration
    // change reaches this fragment.
    super.onConfigurationChanged(newConfig);
    // Forward the new configuration the drawer toggle component.
    mDrawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // If the drawer is open, show the global app actions in the action bar. See also
    // showGlobalContextActionBar, which controls the top-left area of the action bar.
    if (mDrawerLayout != null && isDrawerOpen()) {
      // The global menu is added only while the drawer is open; otherwise the hosting activity's
      // menu stays unchanged.
      inflater.inflate(R.menu.global, menu);
      showGlobalContextActionBar();
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle consumes taps on the home/burger icon by opening or closing the drawer; any other
    // item goes to the default handling.
    if (mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Uses the same formatting as onCreateView, and requires that onCreateView has already run.
   */
  public void showGoogleDriveAccount(String googleDriveAccount) {
    TextView txtGoogleDriveAccount = (TextView) mDrawerView.findViewById(R.id.txtGoogleDrive);
    if (googleDriveAccount != null) {
      txtGoogleDriveAccount.setText("(" + googleDriveAccount + ")");
    } else {
      txtGoogleDriveAccount.setText(R.string.generic_drivenotconnected);
    }
  }

  public void showMoviePicture(final SmartMovie movie) {
    // Continues only for a movie with a non-empty backdrop path. Anything else resets the header
    // to the default image with no title and no clicker.
    if (movie != null && movie.getBackdropPath() != null && movie.getBackdropPath().length() > 0) {
      // Each call starts a new thread that fetches the backdrop through DataAccess.getImage and
      // then posts the result to the UI thread. Overlapping calls can finish in any order.
      new Thread(new Runnable() {
        public void run() {
          final Bitmap b = DataAccess.getInstance().getImage(movie.getBackdropPath(), null, DataAccess.IMAGETYPE.BACKDROP);

          // When the fragment is no longer attached, the fetched image is discarded.
          if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
              public void run() {

                ivLogo.setImageBitmap(b);

                // The image is set even when the context is gone, but the title and clicker are
                // set up only while a context and its resources are available.
                if (getContext() != null && getResources() != null) {
                  ivMovieClicker.setVisibility(View.VISIBLE);
                  // The movie title is inserted into the movie_watchnow format string.
                  String title = String.format(getResources().getString(R.string.movie_watchnow), movie.getTitle());
                  txtMovieTitle.setText(title);
                  txtMovieTitle.setVisibility(View.VISIBLE);

                  Configuration.setRippleEffectonClick(ivMovieClicker, getContext());
                  // The listener captures this movie and is replaced on the next successful call.
                  // The click closes the drawer and asks the host to open that movie's details.
                  ivMovieClicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(mFragmentContainerView);
                      }
                      if (mCallbacks != null) {
                        mCallbacks.onOpenRandomMovieDetails(movie);
                      }
                    }
                  });
                }
              }
            });
          }
        }
      }).start();

    } else {
      // Resets the header to its default state when there is no usable backdrop.
      ivMovieClicker.setVisibility(View.GONE);
      txtMovieTitle.setVisibility(View.GONE);
      ivLogo.setImageResource(R.drawable.drawerheader);
    }
  }

  /**
   * Called from onCreateOptionsMenu while the drawer is open. It puts the app name and standard
   * navigation mode into the action bar.
   */
  private void showGlobalContextActionBar() {
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    actionBar.setTitle(R.string.app_name);
  }

  /**
   * Throws a ClassCastException if the host is not an AppCompatActivity, and returns null if that
   * activity has no support action bar.
   */
  private ActionBar getActionBar() {
    return ((AppCompatActivity) getActivity()).getSupportActionBar();
  }

  /**
   * With the drawer indicator disabled, the toggle sends taps on the toolbar navigation icon to
   * this listener, which asks the host to go back.
   */
  public void showBackInsteadOfBurger() {
    mDrawerToggle.setDrawerIndicatorEnabled(false);
    mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallbacks.goBack();
      }
    });
  }

  /**
   * Turning the indicator back on makes the toggle handle navigation taps again by opening or
   * closing the drawer.
   */
  public void showBurgerInsteadOfBack() {
    mDrawerToggle.setDrawerIndicatorEnabled(true);
  }


  /**
   * Implemented by the host activity. onNavigationDrawerItemSelected receives the positions from
   * selectItem, with isUserDriven false only for the call from onCreate. onOpenRandomMovieDetails
   * comes from the header click, and goBack comes from the back arrow.
   */
  public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position, boolean isUserDriven);

    void onOpenRandomMovieDetails(SmartMovie movie);

    void goBack();
  }


}
