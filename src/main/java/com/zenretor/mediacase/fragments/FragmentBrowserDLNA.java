/*
 * Browses DLNA media servers in a list that switches between two adapters: AdapterMediaServers for
 * the discovered servers and AdapterDlnaContent for one server folder. Picking a server opens its
 * root container, and loadFolderContent then fetches folders and videos in pages of 100 through a
 * worker funnel. Callbacks are posted through handler and dropped unless they match currentFolder
 * and currentCall. Opening a subfolder pushes a HistoryPage snapshot (rows, paging offsets,
 * scroll), which onBack pops to restore the view without refetching. The last list row starts the
 * next page load, or offers a retry after a failure.
 */
package com.zenretor.mediacase.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.data.dlna.DLNAFolder;
import com.zenretor.mediacase.data.dlna.DLNAServer;
import com.zenretor.mediacase.data.providers.DLNAProvider;
import com.zenretor.mediacase.lib.WorkerParametrized;
import com.zenretor.mediacase.lib.WorkerParametrizedFunnel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.support.model.item.Item;

public class FragmentBrowserDLNA extends FragmentBase {
    public static final String TAG = FragmentBrowserDLNA.class.getSimpleName();

    /**
     * Shared by both adapters; which adapter is attached tells the refresh and back logic whether
     * the server list or folder content is showing.
     */
    private ListView lstItems = null;

    /**
     * Server chosen in clickListenerMediaServer; every browse call reads this field at the time
     * the worker runs.
     */
    private DLNAServer selectedMediaServer = null;
    private DLNAFolder currentFolder = null;
    /**
     * Next folder and video page offsets, overwritten by each result's newIndex; when both are
     * negative, paging of the folder is finished and stopLoading is set.
     */
    private long currentFolderIndex = 0;
    private long currentVideoFilesIndex = 0;
    /**
     * Snapshots of parent folders, pushed only when a subfolder row is clicked, so the root folder
     * of a server has no entry.
     */
    private Stack<HistoryPage> history = new Stack<>();
    private SwipeRefreshLayout swipeBrowser = null;
    /**
     * loadFolderContent clears the funnel's queued workers before adding its own, so only the
     * newest browse request stays queued.
     */
    private WorkerParametrizedFunnel funnel = new WorkerParametrizedFunnel(1);
    /**
     * Rows already in the content list, keyed by folder ID, video UPnP ID, or null for the "..."
     * row; addDlnaContentFile uses it to skip duplicates.
     */
    private HashMap<String, DlnaContentFile> allDlnaContentFiles = new HashMap<>();
    /**
     * Millisecond timestamp of the latest loadFolderContent call, passed to the worker and
     * compared in callbacks to discard replies from older calls.
     */
    private long currentCall = 0;

    /**
     * stopLoading hides the load-more row once both offsets are exhausted, currentlyLoadingMore
     * keeps getView from queuing a second load, and failedLoadingMore turns the last row into a
     * retry button.
     */
    private boolean stopLoading = false;
    private boolean currentlyLoadingMore = false;
    private boolean failedLoadingMore = false;

    public static Fragment newInstance() {
        return new FragmentBrowserDLNA();
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        DataAccess.getInstance().removeMediaServerListener(adapterMediaServers); // the key loadMediaServers registers under
        super.onDestroy();
    }

    /**
     * The flags are reset here because the fragment may be initialized again with a fresh view
     * while keeping its fields.
     */
    @Override
    protected void onInitialize() {
        stopLoading = false;
        currentlyLoadingMore = false;
        failedLoadingMore = false;

        lstItems = (ListView) v.findViewById(R.id.lstItems);
        swipeBrowser = (SwipeRefreshLayout) v.findViewById(R.id.swipeBrowser);

        swipeBrowser.setColorSchemeColors(getResources().getColor(R.drawable.color_primary), getResources().getColor(R.drawable.color_primarydark), getResources().getColor(R.drawable.color_primary));
        swipeBrowser.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the current folder from its first page only while folder
                // content is showing; with no adapter or with the server list it restarts server
                // discovery.
                if (lstItems.getAdapter() != null && !(lstItems.getAdapter() instanceof AdapterMediaServers)) {
                    currentFolderIndex = 0;
                    currentVideoFilesIndex = 0;
                    stopLoading = false;
                    currentlyLoadingMore = false;
                    failedLoadingMore = false;
                    loadFolderContent(currentFolder, 0, 0);
                } else {
                    loadMediaServers();
                }
            }
        });

        // The first server discovery runs after displayProgress has shown the spinner.
        displayProgress(new IProgress() {
            @Override
            public void onProgressShowing() {
                loadMediaServers();
            }
        });
    }

    @Override
    protected void onSaveState(Bundle outState) {
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_browser;
    }

    /**
     * Returns false only when there is no history and the server list is already showing, so the
     * caller handles back itself; every other case is consumed here.
     */
    public boolean onBack() {
        if (history.empty()) {
            if (lstItems.getAdapter() != null && lstItems.getAdapter() instanceof AdapterMediaServers) {
                return false;
            }

            // At a server's root, back leaves the server: all browse state and cached rows are
            // dropped and discovery runs again.
            displayProgress(new IProgress() {
                @Override
                public void onProgressShowing() {
                    selectedMediaServer = null;
                    currentFolder = null;
                    currentFolderIndex = 0;
                    currentVideoFilesIndex = 0;
                    allDlnaContentFiles.clear();
                    stopLoading = false;
                    currentlyLoadingMore = false;
                    failedLoadingMore = false;

                    loadMediaServers();

                }
            });
        } else {
            // Restoring a parent folder copies its saved paging offsets back before any reload, so
            // a reload continues from where that page stood.
            swipeBrowser.setRefreshing(false);
            final HistoryPage hPage = history.pop();
            currentFolder = hPage.folder;
            currentFolderIndex = hPage.folderIndex;
            currentVideoFilesIndex = hPage.videoFilesIndex;
            stopLoading = false;
            currentlyLoadingMore = false;
            failedLoadingMore = false;
            // With no cached rows, or when the server list is attached, the parent folder is
            // fetched again from its saved offsets instead of restored from memory.
            if (hPage.list == null || hPage.list.size() <= 0 || (lstItems.getAdapter() != null && lstItems.getAdapter() instanceof AdapterMediaServers)) {

                displayProgress(new IProgress() {
                    @Override
                    public void onProgressShowing() {
                        loadFolderContent(hPage.folder, hPage.folderIndex, hPage.videoFilesIndex);
                    }
                });
            } else {
                // When reusing the existing content adapter, rows are re-added through
                // addDlnaContentFile, which also rebuilds the duplicate map from the saved list.
                if (lstItems.getAdapter() != null && lstItems.getAdapter() instanceof AdapterDlnaContent) {
                    ((AdapterDlnaContent) lstItems.getAdapter()).clearItems();

                    allDlnaContentFiles.clear();
                    for (DlnaContentFile dcFile : hPage.list) {
                        addDlnaContentFile(dcFile);
                    }
                } else if (getContext() != null) {
                    allDlnaContentFiles.clear();
                    // The new adapter wraps the cloned history list itself, while the duplicate
                    // map is left empty.
                    AdapterDlnaContent adapter = new AdapterDlnaContent(getContext(), hPage.list);
                    lstItems.setAdapter(adapter);
                }
                // Restores the first visible row and its pixel offset captured by
                // generateHistoryPage; for example, viewIndex 12 with scrollPosition -30 shows row
                // 12 shifted 30 pixels up.
                lstItems.setSelectionFromTop(hPage.viewIndex, hPage.scrollPosition);

                // Both offsets negative means the saved folder had been fully loaded, so the
                // load-more row must stay hidden after restoring.
                if (hPage.videoFilesIndex < 0 && hPage.folderIndex < 0) {
                    stopLoading = true;
                    if (lstItems.getAdapter() != null) {
                        ((AdapterDlnaContent) lstItems.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Shows the swipe spinner, then runs listener, both after a 50 ms delay through handler; every
     * load in this class starts through this method or a refresh.
     */
    public void displayProgress(final IProgress listener) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeBrowser.setRefreshing(true);
                listener.onProgressShowing();
            }
        }, 50);
    }

    private void goBack() {
        // The "..." row delegates to the hosting ActivityMain and does nothing under any other
        // activity.
        if (getActivity() != null && getActivity() instanceof ActivityMain) {
            ((ActivityMain) getActivity()).pressBack(ActivityMain.FRAGMENTBROWSEDLNA);
        }
    }


    /**
     * Adds a row at most once per key and only while an adapter is attached; otherwise the row is
     * dropped.
     */
    private void addDlnaContentFile(DlnaContentFile dFile) {
        // The entry without folder and video is the "..." row and is stored under the null key
        String key = dFile.videoFile == null && dFile.folder == null ? null : (dFile.videoFile == null ? dFile.folder.getFolderID() : dFile.videoFile.getUPnPID());
        // HashMap accepts the null key, so the "..." row is deduplicated like any other row.
        if (!allDlnaContentFiles.containsKey(key) && lstItems.getAdapter() != null) {

            if (key == null) {
                allDlnaContentFiles.put(null, dFile);
            } else {
                if (dFile.videoFile == null) {
                    allDlnaContentFiles.put(dFile.folder.getFolderID(), dFile);
                } else {
                    allDlnaContentFiles.put(dFile.videoFile.getUPnPID(), dFile);
                }
            }

            ((AdapterDlnaContent) lstItems.getAdapter()).addFile(dFile);
        }
    }

    /**
     * The two index parameters only decide whether the list is cleared; the worker reads the
     * currentFolderIndex and currentVideoFilesIndex fields when it runs.
     */
    private void loadFolderContent(final DLNAFolder browsedFolder, long cFolderPageIndex, long cVideoFilesPageIndex) {
        failedLoadingMore = false;
        currentlyLoadingMore = true;
        currentCall = new Date().getTime();
        // A request for page zero of both listings replaces the rows shown; later pages append to
        // them.
        if (cFolderPageIndex == 0 && cVideoFilesPageIndex == 0 && lstItems.getAdapter() != null && lstItems.getAdapter() instanceof AdapterDlnaContent) {
            ((AdapterDlnaContent) lstItems.getAdapter()).clearItems();
            allDlnaContentFiles.clear();
        } else if (lstItems.getAdapter() instanceof AdapterMediaServers) {

            // Detaching the server adapter leaves the list empty until the first result creates an
            // AdapterDlnaContent.
            lstItems.setAdapter(null);
            allDlnaContentFiles.clear();
        }

        funnel.clearWorkers();
        funnel.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
            @Override
            public Object doWork(Object param) {
                // The worker parameter is the currentCall value captured when the worker was
                // queued, so each callback knows which call it belongs to.
                long call = ((Long) param).longValue();
                DataAccess.getInstance().browseDLNAContent(selectedMediaServer, browsedFolder, 100, currentFolderIndex, currentVideoFilesIndex, new DLNAServer.IMediaServerContentBrowser() {
                    @Override
                    public void onVideosFetched(final DLNAServer.BrowseFilesResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Results of an outdated browse call are ignored
                                if (browsedFolder == currentFolder && call == currentCall) {
                                    if (getActivity() != null) {
                                        if (lstItems.getAdapter() == null) {
                                            AdapterDlnaContent adapter = new AdapterDlnaContent(getActivity(), new ArrayList<DlnaContentFile>());

                                            lstItems.setAdapter(adapter);
                                        }
                                        // Adds the "..." row on the first video page; if the
                                        // folder reply already moved currentFolderIndex to -1,
                                        // this check still passes, but the null key in
                                        // addDlnaContentFile keeps a single "..." row.
                                        if (currentFolderIndex <= 0 && currentVideoFilesIndex == 0) {
                                            addDlnaContentFile(new DlnaContentFile());
                                        }

                                        for (Item file : result.files) {
                                            DlnaContentFile dFile = new DlnaContentFile();

                                            // Items that createMovie returns as null are skipped
                                            // and get no row.
                                            dFile.videoFile = DataAccess.getInstance().createMovie(file);

                                            if (dFile.videoFile != null) {
                                                addDlnaContentFile(dFile);
                                            }
                                        }

                                        if (swipeBrowser.isRefreshing()) {
                                            swipeBrowser.setRefreshing(false);
                                        }

                                        // Only this callback checks whether both listings are
                                        // exhausted; the notify redraws the last row without the
                                        // load-more indicator.
                                        currentVideoFilesIndex = result.newIndex;

                                        if (currentVideoFilesIndex < 0 && currentFolderIndex < 0) {
                                            stopLoading = true;
                                            if (lstItems.getAdapter() != null) {
                                                ((AdapterDlnaContent) lstItems.getAdapter()).notifyDataSetChanged();
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFoldersFetched(final DLNAServer.BrowseFoldersResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // This check uses the folder carried in the result rather than the
                                // captured browsedFolder.
                                if (result.browsedFolder == currentFolder && call == currentCall) {

                                    if (getActivity() != null) {
                                        if (lstItems.getAdapter() == null) {
                                            AdapterDlnaContent adapter = new AdapterDlnaContent(getActivity(), new ArrayList<DlnaContentFile>());
                                            lstItems.setAdapter(adapter);
                                        }
                                        // Checked before currentFolderIndex is overwritten below,
                                        // so only the reply to a first-page request adds the "..."
                                        // row.
                                        if (currentFolderIndex == 0 && currentVideoFilesIndex == 0) {
                                            addDlnaContentFile(new DlnaContentFile());
                                        }


                                        currentFolderIndex = result.newIndex;

                                        for (DLNAFolder folder : result.folders) {
                                            DlnaContentFile dFile = new DlnaContentFile();
                                            dFile.folder = folder;
                                            addDlnaContentFile(dFile);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final DLNAFolder browsedFolder, int errCode, String message) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (browsedFolder == currentFolder && call == currentCall) {
                                    failedLoadingMore = true;
                                    currentlyLoadingMore = false;
                                    swipeBrowser.setRefreshing(false);
                                    // With no rows yet, a generic error message replaces the list;
                                    // with rows, the redraw turns the last row into the retry
                                    // button through failedLoadingMore.
                                    if (lstItems.getAdapter() == null || lstItems.getAdapter().getCount() == 0) {

                                        if (getActivity() != null && getActivity() instanceof ActionBarActivityBase) {
                                            ((ActionBarActivityBase) getActivity()).displayErrorMessage(R.string.err_generic);
                                        }
                                    } else {
                                        ((AdapterDlnaContent) lstItems.getAdapter()).notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinished() {
                        // This runs without the folder and call checks, so any finishing call
                        // clears the loading flag and the spinner.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                currentlyLoadingMore = false;
                                swipeBrowser.setRefreshing(false);
                            }
                        });
                    }
                });
                return null;
            }
        }, currentCall));
    }

    /**
     * Created once and reused across discoveries; it is also the key under which the server
     * listener is registered and removed.
     */
    private AdapterMediaServers adapterMediaServers = null;

    /**
     * Does nothing without an activity, which also leaves the spinner shown by a preceding
     * displayProgress running.
     */
    private void loadMediaServers() {
        if (getActivity() != null) {

            if (adapterMediaServers == null) {
                adapterMediaServers = new AdapterMediaServers(getActivity(), R.layout.listitem_mediaserver, new ArrayList<DLNAServer>());
            } else {
                adapterMediaServers.clearItems();
            }

            lstItems.setAdapter(adapterMediaServers);
            // Both discovery callbacks only stop the spinner; servers reach the adapter through
            // mediaServerListener.
            DataAccess.getInstance().refreshDLNADiscovery(new DLNAProvider.IDiscovery() {
                @Override
                public void onDiscoveryEnded() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeBrowser.isRefreshing()) {
                                swipeBrowser.setRefreshing(false);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeBrowser.isRefreshing()) {
                                swipeBrowser.setRefreshing(false);
                            }
                        }
                    });
                }
            });
            // The listener is registered 500 ms after the adapter is attached, then discovery
            // starts, so servers found from then on arrive through onMediaServerAdded.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataAccess.getInstance().addMediaServerListener(adapterMediaServers, mediaServerListener);
                    DataAccess.getInstance().discoverDLNAServers();

                }
            }, 500);


        }
    }

    /**
     * Both callbacks change the adapter only through handler posts, and only when the adapter
     * exists.
     */
    private DataAccess.IMediaServerListener mediaServerListener = new DataAccess.IMediaServerListener() {
        @Override
        public void onMediaServerRemoved(final DLNAServer server) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapterMediaServers != null) {
                        adapterMediaServers.removeServer(server);
                    }
                }
            });
        }

        @Override
        public void onMediaServerAdded(final DLNAServer server) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Inactive servers are not listed; an active one has its browsed folders reset
                    // before it is shown.
                    if (adapterMediaServers != null && server.isActive()) {
                        server.resetBrowsedFolders();

                        swipeBrowser.setRefreshing(false);
                        adapterMediaServers.addServer(server);

                    }
                }
            });
        }
    };

    /**
     * Captures what onBack needs to restore the current folder: paging offsets, first visible row,
     * the top of the first child (-1 if no child is laid out) and a shallow copy of the rows.
     */
    private HistoryPage generateHistoryPage() {
        HistoryPage hPage = new HistoryPage();
        hPage.folder = currentFolder;
        hPage.folderIndex = currentFolderIndex;
        hPage.videoFilesIndex = currentVideoFilesIndex;
        int index = lstItems.getFirstVisiblePosition();
        View view = lstItems.getChildAt(0);
        hPage.scrollPosition = (view == null ? -1 : view.getTop());
        hPage.viewIndex = index;
        if (lstItems.getAdapter() != null && lstItems.getAdapter() instanceof AdapterDlnaContent) {
            hPage.list = ((AdapterDlnaContent) lstItems.getAdapter()).cloneList();
        }
        return hPage;
    }

    /**
     * Selecting a server resets all paging flags and starts at container ID "0", the UPnP
     * ContentDirectory root.
     */
    private View.OnClickListener clickListenerMediaServer = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getTag() instanceof DLNAServer) {
                displayProgress(new IProgress() {
                    @Override
                    public void onProgressShowing() {
                        DLNAServer server = (DLNAServer) v.getTag();

                        currentFolderIndex = 0;
                        currentVideoFilesIndex = 0;
                        stopLoading = false;
                        currentlyLoadingMore = false;
                        failedLoadingMore = false;

                        selectedMediaServer = server;
                        currentFolder = new DLNAFolder(selectedMediaServer.getSerialNumber(), selectedMediaServer.getTitle(), "0", "ALL");
                        currentFolder.setFolderName("ALL");

                        loadFolderContent(currentFolder, 0, 0);

                    }
                });

            }
        }
    };


    /**
     * The row tag decides the action: neither folder nor video means the "..." row, a folder opens
     * it, and a video opens the player.
     */
    private View.OnClickListener clickListenerContentFile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DlnaContentFile cf = (DlnaContentFile) v.getTag();
            if (cf.videoFile == null) {
                if (cf.folder == null) {
                    goBack();
                } else {
                    // The snapshot is taken before currentFolder changes, so back returns to the
                    // folder and scroll position currently shown.
                    HistoryPage hPage = generateHistoryPage();
                    history.push(hPage);
                    displayProgress(new IProgress() {
                        @Override
                        public void onProgressShowing() {

                            currentFolder = cf.folder;
                            currentFolderIndex = 0;
                            currentVideoFilesIndex = 0;
                            stopLoading = false;
                            currentlyLoadingMore = false;
                            failedLoadingMore = false;

                            loadFolderContent(cf.folder, 0, 0);
                        }
                    });
                }
            } else {
                Intent intent = new Intent(getContext(), ActivityVideoFile.class);
                Bundle b = new Bundle();
                // ActivityVideoFile receives the movie as a Parcelable under "movie", with
                // "playfile" as its play type.
                b.putParcelable("movie", ((DlnaContentFile) v.getTag()).videoFile);
                b.putString("playtype", "playfile");
                intent.putExtras(b);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * The list passed in is both the ArrayAdapter's data and contentFiles, so addFile and
     * clearItems change what the adapter shows.
     */
    public class AdapterDlnaContent extends ArrayAdapter<DlnaContentFile> {
        private LayoutInflater inflater = null;
        private int resource = R.layout.listitem_file;
        private List<DlnaContentFile> contentFiles = null;

        public AdapterDlnaContent(Context context, List<DlnaContentFile> items) {
            super(context, R.layout.listitem_file, items);

            this.contentFiles = items;
            if (getContext() != null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        /**
         * The cast requires the wrapped list to be an ArrayList, which holds for every
         * construction here; the copy shares the DlnaContentFile objects.
         */
        public ArrayList<DlnaContentFile> cloneList() {
            return (ArrayList<DlnaContentFile>) ((ArrayList<DlnaContentFile>) this.contentFiles).clone();
        }

        public void clearItems() {
            this.contentFiles.clear();
            notifyDataSetChanged();
        }

        public void addFile(DlnaContentFile f) {
            this.contentFiles.add(f);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DlnaContentFile f = contentFiles.get(position);
            View v = convertView;

            if (v == null) {
                // Rows are inflated with no parent, and recycled rows get their tag, listener and
                // texts set again below.
                v = inflater.inflate(resource, null);

            }


            View viewClicker = v.findViewById(R.id.ivClicker);
            viewClicker.setTag(f);
            Configuration.setRippleEffectonClick(viewClicker, getContext());
            viewClicker.setOnClickListener(clickListenerContentFile);

            TextView txtTitle = (TextView) v.findViewById(R.id.txtFile);
            ImageView ivFile = (ImageView) v.findViewById(R.id.ivFile);
            // A row with neither folder nor video is the "..." row and shows a folder icon.
            if (f != null && (f.folder != null || f.videoFile != null)) {
                if (f.videoFile == null) {
                    txtTitle.setText(f.folder.getFolderName());
                    ivFile.setImageResource(R.drawable.mydlnafoldersgrey);
                } else {
                    txtTitle.setText(f.videoFile.getFilename());
                    ivFile.setImageResource(R.drawable.mymoviesgrey);
                }
            } else {
                txtTitle.setText("...");
                ivFile.setImageResource(R.drawable.mydlnafoldersgrey);
            }

            View rlLoadMore = v.findViewById(R.id.rlLoadMore);
            final View pbLoadMore = v.findViewById(R.id.pbLoadMore);
            final TextView txtLoadMore = (TextView) v.findViewById(R.id.txtLoadMore);

            // The load-more area is hidden first because recycled rows may still show it from
            // another position.
            rlLoadMore.setVisibility(View.GONE);

            // Reaching the last row triggers loading of the next page
            if (position == (getCount() - 1) && !stopLoading && !failedLoadingMore) {
                rlLoadMore.setOnClickListener(null);
                pbLoadMore.setVisibility(View.VISIBLE);
                txtLoadMore.setText(R.string.generic_loading);
                rlLoadMore.setVisibility(View.VISIBLE);

                // The next page is requested 500 ms later with the current offsets;
                // currentlyLoadingMore, set by loadFolderContent, keeps later redraws from
                // starting another load until onFinished or onError clears it.
                if (!currentlyLoadingMore) {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFolderContent(currentFolder, currentFolderIndex, currentVideoFilesIndex);
                        }
                    }, 500);
                }
            } else if (position == (getCount() - 1) && failedLoadingMore) {
                rlLoadMore.setVisibility(View.VISIBLE);
                txtLoadMore.setText(R.string.err_loadmore);
                pbLoadMore.setVisibility(View.GONE);
                rlLoadMore.setOnClickListener(clickListenerRetryLoading);
            }


            return v;
        }

        /**
         * Clearing the failure flag and redrawing lets getView reach the last row again and queue
         * a new page load.
         */
        private View.OnClickListener clickListenerRetryLoading = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failedLoadingMore = false;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Lists discovered servers; clicks go to clickListenerMediaServer through the server stored as
     * the row tag.
     */
    public class AdapterMediaServers extends ArrayAdapter<DLNAServer> {
        private LayoutInflater inflater = (LayoutInflater) getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private int resource = -2;
        private ArrayList<DLNAServer> servers = null;

        public AdapterMediaServers(Context context, int resource, ArrayList<DLNAServer> items) {
            super(context, resource, items);
            this.resource = resource;
            this.servers = items;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Removing first keeps one entry per server, so a server announced again moves to the end
         * of the list.
         */
        public void addServer(DLNAServer server) {
            removeServer(server);
            servers.add(server);
            notifyDataSetChanged();
        }

        public void clearItems() {
            servers.clear();
            notifyDataSetChanged();
        }

        public void removeServer(DLNAServer server) {
            if (servers.contains(server)) {
                servers.remove(server);
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DLNAServer server = servers.get(position);
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.listitem_mediaserver, null);
            }

            View viewClicker = v.findViewById(R.id.ivMediaServerClicker);
            viewClicker.setTag(server);
            Configuration.setRippleEffectonClick(viewClicker, getContext());
            viewClicker.setOnClickListener(clickListenerMediaServer);

            TextView txtServerTitle = (TextView) v.findViewById(R.id.txtContainerTitle);
            final ImageView ivIcon = (ImageView) v.findViewById(R.id.ivContainer);
            ivIcon.setVisibility(View.VISIBLE);
            Icon icon = server.getIcon();
            String url = server.getBaseURL();
            if (icon != null && url != null) {
                // The icon address joins the server base URL and the icon URI under http; without
                // both parts the icon view is hidden.
                url = "http://" + url + "/" + icon.getUri().toString();

                // The memory cache is checked first; on a miss the view is cleared and the fetched
                // bitmap is set later through handler.
                final Bitmap b = DataAccess.getInstance().getImageFromMemory(url, null, DataAccess.IMAGETYPE.THUMBNAIL);
                ivIcon.setImageBitmap(b);
                if (b == null) {
                    DataAccess.getInstance().getImage(url, null, DataAccess.IMAGETYPE.THUMBNAIL, new DataAccess.IImageFetcher() {
                        @Override
                        public void onBitmapReady(final Bitmap bmp) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivIcon.setImageBitmap(bmp);
                                }
                            });
                        }
                    });
                }
            } else {
                ivIcon.setVisibility(View.GONE);
            }

            v.findViewById(R.id.seperatorMedia).setVisibility(View.VISIBLE);
            v.findViewById(R.id.rlContainer).setVisibility(View.VISIBLE);
            v.findViewById(R.id.pbLoading).setVisibility(View.GONE);
            txtServerTitle.setText(server.getTitle());

            return v;
        }
    }

    /**
     * Folder, paging offsets, scroll position and cached rows of one parent folder, restored by
     * onBack.
     */
    private class HistoryPage {
        private DLNAFolder folder = null;
        private long folderIndex = 0;
        private long videoFilesIndex = 0;
        private int scrollPosition = 0;
        private int viewIndex = 0;
        private ArrayList<DlnaContentFile> list = null;
    }

    /**
     * Holds either a folder or a video; with both null it is the "..." row that leads back.
     */
    private class DlnaContentFile {
        private DLNAFolder folder = null;
        private SmartMovie videoFile = null;
    }

    /**
     * Callback that displayProgress runs after the refresh spinner is shown.
     */
    private interface IProgress {
        void onProgressShowing();
    }
}
