package com.zenretor.mediacase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ActivityFoldersDLNA extends ActionBarActivityBase 
{
	// Request code to use when launching the DLNA folder browser activity
    private static final int ACTIVITYBROWSERDLNAREQUESTCODE = 400;
    
	// Toolbar
	private Toolbar toolbar = null;

    private ListView lstContainers = null;	
    
    // Loading progress bar
    private View pbLoading = null;
    
    // "Your list is empty" view
    private View rlNoDLNAFolders = null;
    
    protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Cancelled or unrelated results are ignored, and the list keeps what loadFolders showed.
        if (resultCode == RESULT_OK && requestCode == ACTIVITYBROWSERDLNAREQUESTCODE)
        {
        	// Get DLNA folders selected in the ActivityFolderBrowserDLNA activity
        	ArrayList<DLNAFolder> dlnaFolders = data.getParcelableArrayListExtra("dlnafolders");
        	// Storing runs on a worker thread, and the list and result are updated later through
        	// handler.
        	addDLNAFolders(dlnaFolders);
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
			actionBar.setTitle(R.string.generic_mydlnafolders);
		}		    	
		
		// "Your list is empty" view
		rlNoDLNAFolders = findViewById(R.id.rlNoDLNAFolders);		
		
        View ivAddDLNAFolders = findViewById(R.id.ivAddDLNAFolders);
        ivAddDLNAFolders.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View view) 
			{
				onAddDLNAFolderClicked();
			}
		});
		
        lstContainers = (ListView) findViewById(R.id.lstItems);		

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
			onAddDLNAFolderClicked();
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
		return R.layout.activity_foldersdlna;
	}	
	
	/**
	 * Load DLNA folders the user has previously registered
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
				final ArrayList<DLNAFolder> list = new ArrayList<DLNAFolder>();
				
				// Retrieve watched DLNA folders
				HashMap<String, DLNAFolder> watchedFolders =  DataAccess.getInstance().getDLNAWatchedFolders();
				// The order follows HashMap iteration, so rows have no fixed order and can differ
				// between loads.
				for (Map.Entry<String, DLNAFolder> entry : watchedFolders.entrySet())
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
				        AdapterDLNAFolders adapter = new AdapterDLNAFolders(ActivityFoldersDLNA.this, R.layout.listitem_folderedit, list);
				        // The adapter and its ArrayAdapter base share this same list object, so
				        // addContainer and removeContainer also change getCount.
				        lstContainers.setAdapter(adapter);
				        adapter.notifyDataSetChanged();
				        
				        // The empty view is only ever shown here. addDLNAFolders is what hides it
				        // again.
				        if (list.size() == 0)
				        {
			        		// "Your list is empty" view
							rlNoDLNAFolders.setVisibility(View.VISIBLE);
				        }
					}
				});             		
			}
		}).start();				
	}	
	
	/**
	 * Register the DLNA folders the user has selected.
	 * @param dlnaFolders Folders to add
	 */
	private void addDLNAFolders(final ArrayList<DLNAFolder> dlnaFolders)
	{
		// Save DLNA folder in different thread/operation to avoid performance bottleneck
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// An empty selection is dropped: nothing is stored and no result is set.
				if (dlnaFolders.size() > 0)
				{
					// Get DLNA server by Serial Number
					String mediaServerSN = dlnaFolders.get(0).getMediaServerSN();
					// Only the first folder's serial number is looked up. The whole batch is
					// stored or dropped together depending on whether that one server is known.
					DLNAServer server = DataAccess.getInstance().getMediaServer(mediaServerSN);

					// Check if the server is known
					if (server != null)
					{				
						// Save DLNA selected folder
						for (DLNAFolder dFolder : dlnaFolders)
						{										
							DataAccess.getInstance().addDLNAWatchedFolder(dFolder);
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
									rlNoDLNAFolders.setVisibility(View.GONE);

									// The adapter is null until loadFolders has posted its list.
									// In that case the folders are still stored, and only the
									// on-screen list and the result are skipped.
									AdapterDLNAFolders adapter = (AdapterDLNAFolders) lstContainers.getAdapter();
									for (DLNAFolder dFolder : dlnaFolders)
									{
										adapter.addContainer(dFolder);
									}				
									
									// Notify main activity for a refresh that will included the newly added folders
							    	// Set intent return value 
							    	Intent i = new Intent();
							    	i.putExtra("refresh", true);
							    	// The "refresh" extra tells the caller the watched set
							    	// changed. Later adds or removes overwrite this with the same
							    	// result.
							    	setResult(RESULT_OK, i);					
								}
							}
						});    			
					}
				}
			}
		}).start();		
	}		

	/**
	 * Launch the DLNA folders browsing activity
	 */
	private void onAddDLNAFolderClicked()
	{
		// Launch the ActivityFolderBrowserDLNA activity for the new root folder to be selected and handled by that activity
		Intent intent = new Intent(ActivityFoldersDLNA.this, ActivityFolderBrowserDLNA.class);
		startActivityForResult(intent, ACTIVITYBROWSERDLNAREQUESTCODE);
	}	
			
	/**
	 * DLNA Folders adapter
	 *
	 */
	public class AdapterDLNAFolders extends ArrayAdapter<DLNAFolder> 
	{
		/**
		 * This inflater is replaced in the constructor by one from the passed context.
		 */
		private LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private int resource = -2;
		private List<DLNAFolder> containers = null;

		public AdapterDLNAFolders(Context context, int resource, List<DLNAFolder> databaseFolders) 
		{
			super(context, resource, databaseFolders);
			this.resource = resource;
			this.containers = databaseFolders;
			this.inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void removeContainer(DLNAFolder container)
		{
			containers.remove(container);
			notifyDataSetChanged();
		}
		
		public void addContainer(DLNAFolder folder)
		{
			containers.add(folder);
			notifyDataSetChanged();
		}

		
		
		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			DLNAFolder container = containers.get(position);

			if (v == null) 
			{
				// Recycled rows keep their old tag and text, so every field is rebound below.
				v = inflater.inflate(R.layout.listitem_folderedit, null);
			}
			View viewClicker = v.findViewById(R.id.ivRemoveFolder);
			// The tag carries the row's folder, so the shared removeFolderClickListener knows
			// which one to delete.
			viewClicker.setTag(container);
			Configuration.setRippleEffectonClick(viewClicker, getContext());			
			viewClicker.setOnClickListener(removeFolderClickListener);
			
			// Set folder image
			ImageView imgIcon = (ImageView) v.findViewById(R.id.ivContainer);
			imgIcon.setImageResource(R.drawable.mydlnafoldersgrey);	
			
			// Display folder name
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
			final DLNAFolder folder = (DLNAFolder) v.getTag();

						// Removing DLNA folders is done in different thread/operation to avoid performance bottleneck
						new Thread(new Runnable() {

							public void run() 
							{
		    		            // The folder is removed from storage first. The list row is
		    		            // removed afterwards on the UI thread.
		    		            DataAccess.getInstance().removeDLNAWatchedFolder(folder);
		        			    
		                        // Runs UI related code on UI thread
		                        handler.post(new Runnable() {

									@Override
									public void run() {
										// If deleting the folder from the UI
										if (lstContainers.getAdapter() != null)
										{
											AdapterDLNAFolders adapter = (AdapterDLNAFolders) lstContainers.getAdapter();
											// List.remove matches by equals, so the row goes away
											// only if an equal DLNAFolder is in the list.
											adapter.removeContainer(folder);
											
											// The empty view returns only when the last folder is
											// removed.
											if (adapter.getCount() == 0)
									        {
								        		// "Your list is empty" view
												rlNoDLNAFolders.setVisibility(View.VISIBLE);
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
