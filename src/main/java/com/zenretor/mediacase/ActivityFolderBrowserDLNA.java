/*
 * Lets the user browse DLNA media servers and their folders, and hands the chosen folders back to
 * the calling activity as its result. onCreate shows the refresh indicator and then
 * loadMediaServers, which fills AdapterMediaServers through the discovery listener. Tapping a row
 * goes through clickListenerContainer to onMediaServerClicked or onDLNAFolderClicked; these push
 * the previous location onto history and call browseContainer. browseContainer queues a delay and
 * then a listFolders request on the funnel, and each page is appended to AdapterContainers inside
 * a runnable posted to handler. The add button runs analyzeFolderContent on its own thread, which
 * blocks until the server replies, and then finishes with the "dlnafolders" extra.
 */
package com.zenretor.mediacase;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretor.mediacase.base.ActionBarActivityBase;
import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.data.providers.DLNAProvider;
import com.zenretor.mediacase.data.providers.PreferenceProvider;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.fourthline.cling.model.meta.Icon;

public class ActivityFolderBrowserDLNA extends ActionBarActivityBase
{
   /**
    * Server whose folders are being listed. It is set when a server row is tapped, and
    * browseContainer and getFoldersToAdd send their listFolders requests to it.
    */
   private DLNAServer selectedMediaServer = null;
   /**
    * Folder whose contents are listed. Null means the server list is showing, and refresh and
    * onHistoryBackClicked choose their branch by this.
    */
   private DLNAFolder currentFolder = null;
   /**
    * Number of distinct folders received so far for currentFolder, passed as the start index of
    * the next page. Navigation resets it to 0, which also makes the first page insert the "..."
    * row.
    */
   private long currentFolderRetrieveIndex = 0;
   /**
    * Holds Objects rather than folders: the bottom entry is the DLNAServer, with the DLNAFolders
    * visited above it. Popping the server entry sends the user back to the server list.
    */
   private Stack<Object> history = new Stack<Object>();
   /**
    * Folder IDs already shown for currentFolder, used to drop duplicates across pages. It also
    * tracks the "null-progress" placeholder row, so cleared navigation removes that row too.
    */
   private HashMap<String, DLNAFolder> allFolders = new HashMap<String, DLNAFolder>();

   /**
    * Set in onDestroy; the browse error callback checks it so that no error dialog appears after
    * the activity is destroyed.
    */
   private boolean stopBrowsing = false;
   private Object lockBrowsing = new Object();

   private Toolbar toolbar = null;
   private ListView lstContainers = null;
   private SwipeRefreshLayout swipeBrowser = null;
   private AdapterMediaServers adapterMediaServers = null;
   private AdapterContainers adapterContainers = null;
   /**
    * browseContainer clears this funnel's workers before queueing its own delay-then-list pair.
    */
   private WorkerFunnel funnel = new WorkerFunnel(1);
   /**
    * True from the start of browseContainer until a page or an error arrives; while it is set,
    * onScroll requests no further page.
    */
   private boolean loadingMore = false;

   /**
    * Coach-mark overlay, faded in only while the FIRSTTIMEBROWSEDLNA preference is still 0.
    */
   private View rlCoachMark = null;
   private View ivGotIt = null;

   /**
    * Keeps the server list in step with discovery. Each change is posted to handler, so the
    * adapter is only changed from the handler's thread.
    */
   private DataAccess.IMediaServerListener mediaServerListener = new DataAccess.IMediaServerListener()
   {
      @Override
      public void onMediaServerRemoved(final DLNAServer server)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               if (adapterMediaServers != null)
                  adapterMediaServers.removeServer(server);
            }
         });
      }

      @Override
      public void onMediaServerAdded(final DLNAServer server)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Only active servers are listed; inactive announcements are ignored.
               if (adapterMediaServers != null && server.isActive())
               {
                  server.resetBrowsedFolders();
                  // The refresh indicator stops as soon as the first active server is shown.
                  swipeBrowser.setRefreshing(false);
                  adapterMediaServers.addServer(server);
               }
            }
         });
      }
   };

   /**
    * Shared by the rows of both adapters; the view's tag picks the action. A null tag is the "..."
    * row, which goes back one level.
    */
   private View.OnClickListener clickListenerContainer = new View.OnClickListener()
   {
      @Override
      public void onClick(final View v)
      {
         // The chosen action runs 50 ms later, after the refresh indicator has been shown.
         displayProgress(new IProgress()
         {
            @Override
            public void onProgressShowing()
            {
               if (v.getTag() == null)
               {
                  // Back button clicked
                  onHistoryBackClicked();
               }
               else if (v.getTag() instanceof DLNAServer)
               {
                  final DLNAServer server = (DLNAServer) v.getTag();
                  // Reset so the new listing starts at index 0 and gets its "..." row.
                  currentFolderRetrieveIndex = 0;
                  onMediaServerClicked(server);
               }
               else if (v.getTag() instanceof DLNAFolder)
               {
                  final DLNAFolder folder = (DLNAFolder) v.getTag();
                  currentFolderRetrieveIndex = 0;
                  onDLNAFolderClicked(folder);
               }
               else
               {
                  // Tag of another type: only stop the indicator.
                  swipeBrowser.setRefreshing(false);
               }
            }
         });
      }
   };

   /**
    * Builds a "|"-joined path from the folders in history down to the tapped folder. Example: the
    * server was tapped, then folder D was opened, so history is [server, ALL] and currentFolder is
    * D. Tapping add on E starts with "D|E", popping ALL gives "ALL|D|E", and the server entry is
    * skipped.
    */
   private View.OnClickListener addFolderClickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(final View v)
      {
         // Build the full path by prefixing the names of the folders in the history
         String path = currentFolder.getFolderName() + "|" + ((DLNAFolder) v.getTag()).getFolderName();

         // st is only used for its size, while st1 is popped, so history itself is left untouched.
         Stack<DLNAFolder> st = (Stack<DLNAFolder>) history.clone();
         Stack<DLNAFolder> st1 = (Stack<DLNAFolder>) history.clone();

         for (int i = 0; i < st.size(); i++)
         {
            Object obj = st1.pop();

            if (obj instanceof DLNAFolder)
               path = ((DLNAFolder) obj).getFolderName() + "|" + path;
         }

         final DLNAFolder f = (DLNAFolder) v.getTag();
         // Filled by analyzeFolderContent on the worker thread and read afterwards in the posted
         // runnable.
         final ArrayList<DLNAFolder> foldersToAdd = new ArrayList<DLNAFolder>();
         final String p = path;

         final ProgressDialog pDialog = displayProgress(R.string.generic_inprogress);
         // Separate thread because getFoldersToAdd blocks for up to 60 seconds while it waits for
         // the server's reply.
         new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               final boolean ret = analyzeFolderContent(p, f, foldersToAdd);
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     pDialog.dismiss();
                     if (ret)
                     {
                        final Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("dlnafolders", foldersToAdd);
                        // When this activity is hosted inside a parent, the result is set on the
                        // parent instead.
                        if (getParent() == null)
                           setResult(RESULT_OK, intent);
                        else
                           getParent().setResult(RESULT_OK, intent);
                        finish();
                     }
                     else
                        displayErrorMessage(R.string.err_generic);
                  }
               });
            }
         }).start();
      }
   };

   @Override
   protected int getContentView()
   {
      return R.layout.activity_browserdlna;
   }

   /**
    * Result holder shared between the waiting thread and the listFolders callbacks. ret turns
    * false on error or timeout, and folders receives the fetched page.
    */
   class ObjectRet
   {
      boolean ret = true;
      ArrayList<DLNAFolder> folders = new ArrayList<DLNAFolder>();
   }

   /**
    * Adds f to foldersToAdd first, then fetches its first page of children (index 0). When the
    * fetch succeeds, f is marked as having subfolders if that page is non-empty, and path is
    * stored on it. Returns false on error or timeout. Must not run on the handler's thread: the
    * callbacks notify from runnables posted there, so a blocked handler thread would only ever end
    * by timeout.
    */
   private boolean analyzeFolderContent(String path, DLNAFolder f, ArrayList<DLNAFolder> foldersToAdd)
   {
      boolean retVal = true;

      Object waitObject = new Object();

      foldersToAdd.add(f);

      ObjectRet ret = getFoldersToAdd(f, 0, waitObject);
      if (ret.ret)
      {
         if (ret.folders.size() > 0)
            f.setHasSubfolders(true);
         f.setFolderPath(path);
      }
      else
      {
         retVal = ret.ret;
      }

      return retVal;
   }

   /**
    * Sends one listFolders request starting at index, then blocks on waitObject until a callback
    * notifies it or 60 seconds pass.
    */
   private ObjectRet getFoldersToAdd(DLNAFolder folder, long index, final Object waitObject)
   {
      final ObjectRet ret = new ObjectRet();

      HashMap<String, DLNAFolder> watchedFolders = DataAccess.getInstance().getDLNAWatchedFolders();
      synchronized (waitObject) { // held from before the request until the wait, so a quick reply cannot notify too early
      selectedMediaServer.listFolders(watchedFolders, folder, index, new DLNAServer.IMediaServerFolderBrowser()
      {
         @Override
         public void onFoldersFetched(DLNAFolder folder, final List<DLNAFolder> folders)
         {
            // The notify runs on the handler's thread, so the posted runnable needs waitObject's
            // lock, which wait() releases.
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  ret.folders = (ArrayList<DLNAFolder>) folders;

                  synchronized (waitObject)
                  {
                     try
                     {
                        waitObject.notify();
                     }
                     catch (Exception e) {}
                  }
               }
            });
         }

         @Override
         public void onError(DLNAFolder folder, int errorCode, String message)
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  synchronized (waitObject)
                  {
                     ret.ret = false;
                     try
                     {
                        waitObject.notify();
                     }
                     catch (Exception e) {}
                  }
               }
            });
         }
      });

      synchronized (waitObject)
      {
         try
         {
            long t = System.currentTimeMillis();
            // wait releases the lock on waitObject while blocked; that is what lets the posted
            // notify get in.
            waitObject.wait(60000);
            if (System.currentTimeMillis() - t >= 60000) ret.ret = false; // no reply (e.g. the server left): fail, do not hang
         }
         catch (Exception e)
         {
            // On an exception from wait, ret is returned as it stands.
            e.toString(); /* Just for tests*/
         }

         return ret;
      }
      }
   }

   /**
    * Confirmation dialog. Continue returns the folder id, path and server serial number and name
    * as extras, empties history and finishes; Cancel only closes the dialog.
    */
   protected void displayFolderContentDialog(String message, final String id, final String path, final String mediaServerSN, final String mediaServerName)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setInverseBackgroundForced(true);
      builder.setMessage(message);

      builder.setPositiveButton(R.string.generic_continue, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();

            Intent intent = new Intent();
            intent.putExtra("folderid", id);
            intent.putExtra("folderpath", path);
            intent.putExtra("mediaserversn", mediaServerSN);
            intent.putExtra("mediaservername", mediaServerName);

            setResult(RESULT_OK, intent);

            // The clone fixes the loop count. Comparing against history.size() while popping would
            // stop halfway: with 4 entries it would pop only 2.
            Stack<DLNAFolder> st = (Stack<DLNAFolder>) history.clone();

            for (int is = 0; is < st.size(); is++)
               history.pop();
            finish();
         }
      });

      builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int id)
         {
            dialog.dismiss();
         }
      });

      builder.show();
   }

   /**
    * Back walks up one history level; only an empty history lets the key fall through to the
    * default handling.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      boolean onKeyDown = false;

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
         if (history.empty())
         {
            onKeyDown = super.onKeyDown(keyCode, event);
         }
         else
         {
            onHistoryBackClicked();

            onKeyDown = true;
         }
      }
      else
      {
         onKeyDown = super.onKeyDown(keyCode, event);
      }

      return onKeyDown;
   }

   @Override
   protected void onRestoreState(Bundle savedInstanceState)
   {
   }

   @Override
   protected void onCreate()
   {
      lstContainers = (ListView) findViewById(R.id.lstContainers);

      toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null)
      {
         setSupportActionBar(toolbar);
         ActionBar actionBar = getSupportActionBar();
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(R.string.generic_mediaservers);
      }

      swipeBrowser = (SwipeRefreshLayout) findViewById(R.id.swipeBrowser);
      // The first and last colours of the spinner scheme are the same.
      swipeBrowser.setColorSchemeColors(getResources().getColor(R.drawable.color_primary),
         getResources().getColor(R.drawable.color_primarydark),
         getResources().getColor(R.drawable.color_primary));
      swipeBrowser.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
         @Override
         public void onRefresh()
         {
            refresh();
         }
      });

      // Loads the next page of currentFolder when the list is scrolled to its bottom.
      lstContainers.setOnScrollListener(new AbsListView.OnScrollListener()
      {
         // First visible position at which the last page request fired; -1 once the list scrolls
         // away from the bottom. Example: total 40, visible 10, first 30 fires a request and
         // stores 30. Repeat calls at 30 are ignored, and scrolling up to first 25 resets it to
         // -1.
         private int priorFirst = -1;

         @Override
         public void onScrollStateChanged(AbsListView arg0, int arg1) {}

         @Override
         public void onScroll(AbsListView arg0, int first, int visible, int total)
         {
            // Requests the next page only when the last row is visible, the list is longer than
            // the screen, no request is running, this bottom position has not already triggered a
            // load since the list last left the bottom, and the folder is not finished.
            if (currentFolder != null && !loadingMore && visible < total && first + visible == total && first != priorFirst && !currentFolder.isFinished())
            {
               // A spinner row is appended now; removeProgress drops it when a page for the
               // current folder arrives.
               addProgress();
               priorFirst = first;
               // Paging requests wait 500 ms before listing.
               browseContainer(currentFolder, currentFolderRetrieveIndex, 500);
            }
            else if (!loadingMore && first + visible < total)
               priorFirst = -1;
         }
      });

      rlCoachMark = findViewById(R.id.rlCoachMark);
      rlCoachMark.setVisibility(View.GONE);
      ivGotIt = findViewById(R.id.ivGotIt);
      Configuration.setRippleEffectonClick(ivGotIt, this);
      ivGotIt.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            fadeoutView(rlCoachMark);
            // Storing 1 keeps the coach mark hidden on later visits, since it is faded in only
            // when the stored value is 0.
            DataAccess.getInstance().setPreference(PreferenceProvider.PreferenceType.FIRSTTIMEBROWSEDLNA, 1);
         }
      });

      // The preference is read on a background thread and applied through handler. The cast
      // expects a non-null Integer.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            final int firstTime = (Integer) DataAccess.getInstance().getPreference(PreferenceProvider.PreferenceType.FIRSTTIMEBROWSEDLNA);

            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  if (firstTime == 0)
                     fadeinView(rlCoachMark, 300);
               }
            });
         }
      }).start();

      // The server list loads after the indicator has appeared.
      displayProgress(new IProgress()
      {
         @Override
         public void onProgressShowing()
         {
            loadMediaServers();
         }
      });
   }

   @Override
   protected void onDestroy()
   {
      // Pending workers are dropped, and the stop flag silences any error callback still in
      // flight.
      funnel.clearWorkers();

      setStopBrowsing(true);
      // The listener was registered keyed by this adapter in loadMediaServers, so it is removed by
      // the same key.
      if (adapterMediaServers != null)
         DataAccess.getInstance().removeMediaServerListener(adapterMediaServers);

      super.onDestroy();
   }

   @Override
   protected void onSaveState(Bundle outState)
   {
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.browserfolders, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // noinspection SimplifiableIfStatement
      int id = item.getItemId();

      // The my-movies item simply closes the browser.
      if (id == R.id.action_mymovies)
         finish();
      else if (id == android.R.id.home)
      {
         // Up behaves like back: it closes only when there is no history left.
         if (history.empty())
            finish();
         else
            onHistoryBackClicked();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Pops one level. A popped folder becomes current again and is relisted from index 0 after a
    * 500 ms delay. A popped server returns to the server list. With an empty history, nothing
    * happens.
    */
   private void onHistoryBackClicked()
   {
      if (history.size() > 0)
      {
         Object obj = history.pop();

         if (obj instanceof DLNAFolder)
         {
            currentFolder = (DLNAFolder) obj;
            // The folder may have been marked finished during its earlier listing; clearing the
            // mark lets paging run again.
            currentFolder.setFinished(false);
            currentFolderRetrieveIndex = 0;

            if (adapterContainers != null)
               adapterContainers.clearContainers();
            adapterContainers = null;
            allFolders.clear();
            lstContainers.setAdapter(null);

            displayProgress(new IProgress()
            {
               @Override
               public void onProgressShowing()
               {
                  browseContainer(currentFolder, currentFolderRetrieveIndex, 500);
               }
            });
         }
         else
         {
            currentFolder = null;
            displayProgress(new IProgress()
            {
               @Override
               public void onProgressShowing()
               {
                  loadMediaServers();
               }
            });
         }
      }
   }

   /**
    * Opens the server at its root folder, with id "0" and named "ALL". Pushing the server first
    * means back from the root returns to the server list.
    */
   private void onMediaServerClicked(DLNAServer server)
   {
      selectedMediaServer = server;
      history.push(server);
      currentFolder = new DLNAFolder(selectedMediaServer.getSerialNumber(), selectedMediaServer.getTitle(), "0", "ALL");
      currentFolder.setFolderName("ALL");

      if (adapterContainers != null)
         adapterContainers.clearContainers();
      adapterContainers = null;
      allFolders.clear();
      lstContainers.setAdapter(null);

      // Root listing waits 100 ms.
      browseContainer(currentFolder, currentFolderRetrieveIndex, 100);
   }

   /**
    * Callback run by displayProgress once the refresh indicator is showing.
    */
   private interface IProgress
   {
      void onProgressShowing();
   }

   /**
    * The folder being left is pushed, so back relists it.
    */
   private void onDLNAFolderClicked(DLNAFolder folder)
   {
      history.push(currentFolder);
      currentFolder = folder;

      if (adapterContainers != null)
         adapterContainers.clearContainers();
      adapterContainers = null;
      allFolders.clear();
      lstContainers.setAdapter(null);

      // Folder listing waits 300 ms.
      browseContainer(currentFolder, currentFolderRetrieveIndex, 300);
   }

   /**
    * Shows the server list. The adapter is reused and emptied, a discovery refresh is started with
    * callbacks that stop the indicator, and 500 ms later the server listener is registered and
    * discovery is run.
    */
   private void loadMediaServers()
   {
      ActionBar actionBar = ActivityFolderBrowserDLNA.this.getSupportActionBar();

      if (actionBar != null)
         actionBar.setTitle(R.string.generic_mediaservers);

      if (adapterMediaServers == null)
         adapterMediaServers = new AdapterMediaServers(ActivityFolderBrowserDLNA.this, R.layout.listitem_mediaserver, new ArrayList<DLNAServer>());
      else
         adapterMediaServers.clearItems();
      lstContainers.setAdapter(adapterMediaServers);

      DataAccess.getInstance().refreshDLNADiscovery(new DLNAProvider.IDiscovery()
      {
         @Override
         public void onError()
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  if (ActivityFolderBrowserDLNA.this.swipeBrowser.isRefreshing())
                     swipeBrowser.setRefreshing(false);
               }
            });
         }

         @Override
         public void onDiscoveryEnded()
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  if (ActivityFolderBrowserDLNA.this.swipeBrowser.isRefreshing())
                     swipeBrowser.setRefreshing(false);
               }
            });
         }
      });

      // Registration is keyed by adapterMediaServers, which onDestroy uses to remove it.
      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            DataAccess.getInstance().addMediaServerListener(adapterMediaServers, mediaServerListener);
            DataAccess.getInstance().discoverDLNAServers();
         }
      }, 500);
   }

   /**
    * Lists one page of folder starting at index. It sets loadingMore and the title, then queues a
    * worker that sleeps timeMS and a worker that calls listFolders. The callers use 100 ms for a
    * server root, 300 ms for a folder, 500 ms for paging and back, and 1000 ms for refresh.
    */
   private void browseContainer(final DLNAFolder folder, final long index, final long timeMS)
   {
      loadingMore = true;

      ActionBar actionBar = ActivityFolderBrowserDLNA.this.getSupportActionBar();
      if (actionBar != null && folder != null)
         actionBar.setTitle(folder.getMediaServerName() + " - " + folder.getFolderName());

      // Pending work from an earlier request is dropped before the new pair is queued.
      this.funnel.clearWorkers();
      this.funnel.addWorker(new Worker(new Worker.IThreadFunction()
      {
         @Override
         public Object doWork()
         {
            try
            {
               Thread.sleep(timeMS);
            }
            catch (Exception e)
            {
            }
            return null;
         }
      }));
      this.funnel.addWorker(new Worker(new Worker.IThreadFunction()
      {
         @Override
         public Object doWork()
         {
            HashMap<String, DLNAFolder> watchedFolders = DataAccess.getInstance().getDLNAWatchedFolders();
            selectedMediaServer.listFolders(watchedFolders, folder, index, new DLNAServer.IMediaServerFolderBrowser()
            {
               @Override
               public void onFoldersFetched(final DLNAFolder browsedFolder, final List<DLNAFolder> folders)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        loadingMore = false;
                        // Pages for a folder the user has already left are discarded by comparing
                        // folder IDs; loadingMore is still cleared so paging is not blocked.
                        if (currentFolder != null && browsedFolder.getFolderID().compareTo(currentFolder.getFolderID()) == 0)
                        {
                           removeProgress();
                           swipeBrowser.setRefreshing(false);
                           if (adapterContainers == null)
                           {
                              adapterContainers = new AdapterContainers(ActivityFolderBrowserDLNA.this, R.layout.listitem_folder, new ArrayList<DLNAFolder>());
                              lstContainers.setAdapter(adapterContainers);
                           }
                           int i = 0;
                           // Index 0 means first page, so the null "..." row goes at the top; its
                           // null tag makes clickListenerContainer go back.
                           if (currentFolderRetrieveIndex == 0)
                              addFolder(null);

                           // Counts only folders with new IDs. Example: a page of 50 with 10
                           // already known adds 40, so the next page starts 40 further on. A page
                           // that adds nothing marks the folder finished, which stops onScroll.
                           for (DLNAFolder f : folders)
                           {
                              if (addFolder(f))
                                 i++;
                           }
                           currentFolderRetrieveIndex += i;
                           if (i == 0)
                              currentFolder.setFinished(true);
                        }
                     }
                  });
               }

               @Override
               public void onError(final DLNAFolder folder, final int errorCode, final String message)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        loadingMore = false;
                        // Errors show a dialog only when the activity is not stopping and the
                        // error belongs to the folder still on screen; the server's message is
                        // used when present.
                        if (!isStopBrowsing() && currentFolder != null && folder.getFolderID().compareTo(currentFolder.getFolderID()) == 0)
                        {
                           swipeBrowser.setRefreshing(false);
                           removeProgress();
                           if (message != null)
                              displayErrorMessage(message, null);
                           else
                              displayErrorMessage(R.string.err_generic);
                        }
                     }
                  });
               }
            });
            return null;
         }
      }));
   }

   /**
    * Pull-to-refresh: reloads the server list, or clears and relists the current folder from index
    * 0 after 1000 ms.
    */
   private void refresh()
   {
      if (currentFolder == null)
      {
         loadMediaServers();
      }
      else
      {
         if (adapterContainers != null)
            adapterContainers.clearContainers();

         adapterContainers = null;
         allFolders.clear();

         currentFolderRetrieveIndex = 0;
         currentFolder.setFinished(false);
         browseContainer(currentFolder, currentFolderRetrieveIndex, 1000);
      }
   }

   /**
    * The null "..." row is always added. A real folder is added only if its ID is new, and the
    * method returns whether anything was added.
    */
   private boolean addFolder(DLNAFolder folder)
   {
      boolean ret = false;

      if (folder == null)
      {
         adapterContainers.addFolder(folder);
         ret = true;
      }
      else if (!allFolders.containsKey(folder.getFolderID()))
      {
         allFolders.put(folder.getFolderID(), folder);
         adapterContainers.addFolder(folder);
         ret = true;
      }

      return ret;
   }

   /**
    * Adds a placeholder folder with ID "null-progress", which AdapterContainers draws as a
    * spinner. The allFolders check keeps it to one at a time.
    */
   private void addProgress()
   {
      if (!allFolders.containsKey("null-progress"))
      {
         DLNAFolder folder = new DLNAFolder("null-progress", "null-progress", "null-progress", "null-progress");
         allFolders.put("null-progress", folder);
         if (adapterContainers != null)
            adapterContainers.addFolder(folder);
      }
   }

   /**
    * Removes the placeholder from both allFolders and the adapter, if it is present.
    */
   private void removeProgress()
   {
      DLNAFolder folder = allFolders.get("null-progress");
      if (folder != null)
      {
         allFolders.remove("null-progress");
         if (adapterContainers != null)
            adapterContainers.removeFolder(folder);
      }
   }

   /**
    * Reads the flag under lockBrowsing, the same lock setStopBrowsing writes under.
    */
   private boolean isStopBrowsing()
   {
      synchronized (lockBrowsing)
      {
         return stopBrowsing;
      }
   }

   private void setStopBrowsing(boolean val)
   {
      synchronized (lockBrowsing)
      {
         stopBrowsing = val;
      }
   }

   /**
    * Turns on the refresh indicator, then runs the listener, both 50 ms later on handler.
    */
   public void displayProgress(final IProgress listener)
   {
      // Show the refresh indicator first, then run the action
      handler.postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            swipeBrowser.setRefreshing(true);
            listener.onProgressShowing();
         }
      }, 50);
   }

   /**
    * Lists discovered servers. Each row's clicker is tagged with its DLNAServer so
    * clickListenerContainer opens that server.
    */
   public class AdapterMediaServers extends ArrayAdapter<DLNAServer>
   {
      private LayoutInflater inflater = (LayoutInflater) ActivityFolderBrowserDLNA.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      private int resource = -2;
      private ArrayList<DLNAServer> servers = null;

      public AdapterMediaServers(Context context, int resource, ArrayList<DLNAServer> items)
      {
         super(context, resource, items);

         // Store the resource id, the list of items, and the inflater
         this.resource = resource;
         this.servers = items;
         inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      /**
       * Removing first keeps a re-announced server to a single row, placed at the end.
       */
      public void addServer(final DLNAServer server)
      {
         removeServer(server);
         servers.add(server);
         notifyDataSetChanged();
      }

      public void clearItems()
      {
         servers.clear();
         notifyDataSetChanged();
      }

      public void removeServer(final DLNAServer server)
      {
         // contains and remove match by the server's equals.
         if (servers.contains(server))
         {
            servers.remove(server);
            notifyDataSetChanged();
         }
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         final DLNAServer server = servers.get(position);
         View v = convertView;

         // Inflate the view for the item
         if (v == null)
            v = inflater.inflate(R.layout.listitem_mediaserver, null);

         View viewClicker = v.findViewById(R.id.ivMediaServerClicker);
         viewClicker.setTag(server);
         Configuration.setRippleEffectonClick(viewClicker, getContext());
         viewClicker.setOnClickListener(clickListenerContainer);

         TextView txtServerTitle = (TextView) v.findViewById(R.id.txtContainerTitle);

         final ImageView ivIcon = (ImageView) v.findViewById(R.id.ivContainer);
         ivIcon.setVisibility(View.VISIBLE);

         Icon icon = server.getIcon();
         String url = server.getBaseURL();

         if (icon != null && url != null)
         {
            url = "http://" + url + "/" + icon.getUri().toString();
            final String iconUrl = url;
            // The tag records which icon this row now expects.
            ivIcon.setTag(iconUrl); // a recycled row keeps only the icon of the server it now shows

            // The memory cache is tried first; a null result clears the image and starts an
            // asynchronous fetch.
            Bitmap b = DataAccess.getInstance().getImageFromMemory(url, null, DataAccess.IMAGETYPE.THUMBNAIL);
            ivIcon.setImageBitmap(b);

            if (b == null)
            {
               DataAccess.getInstance().getImage(url, null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher()
               {
                  @Override
                  public void onBitmapReady(final Bitmap b)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // Only applies the bitmap if the row still shows the same server's
                           // icon.
                           if (iconUrl.equals(ivIcon.getTag()))
                              ivIcon.setImageBitmap(b);
                        }
                     });
                  }
               });
            }
         }
         else
            ivIcon.setVisibility(View.GONE);

         v.findViewById(R.id.seperatorMedia).setVisibility(View.VISIBLE);
         v.findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
         v.findViewById(R.id.pbLoading).setVisibility(View.GONE);

         txtServerTitle.setText(server.getTitle());

         return v;
      }
   }

   /**
    * Lists folders of currentFolder. A null entry is the "..." back row, the "null-progress" entry
    * is the loading spinner, and every other entry is a folder with an add button.
    */
   public class AdapterContainers extends ArrayAdapter<DLNAFolder>
   {
      private LayoutInflater inflater = (LayoutInflater) ActivityFolderBrowserDLNA.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      private int resource = -2;
      private List<DLNAFolder> folders = null;

      public AdapterContainers(Context context, int resource, List<DLNAFolder> items)
      {
         super(context, resource, items);

         // Store the resource id, the list of items, and the inflater
         this.resource = resource;
         this.folders = items;
         inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      public void addFolder(final DLNAFolder folder)
      {
         folders.add(folder);
         notifyDataSetChanged();
      }

      public void removeFolder(final DLNAFolder folder)
      {
         folders.remove(folder);
         notifyDataSetChanged();
      }

      public void clearContainers()
      {
         folders.clear();
         notifyDataSetChanged();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         DLNAFolder folder = folders.get(position);
         View v = convertView;

         // Inflate the view for the item
         if (v == null)
            v = inflater.inflate(R.layout.listitem_folder, null);

         View viewClicker = v.findViewById(R.id.ivFolderClicker);
         viewClicker.setTag(folder);
         Configuration.setRippleEffectonClick(viewClicker, getContext());
         // The clicker and the add button both carry the folder as their tag: the clicker opens
         // it, and the add button starts analyzeFolderContent for it.
         viewClicker.setOnClickListener(clickListenerContainer);

         View viewAddFolder = v.findViewById(R.id.ivAddFolder);
         viewAddFolder.setTag(folder);
         Configuration.setRippleEffectonClick(viewAddFolder, getContext());
         viewAddFolder.setOnClickListener(addFolderClickListener);

         ImageView ivIcon = (ImageView) v.findViewById(R.id.ivContainer);
         // Every folder row uses the same grey folder icon.
         ivIcon.setImageResource(R.drawable.mydlnafoldersgrey);

         v.findViewById(R.id.seperatorMedia).setVisibility(View.VISIBLE);

         // "..." row: its add button is hidden and its null tag makes a tap go back.
         if (folder == null)
         {
            v.findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
            v.findViewById(R.id.ivAddFolder).setVisibility(View.GONE);

            ((TextView) v.findViewById(R.id.txtContainerTitle)).setText("...");
         }
         else if (folder.getFolderID().compareTo("null-progress") == 0)
         {
            // Spinner row: only the progress bar is visible, and the content is kept INVISIBLE so
            // the row keeps its height.
            v.findViewById(R.id.pbLoading).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rlContainer).setVisibility(View.INVISIBLE);
         }
         else
         {
            v.findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.pbLoading).setVisibility(View.GONE);

            // Folders already added show no add button.
            if (folder.isAdded())
               v.findViewById(R.id.ivAddFolder).setVisibility(View.GONE);
            else
               v.findViewById(R.id.ivAddFolder).setVisibility(View.VISIBLE);

            TextView txtTitle = (TextView) v.findViewById(R.id.txtContainerTitle);
            txtTitle.setText(folder.getFolderName());
         }

         return v;
      }
   }
}
