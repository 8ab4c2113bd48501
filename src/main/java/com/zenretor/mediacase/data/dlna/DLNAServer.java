/*
 * Wraps one UPnP media server device found through Cling and browses its ContentDirectory service
 * for folders and video items. Public entry points queue workers on a WorkerParametrizedFunnel,
 * and those workers call helpers that send a Cling Browse action and block for up to TIMEOUT on a
 * monitor until the asynchronous callback notifies it. Paging relies on a running child offset, so
 * each page starts after every child already returned, containers and items alike. lockObj guards
 * the device and the active flag; deActivate clears the flag, which the loops and browse helpers
 * check, and clears the funnel's workers. Watched folders are crawled recursively, first checking
 * each folder's stored ID and rebuilding it from the folder's name path when the check says it is
 * wrong.
 */
package com.zenretor.mediacase.data.dlna;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.lib.WorkerParametrized;
import com.zenretor.mediacase.lib.WorkerParametrizedFunnel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;

public class DLNAServer{

	/**
	 * Bounds every wait for a Browse callback; a wait that lasts at least this long is treated as
	 * a timeout and the request as failed or canceled.
	 */
	private static final long		TIMEOUT					= 10000;		// en ms

	/**
	 * Guards server and active; the public listing methods also hold it while queueing their
	 * workers, and the callback-style browseVideos holds it while executing the action.
	 */
	private Object					lockObj					= new Object(); 
	/**
	 * Monitor shared by the callback-style browses in getFolderAllVideos, checkFolder and
	 * reconstructFolderPath: the waiting thread holds it across execute and wait, and the Cling
	 * callback thread notifies it when a reply or failure arrives.
	 */
	private Object					waitObject				= new Object();

	private Device<?, ?, ?> 		server 					= null;
	private boolean 				active 					= false;
	private AndroidUpnpService 		service 				= null;
	

    /**
     * Watched folders registered through addWatchedFolder and crawled by listAllVideos; the list
     * is returned directly by getFolders and is not synchronized.
     */
    private ArrayList<DLNAFolder>	folders 				= new ArrayList<DLNAFolder>();
    /**
     * Cache of child folder lists keyed by folder path, filled only by the watchedFolders variant
     * of listFolders and emptied by resetBrowsedFolders.
     */
    private HashMap<String, ArrayList<DLNAFolder>> browsedFolders = new HashMap<String, ArrayList<DLNAFolder>>();
    
    private WorkerParametrizedFunnel	funnelServer		= new WorkerParametrizedFunnel(1);
    

    /**
     * Milliseconds since the epoch at construction, replaceable through setTimeStamp; nothing else
     * in this class reads it.
     */
    private long					timeStamp				= 0;

    
    /**
     * Leaves server null and active false, so every browse reports an inactive server until
     * setDevice is called.
     */
    public DLNAServer() {
    	timeStamp = new Date().getTime();
    }
 
	/**
	 * Marks the server active even when the device is null; the browse helpers still check server
	 * != null before sending anything.
	 */
	public DLNAServer(AndroidUpnpService service, Device<?, ?, ?> server) {
		if (server != null) setDevice(server);
		this.service = service;
		active = true;
		timeStamp = new Date().getTime();
	}
	
	/**
	 * Clears the cache without taking lockObj, so a worker running the cached listFolders at the
	 * same moment may still read or refill it.
	 */
	public void resetBrowsedFolders() {
		browsedFolders.clear();
	}
	
	/**
	 * Replacing the device also reactivates the server, so a server that was deactivated becomes
	 * usable again.
	 */
	public void setDevice(Device<?, ?, ?> server) {
		synchronized (lockObj) {
			this.server = server;
			active = true;
		}
	}
	
	/**
	 * Clearing the flag makes the running loops stop at their next isActive check, and
	 * clearWorkers drops the funnel's workers.
	 */
	public void deActivate() {
		synchronized (lockObj) {
			active = false;
			funnelServer.clearWorkers();
		}
	}
	
	
    public void addWatchedFolder(DLNAFolder folder) {
    	folders.add(folder);
    }
    
    public ArrayList<DLNAFolder> getFolders() {
		return folders;
	}

    /**
     * Interrupts and other exceptions are swallowed, so the calling loop carries on after a
     * shorter pause.
     */
    private void sleep(long timeMS) {
    	try{
    		Thread.sleep(timeMS);
    	} catch (Exception e) {
    	}
    }
    
    
    /**
     * Reads the friendly name of the current device; it needs a device with details set, as no
     * null check is made here.
     */
    public String getTitle() {
    	synchronized (lockObj) {
    		return server.getDetails().getFriendlyName();
		}
    }
    
	/**
	 * Builds the identifier used in folder keys. With a serial, the serial is followed by the
	 * friendly name with ".local" and ".lan" removed; otherwise the cleaned name alone; otherwise
	 * "unknowndlnaserver". A literal "null" string counts as missing. Example: serial "ABC1" and
	 * name "nas.local" give "ABC1nas"; no serial and name "box.lan" give "box".
	 */
	public static String getSerialNumber(Device<?, ?, ?> server) {
		StringBuffer buffer = new StringBuffer();
		if ((server == null) || (server.getDetails() == null)) {
			buffer.append("unknowndlnaserver");
		} else if ((server.getDetails().getSerialNumber() != null) 
				&& (server.getDetails().getSerialNumber().length() > 0) 
				&& (server.getDetails().getSerialNumber().compareToIgnoreCase("null") != 0)) {
			buffer.append(server.getDetails().getSerialNumber());
			if ((server.getDetails().getFriendlyName() != null) && (server.getDetails().getFriendlyName().length() > 0)) {
				buffer.append(server.getDetails().getFriendlyName().replace(".local", "").replace(".lan", ""));
			}
		} else if ((server.getDetails().getFriendlyName() != null) && (server.getDetails().getFriendlyName().length() > 0) && (server.getDetails().getFriendlyName().compareToIgnoreCase("null") != 0)) {
			buffer.append(server.getDetails().getFriendlyName().replace(".local", "").replace(".lan", ""));
		} else {
			buffer.append("unknowndlnaserver");
		}
		return buffer.toString();
	}
    
    /**
     * Same rules as the static variant, applied to the current device under lockObj; callers use
     * it as the serial part of "serial|id" keys and in every DLNAFolder built here.
     */
    public String getSerialNumber() {
    	synchronized (lockObj) {
    		StringBuffer buffer = new StringBuffer();
    		if ((server == null) || (server.getDetails() == null)) {
    			buffer.append("unknowndlnaserver");
			} else if ((server.getDetails().getSerialNumber() != null) 
					&& (server.getDetails().getSerialNumber().length() > 0) 
					&& (server.getDetails().getSerialNumber().compareToIgnoreCase("null") != 0)) {
				buffer.append(server.getDetails().getSerialNumber());
				if ((server.getDetails().getFriendlyName() != null) && (server.getDetails().getFriendlyName().length() > 0)) {
					buffer.append(server.getDetails().getFriendlyName().replace(".local", "").replace(".lan", ""));
				}
			} else if ((server.getDetails().getFriendlyName() != null) && (server.getDetails().getFriendlyName().length() > 0) && (server.getDetails().getFriendlyName().compareToIgnoreCase("null") != 0)) {
				buffer.append(server.getDetails().getFriendlyName().replace(".local", "").replace(".lan", ""));
			} else {
				buffer.append("unknowndlnaserver");
			}
    		return buffer.toString();
		}
    }
    
    /**
     * Returns "host:port" of the device descriptor URL. A device whose identity is not a
     * RemoteDeviceIdentity throws ClassCastException, which is caught, so the result is null then,
     * as it is with no device.
     */
    public String getBaseURL() {
    	try {
    		synchronized (lockObj) {
    			if (server != null) return ((RemoteDeviceIdentity) server.getIdentity()).getDescriptorURL().getHost() + ":" + ((RemoteDeviceIdentity) server.getIdentity()).getDescriptorURL().getPort();
    		}
    	} catch (Exception e) {}
    	return null;
    }
    
    /**
     * Prefers the second icon when the device declares at least two, falls back to the first, and
     * returns null when there are none.
     */
    public Icon getIcon() {
    	synchronized (lockObj) {
    		Icon icon = null;
    		if ((server.getIcons() != null) && (server.getIcons().length > 1))
    			icon = server.getIcons()[1];
    		else if ((server.getIcons() != null) && (server.getIcons().length > 0))
    			icon = server.getIcons()[0];
    		return icon;
    	}
    }
    
    
    /**
     * Takes lockObj, which is reentrant, so callers already holding it can call this safely.
     */
    public boolean isActive() {
    	synchronized (lockObj) {
    		return active;
		}
    }
    
    public long getTimeStamp() {
		return timeStamp;
	}
    
    public void setTimeStamp(long val) {
    	timeStamp = val;
    }
    

    /**
     * Pages through every direct child container of folder and marks it finished once a page adds
     * nothing. Example: pages of 100, 100 and 50 children move the offset 0→100→200→250, the next
     * call returns 250, the page size is 0 and the loop stops. Any failed page discards everything
     * and returns an empty list.
     */
    public ArrayList<DLNAFolder> listAllFolders(DLNAFolder folder) {

    	ArrayList<DLNAFolder> list = new ArrayList<DLNAFolder>();
    	
    	boolean cont = false;
    	synchronized (lockObj) {
        	if (isActive() && (server != null)) cont = true;    		
    	}
    	
    	if (cont) {
        	boolean still = true;
        	long index = 0;
        	while (still) {
        		// maxResults -1 makes browseFolders use DLNAFolder.MAXRESULTS; watchedFolders null
        		// means no child gets the added mark.
        		BrowseFoldersResult result = this.browseFolders(null, folder, index, -1);
        		if (result.code == 0) {
        			// The difference counts containers and items alike, while only containers are
        			// added to the list, so a page of items alone still moves the offset.
        			long size = result.newIndex - index;
        			index += size;
        			for (DLNAFolder dFolder : result.folders) {
        				list.add(dFolder);
        			}
        			if (size == 0) {
        				folder.setFinished(true);
        				still = false;
        			}
        		} else {
        			// problematic folder, we return empty list
        			return new ArrayList<DLNAFolder>();
        		}
        	}    		
    	}

    	return list;
    }
    
    /**
     * Queues one crawl per watched folder while holding lockObj; the videos arrive later through
     * the listener, on worker threads.
     */
    public void listAllVideos(IMediaServerVideoBrowser listener) {
    	synchronized (lockObj) {
        	for (DLNAFolder folder : folders) {
        		// Stops queueing as soon as the server is deactivated; folders already queued
        		// still run until their own isActive checks stop them.
        		if (!isActive()) break;
        		autoRetrieveFolderVideos(listener, folder, false /*isSubFolder*/);
        	}
    	}
    }
    
    
    /**
     * Queues a priority worker that checks the folder's stored ID, rebuilds it when the check
     * returns -1, pulls all of its videos, then recurses into each subfolder with a new priority
     * worker. The three branches below differ only in the ID handling before the shared video and
     * subfolder steps.
     */
    private void autoRetrieveFolderVideos(final IMediaServerVideoBrowser listener, final DLNAFolder folder, final boolean isSubFolder) {
    	
    	// positionne un worker pour le folder
    	funnelServer.addPriorityWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
			@Override
			public Object doWork(Object param) {
				
	        	// This parameter is the folder passed to the WorkerParametrized constructor, and
	        	// it shadows the outer argument of the same name.
	        	DLNAFolder folder = (DLNAFolder) param;
	        	
	        	// remplissage de la liste des videos
	        	final FolderCheckResult res = checkFolder(folder);
	        	// Only -1 (the server answered and the ID looks wrong) triggers a rebuild; 1
	        	// (timeout, error or no ContentDirectory service) keeps the stored ID like 0 does.
	        	if ((res.code != 0) && (res.code != 1)) {
	        		final ReconstructResult result = reconstructFolderPath(folder);
	        		if ((result == null) || (result.code != 0) || (result.updatedFolder == null)) {
	        			// The rebuild failed, so the stored ID is used anyway after a short pause.
	        			sleep(200);	// on met juste une tempo d'attente
	        			getFolderAllVideos(folder, isSubFolder, listener);
	        			if (folder.hasSubfolders()) {
	        				ArrayList<DLNAFolder> subFolders = listAllFolders(folder);
	        				for (DLNAFolder subFolder : subFolders) {
	        					subFolder.setSubFolder();
	        					// Subfolder names get Configuration.SUBFOLDERDELIMITER, the
	        					// parent's media server name and " - " as a prefix, so they can be
	        					// told apart from watched top-level folders.
	        					subFolder.setFolderName(Configuration.SUBFOLDERDELIMITER + folder.getMediaServerName() + " - " + subFolder.getFolderName());
	        					autoRetrieveFolderVideos(listener, subFolder, true);
	        				}
	        			}
	        			
	        		} else {
	        			// The rebuilt ID replaces the stored one before browsing, and the listener
	        			// is told, so it can persist the new ID.
	        			folder.setFolderID(result.updatedFolder.getFolderID());
	        			if (listener != null) {
	        				listener.onDLNAFolderIDUpdated(folder); // signale que le folder id a ete raffraichi
	        			}

	        			getFolderAllVideos(folder, isSubFolder, listener);
	        			if (folder.hasSubfolders()) {
	        				ArrayList<DLNAFolder> subFolders = listAllFolders(folder);
	        				for (DLNAFolder subFolder : subFolders) {
	        					subFolder.setSubFolder();
	        					subFolder.setFolderName(Configuration.SUBFOLDERDELIMITER + folder.getMediaServerName() + " - " + subFolder.getFolderName());
	        					autoRetrieveFolderVideos(listener, subFolder, true);
	        				}
	        			}
	        		}
	        	} else {
	    			getFolderAllVideos(folder, isSubFolder, listener);
	    			if (folder.hasSubfolders()) {
	    				ArrayList<DLNAFolder> subFolders = listAllFolders(folder);
	    				for (DLNAFolder subFolder : subFolders) {
	    					subFolder.setSubFolder();
	    					subFolder.setFolderName(Configuration.SUBFOLDERDELIMITER + folder.getMediaServerName() + " - " + subFolder.getFolderName());
	    					autoRetrieveFolderVideos(listener, subFolder, true);
	    				}
	    			}
	        	}
				
	        	return null;
			}
		}, folder));
    	
    }
    
    /**
     * Pulls all videos of a folder, one page of up to 100 per iteration, and blocks up to TIMEOUT
     * for each callback. The loop ends when the folder is finished (an empty page after some
     * videos), canceled (an empty page before any video, an error, a timeout or an interrupt) or
     * the server is deactivated.
     */
    private void getFolderAllVideos(final DLNAFolder folder, boolean isSubFolder, final IMediaServerVideoBrowser listener) {
		
		// Resets the folder's counters and flags so the paging below starts from offset 0.
		folder.reset();
		// Each iteration sends one page request and then waits; the folder's finished or canceled
		// flag, set by the callback or the timeout, ends the loop.
		while (isActive() && !folder.isFinished() && !folder.isCanceled()) {
			
	    	synchronized (waitObject) {	// held from the request to the wait, so a quick reply cannot notify too early
			// The offset is the sum of every child counted so far. Example: a first page of 100
			// children with 60 videos leaves 60 movies and 40 other children, so the next page
			// starts at 100.
			browseVideos(folder, folder.getMovieCountRetrieved() + folder.getFolderCountRetrieved(), 
				new IMediaServer() {
					@Override
					public void onMediaFetched(DLNAFolder browsedFolder, List<Item> items, int childCount) {
						
						if (isActive()) {
							
							// Every returned video is counted, including those filtered out below,
							// and the other children in the folder count, so the next page starts
							// after all of them.
							folder.setMovieCountRetrieved(folder.getMovieCountRetrieved() + items.size());
							// childCount covers containers and all items while items holds only
							// VideoItems, so the difference is every other child.
							folder.setFolderCountRetrieved(folder.getFolderCountRetrieved() + childCount - items.size());
							if (childCount == 0) {
								// An empty page with no video retrieved so far means a folder
								// without videos, so it is canceled rather than finished.
								if (folder.getMovieCountRetrieved() == 0) browsedFolder.setCanceled(true); else folder.setFinished(true);
							} else {
								folder.setVerified(true); // on a eu au moins un retourné, on valide le folder
							}
				
							if ((listener != null) && isActive()) {
								ArrayList<Item> videos = new ArrayList<Item>();
								for (Item video : items) {
									// Titles starting with "Resume: " and titles already recorded
									// for this folder are skipped; kept titles are recorded, so a
									// title repeated on a later page is reported only once.
									if (!video.getTitle().startsWith("Resume: ") && !browsedFolder.isDuplicateMovie(video.getTitle())) {
										browsedFolder.addMovie(video.getTitle());
										videos.add(video);
									}
								}
								
								// Pages whose videos were all filtered out produce no listener
								// call, though they still advance the counters.
								if (videos.size() > 0)
									listener.onVideosFetched(browsedFolder, videos, null);
								
							}
						}
						
						// Notifies even when the server was deactivated, so the waiting loop wakes
						// at once and sees the inactive state.
						synchronized (waitObject) {
							try {
					    		waitObject.notify();
							} catch (Exception e) {}
						}
					}
		
					@Override
					public void onError(DLNAFolder folder, int errorCode, String message) {
						// Cancels the folder passed by browseVideos, which is the same folder the
						// loop is browsing, so the loop ends.
						folder.setCanceled(true);
						synchronized (waitObject) {
							try {
					    		waitObject.notify();
							} catch (Exception e) {}
						}
					}
				});
			
	    		try {
	    			long t = new Date().getTime();
	    			// Reply and timeout are told apart by elapsed time: a wake-up before 10000 ms
	    			// counts as a reply; a full wait cancels the folder.
	    			waitObject.wait(TIMEOUT);
	    			long t1 = new Date().getTime();
	    			if ((t1 - t) >= TIMEOUT) {
	    				folder.setCanceled(true);
	    			}
	    		} catch (Exception e) {
	    			// An interrupted wait also cancels the folder, ending the loop.
	    			folder.setCanceled(true);
	    		}
			}
		}
    }
    
    private class FolderCheckResult {
    	/**
    	 * Starts at 1, so a missing device, an inactive server or a missing service all report
    	 * "cannot determine".
    	 */
    	private int code = 1;	// 0 = ok, 1 = cannot determine, -1 = ko should reconstruct
    	private String errMessage = null;
    }
    
    /**
     * Sends a METADATA browse of the folder's stored ID and waits on waitObject for the reply; the
     * result tells the crawler whether the ID still points to a container whose title contains the
     * folder's raw name.
     */
    private FolderCheckResult checkFolder(final DLNAFolder folder) {
    	
    	final FolderCheckResult	res		=	new FolderCheckResult();
    	
    	synchronized (lockObj) {
    		
            if (isActive() && (server != null)) {
	            // Without a ContentDirectory service no request is sent and the code stays 1.
	            Service<?, ?> service = server.findService(new UDAServiceType("ContentDirectory"));
	            if (service != null) {
	                
	        		try {
	                    Browse browseAction = new Browse(service, folder.getFolderID(), BrowseFlag.METADATA, "*", 0, DLNAFolder.MAXRESULTS) {
	
	                        @Override
	                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
	                    		if (didl != null && didl.getContainers() != null && didl.getContainers().size() > 0) {
	                    			String folderName = folder.getRawFolderName();
	                    			String title = didl.getContainers().get(0).getTitle();
	                    			// An empty title falls back to the container ID for the name
	                    			// comparison.
	                    			if ((title == null) || (title.length() == 0)) title = didl.getContainers().get(0).getId();
	                    			// Containment, not equality: a raw name "Movies" matches a
	                    			// container titled "My Movies" and yields 0; a container
	                    			// titled "Music" yields -1.
	                    			if (title.contains(folderName)) {	// so far good title contains the folder name
	                    				res.code = 0;	// folder fine
	                    			} else {
	                    				res.code = -1;
	                    			}
	                    		} else {
	                    			res.code = -1;	// bad folder
	                    		}
	                    		synchronized (waitObject) {
	                    			try {
	                    	    		waitObject.notify();
	                    			} catch (Exception e) {}
	                    		}
	                        }
	
	                        @Override
	                        public void updateStatus(Status status) {}
	
	                        @Override
	                        public void failure(ActionInvocation actionInvocation, UpnpResponse response, String message) {
	                            res.code = -1;	// bad folder
	                            synchronized (waitObject) {
	                    			try {
	                    	    		waitObject.notify();
	                    			} catch (Exception e) {}
	                    		}
	                        }
	                    };
	                    
	                    synchronized (waitObject) {	// held from the request to the wait, so a quick reply cannot notify too early
	                    this.service.getControlPoint().execute(browseAction);
	
	                		try {
	                			long t = new Date().getTime();
	                			waitObject.wait(TIMEOUT);
	                			long t1 = new Date().getTime();
	                			// A timeout gives 1, not -1, so a slow server never triggers a
	                			// rebuild.
	                			if ((t1 - t) >= TIMEOUT) res.code = 1;
	                		} catch (Exception e) {
	                			res.code = 1;
	                		}
	                	}
	                	
	        		} catch (Exception e) {
	        			// Any exception building or executing the action also gives "cannot
	        			// determine".
	        			res.code = 1;
	        		}
	                
	            }
            }
            
            return res;
    	}
    }

    /**
     * reconstruction du chemin du folder jusqu'a retrouver le bon id
     */
    private class ReconstructResult {
    	/**
    	 * Stays -1 unless every name in the path is matched; only then are code 0 and
    	 * updatedFolder set.
    	 */
    	private int code = -1;
    	private DLNAFolder updatedFolder = null;
    	private String errMessage = null;
    }
    
    /**
     * Walks the folder's stored path from the root container "0", looking up each name after the
     * first among the direct children of the previously matched container. Example: path
     * "ALL|Movies|Kids" looks for "Movies" under "0", then "Kids" under the ID found for "Movies";
     * when both match, the clone gets the ID of "Kids". A path with no "|" never enters the loop
     * and yields -1.
     */
    private ReconstructResult reconstructFolderPath(DLNAFolder folder) {
    	
    	ReconstructResult result			=	new ReconstructResult();
    	// Works on a clone, so the caller's folder changes only when the caller copies the new ID
    	// back.
    	DLNAFolder updatedFolder 			=	folder.clone();
    	DLNAFolder folderPath 				= 	new DLNAFolder(getSerialNumber(), getTitle(), "0", "ALL");
        // The first element names the root and is skipped by starting the loop at 1.
        String foldersNames[] 				= 	updatedFolder.getFolderPath().split("\\|");
        
        boolean done = false;
        for (int index = 1; (index < foldersNames.length) && isActive() && !updatedFolder.isCanceled(); index++) {
        	
        	final DLNAFolder fPath	=	folderPath;
        	// Holds the name being searched for; its verified flag records whether a matching
        	// child was found.
        	final DLNAFolder childFolder	=	new DLNAFolder(getSerialNumber(), getTitle(), null, foldersNames[index]);
        	childFolder.setFolderName(foldersNames[index]);
			
        	// Pages through the children of the current parent until a match is found, a page is
        	// empty, an error occurs or a timeout cancels the search.
        	while (isActive() && !fPath.isFinished() && !fPath.isCanceled()) {
        		
        		// Pauses before every page request, including the first.
        		sleep(300);
        		
        	    synchronized (waitObject) {	// held from the request to the wait, so a quick reply cannot notify too early
        		// The offset advances by the number of containers received, as only containers are
        		// handed to this listener.
        		browseFoldersForReconstruct(fPath, fPath.getFolderCountRetrieved(), new IMediaServerFolderBrowser() {

					@Override
					public void onFoldersFetched(DLNAFolder browsedFolder, List<DLNAFolder> containers) {
						
						if (isActive()) {
	            			fPath.setFolderCountRetrieved(fPath.getFolderCountRetrieved() + containers.size());
	            			if (containers.size() == 0) fPath.setFinished(true);	// plus de folders a comparer
							for (DLNAFolder child : containers) {
								// Names must match exactly (case-sensitive), unlike the
								// containment test in checkFolder.
								if (child.getFolderName().compareTo(childFolder.getFolderName()) == 0) {	// c'est lui !
									childFolder.setFolderID(child.getFolderID());
									fPath.setFinished(true);	// on sort de la boucle
									childFolder.setVerified(true);	// on l'a identifie
									break;
								}
							}
						}
						
						synchronized (waitObject) {
	            			waitObject.notify();
	            		}
	            	}

					@Override
					public void onError(DLNAFolder folder, int errorCode, String message) {
						// An error ends the paging without a match, so the unverified child below
						// cancels the whole rebuild.
						fPath.setFinished(true);
						synchronized (waitObject) {
	            			waitObject.notify();
	            		}
					}
				});

            		try {
            			long t = new Date().getTime();
            			waitObject.wait(TIMEOUT);
            			long t1 = new Date().getTime();
            			// A timeout cancels both the current level and the rebuild, ending both
            			// loops.
            			if ((t1 - t) >= TIMEOUT) {
            				updatedFolder.setCanceled(true);
            				fPath.setCanceled(true);
            			}
            		} catch (Exception e) {
            			updatedFolder.setCanceled(true);
            			fPath.setCanceled(true);
            		}
            	}	        	    

				if (childFolder.isVerified()) {
		        	// The matched child becomes the parent for the next name; reaching the last
		        	// name sets done.
		        	folderPath = new DLNAFolder(getSerialNumber(), getTitle(), childFolder.getFolderID(), childFolder.getFolderName());	// on continue la reconstruction
		        	if (index == foldersNames.length - 1) done = true;
				}
				
        	}
        	
        	// A name that no page matched cancels the rebuild, which stops the outer loop before
        	// the next name.
        	if (!childFolder.isVerified()) {
        		updatedFolder.setCanceled(true);
        	}
        	
        }
    	
        if (done) {
        	updatedFolder.setFolderID(folderPath.getFolderID());
            result.code = 0;
            result.updatedFolder = updatedFolder;
        }
        
    	return result;
    }
    
    /**
     * Sends one page of direct children and reports only the containers to the listener; it does
     * not wait. With no device or service, or when execute throws, no callback ever runs, and the
     * caller's wait ends by timeout.
     */
    private void browseFoldersForReconstruct(final DLNAFolder folder, long index, final IMediaServerFolderBrowser listener) {
    	synchronized (lockObj) {
	        if (server != null) {
	            Service<?, ?> service = server.findService(new UDAServiceType("ContentDirectory"));
	            if (service != null) {
	        		try {
	                    Browse browseAction = new Browse(service, folder.getFolderID(), BrowseFlag.DIRECT_CHILDREN, "*", index, DLNAFolder.MAXRESULTS) {
	
	                        @Override
	                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
	                            if (listener != null) {
	                            	ArrayList<DLNAFolder> folders = new ArrayList<DLNAFolder>();
	                                // Items on the page are ignored here; only containers become
	                                // DLNAFolder entries.
	                                for (org.fourthline.cling.support.model.container.Container c : didl.getContainers()) {
	                                	DLNAFolder f = new DLNAFolder(getSerialNumber(), getTitle(), c.getId(), c.getTitle());
	                                	f.setFolderName(c.getTitle());
	                                	folders.add(f);
	                                }
	                                listener.onFoldersFetched(folder, folders);
	                            }
	                        }
	
	                        @Override
	                        public void updateStatus(Status status) {}
	
	                        @Override
	                        public void failure(ActionInvocation actionInvocation, UpnpResponse response, String message) {
	                            if (listener != null) {
	                            	int errCode = -1;
	                            	if (response != null) errCode = response.getStatusCode();  
	                                listener.onError(folder, errCode, message);
	                            }
	                        }
	                    };
	                    
	                    this.service.getControlPoint().execute(browseAction);
	                    
	        		} catch (Exception e) {
	        		}
	        	}
	        }
    	}
    }
    
    
    /**
     * Queues a worker that fetches one page of child containers from index and reports it through
     * the listener. With an inactive server, no device or no listener, the result is reported at
     * once with code -100.
     */
    public void listFolders(final DLNAFolder folder, final long index, final int maxSize, final IBrowserFolders listener) {
    	synchronized (lockObj) {
	    	if (isActive() && (server != null) && (listener != null)) {
	    		funnelServer.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
	    			
	    			@Override
	    			public Object doWork(Object param) {
	    				BrowseFoldersResult result = browseFolders(null, folder, index, -1);
	    				// newIndex -1 tells the listener there are no further pages: nothing new
	    				// was read, or fewer folders came back than maxSize.
	    				if ((result.newIndex == index) || (result.folders.size() < maxSize)) result.newIndex = -1;  
	    				if (listener != null) listener.onResult(result);
		    			return null;
	    			}
	    		}, null));
	    		
	    	} else {
	    		if (listener != null) {
	    			BrowseFoldersResult result = new BrowseFoldersResult();
	    			result.browsedFolder = folder;
	    			result.code = -100;
	    			result.errMessage = "mediaserver not active";
	    			listener.onResult(result);
	    		}
	    	}
    	}
    }

    /**
     * Queues a worker that reads pages from index until at least maxSize videos are collected, the
     * offset stops moving or a page fails, then reports them as one result. With an inactive
     * server the result is reported at once with code -100.
     */
    public void listVideos(final DLNAFolder folder, final long index, final int maxSize, final IBrowserFiles listener) {
    	synchronized (lockObj) {
	    	if (isActive() && (server != null) && (listener != null)) {
	    		funnelServer.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
	    			
	    			@Override
	    			public Object doWork(Object param) {
	    				ArrayList<BrowseFilesResult> results = new ArrayList<BrowseFilesResult>();
	    				BrowseFilesResult firstResult = browseVideos(folder, index, maxSize);
	    				BrowseFilesResult result = firstResult;
	    				long lastIndex = index;
	    				// a failed first browse has no file list
	    				int count = (result.files != null) ? result.files.size() : 0;
	    				// Example: maxSize 50, the first page holds 30 videos and ends at 100, the
	    				// next holds 25 and ends at 200; count reaches 55, so the loop stops with
	    				// 55 videos and newIndex 200.
	    				while ((result.code == 0) && (result.newIndex - lastIndex > 0) && (count < maxSize)) {
		    				lastIndex = result.newIndex;
		    				result = browseVideos(folder, result.newIndex, maxSize);
		    				if (result.code == 0) {
		    					count += result.files.size();
		    					results.add(result);
		    				}
	    				}
	    				// A failed later page reports only the error result; the videos gathered
	    				// from earlier pages are not reported.
	    				if (result.code != 0) {
	    					if (listener != null) listener.onResult(result);
	    				} else {
	    					firstResult.newIndex = result.newIndex;
	    					for (BrowseFilesResult res : results) {
	    						for (Item item : res.files) {
	    							firstResult.files.add(item);
	    						}
	    					}
		    				// -1 marks the last page: the offset did not move or fewer than
		    				// maxSize videos were collected.
		    				if ((firstResult.newIndex == index) || (firstResult.files.size() < maxSize)) firstResult.newIndex = -1;  
		    				if (listener != null) listener.onResult(firstResult);
	    				}
	    				
		    			return null;
	    			}
	    		}, null));
	    		
	    	} else {
	    		if (listener != null) {
	    			BrowseFilesResult result = new BrowseFilesResult();
	    			result.browsedFolder = folder;
	    			result.code = -100;
	    			result.errMessage = "mediaserver not active";
	    			listener.onResult(result);
	    		}
	    	}
    	}
    }
    
    /**
     * Bundles the arguments of the watchedFolders listFolders so they reach the worker as its
     * single parameter.
     */
    private class Container {
    	private HashMap<String, DLNAFolder> watchedFolders = null;
    	private DLNAFolder  				folderToBrowse = null;
    	private IMediaServerFolderBrowser 	listener = null;
    	private Container(HashMap<String, DLNAFolder> list, DLNAFolder folder, IMediaServerFolderBrowser listener) {
    		watchedFolders = list;
    		folderToBrowse = folder;
    		this.listener = listener;
    	}
    }
    
    /**
     * Fonction d'analyse globale des folders membres
     * @param folder
     * @param listener
     */
    
    public void listFolders(final HashMap<String, DLNAFolder> watchedFolders, final DLNAFolder folder, final long index, final IMediaServerFolderBrowser listener) {
    	// Fetches one page of child containers, marking children whose "serial|id" key is in
    	// watchedFolders as added. A first page (index 0) is served from browsedFolders when its
    	// path is cached; otherwise it is browsed. Inactive or missing server reports error -100
    	// at once.
    	synchronized (lockObj) {
	    	if (isActive() && (server != null) && (listener != null)) {
	    		final Container dlnaContainer = new Container(watchedFolders, folder, listener);
	    		funnelServer.addWorker(new WorkerParametrized(new WorkerParametrized.IThreadFunction() {
	    			@Override
	    			public Object doWork(Object param) {
	    				
	    				Container dlnaContainer = (Container)param;
	    				// The cache is used only for index 0, so later pages are always fetched
	    				// from the server.
	    				if (browsedFolders.containsKey(dlnaContainer.folderToBrowse.getFolderPath()) && index == 0) {
	    					dlnaContainer.listener.onFoldersFetched(dlnaContainer.folderToBrowse, browsedFolders.get(dlnaContainer.folderToBrowse.getFolderPath()));
	    				} else {
		    				BrowseFoldersResult result = browseFolders(dlnaContainer.watchedFolders, dlnaContainer.folderToBrowse, index, -1);
		    				if (result.code == 0) {
		    					ArrayList<DLNAFolder> folderChildren = result.folders;
		    					// Only the first successful page for a path is stored; an existing
		    					// entry is never replaced.
		    					if (!browsedFolders.containsKey(dlnaContainer.folderToBrowse.getFolderPath())) {
		    						browsedFolders.put(dlnaContainer.folderToBrowse.getFolderPath(), folderChildren);
		    					}
		    					dlnaContainer.listener.onFoldersFetched(dlnaContainer.folderToBrowse, result.folders);
		    				} else {
	    						dlnaContainer.listener.onError(dlnaContainer.folderToBrowse, result.code, result.errMessage);
		    				}
	    				}
	    				
		    			return null;
	    			}
	    		}, dlnaContainer));
	    		
	    	} else {
	    		if (listener != null) listener.onError(folder, -100, null);
	    	}
    	}
        
    }
    
    /**
     * Callback-style page request used by getFolderAllVideos: it runs the listener from Cling's
     * callback thread and does not wait itself. Results keep only VideoItem entries; errors carry
     * the HTTP status when there is a response, otherwise -1.
     */
    private void browseVideos(final DLNAFolder folder, long index, final IMediaServer listener) {
    	synchronized (lockObj) {
	        if (isActive() && (server != null)) {
	            Service<?, ?> service = server.findService(new UDAServiceType("ContentDirectory"));
	            if (service != null) {
	
	        		try {
	                    Browse browseAction = new Browse(service, folder.getFolderID(), BrowseFlag.DIRECT_CHILDREN, "*", index, DLNAFolder.MAXRESULTS) {
	
	                        @Override
	                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
	                    		ArrayList<Item> movieItems = new ArrayList<Item>();
	                    		if (didl != null && didl.getItems() != null) {
	                    			
	    	                        for (Item item : didl.getItems()) {
	    	                            if (item instanceof VideoItem) {
	    	                                movieItems.add(item);
	    	                            }
	    	                        }
	    	                        // The child count covers containers and all items, so the
	    	                        // caller can advance its offset past non-video children too.
	    	                        listener.onMediaFetched(folder, movieItems, didl.getContainers().size() + didl.getItems().size());
	                    		} else {
	                    			// A reply without an item list is reported as error -1.
	                    			listener.onError(folder, -1, "didl.getItems @null");
	                    		}
	                        }
	
	                        @Override
	                        public void updateStatus(Status status) {}
	
	                        @Override
	                        public void failure(ActionInvocation actionInvocation, UpnpResponse response, String message) {
	                            int errCode = -1;
	                            if (response != null) errCode = response.getStatusCode();  
	                            listener.onError(folder, errCode, message);
	                        }
	                    };
	                    
	                    this.service.getControlPoint().execute(browseAction);
	         
	        		} catch (Exception e) {
	                    listener.onError(folder, -1, null);
	        		}
	                
	            }
	        } else {
	            // An inactive server or missing device reports an error at once, so the caller's
	            // loop cancels the folder.
	            listener.onError(folder, -1, null);
	        }
    	}
    }

    /**
     * Sends one DIRECT_CHILDREN browse and blocks until the callback fills the result or TIMEOUT
     * passes. Codes: 0 success, 1 reply without containers, the HTTP status (or -1) on failure, -2
     * timeout, -1 on exceptions. newIndex starts at index, so it stays there on any failure.
     */
    private BrowseFoldersResult browseFolders(final HashMap<String, DLNAFolder> watchedFolders, final DLNAFolder folder, final long index, long maxResults) {
    	
    	final BrowseFoldersResult	result	=	new BrowseFoldersResult();
    	result.browsedFolder = folder;
    	result.newIndex = index;
    	
    	boolean cont = false;
    	synchronized (lockObj) {
        	if (isActive() && (server != null)) cont = true;    		
    	}
    	
     	if (cont) {
	        // The device is read again after the lock was released, so it is whatever device is
	        // set at this moment.
	        Service<?, ?> service = server.findService(new UDAServiceType("ContentDirectory"));
            if (service != null) {
            	// Zero or negative sizes fall back to DLNAFolder.MAXRESULTS.
            	if (maxResults <= 0) maxResults = DLNAFolder.MAXRESULTS;
        		try {
                    Browse browseAction = new Browse(service, folder.getFolderID(), BrowseFlag.DIRECT_CHILDREN, "*", index, maxResults) {

                        @Override
                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                        	ArrayList<DLNAFolder> folders = new ArrayList<DLNAFolder>();
                    		if (didl != null && didl.getContainers() != null) {
                    			
	                            for (org.fourthline.cling.support.model.container.Container c : didl.getContainers()) {
	                            	// The child's path is the parent's path plus "|" and its
	                            	// title, the format that reconstructFolderPath later splits.
	                            	DLNAFolder f = new DLNAFolder(getSerialNumber(), getTitle(), c.getId(), folder.getFolderPath() + "|" + c.getTitle());
	                            	f.setFolderName(c.getTitle());
	                            	// Same "serial|id" key format the caller uses for
	                            	// watchedFolders, so a match marks the child as already added.
	                            	String key = getSerialNumber() + "|" + c.getId();
	                            	if ((watchedFolders != null) && watchedFolders.containsKey(key)) f.setAdded(true);
	                            	folders.add(f);
	                            }
	                            
	                            result.code = 0;
	                            result.folders = folders;
	    	                    // newIndex counts every child, folders and items, so the next
	    	                    // page starts after the children already seen.
	    	                    result.newIndex += folders.size() + didl.getItems().size();
	    	                    
                    		} else {
                    			result.code = 1;
                    		}
                            
                    		synchronized (result) {
                        		try {
		            				result.notify();
		                		} catch (Exception e) {}
                        	}
                        }

                        @Override
                        public void updateStatus(Status status) {}

                        @Override
                        public void failure(ActionInvocation actionInvocation, UpnpResponse response, String message) {
                            
                        	int errCode = -1;
                        	if (response != null) errCode = response.getStatusCode();  
                            // With no HTTP response the code is -1, the same as an exception.
                            result.code = errCode;
                            result.errMessage = message;
                            
                    		synchronized (result) {
                        		try {
		            				result.notify();
		                		} catch (Exception e) {}
                        	}

                        }
                    };
                    
        	    	synchronized (result) {	// held from the request to the wait, so a quick reply cannot notify too early
                    this.service.getControlPoint().execute(browseAction);
                    
    	        		try {
    	        			long t = new Date().getTime();
    	        			result.wait(TIMEOUT);
    	        			long t1 = new Date().getTime();
    	        			// -2 marks a timeout, distinct from the failure codes.
    	        			if ((t1 - t) >= TIMEOUT) {
    	        				result.code = -2;
    	        			}
    	        		} catch (Exception e) {
    	        			result.code = -1;
    	        		}
    	        	}
    	        	
        		} catch (Exception e) {
        			result.code = -1;
        		}
        	}
        }

     	return result;
     	
    }

    
    /**
     * Blocking counterpart of the callback browseVideos: one DIRECT_CHILDREN page, waiting up to
     * TIMEOUT. On success files holds only VideoItems and newIndex moves past every child on the
     * page; on failure files stays null.
     */
    private BrowseFilesResult browseVideos(final DLNAFolder folder, final long index, int maxResults) {
    	
    	final BrowseFilesResult	result	=	new BrowseFilesResult();
    	result.browsedFolder = folder;
    	result.newIndex = index;
    	
    	boolean cont = false;
    	synchronized (lockObj) {
        	if (isActive() && (server != null)) cont = true;    		
    	}
    	
     	if (cont) {
	        Service<?, ?> service = server.findService(new UDAServiceType("ContentDirectory"));
            if (service != null) {
            	long max = maxResults;
            	if (max <= 0) max = DLNAFolder.MAXRESULTS;
                
        		try {
                    Browse browseAction = new Browse(service, folder.getFolderID(), BrowseFlag.DIRECT_CHILDREN, "*", index, max) {

                        @Override
                        public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                    		if (didl != null && didl.getItems() != null) {
                    			
	                    		ArrayList<Item> movieItems = new ArrayList<Item>();
    	                        // Example: index 100 and a page of 30 items and 20 containers
    	                        // gives newIndex 150, however many of the items are videos.
    	                        result.newIndex = index + didl.getItems().size() + didl.getContainers().size();
    	                        
    	                        for (Item item : didl.getItems()) {
    	                            if (item instanceof VideoItem) {
    	                                movieItems.add(item);
    	                            }
    	                        }
    	                        result.code = 0;
    	                        result.errMessage = null;
    	                        result.files = movieItems;
                    		} else {
                    			// code stays -1 here, so the caller sees a failure with this
                    			// message.
                    			result.errMessage = "didl.getItems @null";
                    		}
                    		
                    		synchronized (result) {
                        		try {
		            				result.notify();
		                		} catch (Exception e) {}
                        	}
                        }

                        @Override
                        public void updateStatus(Status status) {}

                        @Override
                        public void failure(ActionInvocation actionInvocation, UpnpResponse response, String message) {
                        	
                        	// Without an HTTP response the code stays -1.
                        	if (response != null) result.code = response.getStatusCode();  
                            result.errMessage = message;
    	            		synchronized (result) {
                        		try {
		            				result.notify();
		                		} catch (Exception e) {}
                        	}
                        }
                    };
                    
        	    	synchronized (result) {	// held from the request to the wait, so a quick reply cannot notify too early
                    this.service.getControlPoint().execute(browseAction);
                    
    	        		try {
    	        			long t = new Date().getTime();
    	        			result.wait(TIMEOUT);
    	        			long t1 = new Date().getTime();
    	        			if ((t1 - t) >= TIMEOUT) {
    	        				// Like browseFolders, -2 marks a timeout; errMessage names it.
    	        				result.code = -2;
    	        				result.errMessage = "timedout";
    	        			}
    	        		} catch (Exception e) {
    	        			result.code = -1;
    	        			result.errMessage = e.getMessage(); 
    	        		}
    	        	}
    	        	
        		} catch (Exception e) {
        			result.code = -1;
        			result.errMessage = e.getMessage(); 
        		}
        	}
        }

     	return result;
     	
    }

    /**
     * Callback contract between the callback-style browseVideos and getFolderAllVideos; each
     * request leads to exactly one of these calls when it gets a reply or failure.
     */
    private interface IMediaServer{
        /**
         * Called when list of movies has been fetched
         * @param folder
         * @param items
         * @param childCount all children on the page, videos or not
         */
    	public void onMediaFetched(DLNAFolder folder, List<Item> items, int childCount);
    	/**
    	 * errorCode is the HTTP status when there was a response, otherwise -1.
    	 */
    	public void onError(DLNAFolder folder, int errorCode, String message);
    }
    
    public static interface IMediaServerContentBrowser{
        /**
         * Called when list of folders has been fetched
         * @param result
         */
    	public void onFoldersFetched(BrowseFoldersResult result);
    	public void onVideosFetched(BrowseFilesResult result);
    	public void onError(DLNAFolder folder, int errorCode, String message);
    	public void onFinished();
    }

    /**
     * Used by the reconstruction browse and the watchedFolders listFolders; there, onError
     * receives -100 for an inactive server.
     */
    public static interface IMediaServerFolderBrowser{
        /**
         * Called when list of folders has been fetched
         * @param browsedFolder
         * @param folders
         */
    	public void onFoldersFetched(DLNAFolder browsedFolder, List<DLNAFolder> folders);
    	public void onError(DLNAFolder folder, int errorCode, String message);
    }
    
    /**
     * Receives the crawl output of listAllVideos; calls come from worker and Cling threads, not
     * the caller's thread.
     */
    public static interface IMediaServerVideoBrowser{
        /**
         * Called when list of movies has been fetched
         * @param browsedFolder
         * @param videos
         * @param folders
         */
    	public void onVideosFetched(DLNAFolder browsedFolder, List<Item> videos, List<DLNAFolder> folders);
    	/**
    	 * Called after a rebuilt path gave a folder a new ID, before its videos are fetched.
    	 */
    	public void onDLNAFolderIDUpdated(DLNAFolder updatedFolder);
    }

    public static interface IBrowserFolders {
    	/**
    	 * Receives the single result of the paged listFolders; newIndex -1 means no further page.
    	 */
    	public void onResult(BrowseFoldersResult result);
    }

    public static interface IBrowserFiles {
    	/**
    	 * Receives the merged result of listVideos; newIndex -1 means no further page, and code
    	 * -100 means the server was not active.
    	 */
    	public void onResult(BrowseFilesResult result);
    }

    
    /**
     * Filled by browseFolders and handed to IBrowserFolders listeners; folders stays null unless
     * code is 0.
     */
    public class BrowseFoldersResult {
    	public DLNAFolder 				browsedFolder		=	null;
    	public ArrayList<DLNAFolder> 	folders 			= 	null;
    	/**
    	 * Offset of the next page, counting containers and items; listFolders sets -1 for the last
    	 * page.
    	 */
    	public long						newIndex			=	0;
    	/**
    	 * Starts at -1, so a result that gets no reply and no timeout still reads as failed.
    	 */
    	public int						code				=	-1;
    	public String					errMessage			=	null;
    }
    
    /**
     * Filled by browseVideos and merged by listVideos; files stays null unless code is 0.
     */
    public class BrowseFilesResult {
    	public DLNAFolder 				browsedFolder		=	null;
    	public ArrayList<Item> 			files 				= 	null;
    	public long						newIndex			=	0;
    	/**
    	 * Starts at -1; 0 success, -2 timeout, -100 inactive server, otherwise an HTTP status or
    	 * -1.
    	 */
    	public int						code				=	-1;
    	public String					errMessage			=	null;
    }
    
}
