package com.zenretor.mediacase.data.providers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.dlna.DLNADiscoveryService;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;

import java.util.Date;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Provides a simple interface for managing Mediaservers and Renderers discovery through UPnP.
 */
public class DLNAProvider extends DefaultRegistryListener {
	
	/**
	 * Guards both started and running, which the discovery workers and the public calls read from
	 * different threads.
	 */
	private Object lockObject = new Object();
	private boolean started = false;
	private boolean running = false;
	
	private IDLNAProvider iProvider = null;
	private AndroidUpnpService upnpService = null;
	
	/**
	 * Discovery loops and device events go through separate funnels, so events are still delivered
	 * while a 15-second search loop is sleeping.
	 */
	private WorkerFunnel funnelDiscovery = new WorkerFunnel(1);
	private WorkerFunnel funnelEvents = new WorkerFunnel(1);
	
	private long lastRefresh = 0;
	/**
	 * Stamp of the newest discovery run. A loop keeps searching only while its own copy still
	 * matches, so a later run silently ends an earlier one.
	 */
	private long sessionTimeStamp = 0;

	/**
	 * An interface to receive the event of a DLNA device added/removed.
	 */
	public interface IDLNAProvider {
		public void mediaServerAdded(final AndroidUpnpService service, final Device<?,?,?> device);
		public void mediaRendererAdded(final AndroidUpnpService service, final Device<?,?,?> device);
		public void mediaServerRemoved(final AndroidUpnpService service, final Device<?,?,?> device);
		public void mediaRendererRemoved(final AndroidUpnpService service, final Device<?,?,?> device);
	}
	/**
	 * An interface to receive the status of discovery progress: when failed and when ended.
	 *
	 */
	public interface IDiscovery {
		public void onDiscoveryEnded();
		public void onError();
	}
	
	/**
	 * Base type so the field below can expose setListener on the anonymous connection; the no-op
	 * body is never used by that instance.
	 */
	private abstract class DLNAServiceConnection implements ServiceConnection {
		void setListener(IDiscovery listener) {}
	}
	
	private DLNAServiceConnection serviceConnection = new DLNAServiceConnection () {
		
		// Listener of the first discovery only; it is cleared once that run ends so a later
		// disconnect does not report onError for a finished run.
		IDiscovery listener = null;
		
		void setListener(IDiscovery listener) {
			this.listener = listener;
		}
		
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        upnpService = (AndroidUpnpService) service;

	        // refresh the list with all known devices
	        funnelDiscovery.addWorker(new Worker(new Worker.IThreadFunction() {
				@Override
				public Object doWork() {
					
					// Taking a new stamp here stops any loop still running from an earlier session
					// at its next check.
					sessionTimeStamp = (new Date()).getTime();
					long timeStamp = sessionTimeStamp;
					
			        for (Device<?,?,?> device : upnpService.getRegistry().getDevices()) {
			        	DLNAProvider.this.remoteDeviceAdded(upnpService.getRegistry(), (RemoteDevice)device);
			        }
					
			        // Register a listener for device events
			        upnpService.getRegistry().addListener(DLNAProvider.this);
			        
			        setRunning(true);
			        // search the network for more devices a couple of times, at 3 sec interval
			        for (int i=0;i<5 && timeStamp == sessionTimeStamp;i++) {
			            upnpService.getControlPoint().search();
			            sleep(3000);
			        }
			        setRunning(false);
			        if (listener != null) {
			    		if (timeStamp == sessionTimeStamp) {
			    			listener.onDiscoveryEnded();	
			    		}
			    		listener = null;
			        }
					return null;
				}
			}));
	        
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        upnpService = null;
	        if (listener != null) {
	        	listener.onError();
	        	listener = null;
	        }
	    }
	};



	private Object lockObjectState = new Object();
	/**
	 * Set false by cleanUp; queued event workers check it so nothing reaches the callback after
	 * cleanup.
	 */
	private boolean valid = false;

	/**
	 * Constructor with user implemented interface to handle discovery of DLNA devices.
	 * @param iProvider user implemented {@link DLNAProvider.IDLNAProvider} interface.
	 */
	public DLNAProvider(IDLNAProvider iProvider) {
		valid = true;
		this.iProvider = iProvider;
	}

	/**
	 * Forcefully cancel all the on-going workers.
	 */
	public void cleanUp() {
		funnelDiscovery.clearWorkers();
		funnelEvents.clearWorkers();
		invalidate();
		// Event workers check iProvider again right before calling it, because this may run on
		// another thread between their two checks.
		iProvider=null;
	}
	

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry,
			final RemoteDevice device) {
	}
	

	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry,
			final RemoteDevice device, Exception ex) {
	}
	
	@Override
	public void remoteDeviceAdded(Registry registry, final RemoteDevice device) {
		funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
			@Override
			public Object doWork() {
				if (iProvider != null) {
			        // Only MediaServer and MediaRenderer version 1 devices are reported; any other
			        // device type is ignored.
			        if (device.getType().equals(new UDADeviceType("MediaServer", 1))) {
					    if (isValid() && iProvider != null) iProvider.mediaServerAdded(upnpService, device);
			        } else if (device.getType().equals(new UDADeviceType("MediaRenderer", 1))) {
					    if (isValid() && iProvider != null) iProvider.mediaRendererAdded(upnpService, device);
			        }
				}
				return null;
			}
		}));
	}

	@Override
	public void remoteDeviceRemoved(Registry registry,	final RemoteDevice device) {
		funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
			@Override
			public Object doWork() {
				if (iProvider != null) {
	                if (device.getType().equals(new UDADeviceType("MediaServer", 1))) {
	        		    if (isValid() && iProvider != null) iProvider.mediaServerRemoved(upnpService, device);
	                } else if (device.getType().equals(new UDADeviceType("MediaRenderer", 1))) {
	        		    if (isValid() && iProvider != null) iProvider.mediaRendererRemoved(upnpService, device);
	                }
				}
				return null;
			}
		}));
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device){}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}
	
    /**
     * Start discovery of DLNA media servers and renderers.
     * Schedules a maximum of 5 network calls with 3 seconds interval between them.
     * @param listener user implemented {@link DLNAProvider.IDiscovery} for events of discovery.
     */
    public void startDiscovery(IDiscovery listener) {
    	// When a run is already in progress this call does nothing, and this listener is never
    	// notified.
    	if (isStarted()) {
        	if (!isRunning()) refreshDiscovery(listener);
    	} else {
        	// This will bind to the Discovery service, starting it
            // as needed. Our connection instance will receive a callback
    		// when the service is up, and then we can use it.
    		serviceConnection.setListener(listener);
    		Configuration.getCurrentContext().getApplicationContext().bindService(
                    new Intent(Configuration.getCurrentContext().getApplicationContext(),
                            DLNADiscoveryService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
    				);
    		setStarted(true);
    	}
    }

    /**
    * Stop Discovery of DLNA devices. 
    */
    public void stopDiscovery() {
        if (upnpService != null && upnpService.getRegistry() != null) {
	        // Stop receiving device events
	        upnpService.getRegistry().removeListener(this);
        }
        // unbindService throws when not bound; the exception is swallowed so stop can be called
        // repeatedly, and started is cleared either way.
        try {
        	if (Configuration.getCurrentContext().getApplicationContext() != null) Configuration.getCurrentContext().getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {e.toString();}
        setStarted(false);
    }
    
    /**
     * Refresh discovery of DLNA media servers and renderers.
     * Schedules a maximum of 5 network calls with 3 seconds interval between them.
     */
    public boolean refreshDiscovery(final IDiscovery listener) {
    	// Never changed, so this method always returns true.
    	boolean ret = true;
        // If not scheduled already
    	if (!isRunning()) {
        	// Ensure only one run in the queue
    		funnelDiscovery.clearWorkers();
    		funnelDiscovery.addWorker(new Worker(new Worker.IThreadFunction() {
				@Override
				public Object doWork() {
					
					// Stamped in the outer worker so a loop that is still searching sees the new
					// stamp and stops.
					sessionTimeStamp = (new Date()).getTime();
					final long timeStamp = sessionTimeStamp;
					
					// A null service means it is not connected or was disconnected; the else
					// branch resets started so startDiscovery binds again.
					if (upnpService != null) {
						funnelDiscovery.addWorker(new Worker(new Worker.IThreadFunction() {
							@Override
							public Object doWork() {
								
								if (upnpService != null) {
							        setStarted(true);
							        
							        setRunning(true);
							        // search the network for more devices a couple of times, at 3 sec interval
							        for (int i=0;i<5;i++) {
							        	if (timeStamp != sessionTimeStamp) {
							        		setRunning(false);
							        		return null;
							        	}
							            upnpService.getControlPoint().search();
							            sleep(3000);
							        }
							        setRunning(false);
							        
							        if (listener != null) {
							    		if (timeStamp == sessionTimeStamp) {
							    			listener.onDiscoveryEnded();	
							    		}
							        }
								} else {
									if (listener != null) {
							        	listener.onError();
							        }
								}
								return null;
							}
						}));
					} else {
				        // start from scratch
						setStarted(false);
						startDiscovery(listener);
					}
					return null;
				}
			}));
        }
    	return ret;
    }
    
    /**
     * Pause Discovery of DLNA devices. 
     */
     public void pauseDiscovery() {
         if (upnpService != null && upnpService.getRegistry() != null) upnpService.getRegistry().pause();
     }

     /**
     * Resume Discovery of DLNA devices. 
     */
     public void resumeDiscovery() {
         if (upnpService != null && upnpService.getRegistry() != null) upnpService.getRegistry().resume();
     }
     

    /**
     * Check whether discovery has been started.
     * @return true if discovery has been started
     */
    public boolean isStarted() {
        synchronized(lockObject) {
        	return started;
        }
    }
    
    /**
     * Check DLNAProvider scheduled DLNA network calls are already running.
     * @return true if the scheduled network calls are running
     */
    public boolean isRunning() {
        synchronized(lockObject) {
        	return running;
        }
    }
    
    /**
     * running is true only inside a search loop; startDiscovery and refreshDiscovery refuse to
     * queue a new run while it is set.
     */
    private void setRunning(boolean val) {
        synchronized(lockObject) {
        	running = val;
        }
    }
    
    private void setStarted(boolean start) {
        synchronized(lockObject) {
        	started = start;
        	if (started) {
        		// Stamped on every start, and reset to 0 when discovery stops.
        		lastRefresh = (new Date()).getTime();
        	} else {
        		lastRefresh = 0;
        	}
        }
    }
    
    private void invalidate() {
    	synchronized(lockObjectState) {
    		valid = false;
    	}
    }
    
    private boolean isValid() {
    	synchronized(lockObjectState) {
    		return valid;
    	}
    }
    
    /**
     * Interruption is ignored, so the loop's remaining searches still run.
     */
    private void sleep(long timeMS) {
    	try {
    		Thread.sleep(timeMS);
    	} catch (Exception e) {}
    }
}
