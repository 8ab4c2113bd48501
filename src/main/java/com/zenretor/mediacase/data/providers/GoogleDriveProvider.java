/*
 * Gives the app one Google account's view of Google Drive: it connects Play Services sign-in, gets
 * an OAuth token, builds a Drive client in m_service, and then lists child folders and video
 * files, counts videos, grants link sharing or revokes access. The callback forms of connect and
 * authorize each start their own worker thread and chain together: connect does a blocking client
 * connect and then a silent sign-in, and authorize fetches a token and builds the Drive service
 * that every listing and permission call needs. autoRetrieveDriveFolderVideos instead uses the
 * blocking int-returning connect and authorize pair, which m_lastConnect limits to one run per
 * minute. A lock-guarded validity flag, cleared by cleanUp, silences every listener callback once
 * the provider is torn down.
 */
package com.zenretor.mediacase.data.providers;

import android.accounts.Account;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DriveFolder;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Holds the sign-in client, token, Drive service and account name of one account at a time;
 * changeAccountName tears these down and builds a new sign-in client for another account.
 */
public class GoogleDriveProvider
{
    /**
     * Token from the last GoogleAuthUtil.getToken call; revoke clears it from the token cache when
     * it is set, and its null state picks which revoke branch runs.
     */
    private String m_accessToken = null;
    /**
     * Account used for token requests and compared with a folder's username before listing; the
     * callback connect overwrites it with the account that silent sign-in returns.
     */
    private String m_accountName = null;
    /**
     * Set to null only by disconnect when the client was connected or connecting; after that the
     * callback connect reports onError(-1) and the blocking connect returns -1 until
     * changeAccountName builds a new client.
     */
    private GoogleApiClient m_googleApiClient = null;
    /**
     * Null until an authorize succeeds; the listing, counting and permission methods either check
     * it first or, as in autoRetrieveDriveFolderVideos, rely on the connection check having built
     * it.
     */
    private Drive m_service = null;
    /**
     * Gates every listener callback so that work still running after cleanUp reports nothing; it
     * is read and written only under m_lockObject.
     */
    private boolean m_valid = false;
    private Object m_lockObject = new Object();
    /**
     * Default read-only scope used by the public authorize and by the blocking connection check;
     * checkFullAuthorization asks for the full Drive scope instead.
     */
    private String m_authScope = "oauth2:https://www.googleapis.com/auth/drive.readonly";
    /**
     * Wall-clock milliseconds of the last successful blocking connect and authorize; 0 makes the
     * next check reconnect at once, because now minus 0 is far above 60000.
     */
    private long m_lastConnect = 0;

    /**
     * One page of child folders plus the token that fetches the next page.
     */
    public class FolderList
    {
        public ArrayList < DriveFolder > folders;
        /**
         * Taken from the Drive FileList; the paging loops in this class stop when it is null or
         * empty.
         */
        public String nextPageToken;
        public DriveFolder parentFolder;

        public FolderList ()
        {
            folders = new ArrayList< DriveFolder >();
            nextPageToken = null;
            parentFolder = null;
        }
    }

    /**
     * One page of Drive File objects for videos, passed to the listener as the Drive API returned
     * them, plus the next-page token.
     */
    public class VideoFilesList
    {
        public ArrayList < File > driveVideos;
        public String nextPageToken;

        public VideoFilesList ()
        {
            driveVideos = new ArrayList< File >();
            nextPageToken = null;
        }
    }

    /**
     * Only builds the sign-in options and client; nothing connects until a connect or check method
     * runs. The validity flag starts true so callbacks are delivered.
     */
    public GoogleDriveProvider (String accountName)
    {
        //set service valid
        m_valid = true;

        // Store the account
        m_accountName = accountName;

        // Prepare the Google sign in options
        GoogleSignInOptions.Builder builderOptions
                = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile();

        // A null or empty name leaves no account set on the sign-in options; only a non-empty name
        // is pinned.
        if (accountName != null && accountName.length() > 0) {
            builderOptions.setAccountName (accountName);
        }
        GoogleSignInOptions gso = builderOptions.build();

        // Build the request for google play services.
        GoogleApiClient.Builder builder
                = new GoogleApiClient.Builder (Configuration.getCurrentContext ()).addApi (Auth.GOOGLE_SIGN_IN_API, gso);

        // Finalize the google client
        m_googleApiClient = builder.build ();
    }

    //=========================================================================================
    // Client disconection and memeber object cleaning
    //=========================================================================================
    public void cleanUp ()
    {
        // Disconnects before invalidating, so any worker thread that finishes after this call
        // finds the flag false and drops its callbacks.
        disconnect ();
        invalidate ();
    }


    public void changeAccountName (String accountName)
    {
        // A null name is ignored entirely, leaving the current client, service and account in
        // place.
        if (accountName != null) {
            try {
                cleanUp ();
                // The flag is shared, so worker threads started before the change also deliver
                // their callbacks again once it is true.
                m_valid = true;
            }
            catch (Exception e) {
            }

            // Store the account; the next check connects and authorizes it at once
            m_accountName = accountName;
            // Resetting to 0 makes the elapsed time in checkGoogleDriveConnection exceed 60000 ms,
            // so the next automatic retrieval reconnects and reauthorizes the new account instead
            // of trusting the old service.
            m_lastConnect = 0;

            // Prepare the Google sign in options
            GoogleSignInOptions.Builder builderOptions
                    = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestId()
                    .requestProfile();

            if (accountName != null && accountName.length() > 0) {
                builderOptions.setAccountName (accountName);
            }
            GoogleSignInOptions gso = builderOptions.build();

            // Build the request for google play services.
            GoogleApiClient.Builder builder
                    = new GoogleApiClient.Builder (Configuration.getCurrentContext ()).addApi (Auth.GOOGLE_SIGN_IN_API, gso);

            // Finalize the google client
            m_googleApiClient = builder.build ();
        }
    }

    /**
     * Makes a synchronous network call, so it must run off the Android main thread. Returns null
     * when no Drive service has been built yet or the request throws IOException; otherwise it
     * returns the items of the permission list.
     */
    public List< Permission> getFilePermissions (String fileID)
    {
        List< Permission> perms = null;
        if (m_service != null) {
            try {
                Drive.Permissions.List request = m_service.permissions().list (fileID);
                PermissionList permissions = request.execute ();
                perms = permissions.getItems();
            } catch (IOException e) {
            }
        }

        return perms;
    }

    /**
     * Adds a reader permission for anyone who has the link; returns true only when the insert call
     * returns a non-null result, and false when there is no service or any exception is thrown.
     */
    public boolean insertFullPermission (String fileID)
    {
        boolean ret = false;
        if (m_service != null) {
            Permission newPermission = new Permission();
            newPermission.setId ("anyoneWithLink");
            newPermission.setType ("anyone");
            newPermission.setRole ("reader");
            newPermission.setWithLink (true);
            try {
                if (m_service.permissions().insert (fileID, newPermission).execute () != null) {
                    ret = true;
                }
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Runs the callback connect and, once it connects, requests a token for the full Drive scope,
     * which also replaces m_service with a client built on that token. Every connect-side outcome
     * other than success collapses to onError, while authorize's own onAuthorized, onResolve and
     * onError reach the caller unchanged.
     */
    public void checkFullAuthorization (final IGoogleDriveAuthorization iAuthorization)
    {
        // Check whether account is not there or been revoked
        connect (new IGoogleDriveConnection ()
        {
            @Override
            public void onConnected (String accountName)
            {
                String scope = "oauth2:https://www.googleapis.com/auth/drive";
                authorize (scope, iAuthorization);
            }

            @Override
            public void onResolve (ConnectionResult connectionResult)
            {
                if (iAuthorization != null) {
                    iAuthorization.onError ();
                }
            }

            @Override
            public void onResolve (Intent intent)
            {
                // Check whether account is not there or been revoked
                if (iAuthorization != null) {
                    iAuthorization.onError ();
                }
            }

            @Override
            public void onTimedOut ()
            {
                if (iAuthorization != null) {
                    iAuthorization.onError ();
                }
            }

            @Override
            public void onError (int errCode)
            {
                if (iAuthorization != null) {
                    iAuthorization.onError ();
                }
            }
        });
    }

    /**
     * An idle client that is neither connected nor connecting keeps its reference, and a
     * disconnect that throws also keeps it; only a successful disconnect nulls the field.
     */
    public void disconnect ()
    {
        if (m_googleApiClient != null) {
            if (m_googleApiClient.isConnected () || m_googleApiClient.isConnecting ()) {
                try {
                    m_googleApiClient.disconnect ();
                    m_googleApiClient = null;
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts a worker thread because blockingConnect waits up to 30 seconds. The result is checked
     * in a fixed order: a timeout goes to onTimedOut, success goes on to silent sign-in, a result
     * with a resolution goes to onResolve(ConnectionResult), and anything else goes to onError
     * with the library's error code. Each callback is skipped when the listener is null or the
     * provider has been invalidated.
     */
    public void connect (final IGoogleDriveConnection iGoogleDriveConnection)
    {
        Thread thr = new Thread (new Runnable() {
            @Override
            public void run () {
                if (m_googleApiClient == null) {
                    if (iGoogleDriveConnection != null && isValid ()) {
                        // -1 here means there is no client, as after disconnect nulled it.
                        iGoogleDriveConnection.onError (-1);
                    }
                    return;
                }
                // The timeout is checked before isSuccess, so a timed-out attempt never reaches
                // sign-in.
                ConnectionResult conRes = m_googleApiClient.blockingConnect (30000, TimeUnit.MILLISECONDS);
                if (conRes.getErrorCode () == ConnectionResult.TIMEOUT) {
                    // timed out
                    if (iGoogleDriveConnection != null && isValid ()) {
                        iGoogleDriveConnection.onTimedOut ();
                    }
                }
                else
                if (conRes.isSuccess ()) {
                    getGoogleAccount (new IGoogleDriveSignin () {
                        @Override
                        public void onSignedIn (String accountName)
                        {
                            // Stores the signed-in account before notifying, so an authorize
                            // started from onConnected requests its token for that account.
                            m_accountName = accountName;
                            if (iGoogleDriveConnection != null && isValid ()) {
                                iGoogleDriveConnection.onConnected (m_accountName);
                            }
                        }

                        @Override
                        public void onSignInRequired (Intent intent)
                        {
                            if (iGoogleDriveConnection != null && isValid ()) {
                                iGoogleDriveConnection.onResolve (intent);
                            }
                        }

                        @Override
                        public void onError ()
                        {
                            if (iGoogleDriveConnection != null && isValid ()) {
                                // -2 marks a sign-in failure after a successful connect, as
                                // distinct from the library's connection error codes.
                                iGoogleDriveConnection.onError (-2);
                            }
                        }
                    });
                }
                else if (conRes.hasResolution ()) {
                    if (iGoogleDriveConnection != null && isValid ()) {
                        iGoogleDriveConnection.onResolve (conRes);
                    }
                }
                else {
                    if (iGoogleDriveConnection != null && isValid ()) {
                        iGoogleDriveConnection.onError (conRes.getErrorCode ());
                    }
                }
            }
        });
        thr.start ();
    }

    //=========================================================================================
    // GoogleDrive auth
    //=========================================================================================
    public void authorize (final IGoogleDriveAuthorization iAuthorize)
    {
        // Uses the read-only default scope; see the private overload for the thread and the
        // outcomes.
        authorize (m_authScope, iAuthorize);
    }

    //=========================================================================================
    // GoogleDrive auth scope
    //=========================================================================================
    private void authorize (final String authScope, final IGoogleDriveAuthorization iAuthorize)
    {
        // Runs on its own thread because getToken blocks on the network. A
        // UserRecoverableAuthException becomes onResolve with the exception's intent, for the
        // caller to start so the user can grant consent; every other exception becomes onError. On
        // success m_accessToken and m_service are replaced before onAuthorized.
        Thread thr = new Thread (new Runnable() {
            @Override
            public void run () {
                try {
                    // Google account as known to the AccountManager
                    Account account = new Account (m_accountName, "com.google");
                    m_accessToken = GoogleAuthUtil.getToken (Configuration.getCurrentContext ().getApplicationContext (),
                            account, authScope);

                    // Prepare drive service from account
                    HttpTransport httpTransport = new NetHttpTransport ();
                    JsonFactory jsonFactory = new JacksonFactory ();

                    TokenResponse resp = new TokenResponse ();
                    resp.setAccessToken (m_accessToken);

                    // The credential carries only the access token, so it cannot refresh itself; a
                    // fresh token comes only from another authorize, which
                    // checkGoogleDriveConnection runs at most once a minute.
                    GoogleCredential credential = new GoogleCredential ().setFromTokenResponse (resp);
                    // The root URL comes from the system property "mediacase.drive.rooturl" when
                    // it is set, otherwise the Drive library's default root.
                    m_service = new Drive.Builder (httpTransport, jsonFactory, credential).setRootUrl (System.getProperty ("mediacase.drive.rooturl", Drive.DEFAULT_ROOT_URL)).build ();
                    if (m_service != null) {
                        if (iAuthorize != null && isValid ()) {
                            iAuthorize.onAuthorized ();
                        }
                    }
                    else {
                        if (iAuthorize != null && isValid ()) {
                            iAuthorize.onError ();
                        }
                    }
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                } catch (UserRecoverableAuthException recoverableException) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onResolve (recoverableException.getIntent ());
                    }
                } catch (GoogleAuthException authEx) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                } catch (Exception e) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                }
            }
        });
        thr.start ();
    }

    /**
     * Same flow as authorize, except that getToken receives the account name string instead of an
     * Account object.
     */
    private void authorizeOLD (final String authScope, final IGoogleDriveAuthorization iAuthorize)
    {
        Thread thr = new Thread (new Runnable() {
            @Override
            public void run () {
                try {
                    m_accessToken = GoogleAuthUtil.getToken (Configuration.getCurrentContext ().getApplicationContext (),
                            m_accountName, authScope);

                    // Prepare drive service from account
                    HttpTransport httpTransport = new NetHttpTransport ();
                    JsonFactory jsonFactory = new JacksonFactory ();

                    TokenResponse resp = new TokenResponse ();
                    resp.setAccessToken (m_accessToken);

                    GoogleCredential credential = new GoogleCredential ().setFromTokenResponse (resp);
                    m_service = new Drive.Builder (httpTransport, jsonFactory, credential).setRootUrl (System.getProperty ("mediacase.drive.rooturl", Drive.DEFAULT_ROOT_URL)).build ();
                    if (m_service != null) {
                        if (iAuthorize != null && isValid ()) {
                            iAuthorize.onAuthorized ();
                        }
                    }
                    else {
                        if (iAuthorize != null && isValid ()) {
                            iAuthorize.onError ();
                        }
                    }
                } catch (GooglePlayServicesAvailabilityException playEx) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                } catch (UserRecoverableAuthException recoverableException) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onResolve (recoverableException.getIntent ());
                    }
                } catch (GoogleAuthException authEx) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                } catch (Exception e) {
                    if (iAuthorize != null && isValid ()) {
                        iAuthorize.onError ();
                    }
                }
            }
        });
        thr.start ();
    }

    //=========================================================================================
    // Revoke granted GoogleDrive access
    //=========================================================================================
    public void revoke (final IGoogleDriveRevoke iGoogleDriveRevoke)
    {
        // Runs on its own thread. The revoke connection check calls onOK on every path, so the
        // revoke always proceeds, but when m_accountName is null no check runs and the revoke
        // listener hears nothing. onOK runs on the thread of the nested connect or authorize, not
        // on this one.
        Thread thr = new Thread (new Runnable() {
            @Override
            public void run () {
                try {
                    checkGoogleDriveConnectionForRevoke (new IGoogleDriveStatus () {
                        @Override
                        public void onOK ()
                        {
                            try {
                                // Clearing the cached token means the next getToken cannot return
                                // it again. If the client is not connected, success is reported
                                // here and the revoke-access branch below is skipped.
                                if (m_accessToken != null) {
                                    GoogleAuthUtil.clearToken (Configuration.getCurrentContext ().getApplicationContext (), m_accessToken);
                                    if (!m_googleApiClient.isConnected ()) {
                                        if (iGoogleDriveRevoke != null && isValid ()) {
                                            iGoogleDriveRevoke.onSuccess ();
                                        }
                                    }
                                }
                                // With a connected client, revokeAccess waits up to 60 * 1000 =
                                // 60000 ms. Success signs out and reports onSuccess, a TIMEOUT
                                // status reports onTimedOut, and any other status passes its code
                                // to onError.
                                if (m_googleApiClient.isConnected ()) {
                                    PendingResult<Status> res = Auth.GoogleSignInApi.revokeAccess (m_googleApiClient);
                                    Status result = res.await (60 * 1000, TimeUnit.MILLISECONDS);
                                    if (iGoogleDriveRevoke != null && isValid ()) {
                                        if (result.isSuccess ()) {
                                            Auth.GoogleSignInApi.signOut (m_googleApiClient);
                                            iGoogleDriveRevoke.onSuccess ();
                                        }
                                        else if (result.getStatusCode () == CommonStatusCodes.TIMEOUT) {
                                            iGoogleDriveRevoke.onTimedOut ();
                                        }
                                        else {
                                            iGoogleDriveRevoke.onError (result.getStatusCode ());
                                        }
                                    }
                                }
                                else if (m_accessToken == null) {
                                    Auth.GoogleSignInApi.signOut (m_googleApiClient);
                                    if (iGoogleDriveRevoke != null && isValid ()) {
                                        iGoogleDriveRevoke.onSuccess ();
                                    }
                                }
                            } catch (Exception e) {
                                if (iGoogleDriveRevoke != null && isValid ()) {
                                    iGoogleDriveRevoke.onError (-1);
                                }
                                // Returning here skips the disconnect below after a failure.
                                return;
                            }

                            try {
                                // Disconnects but keeps the client reference, unlike the public
                                // disconnect, so a later connect can reuse it.
                                m_googleApiClient.disconnect ();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onError (int errorCode)
                        {
                            if (iGoogleDriveRevoke != null && isValid ()) {
                                iGoogleDriveRevoke.onError (errorCode);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    if (iGoogleDriveRevoke != null && isValid ()) {
                        iGoogleDriveRevoke.onError (-1);
                    }
                }
            }
        });
        thr.start ();
    }

    /**
     * Synchronous: it pages through every non-trashed video in the folder and counts them, so it
     * must run off the main thread. It returns -1 when there is no service or any page fails,
     * because the total is only assigned after the loop ends. Each result is wrapped in a
     * DriveFolder only so the list size can serve as the count.
     */
    public int getFolderVideosCount (DriveFolder folder)
    {
        int totalVideos = -1;

        if (m_service != null) {
            try {
                // Run a query to get videos of current folder
                Drive.Files itemsList = m_service.files ();

                Drive.Files.List req;
                try {
                    // Get videos from specified folder
                    req = itemsList.list().setQ("'" + folder.getFolderID () + "' in parents and mimeType contains 'video' and trashed=false");
                } catch (IOException e) {
                    return totalVideos;
                }
                try {
                    // Prepare results for the folder items, from every page
                    FolderList folderList = new FolderList ();
                    do {
                        // Process current items in the folder
                        FileList files = req.execute ();

                        folderList.nextPageToken = files.getNextPageToken ();

                        // Prepare video files
                        for (File f : files.getItems ()) {
                            DriveFolder watchedFolderDrive = new DriveFolder (m_accountName, f.getTitle (), f.getId (), f.getId ());
                            folderList.folders.add (watchedFolderDrive);
                        }
                        // Copying the next token into the request drives the loop; a null or empty
                        // token ends it. For example, pages of 100, 100 and 20 items give a count
                        // of 220.
                        req.setPageToken (files.getNextPageToken ());
                    } while (req.getPageToken () != null && req.getPageToken ().length () > 0);

                    // Return total
                    totalVideos = folderList.folders.size ();
                } catch (IOException e) {
                }
            }
            catch (Exception e) {
            }
        }

        return totalVideos;
    }

    //=========================================================================================
    // Get list of folders within specified parent folder
    //=========================================================================================
    public void listFolders (DriveFolder folder, int maxResults, String pageToken, final IGoogleDriveFolderListing listener)
    {
        // Fetches a single page of child folders, at most maxResults, on the caller's thread; to
        // get the next page the caller passes the returned nextPageToken back in. This overload
        // never calls onFinish, and every failure reports onError(folder, -1).
        if (m_service == null) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
            return;
        }

        try {
            // Run a query to get folders of current folder
            Drive.Files itemsList = m_service.files ();

            // Get sub folders from specified folder
            Drive.Files.List req = itemsList.list().setQ("'" + folder.getFolderID () + "' in parents and mimeType contains 'vnd.google-apps.folder' and trashed=false");
            // A null pageToken leaves the request on the first page.
            req.setMaxResults (maxResults);
            if (pageToken != null) {
                req.setPageToken (pageToken);
            }
            try {
                // Process current items in the folder
                FileList files = req.execute ();

                // Prepare results for the folder items
                FolderList folderList = new FolderList ();
                folderList.nextPageToken = files.getNextPageToken ();

                // Prepare folder items
                for (File f : files.getItems ()) {
                    DriveFolder driveFolder = new DriveFolder (m_accountName, f.getTitle (), f.getId (), f.getId ());
                    // Each child records its parent folder's ID as its root folder ID.
                    driveFolder.setRootFolderID (folder.getFolderID ());
                    folderList.folders.add (driveFolder);
                }

                // Signal we have folder list
                if (listener != null && isValid ()) {
                    listener.onFoldersRetrieved (folderList);
                }

            } catch (IOException e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -1);
                }
            }
            catch (Exception e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -1);
                }
            }
        }
        catch (IOException e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
        catch (Exception e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
    }

    public void listFolderVideos (DriveFolder folder, final int maxResults, final String pageToken, final IGoogleDriveVideoFilesListing listener)
    {
        // A missing service, a missing account or a folder without a username all fail the same
        // way, with -1.
        if (m_service == null || m_accountName == null || folder.getUsername () == null) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
            return;
        }

        // compareTo is case-sensitive, so a folder saved under a differently cased account name is
        // refused.
        if (folder.getUsername ().compareTo (m_accountName) != 0) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
            return;
        }

        // Returns one page of videos, at most maxResults, synchronously on the caller's thread;
        // the caller pages on with the returned token.
        try {
            // Run a query to get videos of current folder
            Drive.Files itemsList = m_service.files ();

            // Get videos from specified folder
            Drive.Files.List req = itemsList.list().setQ("'" + folder.getFolderID () + "' in parents and mimeType contains 'video' and trashed=false");
            req.setMaxResults (maxResults);
            if (pageToken != null) {
                req.setPageToken (pageToken);
            }
            try {
                // Process current items in the folder
                FileList files = req.execute ();

                // Prepare results for the folder items
                VideoFilesList filesList = new VideoFilesList ();

                // Collect the video files
                for (File f : files.getItems ()) {
                    filesList.driveVideos.add (f);
                }

                // Store page token
                filesList.nextPageToken = files.getNextPageToken ();

                // Signal we have videos
                if (listener != null && isValid ()) {
                    // Passes the current account name so the listener can tell whose videos these
                    // are.
                    listener.onVideosRetrieved (m_accountName, filesList, folder);
                }

            } catch (IOException e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -1);
                }
            }
            catch (Exception e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -1);
                }
            }
        }
        catch (IOException e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
        catch (Exception e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
    }

    /**
     * Walks every page of child folders, delivering each page in its own onFoldersRetrieved call,
     * and then calls onFinish. A failed page reports onError and ends the walk, and onFinish still
     * follows it.
     */
    public void listFolders (DriveFolder folder, final IGoogleDriveFolderListing listener)
    {
        if (m_service == null) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
            return;
        }

        try {
            // Run a query to get folders of current folder
            Drive.Files itemsList = m_service.files ();

            // Get sub folders from specified folder
            Drive.Files.List req = itemsList.list().setQ("'" + folder.getFolderID () + "' in parents and mimeType contains 'vnd.google-apps.folder' and trashed=false");
            do {
                try {
                    // Process current items in the folder
                    FileList files = req.execute ();

                    // Prepare results for the folder items
                    FolderList folderList = new FolderList ();
                    folderList.nextPageToken = files.getNextPageToken ();

                    // Prepare folder items
                    for (File f : files.getItems ()) {
                        DriveFolder driveFolder = new DriveFolder (m_accountName, f.getTitle (), f.getId (), f.getId ());
                        driveFolder.setRootFolderID (folder.getFolderID ());
                        folderList.folders.add (driveFolder);
                    }

                    // Iterate pages
                    req.setPageToken (files.getNextPageToken ());

                    // Signal we have sub folders
                    if (listener != null && isValid ()) {
                        listener.onFoldersRetrieved (folderList);
                    }

                } catch (IOException e) {
                    // Clearing the token makes the loop condition false, so one failed page stops
                    // the walk instead of repeating the same request forever.
                    req.setPageToken (null);
                    if (listener != null && isValid ()) {
                        listener.onError (folder, -1);
                    }
                }
                catch (Exception e) {
                    req.setPageToken (null);
                    if (listener != null && isValid ()) {
                        listener.onError (folder, -1);
                    }
                }
            } while (req.getPageToken () != null && req.getPageToken ().length () > 0);

            // Reached after the last page and also after a page error, so onFinish is not proof
            // that every folder was listed.
            if (listener != null && isValid ()) {
                listener.onFinish (folder);
            }

        }
        catch (IOException e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
        catch (Exception e) {
            if (listener != null && isValid ()) {
                listener.onError (folder, -1);
            }
        }
    }

    //=====================================================================================================================================
    // Automatic folder retrieving task
    //=====================================================================================================================================
    public void autoRetrieveDriveFolderVideos (final DriveFolder folder, final IGoogleDriveFolderMoviesListing listener)
    {
        // Blocking: the connection check and every page request run on the caller's thread. A
        // missing account, a folder without a username or a folder owned by another account
        // returns at once with no callback at all.
        if (m_accountName == null || folder.getUsername () == null) {
            return;
        }

        if (folder.getUsername ().compareTo (m_accountName) != 0) {
            return;
        }

        // Returns 0 without any network check when the last success was under a minute ago; -100
        // means the connection or token needs user action, and any other value is passed on to
        // onError.
        int ret = checkGoogleDriveConnection ();
        if (ret == 0) {
            try {
                // Run a query to get videos of current folder
                Drive.Files itemsList = m_service.files ();

                // Get videos from specified folder
                Drive.Files.List req = itemsList.list().setQ("'" + folder.getFolderID () + "' in parents and mimeType contains 'video' and trashed=false");
                // Error codes on this path: -7 for an IOException on a page, -2 for any other page
                // failure, -3 and -4 for failures outside the page loop, and a non-zero check
                // result is reported as is.
                do {
                    try {
                        // Process current items in the folder
                        FileList files = req.execute ();

                        // Prepare results for the folder items
                        ArrayList< File> driveMovies = new ArrayList< File> ();

                        // Collect the video files
                        for (File f : files.getItems ()) {
                            driveMovies.add (f);
                        }

                        // Iterate page for next result files
                        req.setPageToken (files.getNextPageToken ());

                        // Adds to whatever count the folder already holds; nothing here resets it,
                        // so a second run over the same folder keeps increasing the total.
                        folder.setCountRetrieved (folder.getCountRetrieved () + driveMovies.size ());
                        // Signal we have videos
                        if (listener != null && isValid () && driveMovies.size () > 0) {
                            listener.onVideosRetrieved (m_accountName, driveMovies, folder);
                        }

                    } catch (IOException e) {
                        req.setPageToken (null);
                        if (listener != null && isValid ()) {
                            listener.onError (folder, -7);
                        }
                    }
                    catch (Exception e) {
                        req.setPageToken (null);
                        if (listener != null && isValid ()) {
                            listener.onError (folder, -2);
                        }
                    }
                } while (req.getPageToken () != null && req.getPageToken ().length () > 0);

                // Stop processing signal the app
                if (listener != null && isValid ()) {
                    // Sent after the loop even when a page failed, matching the all-pages folder
                    // listing.
                    listener.onFinish (folder);
                }

            }
            catch (IOException e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -3);
                }
            }
            catch (Exception e) {
                if (listener != null && isValid ()) {
                    listener.onError (folder, -4);
                }
            }
        }
        else
        if (ret == -100) {
            // Account disconnected
            if (listener != null && isValid ()) {
                listener.onAccountDisconnected ();
            }
        }
        else {
            if (listener != null && isValid ()) {
                listener.onError (folder, ret);
            }
        }
    }

    //=========================================================================================
    // Check connection / authorization state
    //=========================================================================================
    private int checkGoogleDriveConnection ()
    {
        // Give a minute shot
        Date currentDate = new Date ();
        // Throttles reconnection: within 60 seconds of the last success it returns 0 at once. For
        // example, 45000 ms elapsed returns 0, while 61000 ms elapsed connects and authorizes
        // again. A failed attempt leaves m_lastConnect unchanged, so the next call tries again,
        // and with no account it returns -1.
        long elapsed = currentDate.getTime () - m_lastConnect;
        if (60 * 1000 < elapsed) {
            if (m_accountName != null) {
                int ret = connect ();
                if (ret == 0) {
                    // Uses the default read-only scope, so this replaces any full-scope service
                    // that checkFullAuthorization may have built.
                    ret = authorize (m_authScope);
                    if (ret == 0) {
                        m_lastConnect = (new Date ()).getTime ();
                    }
                }
                return ret;
            }
            return -1;
        }

        return 0;
    }

    //=========================================================================================
    // Make blocking connection
    //=========================================================================================
    private int connect ()
    {
        // Blocking form of connect for callers that are already off the main thread;
        // blockingConnect must not run on the UI thread. Unlike the callback form, it does not
        // sign in silently or update m_accountName. It returns 0 on success, the TIMEOUT code on
        // timeout, -100 when the result has a resolution, and otherwise the library's error code.
        if (m_googleApiClient == null) {
            return -1;
        }
        ConnectionResult conRes = m_googleApiClient.blockingConnect (30000, TimeUnit.MILLISECONDS);
        if (conRes.getErrorCode () == ConnectionResult.TIMEOUT) {
            // timed out
            return conRes.getErrorCode ();
        }
        else
        if (conRes.isSuccess ()) {
            return 0;
        }
        else if (conRes.hasResolution ()) {
            return -100;
        }
        else {
            return conRes.getErrorCode ();
        }
    }

    /**
     * Blocking counterpart of the callback authorize, with the same token and service build: 0 on
     * success, -100 when the user must grant consent, and -1 for any other failure.
     */
    private int authorize (final String authScope)
    {
        try {
            // Google account as known to the AccountManager
            Account account = new Account (m_accountName, "com.google");
            m_accessToken = GoogleAuthUtil.getToken (Configuration.getCurrentContext ().getApplicationContext (),
                    account, authScope);

            // Prepare drive service from account
            HttpTransport httpTransport = new NetHttpTransport ();
            JsonFactory jsonFactory = new JacksonFactory ();

            TokenResponse resp = new TokenResponse ();
            resp.setAccessToken (m_accessToken);

            GoogleCredential credential = new GoogleCredential ().setFromTokenResponse (resp);
            m_service = new Drive.Builder (httpTransport, jsonFactory, credential).setRootUrl (System.getProperty ("mediacase.drive.rooturl", Drive.DEFAULT_ROOT_URL)).build ();
            if (m_service != null) {
                return 0;
            }
            else {
                return -1;
            }

        } catch (GooglePlayServicesAvailabilityException playEx) {
            return -1;
        } catch (UserRecoverableAuthException recoverableException) {
            return -100;
        } catch (GoogleAuthException authEx) {
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same as the blocking authorize, except that getToken receives the account name string
     * instead of an Account object.
     */
    private int authorizeOLD (final String authScope)
    {
        try {
            m_accessToken = GoogleAuthUtil.getToken (Configuration.getCurrentContext ().getApplicationContext (),
                    m_accountName, authScope);

            // Prepare drive service from account
            HttpTransport httpTransport = new NetHttpTransport ();
            JsonFactory jsonFactory = new JacksonFactory ();

            TokenResponse resp = new TokenResponse ();
            resp.setAccessToken (m_accessToken);

            GoogleCredential credential = new GoogleCredential ().setFromTokenResponse (resp);
            m_service = new Drive.Builder (httpTransport, jsonFactory, credential).setRootUrl (System.getProperty ("mediacase.drive.rooturl", Drive.DEFAULT_ROOT_URL)).build ();
            if (m_service != null) {
                return 0;
            }
            else {
                return -1;
            }

        } catch (GooglePlayServicesAvailabilityException playEx) {
            return -1;
        } catch (UserRecoverableAuthException recoverableException) {
            return -100;
        } catch (GoogleAuthException authEx) {
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    //=========================================================================================
    // Check connection / authorization state for revoking
    //=========================================================================================
    private void checkGoogleDriveConnectionForRevoke (final IGoogleDriveStatus listener)
    {
        // Maps every connect and authorize outcome to onOK, because revoke only needs the attempt:
        // a successful connect and authorize leave a connected client and a current m_accessToken
        // for revoke to clear, and any failure still lets revoke take its fallback branches.
        if (m_accountName != null) {
            connect (new IGoogleDriveConnection () {
                @Override
                public void onConnected (String accountName)
                {
                    authorize (new IGoogleDriveAuthorization () {
                        @Override
                        public void onAuthorized ()
                        {
                            if (listener != null) {
                                listener.onOK ();
                            }
                        }

                        @Override
                        public void onResolve (Intent recoveryIntent)
                        {
                            if (listener != null) {
                                listener.onOK ();
                            }
                        }

                        @Override
                        public void onError ()
                        {
                            if (listener != null) {
                                listener.onOK ();
                            }
                        }
                    });
                }

                @Override
                public void onResolve (ConnectionResult connectionResult)
                {
                    if (listener != null) {
                        listener.onOK ();
                    }
                }

                @Override
                public void onResolve (Intent intent)
                {
                    if (listener != null) {
                        listener.onOK ();
                    }
                }

                @Override
                public void onTimedOut ()
                {
                    if (listener != null) {
                        listener.onOK ();
                    }
                }

                @Override
                public void onError (int errCode)
                {
                    if (listener != null) {
                        listener.onOK ();
                    }
                }
            });
        }
    }

    //=========================================================================================
    // Check connection / authorization state
    //=========================================================================================
    private void checkGoogleDriveConnection (final IGoogleDriveStatus listener)
    {
        // Unlike the revoke check, this separates the outcomes: authorized gives onOK, a consent
        // or resolution need gives -1, an authorize error or a timeout gives 1, and a connect
        // error passes its own code.
        if (m_accountName != null) {
            connect (new IGoogleDriveConnection () {
                @Override
                public void onConnected (String accountName)
                {
                    authorize (new IGoogleDriveAuthorization () {
                        @Override
                        public void onAuthorized ()
                        {
                            if (listener != null) {
                                listener.onOK ();
                            }
                        }

                        @Override
                        public void onResolve (Intent recoveryIntent)
                        {
                            if (listener != null) {
                                listener.onError (-1);
                            }
                        }

                        @Override
                        public void onError ()
                        {
                            if (listener != null) {
                                listener.onError (1);
                            }
                        }
                    });
                }

                @Override
                public void onResolve (ConnectionResult connectionResult)
                {
                    if (listener != null) {
                        listener.onError (-1);
                    }
                }

                @Override
                public void onResolve (Intent intent)
                {
                    if (listener != null) {
                        listener.onError (-1);
                    }
                }

                @Override
                public void onTimedOut ()
                {
                    if (listener != null) {
                        listener.onError (1);
                    }
                }

                @Override
                public void onError (int errCode)
                {
                    if (listener != null) {
                        listener.onError (errCode);
                    }
                }
            });
        }
    }

    //=========================================================================================
    // Get current google account
    //=========================================================================================
    private void getGoogleAccount (final IGoogleDriveSignin listener)
    {
        // Runs a silent sign-in. The result is handled the same way whether it is available
        // immediately or arrives through the callback: SIGN_IN_REQUIRED produces an interactive
        // sign-in intent, success with an account produces its name, and anything else is an
        // error. An exception is swallowed, so in that case the listener hears nothing.
        try {
            // Initiate silent login for getting google account
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn (m_googleApiClient);
            if (pendingResult.isDone ()) {
                // There's immediate result available.
                GoogleSignInResult result = pendingResult.get ();
                if (result == null) {
                    if (listener != null) {
                        listener.onError ();
                    }
                }
                else {
                    String accountName = null;
                    // SIGN_IN_REQUIRED is tested before isSuccess so that the caller gets an
                    // intent it can start, rather than a bare error.
                    if (result.getStatus ().getStatusCode () == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                        if (listener != null) {
                            Intent intent = Auth.GoogleSignInApi.getSignInIntent (m_googleApiClient);
                            listener.onSignInRequired (intent);
                        }
                    }
                    else if (result.getStatus ().isSuccess ()) {
                        // Notify of successful sign in here
                        GoogleSignInAccount acct = result.getSignInAccount ();
                        // A successful status can still lack an account object, and that is
                        // treated as an error rather than a null name.
                        if (acct == null || acct.getAccount () == null) {
                            if (listener != null) {
                                listener.onError ();
                            }
                        }
                        else {
                            accountName = result.getSignInAccount ().getAccount ().name;
                            if (listener != null) {
                                listener.onSignedIn (accountName);
                            }
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.onError ();
                        }
                    }
                }
            }
            else {
                // There's no immediate result ready, wait for the async callback.
                pendingResult.setResultCallback (new ResultCallback< GoogleSignInResult> () {
                    // Same outcome rules as the immediate branch, applied when the silent sign-in
                    // result is delivered later.
                    @Override
                    public void onResult (@NonNull GoogleSignInResult result)
                    {
                        if (result == null) {
                            if (listener != null) {
                                listener.onError ();
                            }
                        }
                        else {
                            String accountName = null;
                            if (result.getStatus ().getStatusCode () == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                                if (listener != null) {
                                    Intent intent = Auth.GoogleSignInApi.getSignInIntent (m_googleApiClient);
                                    listener.onSignInRequired (intent);
                                }
                            }
                            else if (result.getStatus ().isSuccess ()) {
                                // Notify of successful sign in here
                                GoogleSignInAccount acct = result.getSignInAccount ();
                                if (acct == null || acct.getAccount () == null) {
                                    if (listener != null) {
                                        listener.onError ();
                                    }
                                }
                                else {
                                    accountName = result.getSignInAccount ().getAccount ().name;
                                    if (listener != null) {
                                        listener.onSignedIn (accountName);
                                    }
                                }
                            }
                            else {
                                if (listener != null) {
                                    listener.onError ();
                                }
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns a name only when silent sign-in completes immediately and successfully; it never
     * waits for a pending result and returns null in every other case, including exceptions.
     */
    public String getGoogleAccount ()
    {
        String accountName = null;
        try {
            // Initiate silent login for getting google account
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn (m_googleApiClient);
            if (pendingResult.isDone ()) {
                // There's immediate result available.
                GoogleSignInResult result = pendingResult.get ();
                if (result != null) {
                    if (result.getStatus ().isSuccess ()) {
                        // Notify of successful sign in here
                        GoogleSignInAccount acct = result.getSignInAccount ();
                        if (acct != null && acct.getAccount () != null) {
                            accountName = result.getSignInAccount ().getAccount ().name;
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

        return accountName;
    }

    //=========================================================================================
    // Memory management
    //=========================================================================================
    private boolean isValid ()
    {
        // The lock makes a flag cleared by cleanUp on one thread visible to the worker threads
        // that test it before each callback.
        synchronized (m_lockObject) {
            return m_valid;
        }
    }

    private void invalidate ()
    {
        // Once invalidated, callbacks stay silenced until changeAccountName sets the flag again.
        synchronized (m_lockObject) {
            m_valid = false;
        }
    }

    //======================================================================================================
    // Interface for connection status
    //======================================================================================================
    private interface IGoogleDriveStatus
    {
        /**
         * The revoke check calls this on every outcome; the connection check calls it only after
         * authorization succeeds.
         */
        void onOK ();
        /**
         * Receives -1 when the user must act, 1 for a timeout or an authorize failure, or a
         * connection error code.
         */
        void onError (int err);
    }

    //======================================================================================================
    // Interface for google drive authorization
    //======================================================================================================
    public interface IGoogleDriveAuthorization
    {
        void onAuthorized ();
        /**
         * The intent comes from UserRecoverableAuthException; the caller starts it so the user can
         * grant the requested scope.
         */
        void onResolve (Intent recoveryIntent);
        void onError ();
    }

    //======================================================================================================
    // Interface for google drive connection
    //======================================================================================================
    public interface IGoogleDriveConnection
    {
        void onConnected (String accountName);
        /**
         * The result carries the library's resolution for a failed connect.
         */
        void onResolve (ConnectionResult connectionResult);
        /**
         * Carries the interactive sign-in intent produced when silent sign-in reports
         * SIGN_IN_REQUIRED.
         */
        void onResolve (Intent intent);
        void onTimedOut ();
        /**
         * -1 means there was no client, -2 means sign-in failed after connecting, and any other
         * value is the library's connection error code.
         */
        void onError (int errCode);
    }

    //======================================================================================================
    // Interface for google sign in
    //======================================================================================================
    public interface IGoogleDriveSignin
    {
        void onSignedIn (String accountName);
        /**
         * The intent comes from getSignInIntent on the same client.
         */
        void onSignInRequired (Intent intent);
        void onError ();
    }

    //======================================================================================================
    // Interface for revoking
    //======================================================================================================
    public interface IGoogleDriveRevoke
    {
        void onSuccess ();
        void onTimedOut ();
        /**
         * Receives the revoke status code, or -1 when an exception was thrown.
         */
        void onError (int errCode);
    }

    //======================================================================================================
    // Interface for drive content listing
    //======================================================================================================
    public interface  IGoogleDriveContentListing
    {
        void onVideosRetrieved (String username, VideoFilesList videos, DriveFolder folder);
        void onFoldersRetrieved (FolderList folders);
        void onError (DriveFolder folder, int errCode);
        void onFinished ();
    }

    //======================================================================================================
    // Interface for drive videos listing
    //======================================================================================================
    public interface IGoogleDriveVideoFilesListing
    {
        void onVideosRetrieved (String username, VideoFilesList videos, DriveFolder folder);
        void onError (DriveFolder folder, int errCode);
    }

    //======================================================================================================
    // Interface for drive folder listing
    //======================================================================================================
    public interface IGoogleDriveFolderListing
    {
        /**
         * The all-pages listing calls this once per page, so a listener sees partial lists before
         * onFinish.
         */
        void onFoldersRetrieved (FolderList folderList);
        void onError (DriveFolder folder, int errCode);
        /**
         * Called only by the all-pages folder listing, after the last page or after a page error.
         */
        void onFinish (DriveFolder folder);
    }

    //======================================================================================================
    // Interface for drive videos listing
    //======================================================================================================
    public interface IGoogleDriveFolderMoviesListing
    {
        /**
         * Sent when the blocking connection check returns -100, meaning the connection or token
         * needs user action.
         */
        void onAccountDisconnected ();
        /**
         * Receives one non-empty page of videos, which may be followed by more pages before
         * onFinish.
         */
        void onVideosRetrieved (String username, ArrayList< File> videos, DriveFolder folder);
        /**
         * Codes are those of autoRetrieveDriveFolderVideos: -7, -2, -3, -4, or the non-zero result
         * of the connection check.
         */
        void onError (DriveFolder folder, int errCode);
        void onFinish (DriveFolder folder);
    }
}
