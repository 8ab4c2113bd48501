/*
 * Plays a SmartMovie on a Cast receiver reached through a MediaRouter route, and reports status,
 * runtime, volume and errors back through the inherited trigger methods. A play request stamps
 * callTimespan and waits for DataAccess to hand over the CastDevice. A worker thread then connects
 * a GoogleApiClient, launches the default media receiver and loads the movie through a
 * RemoteMediaPlayer, whose listeners feed playback state back. Seek, pause, resume and stop need
 * both a connected client and a player; volume steps need only the client. requestNowPlaying
 * instead joins the running receiver app, reads the URL that play stored in the media custom data,
 * and then resets the player. The route is guarded by lockObjectRouteInfo and the player and
 * timestamp by lockObject, since callbacks and worker threads read them.
 */
package com.zenretor.mediacase.data;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.zenretor.mediacase.data.providers.GoogleCastProvider;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CastRenderer extends BaseRenderer
{
   /**
    * Error code handed to triggerOnError when the receiver answers a load request with a
    * non-success status.
    */
   private static int ERRLOADMOVIE              = 1000;
   /**
    * Current route, or null after deActivate, which is what isActive reports.
    */
   private MediaRouter.RouteInfo info           = null;
   /**
    * Created once in getApiClient and kept for the renderer's life; every remote command checks
    * isConnected on it first.
    */
   private GoogleApiClient apiClient            = null;
   /**
    * Player bound to the media channel; created by play or requestNowPlaying and dropped again by
    * reset.
    */
   private RemoteMediaPlayer remoteMediaPlayer  = null;

   /**
    * Created on the first play and then reused, with setMovie pointing them at the newest movie.
    */
   private RemotePlayerStatusUpdated listenerRemotePlayerStatus = null;
   private RemotePlayerMetadataUpdated listenerRemotePlayerMetadata = null;
   /**
    * Refreshed from the route each time a getter runs, so the last known values survive after the
    * route is cleared.
    */
   private String id                            = null;
   private String title                         = null;
   private String name                          = null;
   private Object lockObject                    = new Object();
   private Object lockObjectRouteInfo           = new Object();
   /**
    * Wait limit in milliseconds (120,000, two minutes) for connecting, launching and joining.
    */
   private long TIMEOUT                         = 120*1000;
   /**
    * Start time in milliseconds of the latest play request, or -1 before any. It acts as a
    * generation stamp, so callbacks from an older request can tell they are stale.
    */
   private long callTimespan                    = -1;

   public CastRenderer(MediaRouter.RouteInfo info)
   {
      super();
      this.info = info;
   }

   /**
    * Swaps the route under its lock, and the getters that follow then refresh the cached id, title
    * and name. Passing null clears the route but leaves the caches as they were.
    */
   public void setRouteInfo(MediaRouter.RouteInfo info)
   {
      synchronized (lockObjectRouteInfo)
      {
         this.info = info;
      }

      if(info != null)
      {
         //ensure that vars id, title & name are initially set.
         getID();
         getName();
         getTitle();
      }
   }

   public MediaRouter.RouteInfo getRouteInfo()
   {
      synchronized (lockObjectRouteInfo)
      {
         return info;
      }
   }

   /**
    * Public entry that drops the remote player and its callbacks; the API client itself stays
    * connected.
    */
   public void cleanup()
   {
      reset();
   }

   /**
    * Unhooks the player from the client's message callbacks and removes both listeners before
    * dropping the reference, so the old player stops calling back into this renderer. Each step
    * has its own try, so one failure does not skip the next.
    */
   private void reset()
   {
      synchronized (lockObject)
      {
         if(remoteMediaPlayer != null)
         {
            // Removing the message callbacks needs a connected client; the listener removal below
            // does not.
            if(apiClient != null && apiClient.isConnected())
            {
               try
               {
                  Cast.CastApi.removeMessageReceivedCallbacks(apiClient, remoteMediaPlayer.getNamespace());
               }
               catch (Exception exc)
               {
               }
            }

            try
            {
               remoteMediaPlayer.setOnMetadataUpdatedListener(null);
            }
            catch (Exception exc)
            {
            }

            try
            {
               remoteMediaPlayer.setOnStatusUpdatedListener(null);
            }
            catch (Exception exc)
            {
            }

            remoteMediaPlayer = null;
         }
      }
   }

   private long getCallTimespan()
   {
      synchronized (lockObject)
      {
         return callTimespan;
      }
   }

   private void setCallTimespan()
   {
      synchronized (lockObject)
      {
         // Wall-clock milliseconds; requestPlay captures this value and later compares against it
         // to spot a newer request.
         callTimespan = new Date().getTime();
      }
   }

   private RemoteMediaPlayer getRemoteMediaPlayer()
   {
      synchronized (lockObject)
      {
         return remoteMediaPlayer;
      }
   }

   private void setRemoteMediaPlayer(RemoteMediaPlayer remoteMediaPlayer)
   {
      synchronized (lockObject)
      {
         this.remoteMediaPlayer = remoteMediaPlayer;
      }
   }

   @Override
   public boolean isSameRenderer(String rendererID)
   {
      // IDs match when compareTo gives 0; a null argument, or an ID never learned from a route,
      // gives false.
      if(rendererID != null && getID() != null)
      {
         return (getID().compareTo(rendererID) == 0);
      }
      else
      {
         return false;
      }
   }

   @Override
   public String getID()
   {
      // Reads the route once under its lock and then updates the cache. With no route it returns
      // the last cached ID, or null if none was ever seen.
      MediaRouter.RouteInfo info = getRouteInfo();
      if(info != null)
      {
         id = info.getId();
      }
      return id;
   }

   @Override
   public String getTitle()
   {
      MediaRouter.RouteInfo info = getRouteInfo();
      if(info != null)
      {
         // Joins name and description; for example, a route named Kitchen with description Speaker
         // gives "Kitchen (Speaker)".
         title = info.getName() + " (" + info.getDescription() + ")";
      }
      return title;
   }

   @Override
   public String getName()
   {
      MediaRouter.RouteInfo info = getRouteInfo();
      if(info != null)
      {
         name = info.getName();
      }
      return name;
   }

   @Override
   public void deActivate()
   {
      // Only clears the route. The cached id, title and name and any connection are kept, so
      // isSameRenderer can still match this renderer.
      synchronized (lockObjectRouteInfo)
      {
         info = null;
      }
   }

   @Override
   public boolean isActive()
   {
      MediaRouter.RouteInfo info = getRouteInfo();
      return (info != null);
   }

   @Override
   public String getIconURL()
   {
      return null;
   }

   @Override
   public int getDefaultIconResID()
   {
      return com.zenretor.mediacase.R.drawable.cast;
   }

   /**
    * Builds the client lazily on first use, with this renderer's CastListener and connection
    * callbacks. Later calls return the same client even for another device or context. If building
    * throws, null is returned and the next call tries again.
    */
   private synchronized GoogleApiClient getApiClient(CastDevice castDevice, Context context)
   {
      if (apiClient == null)
      {
         try
         {
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(castDevice, new CastListener());
            apiClient = new GoogleApiClient.Builder(context)
                  .addApi(Cast.API, apiOptionsBuilder.build())
                  .addConnectionCallbacks(new ApiClientConnectionCallback())
                  .build();
         }
         catch (Exception exc)
         {
         }
      }
      return apiClient;
   }

   @Override
   public void requestIncrementVolume()
   {
      try
      {
         if (apiClient != null && apiClient.isConnected())
         {
            // Volume is handled on a 0 to 10 step scale. For example, 0.46 rounds to 5, plus one
            // is 6, and 0.6 is sent; at 1.0 the step stays capped at 10.
            double vol = Cast.CastApi.getVolume(apiClient);
            int volume = (int)Math.round(vol * 10);
            volume = Math.min(volume+1,10);
            Cast.CastApi.setVolume(apiClient, (double)volume / (double)10);
         }
      }
      catch (Exception exc)
      {
      }
   }

   @Override
   public void requestDecrementVolume()
   {
      try
      {
         if (apiClient != null && apiClient.isConnected())
         {
            // Same step scale going down: 0.55 rounds to 6 and 0.5 is sent, while 0.04 rounds to 0
            // and the floor keeps it at 0.
            double vol = Cast.CastApi.getVolume(apiClient);
            int volume = (int)Math.round(vol * 10);
            volume = Math.max(volume-1,0);
            Cast.CastApi.setVolume(apiClient, (double)volume / (double)10);
         }
      }
      catch (Exception exc)
      {
      }
   }

   @Override
   public long getMovieRuntime()
   {
      // Stays 0 when there is no player, the client is not connected, or the read throws.
      long runTime = 0;

      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if(player != null && apiClient != null && apiClient.isConnected())
      {
         try
         {
            runTime  = player.getStreamDuration();
         }
         catch (Exception exc)
         {
         }
      }
      return runTime;
   }

   @Override
   protected void requestPlay(final Context context, final SmartMovie currentMovie, final boolean doPlay)
   {
      DataAccess.getInstance().logEventPlayVideo("CAST renderer", currentMovie.getMovieTitle(), currentMovie.getFilename());

      // Stamps this request first. Every later step compares the captured copy with the field and
      // gives up once a newer play request has replaced it.
      setCallTimespan();
      final long cTimespan = getCallTimespan();

      DataAccess.getInstance().selectCastRouteInfo(this,
         new GoogleCastProvider.IDeviceSelection()
         {
            @Override
            public void onDeviceReady(CastDevice castDevice)
            {
               // The connect and launch steps block, and GoogleApiClient does not allow
               // blockingConnect on the main thread, so the work runs on a new thread.
               new Thread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     ApiResult res = connectGoogleApiClientAndLaunchApp(context, castDevice, cTimespan);
                     if (res.resultStatus == RESULTSTATUS.SUCCESS)
                     {
                        // Loading is skipped when another play request started while this one was
                        // connecting or launching.
                        if(cTimespan == getCallTimespan())
                        {
                           play(res.wasLaunched, currentMovie, doPlay);
                        }
                     }
                     else if (res.resultStatus == RESULTSTATUS.TIMEOUT)
                     {
                        //todo: 15 = timeout, wait for a second and repeat.
                     }
                  }
               }).start();
            }

            @Override
            public void onTimedOut()
            {
               // Device selection gave up. STOPPED is reported only if this is still the newest
               // request, so a stale timeout cannot stop a newer playback.
               if(cTimespan == getCallTimespan())
               {
                  triggerOnStatusUpdated(PLAYBACKSTATE.STOPPED, 0);
               }
            }
         });
   }

   @Override
   public void requestSeek(long posAsS)
   {
      try
      {
         RemoteMediaPlayer player = getRemoteMediaPlayer();
         if (player == null || apiClient == null || !apiClient.isConnected())
         {
            return;
         }

         // The position comes in seconds and is sent in milliseconds, so 90 becomes 90,000. The
         // result callback ignores the outcome.
         player.seek(apiClient, posAsS * 1000)
            .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
            {
               @Override
               public void onResult(RemoteMediaPlayer.MediaChannelResult result)
               {
               }
            });
      }
      catch (IllegalStateException ids)
      {
      }
      catch (Exception exc)
      {
      }
   }

   @Override
   public void requestResume()
   {
      // Fire-and-forget: the result is not examined, and the new state reaches listeners only
      // through RemotePlayerStatusUpdated.
      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if(player != null && apiClient != null && apiClient.isConnected())
      {
         try
         {
            player.play(apiClient)
               .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
               {
                  @Override
                  public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                  {
                  }
               });
         }
         catch (Exception exc)
         {
         }
      }
   }

   @Override
   public void requestPause()
   {
      // Same pattern as requestResume; a pause shows up later as a PAUSED status update.
      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if(player != null && apiClient != null && apiClient.isConnected())
      {
         try
         {
            player.pause(apiClient)
               .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
               {
                  @Override
                  public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                  {
                  }
               });
         }
         catch (Exception exc)
         {
         }
      }
   }

   @Override
   public void requestStop()
   {
      // Same pattern as requestResume; a stop shows up later through the status listener as an
      // IDLE state mapped to STOPPED.
      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if(player != null && apiClient != null && apiClient.isConnected())
      {
         try
         {
            player.stop(apiClient)
               .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
               {
                  @Override
                  public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                  {
                  }
               });
         }
         catch (Exception exc)
         {
         }
      }
   }

   @Override
   public void requestNowPlaying(final Context context, final IMediaRendererNowPlaying iNowPlaying)
   {
      // Asks for the device the way requestPlay does, but joins whatever receiver session is
      // running instead of launching one, and does not stamp callTimespan.
      DataAccess.getInstance().selectCastRouteInfo(this,
         new GoogleCastProvider.IDeviceSelection()
         {
            @Override
            public void onDeviceReady(CastDevice castDevice)
            {
               new Thread(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Runs off the main thread for the same blocking-connect reason as
                     // requestPlay.
                     ApiResult res = connectGoogleApiClientAndJoinApp(context, castDevice);
                     if (res.resultStatus == RESULTSTATUS.SUCCESS)
                     {
                        // Replaces the shared player field with a fresh player that has no
                        // listeners; reset clears it again once the answer is known.
                        setRemoteMediaPlayer(new RemoteMediaPlayer());
                        RemoteMediaPlayer player = getRemoteMediaPlayer();

                        try
                        {
                           Cast.CastApi.setMessageReceivedCallbacks(apiClient, player.getNamespace(), player);
                        }
                        catch (Exception exc)
                        {
                        }

                        if (player != null && apiClient != null && apiClient.isConnected())
                        {
                           // requestStatus fills the player's media info from the receiver. The
                           // callback reads it whatever the result status is, and any missing
                           // piece ends in onError(-1).
                           player.requestStatus(apiClient)
                              .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
                              {
                                 @Override
                                 public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                                 {
                                    RemoteMediaPlayer rmp = getRemoteMediaPlayer();
                                    if (rmp != null)
                                    {
                                       try
                                       {
                                          MediaInfo mediaInfo = rmp.getMediaInfo();
                                          if(mediaInfo != null && mediaInfo.getCustomData() != null)
                                          {
                                             // Only media whose custom data carries the url key,
                                             // as play sets it, can be reported; anything else is
                                             // an error.
                                             if(mediaInfo.getCustomData().has("url"))
                                             {
                                                String url = mediaInfo.getCustomData().getString("url");
                                                // A missing metadata object throws here, and the
                                                // catch below turns that into onError(-1).
                                                String title = mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE);
                                                String contentType = mediaInfo.getContentType();
                                                if(url != null && iNowPlaying != null)
                                                {
                                                   iNowPlaying.onNowPlaying(url, title, contentType);
                                                }
                                                else if(iNowPlaying != null)
                                                {
                                                   iNowPlaying.onError(-1);
                                                }
                                             }
                                             else if (iNowPlaying != null)
                                             {
                                                iNowPlaying.onError(-1);
                                             }
                                          }
                                          else if (iNowPlaying != null)
                                          {
                                             iNowPlaying.onError(-1);
                                          }
                                       }
                                       catch (Exception exc)
                                       {
                                          //not able to get info
                                          if (iNowPlaying != null)
                                          {
                                             iNowPlaying.onError(-1);
                                          }
                                       }
                                    }

                                    reset(); //ensure that listeners are removed as soon as we got the info.
                                 }
                              });
                        }
                        else
                        {
                           reset(); //ensure that listeners are removed as soon as possible.
                           if (iNowPlaying != null)
                           {
                              iNowPlaying.onError(-1);
                           }
                        }
                     }
                     else if (res.resultStatus == RESULTSTATUS.TIMEOUT)
                     {
                        //todo: 15 = timeout, wait for a second and repeat.
                        reset(); //ensure that listeners are removed as soon as possible.
                        if (iNowPlaying != null)
                        {
                           iNowPlaying.onTimedOut();
                        }
                     }
                     else
                     {
                        reset(); //ensure that listeners are removed as soon as possible.
                        if (iNowPlaying != null)
                        {
                           iNowPlaying.onError(-1);
                        }
                     }
                  }
               }).start();
            }

            @Override
            public void onTimedOut()
            {
               reset(); //ensure that listeners are removed as soon as possible.
               if (iNowPlaying != null)
               {
                  iNowPlaying.onTimedOut();
               }
            }
         });
   }

   /**
    * Blocks for up to TIMEOUT to connect, then launches the receiver. A launch timeout gets one
    * retry with polling turned off, but only if no newer play request has come in. A connection
    * error code of 14 becomes TIMEOUT, and any other code becomes ERROR with that code.
    */
   private ApiResult connectGoogleApiClientAndLaunchApp(Context context, CastDevice castDevice, long timeSpan)
   {
      ApiResult res = new ApiResult();

      GoogleApiClient apiClient = getApiClient(castDevice, context);
      ConnectionResult conRes = apiClient.blockingConnect(TIMEOUT, TimeUnit.MILLISECONDS);

      if (conRes.isSuccess())
      {
         res = launchCastApplication(timeSpan, true);
         if(res.resultStatus == RESULTSTATUS.TIMEOUT)
         {
            if(timeSpan == getCallTimespan())
            {
               // The launch timed out, try once more without polling
               res = launchCastApplication(timeSpan, false);
            }
         }
      }
      else if (conRes.getErrorCode() == 14)
      {
         //the connection attempt timed out
         res.resultStatus = RESULTSTATUS.TIMEOUT;
      }
      else
      {
         res.resultStatus = RESULTSTATUS.ERROR;
         res.errorStatus = conRes.getErrorCode();
      }
      return res;
   }

   /**
    * Turns the asynchronous launch into a blocking call: the callback fills res and notifies it,
    * while this thread waits up to TIMEOUT on the same object. A receiver status code of 15 is
    * mapped to TIMEOUT and other failures to ERROR with their code. If the wait ends with no
    * answer, res keeps its default of ERROR.
    */
   private ApiResult launchCastApplication(long timespan, boolean joinApp)
   {
      final ApiResult res = new ApiResult();
      try
      {
         LaunchOptions opt = new LaunchOptions();
         // An app already running on the device is joined rather than restarted, and
         // getWasLaunched then reports false, which play uses to decide whether to reload.
         opt.setRelaunchIfRunning(false);
         // Taken just before the launch, so the elapsed time can be checked once the answer is in.
         final long callTime = new Date().getTime();

         Cast.CastApi.launchApplication(apiClient, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, opt)
            .setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>()
            {
               @Override
               public void onResult(Cast.ApplicationConnectionResult applicationConnectionResult)
               {
                  if (applicationConnectionResult != null && applicationConnectionResult.getStatus() != null)
                  {
                     if (applicationConnectionResult.getStatus().isSuccess())
                     {
                        res.wasLaunched = applicationConnectionResult.getWasLaunched();
                        res.resultStatus = RESULTSTATUS.SUCCESS;
                     }
                     else if (applicationConnectionResult.getStatus().getStatusCode() == 15)
                     {
                        res.resultStatus = RESULTSTATUS.TIMEOUT;
                     }
                     else
                     {
                        res.resultStatus = RESULTSTATUS.ERROR;
                        res.errorStatus = applicationConnectionResult.getStatus().getStatusCode();
                     }
                  }
                  else
                  {
                     res.resultStatus = RESULTSTATUS.ERROR;
                  }

                  synchronized (res)
                  {
                     try
                     {
                        res.answered = true;
                        res.notify();
                     }
                     catch (Exception exc)
                     {
                     }
                  }
               }
            }, TIMEOUT, TimeUnit.MILLISECONDS);

         // An exception from wait is swallowed, and the method carries on with whatever res holds
         // at that moment.
         synchronized (res)
         {
            try
            {
               if (!res.answered)
               {
                  res.wait(TIMEOUT);
               }
            }
            catch (Exception exc)
            {
            }
         }

         if(res.resultStatus == RESULTSTATUS.TIMEOUT)
         {
            if(joinApp)
            {
               //it's not the target device that has "timed out",
               //it may well be the user interface that has gone away (exceeded the total timeout)
               //the user may have chosen a new target resetting the timeout, so we cannot directly compare timeout values,
               //but we can compare the current passed in timespan with newest timespan.
               for(int i=0; i < 20; i++)
               {
                  sleep(1500);//wait for at least every 1.5 second until total of 30 seconds have elapsed
                  if(timespan == getCallTimespan())
                  {
                     // A disconnected client is not read; the loop just sleeps and checks again.
                     if(apiClient != null && apiClient.isConnected())
                     {
                        try
                        {
                           ApplicationMetadata meta = Cast.CastApi.getApplicationMetadata(apiClient);
                           if(meta != null && meta.getApplicationId() != null)
                           {
                              if(meta.getApplicationId().compareTo(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID) == 0)
                              {
                                 //cool, the application is already started now
                                 break;
                              }
                           }
                        }
                        catch(Exception exc)
                        {
                           break;
                        }
                     }
                  }
                  else
                  {
                     //the timespan has elapsed since a new call to the target has been started
                     //so lets just stop this call even if it's not at the target device.
                     break;
                  }
               }
            }
            else
            {
               //we have already tried to do this, so bail out.
            }
         }
         else
         {
            //we are happy with the wasLaunced value we got.
            long now = new Date().getTime()-500;//compensate a bit time-skew
            // For example, an answer 120,600 ms after the call gives 120,100 after the 500 ms
            // allowance, which reaches TIMEOUT, so TIMEOUT is reported. An answer at 120,400 ms
            // gives 119,900 and keeps the result.
            if((now - callTime) >= TIMEOUT)
            {
               //it's not the target device that has "timed out", but the user interface is gone since long and should not have given any false info.
               res.resultStatus = RESULTSTATUS.TIMEOUT;
            }
         }
      }
      catch (Exception ex)
      {
         // Any exception while starting the launch gives ERROR with code -1.
         res.resultStatus = RESULTSTATUS.ERROR;
         res.errorStatus = -1;
      }

      return res;
   }

   /**
    * Runs after a successful connect and launch. It reuses or creates the shared player, points
    * both listeners at this movie, subscribes the player to the media channel and asks for status.
    * Whether to load is decided in the status callback, once the receiver's current media is
    * known.
    */
   private void play(boolean wasLaunched, final SmartMovie movie, final boolean doPlay)
   {
      // Captured again here, so the load below is still dropped if a newer play request starts
      // while the status is pending.
      final long cTimespan = getCallTimespan();

      if(getRemoteMediaPlayer() == null)
      {
         setRemoteMediaPlayer(new RemoteMediaPlayer());
      }

      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if (listenerRemotePlayerStatus == null)
      {
         listenerRemotePlayerStatus = new RemotePlayerStatusUpdated(movie);
      }
      else
      {
         listenerRemotePlayerStatus.setMovie(movie);
      }
      player.setOnStatusUpdatedListener(listenerRemotePlayerStatus);

      if (listenerRemotePlayerMetadata == null)
      {
         listenerRemotePlayerMetadata = new RemotePlayerMetadataUpdated(movie);
      }
      else
      {
         listenerRemotePlayerMetadata.setMovie(movie);
      }
      player.setOnMetadataUpdatedListener(listenerRemotePlayerMetadata);

      // Without a connected client nothing is loaded, and ERRORAPICLIENT is reported only if this
      // is still the newest request.
      if (player != null && apiClient != null && apiClient.isConnected())
      {
         try
         {
            Cast.CastApi.setMessageReceivedCallbacks(apiClient, player.getNamespace(), player);
         }
         catch (Exception exc)
         {
         }

         player.requestStatus(apiClient)
            .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
            {
               @Override
               public void onResult(RemoteMediaPlayer.MediaChannelResult result)
               {
                  try
                  {
                     if (apiClient != null)
                     {
                        double volume = Cast.CastApi.getVolume(apiClient);
                        // Truncates onto the 0 to 10 scale, so 0.46 gives 4, while CastListener
                        // rounds the same value to 5.
                        int vol = (int)(volume * 10.0);
                        triggerOnVolumeChanged(vol);
                     }

                     // Loads when the receiver app was freshly started or is showing another URL.
                     // If the running app already plays this movie's URL, nothing is loaded and
                     // the status listener reports its state. With doPlay false, a movie that
                     // would need loading is reported as STOPPED instead.
                     if (wasLaunched || !checkCurrentlyPlaying(movie))
                     {
                        if(!doPlay)
                        {
                           triggerOnStatusUpdated(PLAYBACKSTATE.STOPPED, 0);
                        }
                        else if(cTimespan == getCallTimespan())
                        {
                           // The URL is stored again in custom data because checkCurrentlyPlaying
                           // and requestNowPlaying read it back from there.
                           JSONObject customData = new JSONObject();
                           try
                           {
                              customData.put("url", movie.getURL());
                           }
                           catch (Exception exc)
                           {
                           }

                           try
                           {
                              MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                              mMediaMetadata.putString(MediaMetadata.KEY_TITLE, movie.getMovieTitle());
                              // The URL also serves as the content id; the content type comes from
                              // the movie, and the stream is marked as buffered.
                              MediaInfo mediaInfo = new MediaInfo.Builder(movie.getURL())
                                 .setContentType(movie.getContentFormat())
                                 .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                                 .setMetadata(mMediaMetadata)
                                 .setCustomData(customData).build();

                              RemoteMediaPlayer player = getRemoteMediaPlayer();
                              if (player != null)
                              {
                                 // Passing true starts playback once the media is loaded. Only a
                                 // failed load is reported here; success shows up through the
                                 // status listener.
                                 player.load(apiClient, mediaInfo, true)
                                    .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>()
                                    {
                                       @Override
                                       public void onResult(RemoteMediaPlayer.MediaChannelResult result)
                                       {
                                          if (!result.getStatus().isSuccess())
                                          {
                                             triggerOnError(ERRLOADMOVIE);
                                          }
                                       }
                                    });
                              }
                           }
                           catch (Exception exc)
                           {
                              // Building the media info or sending the load threw.
                              triggerOnError(ERRORCRASHLOADMEDIA);
                           }
                        }
                     }
                  }
                  catch (IllegalStateException ids)
                  {
                  }
               }
            });
      }
      else if(cTimespan == getCallTimespan())
      {
         triggerOnError(ERRORAPICLIENT);
      }
   }

   /**
    * Same connect step as the launch path, with the same mapping of code 14 to TIMEOUT, but it
    * then joins the default receiver instead of launching it. An exception while connecting leaves
    * res at its ERROR default with code -1.
    */
   private ApiResult connectGoogleApiClientAndJoinApp(Context context, CastDevice castDevice)
   {
      ApiResult res = new ApiResult();

      GoogleApiClient googleApiClient = getApiClient(castDevice, context);
      try
      {
         ConnectionResult conRes = googleApiClient.blockingConnect(TIMEOUT, TimeUnit.MILLISECONDS);

         if (conRes.isSuccess())
         {
            res = joinCastApplication();
         }
         else if (conRes.getErrorCode() == 14)
         {
            //the connection attempt timed out
            res.resultStatus = RESULTSTATUS.TIMEOUT;
         }
         else
         {
            res.resultStatus = RESULTSTATUS.ERROR;
            res.errorStatus = conRes.getErrorCode();
         }
      }
      catch (Exception exc)
      {
      }

      return res;
   }

   /**
    * Waits up to TIMEOUT for the join. Status code 15 maps to TIMEOUT, other failures map to ERROR
    * with their code, and any exception gives ERROR with -1.
    */
   private ApiResult joinCastApplication()
   {
      ApiResult res = new ApiResult();
      try
      {
         PendingResult<Cast.ApplicationConnectionResult> connRes =
            Cast.CastApi.joinApplication(apiClient, CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
         Cast.ApplicationConnectionResult result = connRes.await(TIMEOUT, TimeUnit.MILLISECONDS);

         if (result.getStatus().isSuccess())
         {
            res.resultStatus = RESULTSTATUS.SUCCESS;
         }
         else if (result.getStatus().getStatusCode() == 15)
         {
            res.resultStatus = RESULTSTATUS.TIMEOUT;
         }
         else
         {
            res.resultStatus = RESULTSTATUS.ERROR;
            res.errorStatus = result.getStatus().getStatusCode();
         }
      }
      catch (Exception ex)
      {
         res.resultStatus = RESULTSTATUS.ERROR;
         res.errorStatus = -1;
      }

      return res;
   }

   /**
    * True only when the receiver's media custom data holds a url equal to the movie's URL. Missing
    * info, a missing key, or any exception, such as one from a null movie URL, gives false.
    */
   private boolean checkCurrentlyPlaying(SmartMovie movie)
   {
      boolean ret = false;

      RemoteMediaPlayer player = getRemoteMediaPlayer();
      if (player != null)
      {
         try
         {
            MediaInfo mediaInfo = player.getMediaInfo();
            if (mediaInfo != null && mediaInfo.getCustomData() != null)
            {
               if(mediaInfo.getCustomData().has("url"))
               {
                  String url = mediaInfo.getCustomData().getString("url");
                  if (url != null && (url.compareTo(movie.getURL()) == 0))
                  {
                     ret = true;
                  }
               }
            }
         }
         catch (Exception exc)
         {
         }
      }

      return ret;
   }

   /**
    * An interrupt just ends this sleep early, and the caller's polling loop carries on.
    */
   private void sleep(long milliseconds)
   {
      try
      {
         Thread.sleep(milliseconds);
      }
      catch (Exception exc)
      {
      }
   }

   /**
    * Outcome of a connect, launch or join; ERROR is also the starting value.
    */
   private enum RESULTSTATUS
   {
      SUCCESS,
      TIMEOUT,
      ERROR
   }

   /**
    * Shared between the waiting thread and the launch callback: the callback writes the fields,
    * and the waiting thread reads them after the wait.
    */
   private class ApiResult
   {
      private RESULTSTATUS resultStatus;
      private int errorStatus;
      private boolean wasLaunched;
      private boolean answered; // set under the lock of res, so an answer that comes before the wait is not missed

      /**
       * The defaults describe a failure with code -1, so any path that never sets a status reports
       * ERROR.
       */
      private ApiResult()
      {
         resultStatus = RESULTSTATUS.ERROR;
         errorStatus = -1;
         wasLaunched = true;
      }
   }

   /**
    * Registered on the client in getApiClient. The connection outcome itself is read from the
    * blockingConnect result, not from these callbacks.
    */
   private class ApiClientConnectionCallback implements GoogleApiClient.ConnectionCallbacks
   {
      @Override
      public void onConnected(Bundle bundle)
      {
         if (bundle != null)
         {
            bundle.toString();
         }
      }

      @Override
      public void onConnectionSuspended(int i)
      {
         //todo: manage this to prevent loosing connection, unhandled till know if we need to be aware of it or not.
      }
   }

   /**
    * Receives device events for the client built in getApiClient.
    */
   private class CastListener extends Cast.Listener
   {
      public CastListener()
      {
      }

      @Override
      public void onApplicationStatusChanged()
      {
         if (apiClient != null)
         {
         }
      }

      @Override
      public void onVolumeChanged()
      {
         // Reports volume on the same rounded 0 to 10 scale as the volume steps, so 0.46 becomes
         // 5.
         try
         {
            if (apiClient != null && apiClient.isConnected())
            {
               double vol = Cast.CastApi.getVolume(apiClient);
               int volume = (int)Math.round(vol * 10);
               triggerOnVolumeChanged(volume);
            }
         }
         catch (Exception exc)
         {
         }
      }

      @Override
      public void onApplicationDisconnected(int i)
      {
         // The receiver app is gone, so the player and its callbacks are dropped; the next play
         // creates a new player.
         reset();
      }
   }

   /**
    * Set on the player by play. On every update it reads the player and forwards runtime, position
    * and state.
    */
   private class RemotePlayerStatusUpdated implements RemoteMediaPlayer.OnStatusUpdatedListener
   {
      private SmartMovie movie = null;

      private RemotePlayerStatusUpdated(SmartMovie movie)
      {
         this.movie = movie;
      }

      private void setMovie(SmartMovie movie)
      {
         this.movie = movie;
      }

      @Override
      public void onStatusUpdated()
      {
         RemoteMediaPlayer player = getRemoteMediaPlayer();
         if(player != null && apiClient != null && apiClient.isConnected())
         {
            try
            {
               long runTime = player.getStreamDuration();
               triggerOnMovieRuntimeUpdated(runTime);
            }
            catch (Exception exc)
            {
            }

            // A value of -1 means no position, which is used when the player has no media info.
            long time = -1;
            try
            {
               MediaInfo mediaInfo = player.getMediaInfo();
               if(mediaInfo != null)
               {
                  time = player.getApproximateStreamPosition();
               }
            }
            catch (Exception exc)
            {
            }

            try
            {
               MediaStatus status = player.getMediaStatus();
               // State is forwarded only while the receiver shows this movie's URL, so updates for
               // other media are ignored. Player states other than the four below produce no
               // update.
               if (status != null && checkCurrentlyPlaying(movie))
               {
                  if (status.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)
                  {
                     triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, time);
                  }
                  else if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED)
                  {
                     triggerOnStatusUpdated(PLAYBACKSTATE.PAUSED, time);
                  }
                  else if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)
                  {
                     triggerOnStatusUpdated(PLAYBACKSTATE.PLAYING, time);
                  }
                  else if (status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
                  {
                     //this status is also triggered when app is started, so we need to check if we are currently
                     //playing our movie url
                     triggerOnStatusUpdated(PLAYBACKSTATE.STOPPED, 0);
                  }
               }
            }
            catch (Exception exc)
            {
            }
         }
      }
   }

   /**
    * Forwards the approximate position on metadata changes, again only while the receiver shows
    * this movie's URL.
    */
   private class RemotePlayerMetadataUpdated implements RemoteMediaPlayer.OnMetadataUpdatedListener
   {
      private SmartMovie movie = null;

      private RemotePlayerMetadataUpdated(SmartMovie movie)
      {
         this.movie = movie;
      }

      private void setMovie(SmartMovie movie)
      {
         this.movie = movie;
      }

      @Override
      public void onMetadataUpdated()
      {
         RemoteMediaPlayer player = getRemoteMediaPlayer();
         if(player != null)
         {
            try
            {
               MediaInfo mediaInfo = player.getMediaInfo();
               if(mediaInfo != null)
               {
                  long time = player.getApproximateStreamPosition();
                  if(checkCurrentlyPlaying(movie))
                  {
                     triggerOnMetaDataUpdated(time);
                  }
               }
            }
            catch (Exception exc)
            {
            }
         }
      }
   }
}
