/*
 * Lets the user pick a Google account on the device and connect it to, or disconnect it from,
 * Google Drive through the shared DataAccess instance. onCreate wires the views and calls
 * listAccounts, which needs the GET_ACCOUNTS permission and fills the spinner with Google accounts
 * whose names look like email addresses. listAccounts also reads the stored Drive account on a
 * background thread so it can show the connected state. The action button's tag, connect or
 * disconnect, decides whether a tap starts connectGoogleDrive or the revoke dialog. Connect and
 * revoke callbacks post to handler, which dismisses the shared progress dialog and sets the
 * activity result with a state extra telling the caller whether its list must be refreshed.
 */
package com.zenretor.mediacase;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.providers.GoogleDriveProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ActivityDriveAccount extends ActionBarActivityBase {

  /**
   * Request codes passed to startActivityForResult. onActivityResult treats an OK result for
   * either one as a cue to run connectGoogleDrive again.
   */
  public static final int ACTIVITYRESOLVECONNECTIONREQUESTCODE = 102;
  public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 105;

  private ProgressDialog pDialog = null;
  private Toolbar toolbar = null;
  private Spinner spinnerAccounts = null;
  /**
   * This list backs the spinner adapter directly, so the names added in listAccounts are what the
   * spinner shows and what the stored-account lookup scans.
   */
  private ArrayList<String> accountNames = new ArrayList<String>();
  private TextView txtConnectionStatus = null;
  private TextView txtAction = null;
  private View ivActionClicker = null;
  /**
   * The account the action button applies to. It is set to the first listed account, then changed
   * by spinner selection or by the stored-account lookup, and stays null when no device account
   * matched.
   */
  private String accountNameSelected = null;
  private volatile String accountLoggedIn = null;  // The account currently logged in Google Drive services
  /**
   * The Drive account found at startup. Connect and revoke leave it unchanged, so their callbacks
   * can compare against, and count folders for, the account that was in use before. It is volatile
   * because a background thread writes it.
   */
  private volatile String originalAccountLoggedIn = null;
  private final int REQUESTGETACCOUNTSPERMISSION = 105;

  @Override
  protected void onRestoreState(Bundle mSavedState) {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other request code, or a result that is not OK, falls through to the base class.
    if (resultCode == RESULT_OK) {
      if (requestCode == ACTIVITYRESOLVECONNECTIONREQUESTCODE) {
        // The connection problem has been resolved, try connecting again
        connectGoogleDrive();
        return;
      } else if (requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE) {
        connectGoogleDrive();
        return;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate() {
    toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);

      final ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.drive_account);
    }

    txtConnectionStatus = (TextView)findViewById(R.id.txtConnectionStatus);
    // The screen starts in the disconnected state with the connect tag; listAccounts switches it
    // once the stored account is known.
    txtConnectionStatus.setText(R.string.generic_drivedisconnected);
    txtConnectionStatus.setTextColor(ContextCompat.getColor(this, R.drawable.font_red_color));

    txtAction = (TextView)findViewById(R.id.txtAction);

    txtAction.setText(R.string.generic_connect);
    txtAction.setTag("connect");

    ivActionClicker = findViewById(R.id.ivActionClicker);
    Configuration.setRippleEffectonClick(ivActionClicker, this);
    ivActionClicker.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The tag, not the label text, decides the action, so every state change sets the label
        // and the tag together.
        if (txtAction.getTag().toString().compareTo("connect") == 0) {
          onConnect(accountNameSelected);
        } else {
          onDisconnect(accountNameSelected);
        }
      }
    });

    spinnerAccounts = (Spinner)findViewById(R.id.spinner);

    spinnerAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String account = (String) parent.getItemAtPosition(pos);
        // Picking the logged-in account shows the connected state, picking any other account the
        // disconnected one. Either is recorded as the one to connect.
        if (account != null &&
                accountLoggedIn != null &&
                accountLoggedIn.compareTo(account) == 0) {
          accountNameSelected = account;
          txtConnectionStatus.setText(R.string.generic_driveconnected);
          txtConnectionStatus.setTextColor(getResources().getColor(R.drawable.font_green_color));

          txtAction.setText(R.string.generic_disconnect);
          txtAction.setTag("disconnect");
        } else {
          accountNameSelected = account;  // Remember the account name selected

          txtConnectionStatus.setText(R.string.generic_drivedisconnected);
          txtConnectionStatus.setTextColor(getResources().getColor(R.drawable.font_red_color));

          txtAction.setText(R.string.generic_connect);
          txtAction.setTag("connect");
        }
      }
      public void onNothingSelected(AdapterView<?> parent) {
        // Nothing to do
      }
    });

    listAccounts();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean res = false;

    if (item.getItemId() == android.R.id.home) {
      finish();

      res = true;
    } else {
      res = super.onOptionsItemSelected(item);
    }

    return res;
  }

  @Override
  protected void onSaveState(Bundle mSavedState) {

  }

  @Override
  protected int getContentView() {
    return R.layout.activity_driveaccount;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUESTGETACCOUNTSPERMISSION: {
        // An empty grantResults array counts as a denial. The event is logged and the screen
        // closes, since no accounts can be listed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, list the accounts
          listAccounts();
        } else {
          logEventGoogleDriveAccountPermissionNotGranted();
          finish();
        }

        break;
      }
    }
  }

  /**
   * Returns true only if GET_ACCOUNTS is already granted. Otherwise it starts the permission
   * request and returns false, and listAccounts runs again from onRequestPermissionsResult once
   * the permission is granted.
   */
  private boolean checkPermission() {
    boolean res = true;

    int accountsPermissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.GET_ACCOUNTS);

    if (accountsPermissionCheck != PackageManager.PERMISSION_GRANTED) {
      res = false;

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.GET_ACCOUNTS)) {
        // Ask the user for the permissions
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                REQUESTGETACCOUNTSPERMISSION);
      } else {
        // No explanation needed, we can request the permission
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.GET_ACCOUNTS},
                REQUESTGETACCOUNTSPERMISSION);
      }
    }

    return res;
  }

  private void listAccounts() {
    if (checkPermission()) {
      Pattern emailPattern = Patterns.EMAIL_ADDRESS;
      AccountManager mAccountManager = AccountManager.get(this);
      Account[] accounts = mAccountManager.getAccounts();
      for (Account account : accounts) {
        // Only accounts of type com.google whose name matches the email pattern are kept; every
        // other account type is skipped.
        if (emailPattern.matcher(account.name).matches() &&
                account.type.compareToIgnoreCase("com.google") == 0) {
          accountNames.add(account.name);
        }
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountNames);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerAccounts.setAdapter(adapter);

      // With no matching accounts the adapter is empty and accountNameSelected stays null, which
      // is what connectGoogleDrive then receives.
      if (accountNames != null && accountNames.size() > 0) {
        accountNameSelected = accountNames.get(0);  // Store the 1st account name
      }

      // The stored Drive account is read off the UI thread. The view changes are posted back
      // through handler, because Android views may only be touched on the UI thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          accountLoggedIn = DataAccess.getInstance().getGoogleDriveAccountName();
          originalAccountLoggedIn = accountLoggedIn;

          if (accountLoggedIn != null && accountLoggedIn.length() > 0) {
            handler.post(new Runnable() {
              public void run() {
                if (spinnerAccounts.getAdapter() != null) {
                  txtConnectionStatus.setText(R.string.generic_driveconnected);
                  txtConnectionStatus.setTextColor(getResources().getColor(R.drawable.font_green_color));
                  txtAction.setText(R.string.generic_disconnect);
                  txtAction.setTag("disconnect");

                  // Define the index of the account list that is logged in
                  int accountIndexLoggedIn = 0;
                  // A linear search whose index ends at the match, or at the list size when the
                  // stored account is not on the device. For example, names [a, b, c] with b
                  // stored give index 1.
                  for (String accountName : accountNames) {
                    if (accountName.compareTo(accountLoggedIn) == 0) {
                      break;
                    }

                    accountIndexLoggedIn++;
                  }

                  // Setting the selection fires onItemSelected, which keeps the connected state
                  // for the matching account. An account no longer on the device is not selected.
                  if (accountIndexLoggedIn < accountNames.size()) {
                    spinnerAccounts.setSelection(accountIndexLoggedIn);  // Lock on the account logged in
                    accountNameSelected = accountLoggedIn;  // Store the account name logged in
                  }
                }
              }
            });
          }
        }
      }).start();
    }
  }

  private void onConnect(String accountName) {
    connectGoogleDrive();
  }

  private void onDisconnect(String accountName) {
    displayRevokeGoogleDriveConfirmationDialog();
  }

  private void displayRevokeGoogleDriveConfirmationDialog() {
    // The dialog is built on the context Configuration reports as current, not directly on this
    // activity.
    AlertDialog.Builder builder = new AlertDialog.Builder(Configuration.getCurrentContext());

    builder.setMessage(R.string.drive_revoke);
    builder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        // Revoke google drive services
        revokeGoogleDrive();
      }
    });

    builder.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

  /**
   * Shows a modal progress dialog, then asks DataAccess to revoke Drive access. Each callback
   * posts to handler, which dismisses the dialog before updating the screen or showing an error.
   */
  private void revokeGoogleDrive() {
    pDialog = displayModalProgress(R.string.generic_inprogress);

    DataAccess.getInstance().revokeGoogleDrive(new GoogleDriveProvider.IGoogleDriveRevoke() {
      public void onSuccess() {
        // Counts the watched folders of the account that was in use at startup, before posting. A
        // count of zero gives disconnected_norefresh, and any other count gives
        // disconnected_refresh.
        final int folderCount = DataAccess.getInstance().getDriveWatchedFolders(originalAccountLoggedIn).size();

        handler.post(new Runnable() {
          public void run() {
            pDialog.dismiss();

            Configuration.googleDriveAccount = null;
            Intent data = new Intent();
            if (folderCount != 0) {
              data.putExtra("state", "disconnected_refresh");
            } else {
              data.putExtra("state", "disconnected_norefresh");
            }
            // When this activity is embedded in a parent, the result is set on the parent so it
            // reaches whoever started that parent.
            if (getParent() != null) {
              ActivityDriveAccount.this.getParent().setResult(RESULT_OK, data);
            } else {
              ActivityDriveAccount.this.setResult(RESULT_OK, data);
            }

            // Clearing it makes a later spinner selection of the same account show the
            // disconnected state.
            accountLoggedIn = null;  // Clears the account logged in since there is a disconnection
            txtAction.setText(R.string.generic_connect);
            txtAction.setTag("connect");

            txtConnectionStatus.setText(R.string.generic_drivedisconnected);
            txtConnectionStatus.setTextColor(getResources().getColor(R.drawable.font_red_color));
          }
        });
      }

      public void onTimedOut() {
        handler.post(new Runnable() {
          public void run() {
            pDialog.dismiss();

            displayErrorMessage(R.string.err_timeout);  // Display an error message
          }
        });
      }

      public void onError(int errorCode) {
        handler.post(new Runnable() {
          public void run() {
            pDialog.dismiss();

            displayErrorMessage(R.string.err_generic);  // Display an error message
          }
        });
      }
    });
  }

  private void connectGoogleDrive() {
    // A new progress dialog is created only when none is showing, so a repeated call does not
    // stack a second dialog over the first.
    if (pDialog == null || !pDialog.isShowing()) {
      pDialog = displayModalProgress(R.string.generic_inprogress);
    }

    logEventGoogleDriveConnectInitiated();

    // Connection runs in two stages: first the selected account is connected, then onConnected
    // asks for Drive authorization. Either stage can hand back something that sends the user to
    // another screen, and an OK return comes back through onActivityResult to restart from this
    // call.
    DataAccess.getInstance().connectToGoogleDrive(accountNameSelected, new GoogleDriveProvider.IGoogleDriveConnection() {
      public void onConnected(final String accountName) {
        // First, make sure the user has granted Google Drive services
        DataAccess.getInstance().authorizeGoogleDrive(accountName, new GoogleDriveProvider.IGoogleDriveAuthorization() {
          public void onAuthorized() {
            // Check if the user has connected with a different account
            boolean sameAccount = false;
            boolean refresh = false;
            // Example: the screen started with account A, which has 3 watched folders, and the
            // user now connects B. The accounts differ, origFolderCount is 3, so refresh is true
            // and the result is connected_refresh. Reconnecting A instead sets sameAccount and
            // gives connected_norefresh.
            if (originalAccountLoggedIn != null && accountName != null && accountName.compareTo(originalAccountLoggedIn) == 0) {// The accounts are the same
              sameAccount = true;
            } else { // The accounts are not the same, verify how many folders are being monitored in Google drive
              int origFolderCount = DataAccess.getInstance().getDriveWatchedFolders(originalAccountLoggedIn).size();
              // The no-argument call counts folders without naming an account. A refresh is needed
              // if either this count or the original account's count is non-zero.
              int folderCount = DataAccess.getInstance().getDriveWatchedFolders().size();

              // if either account has watched folders, the current list must be refreshed
              if (origFolderCount == 0 && folderCount == 0) {
                refresh = false;  // No refresh required
              } else {
                refresh = true; // Refresh required
              }
            }

            // A refresh is required only if the Google Drive account has changed
            final boolean doRefresh = refresh && !sameAccount;

            handler.post(new Runnable() {
              public void run() {
                if (pDialog != null) {
                  pDialog.dismiss();
                }

                logEventGoogleDriveConnected();

                // Configuration keeps the connected account name for other parts of the program;
                // revoke sets it back to null.
                Configuration.googleDriveAccount = accountName;
                Intent data = new Intent();
                if (doRefresh) {
                  data.putExtra("state", "connected_refresh");
                } else {
                  data.putExtra("state", "connected_norefresh");
                }
                // Unlike revoke, the result here is always set on this activity itself, even when
                // it has a parent.
                setResult(RESULT_OK, data);

                accountLoggedIn = accountNameSelected;  // Update the account logged in since there is a connection
                txtAction.setText(R.string.generic_disconnect);
                txtAction.setTag("disconnect");

                txtConnectionStatus.setText(R.string.generic_driveconnected);
                txtConnectionStatus.setTextColor(getResources().getColor(R.drawable.font_green_color));
              }
            });
          }

          // Authorization needs the user's consent. The recovery intent is launched, and an OK
          // result starts connectGoogleDrive again from the beginning.
          public void onResolve(final Intent recoveryIntent) {
            handler.post(new Runnable() {
              public void run() {
                if (pDialog != null) {
                  pDialog.dismiss();
                }

                startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
              }
            });
          }

          public void onError() {
            handler.post(new Runnable() {
              public void run() {
                if (pDialog != null) {
                  pDialog.dismiss();
                }

                displayErrorMessage(R.string.err_generic);  // Display an error message
              }
            });
          }
        });
      }

      // The ConnectionResult launches its own resolution screen. If it cannot be sent, the generic
      // error is shown and no retry happens.
      public void onResolve(final ConnectionResult connectionResult) {
        handler.post(new Runnable() {
          public void run() {
            if (pDialog != null) {
              pDialog.dismiss();
            }

            try {
              connectionResult.startResolutionForResult(ActivityDriveAccount.this, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
            } catch(IntentSender.SendIntentException e) {
              displayErrorMessage(R.string.err_generic);  // Display an error message
            }
          }
        });
      }

      // A resolution given as a plain intent uses the same request code as the ConnectionResult
      // case, so an OK return also reconnects. Any exception on launch shows the generic error.
      public void onResolve(final Intent intent) {
        handler.post(new Runnable() {
          public void run() {
            if (pDialog != null) {
              pDialog.dismiss();
            }

            try {
              startActivityForResult(intent, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
            } catch(Exception e) {
              displayErrorMessage(R.string.err_generic);  // Display an error message
            }
          }
        });
      }

      public void onTimedOut() {
        handler.post(new Runnable() {
          public void run() {
            if (pDialog != null) {
              pDialog.dismiss();
            }

            displayErrorMessage(R.string.err_timeout);  // Display an error message
          }
        });
      }

      public void onError(final int errorCode) {
        handler.post(new Runnable() {
          public void run() {
            if (pDialog != null) {
              pDialog.dismiss();
            }

            // The codes -1 and -2 are handled here, giving the generic message and the
            // accounts-permission message. Every other value is handed to Play services as one of
            // its own error codes.
            if (errorCode == -1) {
              displayErrorMessage(R.string.err_generic);  // Display an error message
            } else if (errorCode == -2) {
              displayErrorMessage(R.string.err_googledriveaccountspermission);  // Display an error message
            } else {
              // Request code 0 is not one of the codes handled in onActivityResult, so that result
              // goes to the base class. A code with no such dialog gets the generic message.
              Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, ActivityDriveAccount.this, 0);
              if (dialog != null) {
                dialog.show();
              } else {
                displayErrorMessage(R.string.err_generic);  // Display an error message
              }
            }
          }
        });
      }
    });
  }
}
