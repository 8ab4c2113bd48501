package com.zenretor.mediacase;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ActivityFoldersDrive extends ActionBarActivityBase
{
    // Request code to use when launching the resolution activity
    public static final int ACTIVITYRESOLVECONNECTIONREQUESTCODE = 402;
	/**
	 * Request codes 402 to 405 are kept distinct because onActivityResult dispatches on them.
	 */
	private static final int ACTIVITYBROWSERDRIVEREQUESTCODE = 403;
	public static final int ACTIVITYPICKACCOUNTREQUESTCODE = 404;
	public static final int ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE = 405;
    
	/**
	 * This code must match the case in onRequestPermissionsResult, or a granted permission never
	 * resumes the connection.
	 */
	private final int REQUESTGETACCOUNTSPERMISSION = 105;
	
	// Toolbar
	private Toolbar toolbar = null;

    private ListView lstContainers = null;	
    
    // Loading progress bar
    private View pbLoading = null;
    
    private ProgressDialog pDialogDriveConnect = null;
    
    // "Your list is empty" view
    private View rlNoDriveFolders = null;
    
    protected void onRestoreState(Bundle savedInstanceState) {
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
	    switch (requestCode)
	    {
	    	case REQUESTGETACCOUNTSPERMISSION:
	    	{
	            // grantResults can be empty when the permission request is interrupted, so the
	            // length is checked before indexing.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	    	    {
	            	// A grant retries the whole connection with the stored account.
	            	connectToGoogleDrive(Configuration.googleDriveAccount);
	            }
	            else
	            {
	            	// A denial is only logged. Nothing retries until the user taps add again.
	            	logEventGoogleDriveAccountPermissionNotGranted();
	            }
	    	}
	    }
    }    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The browser request is handled whatever its result. The other request codes act only on
		// RESULT_OK.
		if (requestCode == ACTIVITYBROWSERDRIVEREQUESTCODE)
		{
			if (resultCode == RESULT_OK)
			{
	        	// Get Drive folders selected in the ActivityFolderBrowserDrive activity
	        	ArrayList<DriveFolder> driveFolders = data.getParcelableArrayListExtra("drivefolders");
	        	addDriveFolders(driveFolders);
			}
			else
			{
				// A cancelled browse reloads the stored list. loadFolders sets the empty view both
				// ways, so it ends up matching storage.
				loadFolders();
			}
		}
		else if (resultCode == RESULT_OK)
		{
			// Both resolution and authorization success restart the connection from the permission
			// check.
			if (requestCode == ACTIVITYRESOLVECONNECTIONREQUESTCODE)
			{
				// Connect to Google Drive after resolution acceptance/success
				connectToGoogleDrive(Configuration.googleDriveAccount);
			}
			else if (requestCode == ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE)
			{
				// Connect to Google Drive after authorization acceptance/success
				connectToGoogleDrive(Configuration.googleDriveAccount);
			}			
		}
	}	
	
	@Override
	protected void onCreate()
	{	
	    // Loading progress bar
	    pbLoading = findViewById(R.id.pbLoadingFolders);

    	// Inject toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) 
		{
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.generic_mydrivefolders);
		}		    	
		
		lstContainers = (ListView) findViewById(R.id.lstItems);		
		
		// "Your list is empty" view
		rlNoDriveFolders = findViewById(R.id.rlNoDriveFolders);		
		
        View ivAddDriveFolders = findViewById(R.id.ivAddDriveFolders);
        ivAddDriveFolders.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				connectToGoogleDrive(Configuration.googleDriveAccount);
			}
		});

		// Load previously registered folders 
		loadFolders();
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		// Inflate the menu, this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.managefolders, menu);
		return super.onCreateOptionsMenu(menu);
	 }
	    
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
	 	// Handle action bar item clicks here.
	 	int id = item.getItemId();
			
 		if (id == R.id.action_add)
 		{
 			connectToGoogleDrive(Configuration.googleDriveAccount);
 		}
 		else if (id == android.R.id.home)
 		{
 			finish();
 			return true;
 		}
			
 		return super.onOptionsItemSelected(item);
	 }    	
	 
	@Override
	protected void onSaveState(Bundle outState) 
	{
	}	
	
	@Override
	protected int getContentView()
	{
		return R.layout.activity_foldersdrive;
	}	
	
	/**
	 * Load Drive folders the user has previously registered
	 */
	private void loadFolders()
	{
    	// Display Loading bar
        pbLoading.setVisibility(View.VISIBLE);

		// Retrieve list of folders in different thread/operation to avoid performance bottleneck
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Retrieve list of folders
				final ArrayList<DriveFolder> list = new ArrayList<DriveFolder>();
				
				// Retrieve watched Drive folders
				HashMap<String, DriveFolder> watchedFolders = DataAccess.getInstance().getDriveWatchedFoldersToShow();
				for (Map.Entry<String, DriveFolder> entry : watchedFolders.entrySet())
        		{
					list.add(entry.getValue());
				}

                // Run UI related code on UI thread
                handler.post(new Runnable() 
                {
					@Override
					public void run() 
					{
				    	// Hide Loading bar
				        pbLoading.setVisibility(View.GONE);
						
						// Set adapter for items 
				        AdapterDriveFolders adapter = new AdapterDriveFolders(ActivityFoldersDrive.this, R.layout.listitem_folderedit, list);
				        lstContainers.setAdapter(adapter);
				        adapter.notifyDataSetChanged();
				        
				        // Both visibilities are set here so that a reload fixes an empty view left
				        // over from an earlier state.
				        if (list.size() == 0)
				        {
			        		// "Your list is empty" view
							rlNoDriveFolders.setVisibility(View.VISIBLE);
				        }
				        else
				        {
			        		// "Your list is empty" view
							rlNoDriveFolders.setVisibility(View.GONE);
				        }
					}
				});             		
			}
		}).start();				
	}	
	
	/**
	 * Register the Drive folders the user has selected.
	 * @param driveFolders Folders to add
	 */
	private void addDriveFolders(final ArrayList<DriveFolder> driveFolders)
	{
		// Save Drive folder in different thread/operation to avoid performance bottleneck
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Save Drive selected folder
				for (DriveFolder dFolder : driveFolders)
				{										
					// Every folder is stored before the UI update is posted. An empty selection
					// still sets the "refresh" result.
					DataAccess.getInstance().addDriveWatchedFolder(dFolder);
				}				

                handler.post(new Runnable() 
                {
					@Override
					public void run() 
					{
						// If adding the folder from the UI
						if (lstContainers.getAdapter() != null)
						{
			        		// "Your list is empty" view
							rlNoDriveFolders.setVisibility(View.GONE);

							// The adapter is null until loadFolders has posted. Stored folders are
							// then kept, but the list and the result are not touched.
							AdapterDriveFolders adapter = (AdapterDriveFolders) lstContainers.getAdapter();
							for (DriveFolder dFolder : driveFolders)
							{
								adapter.addContainer(dFolder);
							}				
							
							// Notify main activity for a refresh that will included the newly added folders
					    	// Set intent return value 
					    	Intent i = new Intent();
					    	i.putExtra("refresh", true);
					    	setResult(RESULT_OK, i);
						}
					}
				});    			
			}
		}).start();		
	}		

	/**
	 * Launch the Drive folders browsing activity
	 */
	private void onAddDriveFolderClicked()
	{
		// Launch the ActivityFolderBrowserDrive activity 
		Intent intent = new Intent(ActivityFoldersDrive.this, ActivityFolderBrowserDrive.class);
		startActivityForResult(intent, ACTIVITYBROWSERDRIVEREQUESTCODE);
	}

	/**
	 * Connect to Google Drive, then open the Drive folders browser once authorized
	 * @param originalAccount Account previously used for Google Drive
	 */
	private void connectToGoogleDrive(final String originalAccount)
	{
	    // When the permission is missing, checkPermission fires the request and returns false. The
	    // connection then resumes from onRequestPermissionsResult.
	    if (checkPermission())
	    {
			// Check if a Google Drive connection in process has not been already initiated
			if (pDialogDriveConnect == null || 
				pDialogDriveConnect.isShowing() == false)
			{
				// Show a Google Drive connection modal progress bar
				pDialogDriveConnect = displayModalProgress(R.string.generic_inprogress);
			}
			
			// Log event Google Drive Connect
			logEventGoogleDriveConnectInitiated();
			
			// Every callback below posts its UI work through handler and dismisses the progress
			// dialog before anything else.
			DataAccess.getInstance().connectToGoogleDrive(null, new GoogleDriveProvider.IGoogleDriveConnection()
			{
	
				@Override
				public void onConnected(final String accountName) 
				{
					DataAccess.getInstance().authorizeGoogleDrive(accountName, new GoogleDriveProvider.IGoogleDriveAuthorization()
					{
	
						@Override
						public void onAuthorized() 
						{			
							// Verify if previously registered Drive folders should be kept
							boolean sameAccount = false;
							boolean needsRefresh = false;
							
							// The accounts count as the same only when both are non-null and
							// equal. For example, "a" and "a" keep the folders with no refresh. A
							// null or different original account falls through to the folder
							// counts.
							if (originalAccount != null && accountName != null && accountName.compareTo(originalAccount) == 0)
							{
								sameAccount = true;
							}
							else
							{
								// These counts are read on the callback's thread, before anything
								// is posted to the UI. For example, an original account with 2
								// folders and a new one with 0 still needs a refresh.
								int originalAccountFolderCount = DataAccess.getInstance().getDriveWatchedFolders(originalAccount).size();
								int accountFolderCount = DataAccess.getInstance().getDriveWatchedFolders().size();
								if (originalAccountFolderCount != 0 || accountFolderCount != 0)
								{
									needsRefresh = true;
								}
							}
								   
							// This is true only when the accounts differ and at least one of them
							// has watched folders.
							final boolean refresh = needsRefresh && sameAccount == false;

			    			handler.post(new Runnable() 
			    			{
								@Override
								public void run() 
			    				{
									if (pDialogDriveConnect != null)
									{
										pDialogDriveConnect.dismiss();
									}
									
									// Log event Google Drive Connected
									logEventGoogleDriveConnected();
									
									// Store locally user account used
									Configuration.googleDriveAccount = accountName;
									
							        // Without a refresh, no result is set here, and any result set
							        // earlier stays in place.
							        if (refresh)
							        {
						    			// Set intent return value 
						    			Intent i = new Intent();
						    			i.putExtra("refresh", true);
						    			setResult(RESULT_OK, i);							        	
							        }		

							        // The browser opens after every successful authorization,
							        // whether the account changed or not.
							        onAddDriveFolderClicked();
			    				}
			    			});								
						}
	
						@Override
						public void onResolve(final Intent recoveryIntent) 
						{
			    			// The result comes back as ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE,
			    			// which reconnects on RESULT_OK.
			    			handler.post(new Runnable() 
			    			{
								@Override
								public void run() 
			    				{
			    					if (pDialogDriveConnect != null)
			    					{
			    						pDialogDriveConnect.dismiss();
			    					}
			    					
									// Ask the user to authorize access
									startActivityForResult(recoveryIntent, ACTIVITYGOOGLEAUTHORIZATIONREQUESTCODE);
			    				}
			    			});
						}
	
						@Override
						public void onError()
						{
							handler.post(new Runnable() 
			    			{
								@Override
								public void run() 
			    				{
			    					if (pDialogDriveConnect != null)
			    					{
			    						pDialogDriveConnect.dismiss();
			    					}
			    					
				    				ActivityFoldersDrive.this.displayErrorMessage(R.string.err_generic);
			    				}
			    			});								
						}
					});
		        }
	
				@Override
		        public void onResolve(final ConnectionResult connectionResult) 
				{
	        		handler.post(new Runnable() 
	    			{
						@Override
						public void run() 
	    				{
	    					if (pDialogDriveConnect != null)
	    					{
	    						pDialogDriveConnect.dismiss();
	    					}

				            // Resolve the connection failure, typically by displaying an authorization dialog
				            try {
				            	// The result returns as ACTIVITYRESOLVECONNECTIONREQUESTCODE, and
				            	// onActivityResult reconnects on RESULT_OK.
				            	connectionResult.startResolutionForResult(ActivityFoldersDrive.this, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
				            } catch (IntentSender.SendIntentException e) {
				            	displayErrorMessage(R.string.err_generic);
				            }
	    				}
	    			});
				}


				
				public void onResolve(final Intent intent)
				{
	        		handler.post(new Runnable() 
	    			{
						@Override
						public void run() 
	    				{
	    					if (pDialogDriveConnect != null)
	    					{
	    						pDialogDriveConnect.dismiss();
	    					}
	    					
	    				    try {
								// Any failure to start the intent is shown as a generic error, and
								// the connection is not retried.
								startActivityForResult(intent, ACTIVITYRESOLVECONNECTIONREQUESTCODE);
		    				} 
	    				    catch (Exception e) 
		    				{
	    						displayErrorMessage(R.string.err_generic);
		    				}		    					
	    				}
	        		});					
				}
				
				public void onTimedOut()
				{
				    	handler.post(new Runnable() {
	
							@Override
							public void run() 
		    				{
		    					if (pDialogDriveConnect != null)
		    					{
		    						pDialogDriveConnect.dismiss();
		    					}

		    					// A timeout only shows a message. The user must tap add again to
		    					// retry.
		    					displayErrorMessage(R.string.err_timeout);
		    				}
		            	});
					
				}
				
				public void onError(final int errorCode)
				{
			    	handler.post(new Runnable() {

						@Override
						public void run() 
	    				{
	    					if (pDialogDriveConnect != null)
	    					{
	    						pDialogDriveConnect.dismiss();
	    					}

	    					// An errorCode of -1 gets the generic message. Any other code is
	    					// passed to GooglePlayServicesUtil's error dialog; when that dialog
	    					// cannot be made or shown, the generic message is shown instead.
	    					if (errorCode == -1)
	    					{
	    						displayErrorMessage(R.string.err_generic);
	    					}
	    					else
	    					{
	    						try
	    						{
			    				    GooglePlayServicesUtil.getErrorDialog(errorCode,
		                        ActivityFoldersDrive.this, 0).show();
	    						}
	    						catch (Exception e) { displayErrorMessage(R.string.err_generic); }
	    					}
	    				}
	            	});					
				}
				
				
			});
		}
	}	
	

	/**
	 * Test application permissions to access GET_ACCOUNTS required by Google Play services
	 * @return True if permission granted, False otherwise
	 */
    private boolean checkPermission() 
    {
        boolean rc = true;
        
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        
        if (permissionState != PackageManager.PERMISSION_GRANTED) 
        {
        	// Both branches issue the same request, so the rationale check does not change the
        	// outcome.
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) 
        	{
            	ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.GET_ACCOUNTS },
                    REQUESTGETACCOUNTSPERMISSION);
        	} 
        	else 
        	{
            	ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.GET_ACCOUNTS },
                    REQUESTGETACCOUNTSPERMISSION);
        	}
            // The method returns false whenever a request was issued. The answer arrives later
            // with REQUESTGETACCOUNTSPERMISSION.
            rc = false;
        }
        return rc;
    }	
			
	/**
	 * Drive Folders adapter
	 *
	 */
	public class AdapterDriveFolders extends ArrayAdapter<DriveFolder> 
	{
		private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int resource = -2;
		private List<DriveFolder> containers = null;

		public AdapterDriveFolders(Context context, int resource, List<DriveFolder> databaseFolders) 
		{
			super(context, resource, databaseFolders);
			this.resource = resource;
			this.containers = databaseFolders;
			this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void removeContainer(DriveFolder folder)
		{
			containers.remove(folder);
			notifyDataSetChanged();
		}
		
		public void addContainer(DriveFolder folder)
		{
			containers.add(folder);
			notifyDataSetChanged();
		}

		
		
		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			DriveFolder container = containers.get(position);

			if (v == null) 
			{
				v = inflater.inflate(R.layout.listitem_folderedit, null);
			}
			View viewClicker = v.findViewById(R.id.ivRemoveFolder);
			viewClicker.setTag(container);
			Configuration.setRippleEffectonClick(viewClicker, getContext());			
			// findViewById on a view that has the matching id returns that view, so the listener
			// is set on viewClicker itself.
			viewClicker.findViewById(R.id.ivRemoveFolder).setOnClickListener(removeFolderClickListener);
			
			// Set folder image
			ImageView imgIcon = (ImageView) v.findViewById(R.id.ivContainer);
			imgIcon.setImageResource(R.drawable.mydrivefoldersgrey);			
			
			TextView txtTitle = (TextView)v.findViewById(R.id.txtContainerTitle);
			txtTitle.setText(container.getFolderName());
			return v;
		}
	}	
	
	private View.OnClickListener removeFolderClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// The tag is set in getView, so it always holds the folder of the row that was
			// clicked.
			final DriveFolder folder = (DriveFolder) v.getTag();

						// Removing Drive folders is done in different thread/operation to avoid performance bottleneck
						new Thread(new Runnable() {

							public void run() 
							{
		    		            // The folder is removed from storage before the list is updated,
		    		            // and the UI change is posted back through handler.
		    		            DataAccess.getInstance().removeDriveWatchedFolder(folder);
		        			    
		                        // Runs UI related code on UI thread
		                        handler.post(new Runnable() {

									@Override
									public void run() {
										// If deleting the folder from the UI
										if (lstContainers.getAdapter() != null)
										{
											AdapterDriveFolders adapter = (AdapterDriveFolders) lstContainers.getAdapter();
											adapter.removeContainer(folder);
											
											// The empty view reappears only when the last row is
											// removed.
											if (adapter.getCount() == 0)
									        {
								        		// "Your list is empty" view
												rlNoDriveFolders.setVisibility(View.VISIBLE);
									        }

											// Notify main activity for a refresh that will excluded the newly removed folders
									    	// Set intent return value 
									    	Intent i = new Intent();
									    	i.putExtra("refresh", true);
									    	setResult(RESULT_OK, i);											
										}
									}});             		
								
							}
						}).start();				
		}
	};	
	
}
