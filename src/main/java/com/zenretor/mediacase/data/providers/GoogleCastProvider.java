/*
 * Finds cast routes through the support MediaRouter and gives each chosen renderer the CastDevice
 * behind its route. initialize must run first, while a current context exists, because discovery
 * and selection use the router and selector it builds. One MediaRouterCallback is made on the
 * first discovery. It keeps routeInfos current, reports added and removed routes to the discovery
 * listener, passes selected devices to the latest iDeviceSelection, and drops renderers whose
 * route is unselected. selectRouteInfo reads the device from the route extras, or selects the
 * route and waits on a new thread for the callback to deliver it.
 */
package com.zenretor.mediacase.data.providers;

import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.zenretor.mediacase.data.CastRenderer;
import com.zenretor.mediacase.data.Configuration;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleCastProvider {

	// the media router
	private MediaRouter mediaRouter = null;

	// the route selector
	private MediaRouteSelector mediaRouteSelector = null;

	// the media router callback
	private MediaRouter.Callback mediaRouterConnectCallback = null;

	// discovered routes by route id
	private HashMap<String, RouteInfo> routeInfos = new HashMap<>();

	/**
	 * Renderers that have been given a device, each held once; selectRouteInfo moves a reselected
	 * renderer to the end, and the callback removes one whose route is unselected.
	 */
	private ArrayList<CastRenderer> connectedRenderers = new ArrayList<>();

	// the device that was selected
	private IDeviceSelection iDeviceSelection = null;

	/**
	 * class to wait for object that is set later by a listener
	 * 
	 */
	private class WaitObject {
		/**
		 * Written by onDeviceReady and read by the waiting thread, both while holding this
		 * object's lock.
		 */
		private Object data = null;
	}

	public GoogleCastProvider() {
	}

	/**
	 * Does nothing when already initialized or when no current context exists; the application
	 * context is used so the shared router does not hold a shorter-lived one.
	 */
	public void initialize() {
		if ((mediaRouter == null)
				&& (Configuration.getCurrentContext() != null)) {
			// prepare for discovery and route selection
			mediaRouter = MediaRouter.getInstance(Configuration
					.getCurrentContext().getApplicationContext());
			mediaRouteSelector = new MediaRouteSelector.Builder()
					.addControlCategory(
							CastMediaControlIntent
									.categoryForCast("CC1AD845"))
					.build();
		}
	}

	/**
	 * Each connected renderer gets cleanup before the list is cleared; afterwards initialize must
	 * run again before discovery works.
	 */
	public void cleanUp() {
		routeInfos.clear();
		iDeviceSelection = null;
		for (CastRenderer r : connectedRenderers) {
			r.cleanup();
		}
		connectedRenderers.clear();

		if (mediaRouter != null && mediaRouterConnectCallback != null) {
			mediaRouter.removeCallback(mediaRouterConnectCallback);
		}

		mediaRouterConnectCallback = null;
		mediaRouteSelector = null;
		mediaRouter = null;
	}

	/**
	 * starts the active or passive discovery of the Chromecast devices.
	 */
	public void discoverRouteInfos(boolean activeDiscovery,
			IDiscoveryListener iDiscoveryListener) {
		if (mediaRouter != null) {
			// The callback, and so its listener, is made once; a listener passed on a later call
			// is not used until cleanUp resets it.
			if (mediaRouterConnectCallback == null) {
				mediaRouterConnectCallback = new MediaRouterCallback(
						iDiscoveryListener);
			}

			// scan all existing route for matching
			List<RouteInfo> routes = mediaRouter.getRoutes();
			// Routes the router already knows raise no new add event, so each matching one is
			// replayed through onRouteAdded to reach the listener.
			for (RouteInfo r : routes) {
				if (r.matchesSelector(mediaRouteSelector)) {
					mediaRouterConnectCallback
							.onRouteAdded(mediaRouter, r);
				}
			}

			// remove the callback before re-adding it with the requested scan mode
			mediaRouter.removeCallback(mediaRouterConnectCallback);

			// The callback was just removed, so the scan flag chosen here takes effect on every
			// call: an active scan or a plain discovery request.
			if (activeDiscovery) {
				mediaRouter.addCallback(mediaRouteSelector,
						mediaRouterConnectCallback,
						MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
			} else {
				mediaRouter.addCallback(mediaRouteSelector,
						mediaRouterConnectCallback,
						MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
			}
		}
	}

	public interface IDeviceSelection {
		public void onDeviceReady(final CastDevice castDevice);

		public void onTimedOut();
	}

	public interface IDiscoveryListener {
		public void onRouteInfoDiscovered(RouteInfo routeInfo);

		public void onRouteInfoRemoved(RouteInfo routeInfo);
	}

	private class MediaRouterCallback extends MediaRouter.Callback {

		private IDiscoveryListener iDiscoveryListener = null;

		private MediaRouterCallback(
				final IDiscoveryListener iDiscoveryListener) {
			this.iDiscoveryListener = iDiscoveryListener;
		}

		/**
		 * A route with a known id replaces the stored one and is reported again; routes without an
		 * id are ignored. The listener is called after the lock is released.
		 */
		@Override
		public void onRouteAdded(final MediaRouter router, final RouteInfo info) {
			RouteInfo newRoute = null;
			synchronized (this) {
				if ((info != null) && (info.getId() != null)) {
					if (routeInfos.containsKey(info.getId())) {
						routeInfos.remove(info.getId());
					}
					routeInfos.put(info.getId(), info);
					newRoute = info;
				}
			}

			if (newRoute != null && newRoute.getId() != null) {
				if (iDiscoveryListener != null) {
					iDiscoveryListener.onRouteInfoDiscovered(newRoute);
				}
			}
		}

		/**
		 * The removal is reported for any route with an id, even one never stored in routeInfos.
		 */
		@Override
		public void onRouteRemoved(final MediaRouter router, final RouteInfo info) {
			RouteInfo deletedRoute = null;
			synchronized (this) {
				if ((info != null) && (info.getId() != null)) {
					if (routeInfos.containsKey(info.getId())) {
						routeInfos.remove(info.getId());
					}
					deletedRoute = info;
				}
			}

			if (deletedRoute != null && deletedRoute.getId() != null) {
				if (iDiscoveryListener != null) {
					iDiscoveryListener.onRouteInfoRemoved(deletedRoute);
				}
			}
		}

		/**
		 * we need to override this method when we call mediaRouter.selectRoute
		 */
		@Override
		public void onRouteSelected(final MediaRouter router,
				final RouteInfo info) {
			// The device goes to whichever IDeviceSelection the latest selectRouteInfo installed;
			// with none set it is dropped.
			if ((info != null) && (info.getExtras() != null)) {
				CastDevice castDevice = CastDevice.getFromBundle(info
						.getExtras());
				if (iDeviceSelection != null) {
					iDeviceSelection.onDeviceReady(castDevice);
				}
			}
		}

		/**
		 * we need to override this method when we call mediaRouter.unselect
		 */
		@Override
		public void onRouteUnselected(final MediaRouter router,
				final RouteInfo info) {
			CastRenderer renderer = null;

			// Only the first renderer whose id equals the route id is cleaned up; it is removed
			// after the loop so the list is not changed while being iterated.
			if ((info != null) && (info.getId() != null)) {
				for (CastRenderer r : connectedRenderers) {
					if (r != null && r.getID() != null
							&& r.getID().compareTo(info.getId()) == 0) {
						renderer = r;

						r.cleanup();
						break;
					}
				}
			}

			if (renderer != null) {
				connectedRenderers.remove(renderer);
			}
		}
	}

	/**
	 * Does nothing unless the renderer is active and its route carries extras. Each call replaces
	 * iDeviceSelection, so onRouteSelected wakes only the latest call's wait object.
	 */
	@SuppressWarnings("synthetic-access")
	public void selectRouteInfo(final CastRenderer renderer,
			final IDeviceSelection iDeviceSelect) {
		if (renderer != null && renderer.isActive()) {
			final RouteInfo routeInfo = renderer.getRouteInfo();
			if ((routeInfo != null) && (routeInfo.getExtras() != null)) {
				final WaitObject waitObject = new WaitObject();

				this.iDeviceSelection = new IDeviceSelection() {
					@Override
					public void onDeviceReady(final CastDevice castDevice) {
						synchronized (waitObject) {
							waitObject.data = castDevice;
							waitObject.notify();
						}
					}

					@Override
					public void onTimedOut() {
					}
				};

				CastDevice castDevice = CastDevice.getFromBundle(routeInfo
						.getExtras());
				// The device is already in the extras, so the renderer is recorded without a
				// duplicate and the caller is told at once.
				if (castDevice != null) {
					if (connectedRenderers.contains(renderer)) {
						connectedRenderers.remove(renderer);
					}
					connectedRenderers.add(renderer);

					if (iDeviceSelect != null) {
						iDeviceSelect.onDeviceReady(castDevice);
					}
				} else {
					// No device in the extras yet: selecting the route leads to onRouteSelected,
					// which fills waitObject and notifies the thread below.
					mediaRouter.selectRoute(routeInfo);

					// wait up to two minutes for the route selection to deliver the device
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (waitObject) {
								// Any exception here, such as an interrupt, is caught silently,
								// and the caller then hears neither onDeviceReady nor onTimedOut.
								try {
									// Waits at most 2 * 60 * 1000 = 120000 ms. onDeviceReady fills
									// data and calls notify. If wait returns with data still null,
									// onTimedOut is reported instead of a device. A device that
									// came before this thread got the lock is not waited for.
									if (waitObject.data == null) {
										waitObject.wait(2 * 60 * 1000);
									}
									if (waitObject.data != null) {
										if (connectedRenderers
												.contains(renderer)) {
											connectedRenderers
													.remove(renderer);
										}
										connectedRenderers.add(renderer);

										if (iDeviceSelect != null) {
											iDeviceSelect
													.onDeviceReady((CastDevice) waitObject.data);
										}
									} else {
										if (iDeviceSelect != null) {
											iDeviceSelect.onTimedOut();
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}).start();
				}
			}
		}
	}

}
