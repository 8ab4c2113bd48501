/*
 * Shows a settings screen with three tappable rows. Two of them open the parental control and
 * Drive account screens for a result, and the third asks for confirmation, clears the movie
 * library on a background thread and then closes. onActivityResult updates the Drive account label
 * and may refresh the tabbed movies fragment. It then copies the child's "state" or "refresh"
 * extra into relayData, which becomes this activity's own result, so the caller sees what either
 * child reported. The Drive label is also redrawn on every resume.
 */
package com.zenretor.mediacase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.fragments.FragmentTabbedMyMovies;

public class ActivitySettings extends ActionBarActivityBase
{
    // Constants
    public  final static int                        ACTIVITYDRIVEACCOUNTREQUESTCODE            = 106;
    public  final static int                        ACTIVITYPARENTALCONTROLREQUESTCODE         = 107;

    // UI
    private Toolbar                                 toolbar                                     = null;
    private TextView                                txtGoogleDriveAccount                       = null;
    private View                                    ivParentalControlClicker                    = null;
    private View                                    ivDriveAccountClicker                       = null;
    private View                                    ivClearTMDBClicker                          = null;

    /**
     * Result intent shared by both result branches, created on first use and reused. A Drive
     * result followed by a parental control result leaves both "state" and "refresh" in it.
     */
    Intent                                          relayData                                   = null;


    public ActivitySettings()
    {
        ;
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_settings;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        ;
    }

    @Override
    protected void onCreate()
    {
        // The layout may lack a toolbar, so the action bar is only set up when one is found; the
        // three clicker views below are used without a null check.
        toolbar                                 = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar actionBar                 = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.generic_settings);
        }

        txtGoogleDriveAccount                   = (TextView)findViewById(R.id.txtDriveAccount);

        // Each row gets the ripple effect first and then its click listener, which only routes to
        // one of the private open or clear methods.
        ivParentalControlClicker                = findViewById(R.id.ivParentalControlClicker);
        Configuration.setRippleEffectonClick(ivParentalControlClicker, this);
        ivParentalControlClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openParentalControl();
            }
        });

        ivDriveAccountClicker                   = findViewById(R.id.ivDriveAccountClicker);
        Configuration.setRippleEffectonClick(ivDriveAccountClicker, this);
        ivDriveAccountClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openDriveAccount();
            }
        });

        ivClearTMDBClicker                      = findViewById(R.id.ivClearTMDBClicker);
        Configuration.setRippleEffectonClick(ivClearTMDBClicker, this);
        ivClearTMDBClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clearTMDBDetails();
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
        ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The label is redrawn from Configuration before the request code is checked, so it is
        // current even for results this method does not otherwise handle.
        if (Configuration.googleDriveAccount == null)
        {
            showGoogleDriveAccount(null);
        }
        else
        {
            showGoogleDriveAccount(Configuration.googleDriveAccount);
        }

        if (requestCode == ACTIVITYDRIVEACCOUNTREQUESTCODE)
        {
            if (data != null)
            {
                // The "state" extra is matched by substring, so one string can carry several
                // flags. For example, "disconnected norefresh" shows the not-connected label and
                // skips the fragment refresh.
                String state                    = data.getStringExtra("state");
                if (state != null)
                {
                    if (state.contains("disconnected"))
                    {
                        showGoogleDriveAccount(null);
                    }
                    else
                    {
                        showGoogleDriveAccount(Configuration.googleDriveAccount);
                    }

                    if (state.contains("norefresh") == false)
                    {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The fragment is found by its tag and refreshed only when it is attached
                        // here and is a FragmentTabbedMyMovies; otherwise nothing is refreshed.
                        Fragment frag               = fragmentManager.findFragmentByTag(FragmentTabbedMyMovies.TAG);
                        if (frag != null && frag instanceof FragmentTabbedMyMovies)
                        {
                            ((FragmentTabbedMyMovies)frag).refresh(true, false);
                        }
                    }

                    if (relayData == null)
                    {
                        relayData               = new Intent();
                    }
                    // Any earlier "state" is removed before the new one is put, so only the latest
                    // Drive result is relayed.
                    if (relayData.getStringExtra("state") != null)
                    {
                        relayData.removeExtra("state");
                    }
                    relayData.putExtra("state", state);
                    // When this activity runs inside a parent activity, the result is set on the
                    // parent so that it reaches the original caller.
                    if (getParent() != null)
                    {
                        getParent().setResult(Activity.RESULT_OK, relayData);
                    }
                    else
                    {
                        setResult(Activity.RESULT_OK, relayData);
                    }
                }
            }
        }

        else if (requestCode == ACTIVITYPARENTALCONTROLREQUESTCODE)
        {
            if (data != null)
            {
                // A missing "refresh" extra counts as false, and that false is still relayed.
                boolean doRefresh               = data.getBooleanExtra("refresh", false);
                if (doRefresh == true)
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment frag               = fragmentManager.findFragmentByTag(FragmentTabbedMyMovies.TAG);
                    if (frag != null && frag instanceof FragmentTabbedMyMovies)
                    {
                        ((FragmentTabbedMyMovies) frag).refresh(true, false);
                    }
                }

                if (relayData == null)
                {
                    relayData                   = new Intent();
                }
                if (relayData.getStringExtra("refresh") != null)
                {
                    relayData.removeExtra("refresh");
                }
                relayData.putExtra("refresh", doRefresh);
                if (getParent() != null)
                {
                    getParent().setResult(Activity.RESULT_OK, relayData);
                }
                else
                {
                    setResult(Activity.RESULT_OK, relayData);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Connection is judged by whether DataAccess has an account name, while the text shown
        // comes from Configuration.googleDriveAccount. This runs after super.onResume has reloaded
        // the configuration.
        if (DataAccess.getInstance().getGoogleDriveAccountName() == null)
        {
            showGoogleDriveAccount(null);
        }
        else
        {
            showGoogleDriveAccount(Configuration.googleDriveAccount);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any items, so the activity contributes no menu entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow finishes this activity instead of navigating to a parent screen, so the
        // caller gets back whatever result was set in onActivityResult.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showGoogleDriveAccount(String driveAccount)
    {
        // A null name shows the not-connected string; a name such as "user1" shows "Google Drive
        // (user1)".
        if (driveAccount != null)
        {
            txtGoogleDriveAccount.setText("Google Drive (" + driveAccount + ")");
        }
        else
        {
            txtGoogleDriveAccount.setText(R.string.generic_drivenotconnected);
        }
    }

    private void openParentalControl()
    {
        Intent i                                = new Intent(this, ActivityParentalControl.class);
        // The result of this call arrives in onActivityResult under the parental control branch.
        startActivityForResult(i, ACTIVITYPARENTALCONTROLREQUESTCODE);
    }

    private void openDriveAccount()
    {
        Intent i                                = new Intent(this, ActivityDriveAccount.class);
        // The result of this call arrives in onActivityResult under the Drive account branch,
        // which reads its "state" extra.
        startActivityForResult(i, ACTIVITYDRIVEACCOUNTREQUESTCODE);
    }

    private void clearTMDBDetails()
    {
        // Nothing happens unless the dialog's positive button is pressed; closing or cancelling
        // the dialog leaves the library as it is.
        displayReloadLibraryDialog(new IReloadLibraryDialogListener()
        {
            @Override
            public void onPositiveButton()
            {
                Thread thr                      = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The library is cleaned on a worker thread, and finish is posted to the
                        // base class handler so it runs on the thread that handler belongs to,
                        // only after the cleaning has returned.
                        DataAccess.getInstance().cleanMovieLibrary();
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                finish();
                            }
                        });
                    }
                });
                thr.start();
            }
        });
    }
}
