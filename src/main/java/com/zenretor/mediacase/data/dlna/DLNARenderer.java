/*
 * Drives a remote UPnP/DLNA media renderer through a Cling control point, turning the base
 * renderer's play, pause, resume, stop, seek and volume requests into AVTransport and
 * RenderingControl actions that are queued on funnelRequests. Results flow back as status,
 * runtime, volume and error callbacks, which are queued on funnelEvents. A probe thread waits on
 * waitObjectProbe: notifyProbe, called from action callbacks and from GENA subscription events,
 * wakes it with a pending action, and when nothing arrives within 5 seconds it polls instead. The
 * state queries block on their own wait objects until the Cling callback answers or a timeout
 * passes. requestPlay sets the movie, the subscriptions and the probe thread, and onTimer and
 * sendEventStatusUpdated compare the renderer's current URI against that movie.
 */
package com.zenretor.mediacase.data.dlna;

import android.content.Context;

import com.zenretor.mediacase.R;
import com.zenretor.mediacase.data.BaseRenderer;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.data.SmartMovie;
import com.zenretor.mediacase.lib.Worker;
import com.zenretor.mediacase.lib.WorkerFunnel;

import java.util.Date;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.GetMediaInfo;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * A renderer is identified by its device's serial number, model name and friendly name. Its
 * playback state comes from comparing the renderer's current URI with the URL of the movie last
 * passed to requestPlay.
 */
public class DLNARenderer extends BaseRenderer {

    /**
     * Set by setDevice and cleared by deActivate, both under lockObj. onTimer, onNotified and
     * requestNowPlaying treat a null device as nothing to do.
     */
    private Device<?, ?, ?> device=null;
    /**
     * True from setDevice until deActivate; isActive reads it under lockObj.
     */
    private boolean active=false;
    private AndroidUpnpService service=null;
    /**
     * Guards device and active for the getters, and makes requestPlay's reset and new movie a
     * single step against them.
     */
    private Object lockObj=new Object();
    /**
     * Runtime in milliseconds, parsed from the renderer's duration text by updateFullTimeMs.
     * getMediaPosition derives the position from it, so while it is 0 every position comes out as
     * 0. requestDetach and each new load reset it.
     */
    private long fullTimeMs=0;
    /**
     * Set from requestPlay's doStart. It is consumed by the first poll or event that finds the
     * renderer not on the movie's URL, which then starts loading the movie. It is cleared once the
     * movie's URL is seen.
     */
    private boolean doPlay =false;
    /**
     * Set by stopAndPlay just before it sends Stop. The next stopped state, or any state not on
     * the movie's URL, is then taken as the end of that stop and triggers play instead of being
     * reported.
     */
    private boolean doStopBeforePlay =false;
    /**
     * Whether the renderer is playing the intended content is decided by an exact string
     * comparison between this movie's URL and the renderer's current URI.
     */
    private SmartMovie movie=null;

    /**
     * Each subscription field is null while there is no subscription. requestDetach ends both and
     * clears them, and a failed subscription clears its own field, so the next requestPlay
     * subscribes again.
     */
    private SubscriptionCallback callbackRenderingControl =null;
    private SubscriptionCallback callbackAVTransport =null;

    /**
     * Each wait object is both the monitor a blocking query waits on and the holder of the result
     * that the Cling callback thread writes under the same lock.
     */
    private WaitObjectMediaPosition waitObjectMediaPosition=new WaitObjectMediaPosition();
    private WaitObjectCurrentVolume waitObjectCurrentVolume=new WaitObjectCurrentVolume();
    private WaitObjectMediaInfo waitObjectMediaInfo=new WaitObjectMediaInfo();
    private WaitObjectTransportInfo waitObjectTransportInfo=new WaitObjectTransportInfo();
    private WaitObjectProbe waitObjectProbe=new WaitObjectProbe();

    /**
     * Reporting and probe handling go through funnelEvents, and outgoing actions go through
     * funnelRequests, so a probe that is busy querying the renderer does not sit in the queue of
     * requests.
     */
    private WorkerFunnel funnelEvents=new WorkerFunnel(1);
    private WorkerFunnel funnelRequests=new WorkerFunnel(1);

    /**
     * Volatile because the probe thread reads it in its loop condition while requestDetach and
     * startProbing write it from other threads.
     */
    private volatile Thread thProbe=null;

    public DLNARenderer() {}

    /**
     * A null device leaves the device unset, so getID returns "unknowndlnarenderer" until setDevice is
     * called.
     */
    public DLNARenderer(AndroidUpnpService service, Device<?, ?, ?> device) {
        super();
        if(device != null) {
            setDevice(device);
        }
        this.service=service;
    }

    /**
     * Ends both subscriptions, clears the pending play and stop flags and the runtime, then posts
     * EXIT to the probe thread and wakes it. If the thread is waiting, it reads EXIT within its
     * wait, handles it as a notification, reports STOPPED and leaves its loop. Setting thProbe to
     * null after the notify lets the next startProbing create a new thread at once.
     */
    @Override
    public void requestDetach() {
        removeCallbacks();
        doPlay=false;
        doStopBeforePlay=false;
        fullTimeMs=0;

        synchronized (waitObjectProbe) {
            waitObjectProbe.actionRequired=ACTIONREQUIRED.EXIT;
            waitObjectProbe.notify();
        }
        thProbe=null;
    }

    /**
     * Logs the play on the caller's thread. Everything else runs as a queued request under
     * lockObj, in this order: detach clears the previous session, the movie is stored before the
     * probe thread starts so that its first poll compares against the new URL, and then the
     * subscriptions are created. Without a device, doPlay stays false and no subscription is made,
     * so the probe thread runs but onTimer returns at once.
     */
    @Override
    protected void requestPlay(Context context, final SmartMovie movie, final boolean doStart) {
        DataAccess.getInstance().logEventPlayVideo("DLNA renderer", movie.getMovieTitle(), movie.getFilename());

        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                synchronized (lockObj) {
                    DLNARenderer.this.requestDetach();
                    DLNARenderer.this.movie = movie;
                    startProbing();
                    if(device != null){
                        doPlay = doStart;
                        // The first AVTransport event reaches sendEventStatusUpdated. With doPlay
                        // set and the renderer not on the movie's URL, that event posts PLAY or
                        // STOPANDPLAY to the probe thread.
                        setAVTransportCallBack(movie);
                        // This reads and reports the current volume before it subscribes, so the
                        // UI has a value even if no RenderingControl event arrives.
                        setRenderingControlCallBack();
                    }
                }
                return null;
            }
        }));
    }

    /**
     * Sends a plain Play without changing the URI. It tells the probe thread which state to
     * assume: PLAYING on success, and PAUSED_PLAYBACK on a failure or an exception. With
     * FETCHPOSITION, onNotified then refreshes the runtime and the position. Nothing is sent, and
     * nothing is reported, when the service, its control point or the device's AVTransport service
     * is missing.
     */
    @Override
    public void requestResume() {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    try {
                        service.getControlPoint().execute(new org.fourthline.cling.support.avtransport.callback.Play(serv) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                notifyProbe(TransportState.PAUSED_PLAYBACK, ACTIONREQUIRED.FETCHPOSITION);
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                notifyProbe(TransportState.PLAYING, ACTIONREQUIRED.FETCHPOSITION);
                            }
                        });
                    }
                    catch(Exception ex){
                        notifyProbe(TransportState.PAUSED_PLAYBACK, ACTIONREQUIRED.FETCHPOSITION);
                    }
                }
                return null;
            }
        }));
    }

    /**
     * Pauses instance 0 of the transport. On success it posts PAUSED_PLAYBACK, and on a failure or
     * an exception it posts PLAYING, taking it that the renderer kept playing. Both use
     * FETCHPOSITION, so the reported position is refreshed either way.
     */
    @Override
    public void requestPause() {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    try {
                        service.getControlPoint().execute(new org.fourthline.cling.support.avtransport.callback.Pause(new UnsignedIntegerFourBytes(0), serv) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                                notifyProbe(TransportState.PLAYING, ACTIONREQUIRED.FETCHPOSITION);
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                notifyProbe(TransportState.PAUSED_PLAYBACK, ACTIONREQUIRED.FETCHPOSITION);
                            }
                        });
                    }
                    catch(Exception ex){
                        notifyProbe(TransportState.PLAYING, ACTIONREQUIRED.FETCHPOSITION);
                    }
                }

                // Holds this worker for 500 ms after sending, which spaces this action from the
                // requests queued behind it.
                sleep(500);
                return null;
            }
        }));
    }

    /**
     * On success, posting EXIT with STOPPED makes onNotified report STOPPED and also ends the
     * probe loop, so no further polls run until the next requestPlay. A failure or an exception is
     * ignored and the probe thread keeps running, so the next poll reports whatever state the
     * renderer is in.
     */
    @Override
    public void requestStop() {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    try {
                        service.getControlPoint().execute(new Stop(serv) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                notifyProbe(TransportState.STOPPED, ACTIONREQUIRED.EXIT);
                            }
                        });
                    }
                    catch(Exception ex){
                    }
                }
                sleep(500);
                return null;
            }
        }));
    }

    /**
     * Seeks by relative time. On success it posts TRANSITIONING with FETCHPOSITION, so the status
     * shows buffering together with the position read afterwards. A failure or an exception queues
     * ERRORSEEK instead.
     */
    @Override
    public void requestSeek(final long positionS) {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                // Formats the target as H:MM:SS, with the hours unpadded and the minutes and
                // seconds padded to two digits. For 3725 s: hours 1, rest 125, mins 2, secs 5,
                // giving "1:02:05". For 59 s the result is "0:00:59".
                int hours=(int)(positionS/3600);
                long rest=positionS % 3600;
                int mins =(int)(rest/60);
                int secs =(int)(rest % 60);
                String pos=hours+":";
                if(mins < 10){
                    pos=pos+"0"+mins+":";
                }
                else{
                    pos=pos+mins+":";
                }
                if(secs < 10){
                    pos=pos+"0"+secs;
                }
                else{
                    pos=pos+secs;
                }

                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    try {
                        service.getControlPoint().execute(new Seek(serv,SeekMode.REL_TIME,pos) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                                sendError(ERRORSEEK);
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                notifyProbe(TransportState.TRANSITIONING, ACTIONREQUIRED.FETCHPOSITION);
                            }
                        });
                    }
                    catch(Exception ex){
                        sendError(ERRORSEEK);
                    }
                }

                sleep(500);
                return null;
            }
        }));
    }

    /**
     * Reads the current volume, which blocks for up to one second, and sets it one step higher.
     * The new value is reported only when SetVolume succeeds. If the read gets no answer within
     * the second, getVolume gives 0, so the value sent is 1.
     */
    @Override
    public void requestIncrementVolume() {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                Service<?,?> serv = device.findService(new UDAServiceType("RenderingControl"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    int volume=getVolume(serv);
                    volume = volume + 1;
                    final int vol = volume;
                    try {
                        service.getControlPoint().execute(new SetVolume(serv, volume) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                sendEventVolumeChanged(vol);
                            }
                        });
                    }
                    catch(Exception ex){
                    }
                }

                sleep(500);
                return null;
            }
        }));
    }

    /**
     * Mirrors requestIncrementVolume one step lower. The read, the one-second limit and the
     * reporting only on success work the same way.
     */
    @Override
    public void requestDecrementVolume() {
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                Service<?,?> serv = device.findService(new UDAServiceType("RenderingControl"));
                if(service != null && service.getControlPoint() != null && serv != null) {
                    int volume=getVolume(serv);
                    volume = volume - 1;
                    final int vol = volume;
                    try {
                        service.getControlPoint().execute(new SetVolume(serv, volume) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                sendEventVolumeChanged(vol);
                            }
                        });
                    }
                    catch(Exception ex){
                    }
                }

                sleep(500);
                return null;
            }
        }));
    }

    /**
     * Asks the renderer what it currently holds, on its own thread rather than a funnel. Only a
     * playing, paused or transitioning transport leads to the media-info query. Title and MIME
     * type come from the URI metadata. Error -3 means there is no device, -2 means the transport
     * state is unavailable or not active, and -1 means there is no media info or no current URI.
     */
    @Override
    public void requestNowPlaying(final Context context, final IMediaRendererNowPlaying iNowPlaying) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(device != null){

                    final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));

                    TransportInfo transportInfo = getTransportInfo(serv);
                    if (transportInfo != null && (transportInfo.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK || transportInfo.getCurrentTransportState() == TransportState.PLAYING || transportInfo.getCurrentTransportState() == TransportState.TRANSITIONING)) {
                        sleep(300);
                        MediaInfo mediaInfo = getMediaInfo(serv);
                        if (mediaInfo != null && mediaInfo.getCurrentURI() != null) {
                            if (iNowPlaying != null) {
                                String title = null;
                                String mime = null;
                                String metaData = mediaInfo.getCurrentURIMetaData();
                                try {
                                    DIDLParser parser = new DIDLParser();
                                    // The title is taken from the first DIDL item and the MIME
                                    // type from the content format of its first resource's
                                    // protocol info. A parse exception leaves both null.
                                    DIDLContent didl = parser.parse(metaData);

                                    if (didl.getItems() != null && didl.getItems().size() > 0) {
                                        Item item = didl.getItems().get(0);
                                        title = item.getTitle();
                                        if (item.getFirstResource() != null && item.getFirstResource().getProtocolInfo() != null) {
                                            mime = item.getFirstResource().getProtocolInfo().getContentFormat();
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                                // This falls back when parsing gave no title, taking the text
                                // between the first opening and the first closing dc:title tag; 10
                                // is the opening tag's length. For "<dc:title>Film</dc:title>" the
                                // start is 10 and the end is 14, giving "Film". If the closing tag
                                // comes first, substring throws and the title stays "" rather than
                                // null.
                                if(title == null && metaData != null && metaData.indexOf("<dc:title>") >= 0 && metaData.indexOf("</dc:title>") >= 0){
                                    title="";
                                    try{
                                        title=metaData.substring(metaData.indexOf("<dc:title>")+10, metaData.indexOf("</dc:title>"));
                                    }
                                    catch(Exception ex){
                                    }
                                }
                                iNowPlaying.onNowPlaying(mediaInfo.getCurrentURI(), title, mime);
                            }
                        } else {
                            if (iNowPlaying != null) {
                                iNowPlaying.onError(-1);
                            }
                        }
                    } else {
                        if (iNowPlaying != null) {
                            iNowPlaying.onError(-2);
                        }
                    }
                }
                else{
                    if (iNowPlaying != null) {
                        iNowPlaying.onError(-3);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs when the probe wait timed out with no notification. It queries media info and then
     * transport info, and reports nothing if the transport info is missing. The renderer is then
     * in one of three cases: on the movie's URL and not stopped, meaning playing ours; doPlay
     * pending, meaning start loading; or anything else, meaning stopped or playing other content,
     * with a stop that stopAndPlay started counting as a cue to play.
     */
    private void onTimer(){
        if(device != null) {
            Service<?, ?> serv = device.findService(new UDAServiceType("AVTransport"));

            MediaInfo mediaInfo = getMediaInfo(serv);
            sleep(300);
            TransportInfo transportInfo = getTransportInfo(serv);
            if (transportInfo == null) {
                return;
            }

            if (transportInfo.getCurrentTransportState() != null && transportInfo.getCurrentTransportState() != TransportState.STOPPED
                    && mediaInfo != null && mediaInfo.getCurrentURI() != null && mediaInfo.getCurrentURI().compareTo(movie.getURL()) == 0) {
                //playing our intended content

                doPlay = false;
                doStopBeforePlay = false;

                // A duration of "00:00:00" or "0:00:00" is treated as unknown, which leaves
                // fullTimeMs and the reported runtime unchanged.
                if (mediaInfo != null && mediaInfo.getMediaDuration() != null && mediaInfo.getMediaDuration().compareTo("00:00:00") != 0 && mediaInfo.getMediaDuration().compareTo("0:00:00") != 0) {
                    updateFullTimeMs(mediaInfo.getMediaDuration());
                    triggerOnMovieRuntimeUpdated(fullTimeMs);
                }
                // getMediaPosition gives -1 when the query fails or times out, and that -1 is
                // passed on as the position.
                long pos = getMediaPosition(serv);
                triggerOnStatusUpdated(getPlayBackState(transportInfo.getCurrentTransportState()), pos);
                sleep(300);
            }
            else if(doPlay){
                //must play our intended content
                triggerOnMovieRuntimeUpdated(0);
                doPlay = false;

                // An idle renderer (stopped or no media) gets the movie loaded directly. One that
                // is playing, paused or transitioning something else is stopped first, and the
                // stop it then reports reaches the doStopBeforePlay branches, which call play.
                if(transportInfo.getCurrentTransportState() != TransportState.PLAYING && transportInfo.getCurrentTransportState() != TransportState.TRANSITIONING && transportInfo.getCurrentTransportState() != TransportState.PAUSED_PLAYBACK) {
                    synchronized (waitObjectProbe) {
                        triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                        play();
                    }
                }
                else{
                    triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                    stopAndPlay();
                }
            }
            else{
                //not our intended content
                if (transportInfo.getCurrentTransportState() == TransportState.NO_MEDIA_PRESENT || transportInfo.getCurrentTransportState() == TransportState.STOPPED) {
                    // Here the stopped state is the result of stopAndPlay's Stop, so it starts the
                    // load and is not reported as a stop.
                    if(doStopBeforePlay){ //disregard, was within transition loop
                        triggerOnMovieRuntimeUpdated(0);
                        doStopBeforePlay=false;
                        triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                        play();
                    }
                    else{ //really stopped
                        // STOPPED and NO_MEDIA_PRESENT both map to PLAYBACKSTATE.STOPPED and are
                        // reported with position 0.
                        triggerOnStatusUpdated(getPlayBackState(transportInfo.getCurrentTransportState()), 0);
                    }

                }
                else {
                    if(doStopBeforePlay){ //disregard, was within transition loop
                        triggerOnMovieRuntimeUpdated(0);
                        doStopBeforePlay=false;
                        triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                        play();
                    }
                    else{ //really playing other content
                        // Content that is not ours is still reported with its own runtime and
                        // position, so the UI follows whatever the renderer plays.
                        if (mediaInfo != null && mediaInfo.getMediaDuration() != null && mediaInfo.getMediaDuration().compareTo("00:00:00") != 0 && mediaInfo.getMediaDuration().compareTo("0:00:00") != 0) {
                            updateFullTimeMs(mediaInfo.getMediaDuration());
                            triggerOnMovieRuntimeUpdated(fullTimeMs);
                        }
                        long pos = getMediaPosition(serv);
                        triggerOnStatusUpdated(getPlayBackState(transportInfo.getCurrentTransportState()), pos);
                        sleep(300);
                    }
                }
            }
        }
    }

    /**
     * Runs when the probe thread was woken by notifyProbe. FETCHPOSITION reports the state the
     * notifier passed in as it is and only re-reads the runtime and position. FETCHTRANSPORTSTATE
     * asks the renderer for its state again. PLAY and STOPANDPLAY start loading the movie, and
     * EXIT reports STOPPED. NA and NONE, which a wakeup with nothing posted gives, do nothing.
     */
    private void onNotified(TransportState transportState, ACTIONREQUIRED actionRequired){
        if(device != null) {
            Service<?, ?> serv = device.findService(new UDAServiceType("AVTransport"));

            if(actionRequired == ACTIONREQUIRED.FETCHPOSITION) {
                MediaInfo info = getMediaInfo(serv);
                if (info != null && info.getMediaDuration() != null && info.getMediaDuration().compareTo("00:00:00") != 0 && info.getMediaDuration().compareTo("0:00:00") != 0) {
                    updateFullTimeMs(info.getMediaDuration());
                    triggerOnMovieRuntimeUpdated(fullTimeMs);
                }
                long pos = getMediaPosition(serv);
                triggerOnStatusUpdated(getPlayBackState(transportState), pos);
            }
            else if(actionRequired == ACTIONREQUIRED.FETCHTRANSPORTSTATE) {

                MediaInfo info = getMediaInfo(serv);
                if (info != null && info.getMediaDuration() != null && info.getMediaDuration().compareTo("00:00:00") != 0 && info.getMediaDuration().compareTo("0:00:00") != 0) {
                    updateFullTimeMs(info.getMediaDuration());
                    triggerOnMovieRuntimeUpdated(fullTimeMs);
                }
                sleep(300);
                TransportInfo transportInfo = getTransportInfo(serv);
                TransportState trstate=null;
                if(transportInfo != null){
                    trstate=transportInfo.getCurrentTransportState();
                }

                // A null state, from a failed or timed-out query, is reported as STOPPED at
                // position 0, the same as STOPPED and NO_MEDIA_PRESENT.
                if (trstate != null && trstate != TransportState.STOPPED && trstate != TransportState.NO_MEDIA_PRESENT) {
                    sleep(300);
                    long pos = getMediaPosition(serv);
                    triggerOnStatusUpdated(getPlayBackState(trstate), pos);
                }
                else{
                    triggerOnStatusUpdated(PLAYBACKSTATE.STOPPED, 0);
                }
            }
            else if(actionRequired == ACTIONREQUIRED.PLAY){
                triggerOnMovieRuntimeUpdated(0);
                triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                play();
            }
            else if(actionRequired == ACTIONREQUIRED.STOPANDPLAY){
                triggerOnMovieRuntimeUpdated(0);
                triggerOnStatusUpdated(PLAYBACKSTATE.BUFFERING, 0);
                stopAndPlay();
            }
            else if(actionRequired == ACTIONREQUIRED.EXIT){
                triggerOnStatusUpdated(PLAYBACKSTATE.STOPPED, 0);
            }
        }

    }

    private void processProbe(final boolean notified, final TransportState transportState, final ACTIONREQUIRED actionRequired){
        // The key makes this replace a probe result still pending, so only the newest one is
        // processed and an older timer or notification result cannot report a stale state. Other
        // pending events (errors, volume, status) stay queued.
        funnelEvents.addWorker(new Worker("probe", new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                // The probe thread sets notified when its wait ended before the 5-second timeout,
                // and this picks which of the two handlers runs.
                if(notified){
                    onNotified(transportState,actionRequired);
                }
                else{
                    onTimer();
                }
                return null;
            }
        }));
    }

    /**
     * Does nothing while a live probe thread is still referenced by thProbe. requestDetach clears
     * thProbe, so the call that follows in requestPlay always starts a new thread.
     */
    private void startProbing(){
        //start the wake up thread in case not already started
        if(thProbe==null || !thProbe.isAlive()) {
            thProbe = new Thread(new Runnable() {
                @Override
                public void run() {

                    ACTIONREQUIRED aRequired=ACTIONREQUIRED.NONE;
                    synchronized (waitObjectProbe) {
                        // Overwriting with NA discards the EXIT that requestDetach posted just
                        // before this start in requestPlay. That EXIT would otherwise end the new
                        // loop at once.
                        waitObjectProbe.actionRequired=ACTIONREQUIRED.NA;
                        aRequired=waitObjectProbe.actionRequired;
                    }

                    // The loop ends when an EXIT action is read, which comes from requestDetach
                    // or from a successful stop, or when requestDetach has dropped this thread,
                    // since a newer thread's NA may have replaced the EXIT meant for it.
                    while(aRequired != ACTIONREQUIRED.EXIT && thProbe == Thread.currentThread()){

                        long callTime=0;
                        TransportState transportState=null;

                        // The wait and the read-and-reset of the action fields happen under one
                        // lock, so each posted action is consumed once; NONE and null mark it as
                        // taken.
                        synchronized (waitObjectProbe) {
                            callTime = new Date().getTime();
                            try {
                                waitObjectProbe.wait(5000);
                            } catch (Exception ex) {
                            }
                            aRequired = waitObjectProbe.actionRequired;
                            transportState=waitObjectProbe.transportState;

                            waitObjectProbe.actionRequired = ACTIONREQUIRED.NONE;
                            waitObjectProbe.transportState = null;
                        }

                        long now = new Date().getTime();

                        // A wait that ended within 5000 ms counts as a notification, and a full
                        // timeout counts as a poll. A notify after 1200 ms gives
                        // processProbe(true, ...), while 5000 ms with no notify gives
                        // processProbe(false, ...), which runs onTimer.
                        if(now - callTime < 5000){
                            processProbe(true,transportState,aRequired);
                        }
                        else{
                            processProbe(false,transportState,aRequired);
                        }
                    }
                    // Clearing the field lets startProbing start a fresh thread next time, unless
                    // a newer thread already took its place.
                    if(thProbe == Thread.currentThread()) thProbe=null;
                }
            });
            thProbe.start();
        }
    }

    /**
     * Maps UPnP transport states to the renderer's states. null gives NA, and states outside the
     * five listed, such as RECORDING, give PLAYINGOTHER.
     */
    private PLAYBACKSTATE getPlayBackState(TransportState transportState){
        PLAYBACKSTATE state=PLAYBACKSTATE.NA;
        if(transportState != null){
            if(transportState == TransportState.PLAYING){
                state=PLAYBACKSTATE.PLAYING;
            }
            else if(transportState == TransportState.PAUSED_PLAYBACK){
                state=PLAYBACKSTATE.PAUSED;
            }
            else if(transportState == TransportState.TRANSITIONING){
                state=PLAYBACKSTATE.BUFFERING;
            }
            else if(transportState == TransportState.STOPPED || transportState == TransportState.NO_MEDIA_PRESENT){
                state=PLAYBACKSTATE.STOPPED;
            }
            else
            {
                state=PLAYBACKSTATE.PLAYINGOTHER;
            }
        }
        return state;
    }

    /**
     * Sets doStopBeforePlay before sending Stop, so the stopped state that follows is taken as a
     * cue to play. If Stop fails, it falls back to clearing the transport URI. An exception from
     * execute clears the flag again, since no stop follows. A successful Stop zeroes fullTimeMs so
     * that the old content's runtime is not carried over.
     */
    private void stopAndPlay(){
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));

                if(service != null && service.getControlPoint() != null && serv != null) {

                    try {
                        doStopBeforePlay=true;
                        service.getControlPoint().execute(new Stop(serv) {
                            @Override
                            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                                //clear the transport URI to stop
                                funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
                                    @Override
                                    public Object doWork() {
                                        // The runtime is zeroed here as well, because this path
                                        // replaces the Stop that would have zeroed it.
                                        fullTimeMs=0;
                                        final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
                                            service.getControlPoint().execute(new SetAVTransportURI(serv, null, "") {
                                                @Override
                                                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

                                                }

                                                @Override
                                                public void success(ActionInvocation invocation) {

                                                }
                                            });
                                        return null;
                                    }
                                }));
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                fullTimeMs=0;
                            }
                        });
                        sleep(500);
                    }
                    catch(Exception ex){
                        doStopBeforePlay=false;
                    }
                }
                return null;
            }
        }));

    }

    /**
     * Loads the movie in two steps: SetAVTransportURI with the movie's URL and its DIDL metadata,
     * and only after that succeeds, Play. Play is queued as a separate request. Errors:
     * ERRORLOADMEDIA if the URI is rejected, ERRORCRASHLOADMEDIA if that execute throws, ERRORPLAY
     * if Play is rejected and ERRORCRASHPLAY if Play throws. A successful Play reports nothing;
     * the next event or poll sees the movie's URL and reports status.
     */
    private void play(){
        funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                String didl=getDIDL(movie);

                final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));

                if(service != null && service.getControlPoint() != null && serv != null) {

                    try {
                        service.getControlPoint().execute(new SetAVTransportURI(serv, movie.getURL(), didl) {
                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                sendError(ERRORLOADMEDIA);
                            }

                            @Override
                            public void success(ActionInvocation invocation) {
                                funnelRequests.addWorker(new Worker(new Worker.IThreadFunction() {
                                    @Override
                                    public Object doWork() {
                                        // Zeroed so that the runtime is read fresh from the new
                                        // media rather than left over from what played before.
                                        fullTimeMs=0;
                                        if(service != null && service.getControlPoint() != null && serv != null) {
                                            try {
                                                service.getControlPoint().execute(new org.fourthline.cling.support.avtransport.callback.Play(serv) {
                                                    @Override
                                                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                                        sendError(ERRORPLAY);
                                                    }
                                                    @Override
                                                    public void success(ActionInvocation invocation) {

                                                    }
                                                });
                                            }
                                            catch(Exception ex){
                                                sendError(ERRORCRASHPLAY);
                                            }
                                        }
                                        return null;
                                    }
                                }));
                            }
                        });
                        sleep(500);
                    }
                    catch(Exception ex){
                        sendError(ERRORCRASHLOADMEDIA);
                    }
                }

                return null;
            }
        }));
    }

    /**
     * Builds the DIDL-Lite item describing the movie. A null title falls back to the friendly
     * filename; otherwise double quotes are removed from the title. Only the title and URL text go
     * through escapeXml, and the other values are concatenated as they are. protocolInfo is
     * "<protocol>:*:<format>:*", so protocol "http-get" and format "video/mp4" give
     * "http-get:*:video/mp4:*".
     */
    private String getDIDL(SmartMovie movie){

        String title=movie.getTitle();
        if(title != null){
            title = movie.getTitle().replace("\"","");
        }
        else{
            title = movie.getFriendlyFilename();
        }
        String upnpid = movie.getUPnPID();
        String upnpprntid = movie.getUPnPParentID();

        // Without a UPnP id, the drive id is used for both the item id and the parent id.
        if(movie.getUPnPID() == null){
            upnpid = movie.getDriveID();
            upnpprntid = movie.getDriveID();
        }
        String didl = "<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" " +
                "xmlns:pv=\"http://www.pv.com/pvns/\" " +
                "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"><item id=\"" +
                upnpid + "\" parentID=\"" +
                upnpprntid + "\">" +
                "<dc:title>" + escapeXml(title) + "</dc:title>" +
                "<dc:date>" + movie.getReleaseDate() + "</dc:date>" +
                "<res size=\"" + movie.getSize() + "\"  duration=\"" + movie.getDuration() + "\"  resolution=\"" + movie.getResolution() + "\"  protocolInfo=\"" + movie.getProtocol() + ":*:" + movie.getContentFormat() + ":*\" >" + escapeXml(movie.getURL()) +
                "</res>" +
                "<upnp:class>object.item.videoItem.movie</upnp:class>" +
                "</item></DIDL-Lite>";

        return didl;
    }

    //escapes markup characters in element text
    private static String escapeXml(String text){
        // & must be replaced first, or the &lt; and &gt; just produced would become &amp;lt; and
        // &amp;gt;. Quotes are not escaped, and null stays null.
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * An interrupt ends the pause early and is not raised again, so callers simply continue.
     */
    private void sleep(long timeMS){
        try{
            Thread.sleep(timeMS);
        }
        catch(Exception ex){
        }
    }

    /**
     * Subscribes once to AVTransport events with a requested duration of 600 seconds, and does
     * nothing while a subscription is already held. Each event received is handed to
     * sendEventStatusUpdated. The three-argument failed override clears the field, so the next
     * requestPlay tries to subscribe again.
     */
    private void setAVTransportCallBack(SmartMovie movie){

        if(callbackAVTransport == null) {
            final Service<?,?> serv = device.findService(new UDAServiceType("AVTransport"));
            callbackAVTransport = new SubscriptionCallback(serv, 600) {
                @Override
                protected void failed(GENASubscription gSub, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                }

                @Override
                public void established(GENASubscription sub) {
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    sendEventStatusUpdated(sub);
                }

                @Override
                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                }

                @Override
                public void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception) {
                    callbackAVTransport = null;
                }
            };
            service.getControlPoint().execute(callbackAVTransport);
        }
    }

    /**
     * Reports the current volume first, then subscribes to RenderingControl events for 600 seconds
     * unless it is already subscribed. Events go through the GENASubscription overload of
     * sendEventVolumeChanged.
     */
    private void setRenderingControlCallBack(){
        final Service<?,?> serv = device.findService(new UDAServiceType("RenderingControl"));
        int volume=getVolume(serv);
        sendEventVolumeChanged(volume);

        if(callbackRenderingControl == null) {
            callbackRenderingControl = new SubscriptionCallback(serv, 600) {
                @Override
                protected void failed(GENASubscription gSub, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                }

                @Override
                public void established(GENASubscription sub) {
                }

                @Override
                public void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                }

                @Override
                public void eventReceived(GENASubscription sub) {
                    sendEventVolumeChanged(sub);
                }

                @Override
                public void eventsMissed(GENASubscription sub, int numberOfMissedEvents) {
                }

                @Override
                public void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception) {
                    callbackRenderingControl = null;
                }
            };
            service.getControlPoint().execute(callbackRenderingControl);
        }
    }

    /**
     * An exception from end is ignored for each callback, and both fields are nulled even then, so
     * the next requestPlay always creates fresh subscriptions.
     */
    private void removeCallbacks(){
        if(callbackRenderingControl != null){
            try{callbackRenderingControl.end();}catch(Exception ex){}
        }
        if(callbackAVTransport != null){
            try{callbackAVTransport.end();}catch(Exception ex){}
        }

        callbackAVTransport=null;
        callbackRenderingControl=null;
    }

    /**
     * Reads the Volume value for instance 0 from the event's LastChange. A missing or unparsable
     * LastChange, or one without a Volume, reports nothing.
     */
    private void sendEventVolumeChanged(final GENASubscription sub){
        funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                LastChange lastChange=null;
                try {
                    lastChange = new LastChange(new RenderingControlLastChangeParser(),
                            sub.getCurrentValues().get("LastChange").toString());
                }
                catch(Exception ex){}

                if(lastChange != null) {
                    RenderingControlVariable.Volume vol = lastChange.getEventedValue(0, RenderingControlVariable.Volume.class);
                    if(vol!=null && vol.getValue() != null) {
                        triggerOnVolumeChanged(vol.getValue().getVolume());
                    }
                }
                return null;
            }
        }));
    }

    /**
     * Queues a volume that is already known, so it is reported in order with the other queued
     * events.
     */
    private void sendEventVolumeChanged(final int vol){
        funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                triggerOnVolumeChanged(vol);
                return null;
            }
        }));
    }

    /**
     * Applies to AVTransport events the same three-way test that onTimer uses, but hands the
     * decision to the probe thread through notifyProbe instead of acting here. A stop of content
     * that is not ours posts FETCHTRANSPORTSTATE, so the renderer is asked again. An event without
     * TransportState has a null state, which never counts as ours: with doPlay set it posts PLAY,
     * and otherwise it posts FETCHPOSITION with null, which is reported as NA.
     */
    private void sendEventStatusUpdated(final GENASubscription sub){
        funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {

                LastChange lastChange=null;
                try {
                    lastChange = new LastChange(new AVTransportLastChangeParser(),
                            sub.getCurrentValues().get("LastChange").toString());
                }
                catch(Exception ex){}

                if(lastChange != null) {
                    DLNAChangeEvent evt = getLastChangeEvent(lastChange);

                    if (evt != null) {

                        if (evt.transportState != null && evt.transportState != TransportState.STOPPED && evt.currentTrackURI != null && evt.currentTrackURI.compareTo(movie.getURL()) == 0) {
                            //playing our intended content

                            doPlay = false;
                            doStopBeforePlay = false;
                            notifyProbe(evt.transportState, ACTIONREQUIRED.FETCHPOSITION);
                        }
                        else if(doPlay){
                            //must play our intended content

                            doPlay = false;

                            if(evt.transportState != TransportState.PLAYING && evt.transportState != TransportState.TRANSITIONING && evt.transportState != TransportState.PAUSED_PLAYBACK) {
                                notifyProbe(TransportState.TRANSITIONING, ACTIONREQUIRED.PLAY);
                            }
                            else{
                                notifyProbe(TransportState.TRANSITIONING, ACTIONREQUIRED.STOPANDPLAY);
                            }
                        }
                        else{
                            //not our intended content
                            if (evt.transportState == TransportState.NO_MEDIA_PRESENT || evt.transportState == TransportState.STOPPED) {
                                if(doStopBeforePlay){ //disregard, was within transition loop
                                    doStopBeforePlay=false;
                                    notifyProbe(TransportState.TRANSITIONING, ACTIONREQUIRED.PLAY);
                                }
                                else{ //really stopped
                                    notifyProbe(null, ACTIONREQUIRED.FETCHTRANSPORTSTATE);
                                }
                            }
                            else {
                                if(doStopBeforePlay) { //disregard, was within transition loop
                                    doStopBeforePlay=false;
                                    notifyProbe(TransportState.TRANSITIONING, ACTIONREQUIRED.PLAY);
                                }
                                else{ //really playing other content
                                    notifyProbe(evt.transportState, ACTIONREQUIRED.FETCHPOSITION);
                                }
                            }
                        }
                    }
                }
                return null;
            }
        }));
    }

    /**
     * Errors are queued on funnelEvents like the other reports, so triggerOnError runs in order
     * with status updates.
     */
    private void sendError(final int errorCode){
        funnelEvents.addWorker(new Worker(new Worker.IThreadFunction() {
            @Override
            public Object doWork() {
                triggerOnError(errorCode);
                return null;
            }
        }));
    }

    /**
     * Overwrites any action still pending, so when two posts come before the probe thread reads,
     * only the later one is handled. notify wakes the probe thread if it is waiting on this
     * object.
     */
    private void notifyProbe(TransportState transportState, ACTIONREQUIRED actionRequired){
        synchronized (waitObjectProbe){
            waitObjectProbe.transportState=transportState;
            waitObjectProbe.actionRequired=actionRequired;

            waitObjectProbe.notify();
        }
    }

    /**
     * This parses H:MM:SS, MM:SS or SS into milliseconds, the seconds with or without a fraction.
     * For example, "1:30:15" gives 5,415,000, "4:05" gives 245,000 and "0:00:01.500" gives 1,500.
     * Any other field that is not an integer stops the update and keeps what was assigned up to
     * that point. null leaves the value unchanged.
     */
    private void updateFullTimeMs(String fullTime){
        try {
            if(fullTime != null){
                String[] d = fullTime.split(":");
                if(d.length == 3) {
                    this.fullTimeMs = Integer.parseInt(d[0]) * 3600 * 1000;
                    this.fullTimeMs = this.fullTimeMs + (Integer.parseInt(d[1]) * 60 * 1000);
                    this.fullTimeMs = this.fullTimeMs + (long) (Double.parseDouble(d[2]) * 1000);
                }
                else if(d.length == 2){
                    this.fullTimeMs = Integer.parseInt(d[0]) * 60 * 1000;
                    this.fullTimeMs = this.fullTimeMs + (long) (Double.parseDouble(d[1]) * 1000);
                }
                else if(d.length == 1){
                    this.fullTimeMs = (long) (Double.parseDouble(d[0]) * 1000);
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Only instance 0 is read. A missing TransportState sets the state to null, replacing the
     * class default of STOPPED, while the other fields stay null when absent.
     */
    private DLNAChangeEvent getLastChangeEvent(LastChange lastChange){

        DLNAChangeEvent changeEvt=new DLNAChangeEvent();
        if(lastChange != null) {

            AVTransportVariable.CurrentMediaDuration fullTime = lastChange.getEventedValue(0, AVTransportVariable.CurrentMediaDuration.class);
            if (fullTime != null) {
                changeEvt.currentMediaDuration = fullTime.getValue();
            }

            AVTransportVariable.TransportState state = lastChange.getEventedValue(0, AVTransportVariable.TransportState.class);
            if (state != null) {
                changeEvt.transportState = state.getValue();
            } else {
                changeEvt.transportState = null;
            }

            AVTransportVariable.CurrentTrackURI currentUri = lastChange.getEventedValue(0, AVTransportVariable.CurrentTrackURI.class);
            if (currentUri != null && currentUri.getValue() != null) {
                changeEvt.currentTrackURI = currentUri.getValue().toString();
            }

            AVTransportVariable.CurrentTransportActions transportActions = lastChange.getEventedValue(0, AVTransportVariable.CurrentTransportActions.class);
            if (transportActions != null) {
                changeEvt.currentTransportActions = transportActions.getValue();
            }
        }

        return changeEvt;
    }

    /**
     * Blocks for up to 5 seconds. The result is null when the service or the control point is
     * missing, when the action fails, or when no answer comes in time. The result is taken only
     * when the wait returned early, because after a full timeout the field still holds an earlier
     * call's answer.
     */
    private MediaInfo getMediaInfo(Service<?,?> serv){

        MediaInfo info=null;

        if(serv != null && service != null && service.getControlPoint() != null) {

            synchronized (waitObjectMediaInfo) {	// held from the request to the wait, so a quick reply cannot notify too early
            service.getControlPoint().execute(
                    new GetMediaInfo(new UnsignedIntegerFourBytes(0), serv) {
                        @Override
                        public void received(ActionInvocation actionInvocation, MediaInfo mediaInfo) {
                            synchronized (waitObjectMediaInfo) {
                                waitObjectMediaInfo.info = mediaInfo;
                                waitObjectMediaInfo.notify();
                            }
                        }

                        @Override
                        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            synchronized (waitObjectMediaInfo) {
                                waitObjectMediaInfo.info = null;
                                waitObjectMediaInfo.notify();
                            }
                        }
                    });

                long callTime = new Date().getTime();
                try {
                    waitObjectMediaInfo.wait(5000);
                    long now = new Date().getTime();
                    if (now - callTime < 5000) {
                        info = waitObjectMediaInfo.info;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return info;
    }

    /**
     * Works like getMediaInfo, with transport info: up to 5 seconds, and null on failure, on a
     * timeout or when a service is missing.
     */
    private TransportInfo getTransportInfo(Service<?,?> serv){

        TransportInfo info=null;

        if(serv != null && service != null && service.getControlPoint() != null) {

            synchronized (waitObjectTransportInfo) {	// held from the request to the wait, so a quick reply cannot notify too early
            service.getControlPoint().execute(
                    new GetTransportInfo(serv) {
                        @Override
                        public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
                            synchronized (waitObjectTransportInfo) {
                                waitObjectTransportInfo.info = transportInfo;
                                waitObjectTransportInfo.notify();
                            }
                        }

                        @Override
                        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            synchronized (waitObjectTransportInfo) {
                                waitObjectTransportInfo.info = null;
                                waitObjectTransportInfo.notify();
                            }
                        }
                    });

                long callTime = new Date().getTime();
                try {
                    waitObjectTransportInfo.wait(5000);
                    long now = new Date().getTime();
                    if (now - callTime < 5000) {
                        info = waitObjectTransportInfo.info;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return info;
    }

    /**
     * The position is the runtime minus the remaining track time, floored at 0. A runtime of
     * 5,415,000 ms with 600 s remaining gives 4,815,000 ms. With the runtime still 0, the result
     * is 0. -1 means failure, a timeout or a missing service. A null PositionInfo sends no notify,
     * so the wait runs out and the result is -1.
     */
    private long getMediaPosition(Service<?,?> serv){

        long ret=-1;

        if(serv != null && service != null && service.getControlPoint() != null) {

            synchronized (waitObjectMediaPosition) {	// held from the request to the wait, so a quick reply cannot notify too early
            service.getControlPoint().execute(
                    new GetPositionInfo(new UnsignedIntegerFourBytes(0), serv) {
                        @Override
                        public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                            if(positionInfo != null) {
                                synchronized (waitObjectMediaPosition) {
                                    waitObjectMediaPosition.position = Math.max(getMovieRuntime()- (positionInfo.getTrackRemainingSeconds()*1000), 0);
                                    waitObjectMediaPosition.notify();
                                }
                            }
                        }

                        @Override
                        public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                            synchronized (waitObjectMediaPosition) {
                                waitObjectMediaPosition.position = -1;
                                waitObjectMediaPosition.notify();
                            }
                        }
                    });

                long callTime = new Date().getTime();
                try {
                    waitObjectMediaPosition.wait(5000);
                    long now = new Date().getTime();
                    if (now - callTime < 5000) {
                        ret = waitObjectMediaPosition.position;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return ret;
    }

    /**
     * Waits only one second. The failure callback sends no notify, so a failed read also waits the
     * full second and returns 0.
     */
    private int getVolume(Service<?,?> serv){

        int ret=0;
        synchronized (waitObjectCurrentVolume) {	// held from the request to the wait, so a quick reply cannot notify too early
        service.getControlPoint().execute(
                new GetVolume(serv) {
                    @Override
                    public void received(ActionInvocation actionInvocation, int currentVolume) {
                        synchronized (waitObjectCurrentVolume) {
                            waitObjectCurrentVolume.volume = currentVolume;
                            waitObjectCurrentVolume.notify();
                        }
                    }

                    @Override
                    public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
                    }
                });

            long callTime = new Date().getTime();
            try {
                waitObjectCurrentVolume.wait(1000);
                long now = new Date().getTime();
                if (now - callTime < 1000) {
                    ret = waitObjectCurrentVolume.volume;
                }
            } catch (Exception ex) {
            }
            return ret;
        }
    }

    /**
     * Concatenates the serial number, the model name and the friendly name; Java string
     * concatenation turns null parts into the text "null". It builds the same string as the
     * instance getID, so a discovered device can be matched with a stored renderer id.
     */
    public static String getID(Device<?, ?, ?> device){
        return device != null && device.getDetails() != null ? device.getDetails().getSerialNumber() + device.getDetails().getModelDetails().getModelName() + device.getDetails().getFriendlyName() : "unknowndlnarenderer";
    }

    /**
     * The placeholder id never matches, so two renderers without a device are not taken as the
     * same one.
     */
    @Override
    public boolean isSameRenderer(String rendererID) {
        return rendererID != null && rendererID.compareTo("unknowndlnarenderer") != 0 && getID().compareTo(rendererID)==0;
    }

    @Override
    public String getID() {
        synchronized (lockObj) {
            return (device != null && device.getDetails() != null ? device.getDetails().getSerialNumber() + device.getDetails().getModelDetails().getModelName() + device.getDetails().getFriendlyName() : "unknowndlnarenderer");
        }
    }

    /**
     * Friendly name, or the device's display string when that is missing; null without a device or
     * details. getName returns the same value.
     */
    @Override
    public String getTitle() {
        synchronized (lockObj) {
            return device != null && device.getDetails() != null ? device.getDetails().getFriendlyName() != null ? device.getDetails().getFriendlyName() : device.getDisplayString() : null;
        }
    }

    @Override
    public String getName() {
        synchronized (lockObj) {
            return device != null && device.getDetails() != null ? device.getDetails().getFriendlyName() != null ? device.getDetails().getFriendlyName() : device.getDisplayString() : null;
        }
    }

    @Override
    public String getIconURL() {

        String url=null;

        synchronized (lockObj) {
            try {

                if(device != null && device.getIdentity() != null) {

                    String baseURL = ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost() + ":" + ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getPort();
                    Icon icon = null;
                    if (device.getIcons() != null && device.getIcons().length > 1) {
                        icon = device.getIcons()[1];
                    } else if (device.getIcons() != null && device.getIcons().length > 0) {
                        icon = device.getIcons()[0];
                    }

                    if (baseURL != null && icon != null) {
                        String uri = icon.getUri().toString();
                        if (!uri.startsWith("/")) {
                            uri = "/" + uri;
                        }
                        url = baseURL + uri;

                        if (!url.startsWith("https") && !url.startsWith("http")) {
                            url = "http://" + url;
                        }

                    }
                }
            } catch (Exception ex) {
            }
        }

        return url;
    }

    @Override
    public int getDefaultIconResID() {
        return R.drawable.dlnarenderer;
    }

    /**
     * With the device gone, the getters return their defaults, and onTimer and onNotified report
     * nothing further.
     */
    @Override
    public void deActivate() {
        synchronized (lockObj) {
            device = null;
            active = false;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (lockObj) {
            return active;
        }
    }

    /**
     * Read without lockObj; the value is the one updateFullTimeMs or the reset paths last wrote.
     */
    @Override
    public long getMovieRuntime() {
        return this.fullTimeMs;
    }

    /**
     * Marks the renderer active. getID and the other getters immediately switch from their
     * defaults to this device's details.
     */
    public void setDevice(Device<?, ?, ?> device){
        synchronized (lockObj) {
            this.device = device;
            active = true;
        }
    }

    /**
     * NA is the starting and reset marker, and NONE marks an action already taken by the probe
     * thread; onNotified ignores both. EXIT also ends the probe loop.
     */
    private enum ACTIONREQUIRED{NA,NONE,STOPANDPLAY,PLAY,EXIT,FETCHPOSITION,FETCHTRANSPORTSTATE}

    /**
     * A single pending action for the probe thread, together with the transport state the notifier
     * asserts, written by notifyProbe and read and reset by the probe loop.
     */
    private class WaitObjectProbe{
        private ACTIONREQUIRED actionRequired =ACTIONREQUIRED.NA;
        private TransportState transportState=null;
    }

    private class WaitObjectTransportInfo{
        private TransportInfo info=null;
    }

    private class WaitObjectMediaInfo{
        private MediaInfo info=null;
    }

    private class WaitObjectCurrentVolume{
        private int volume=0;
    }

    private class WaitObjectMediaPosition{
        private long position=0;
    }

    /**
     * Holds the AVTransport values of one LastChange event. getLastChangeEvent always sets
     * transportState, so the STOPPED default holds only for an event built with no LastChange.
     */
    private class DLNAChangeEvent{
        private String currentMediaDuration =null;
        private TransportState transportState= TransportState.STOPPED;
        private String currentTrackURI=null;
        private TransportAction[] currentTransportActions=null;

        /**
         * A shallow copy: the transport actions array is shared with the original rather than
         * copied.
         */
        @Override
        public DLNAChangeEvent clone(){
            DLNAChangeEvent evt=new DLNAChangeEvent();
            evt.currentMediaDuration=this.currentMediaDuration;
            evt.transportState=this.transportState;
            evt.currentTrackURI=this.currentTrackURI;
            evt.currentTransportActions=this.currentTransportActions;

            return evt;
        }
    }
}
