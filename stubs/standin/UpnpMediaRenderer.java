// Stand-in for a DLNA media renderer (MediaRenderer:1 with AVTransport:1 and RenderingControl:1, instance 0) on the
// stand-in UPnP network. It keeps real transport state: the URI and metadata set, the state, a position that advances
// with the clock while playing (and stops the media at its end), the volume; each change is evented as LastChange to
// the subscribers. It cannot decode the media, so the duration is the metadata's res@duration (else 1:40:00).
package standin;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportState;

/**
 * Sends each LastChange event at once, without the rate moderation the AVTransport spec sets for
 * it, and each event carries only a few of the spec's state variables.
 */
public class UpnpMediaRenderer {
    final RemoteDevice device;
    private final UpnpNetwork network;
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private String uri, metaData;
    private long durationS, positionMs, playingSince;
    private int volume = 20;
    private ScheduledFuture<?> endOfMedia;
    private final List<GENASubscription> avTransport = new ArrayList<>(), renderingControl = new ArrayList<>();

    UpnpMediaRenderer(UpnpNetwork network, int port) throws IOException {
        this.network = network;
        device = new RemoteDevice(new RemoteDeviceIdentity(new URL("http://127.0.0.1:" + port + "/dev/mediarenderer.xml")),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("MediaCase Test Renderer", new ModelDetails("StandInMR"), "MCTR-0001"),
                new Service<>(new UDAServiceType("AVTransport")), new Service<>(new UDAServiceType("RenderingControl")));
    }

    public synchronized TransportState getTransportState() { return state; }
    public synchronized String getCurrentURI() { return uri; }
    public synchronized String getCurrentURIMetaData() { return metaData; }
    public synchronized long getDurationSeconds() { return durationS; }
    public synchronized long getPositionSeconds() { return position() / 1000; }
    public synchronized int getVolume() { return volume; }

    synchronized void invoke(ActionInvocation inv) throws ActionException {
        String service = inv.getService().getServiceType().getType();
        if (!"0".equals(inv.getInput("InstanceID"))) throw new ActionException(718, "Invalid InstanceID");
        // Only Master-channel GetVolume and SetVolume are handled here; RenderingControl's
        // required ListPresets and SelectPreset fall through to 401 Invalid Action.
        if ("RenderingControl".equals(service) && inv.getAction().endsWith("Volume")) {
            if (!"Master".equals(inv.getInput("Channel"))) throw new ActionException(402, "Invalid Args");
            if ("GetVolume".equals(inv.getAction())) {
                inv.setOutput("CurrentVolume", volume);
                return;
            }
            if ("SetVolume".equals(inv.getAction())) {
                int v = number(inv.getInput("DesiredVolume"));
                if (v < 0 || v > 100) throw new ActionException(402, "Invalid Args");
                volume = v;
                fire(renderingControl, renderingControlState());
                return;
            }
        } else if ("AVTransport".equals(service)) {
            // Only the actions below exist; required AVTransport actions such as
            // GetDeviceCapabilities, GetTransportSettings, Next and Previous fall through to 401
            // Invalid Action.
            switch (inv.getAction()) {
                case "SetAVTransportURI":
                    String u = inv.getInput("CurrentURI");
                    boolean none = u == null || u.isEmpty();
                    uri = none ? null : u;
                    metaData = none ? null : inv.getInput("CurrentURIMetaData");
                    durationS = none ? 0 : duration(metaData);
                    positionMs = 0;
                    setState(none ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED);
                    return;
                // The Speed argument is ignored, so playback always runs at speed 1.
                case "Play":
                    if (uri == null) throw new ActionException(701, "Transition not available");
                    if (state != TransportState.PLAYING) {
                        playingSince = System.currentTimeMillis();
                        setState(TransportState.PLAYING);
                    }
                    return;
                case "Pause":
                    if (state != TransportState.PLAYING) throw new ActionException(701, "Transition not available");
                    positionMs = position();
                    setState(TransportState.PAUSED_PLAYBACK);
                    return;
                case "Stop":
                    positionMs = 0;
                    if (uri != null) setState(TransportState.STOPPED);
                    return;
                case "Seek":
                    // Only REL_TIME seeks are accepted; other units the spec defines, such as
                    // ABS_TIME or TRACK_NR, are refused with 710.
                    if (!"REL_TIME".equals(inv.getInput("Unit"))) throw new ActionException(710, "Seek mode not supported");
                    if (uri == null) throw new ActionException(701, "Transition not available");
                    long target = ModelUtil.fromTimeString(inv.getInput("Target"));
                    if (target < 0 || target > durationS) throw new ActionException(711, "Illegal seek target");
                    positionMs = target * 1000;
                    playingSince = System.currentTimeMillis();
                    setState(state);
                    return;
                // The spec's other outputs, such as NextURI, PlayMedium and WriteStatus, are not
                // set.
                case "GetMediaInfo":
                    inv.setOutput("NrTracks", uri == null ? 0 : 1);
                    inv.setOutput("MediaDuration", ModelUtil.toTimeString(durationS));
                    inv.setOutput("CurrentURI", uri == null ? "" : uri);
                    inv.setOutput("CurrentURIMetaData", metaData == null ? "" : metaData);
                    return;
                case "GetTransportInfo":
                    inv.setOutput("CurrentTransportState", state);
                    inv.setOutput("CurrentTransportStatus", "OK");
                    inv.setOutput("CurrentSpeed", "1");
                    return;
                // TrackMetaData, RelCount and AbsCount are not set, and AbsTime simply repeats
                // RelTime.
                case "GetPositionInfo":
                    inv.setOutput("Track", uri == null ? 0 : 1);
                    inv.setOutput("TrackDuration", ModelUtil.toTimeString(durationS));
                    inv.setOutput("TrackURI", uri == null ? "" : uri);
                    inv.setOutput("RelTime", ModelUtil.toTimeString(position() / 1000));
                    inv.setOutput("AbsTime", ModelUtil.toTimeString(position() / 1000));
                    return;
                default:
            }
        }
        throw new ActionException(401, "Invalid Action");
    }

    synchronized void subscribe(GENASubscription sub) throws IOException {
        boolean avt = "AVTransport".equals(sub.getService().getServiceType().getType());
        if (!avt && !"RenderingControl".equals(sub.getService().getServiceType().getType())) throw new IOException("412 Precondition Failed");
        (avt ? avTransport : renderingControl).add(sub);
        String initial = avt ? avTransportState() : renderingControlState();
        network.event(() -> sub.receive("LastChange", initial));
    }

    synchronized void unsubscribe(GENASubscription sub) {
        avTransport.remove(sub);
        renderingControl.remove(sub);
        sub.cancel(null);
    }

    // The device left the network: its subscriptions end.
    synchronized void dropSubscribers() {
        for (GENASubscription sub : avTransport) network.event(() -> sub.cancel(CancelReason.DEVICE_WAS_REMOVED));
        for (GENASubscription sub : renderingControl) network.event(() -> sub.cancel(CancelReason.DEVICE_WAS_REMOVED));
        avTransport.clear();
        renderingControl.clear();
    }

    // Sets the state, (re)arms the end of media while playing, and events the change.
    private void setState(TransportState s) {
        state = s;
        if (endOfMedia != null) endOfMedia.cancel(false);
        endOfMedia = s != TransportState.PLAYING ? null : network.schedule(this::reachedEnd, durationS * 1000 - position());
        fire(avTransport, avTransportState());
    }

    private synchronized void reachedEnd() {
        if (state != TransportState.PLAYING || position() < durationS * 1000) return;
        positionMs = 0;
        setState(TransportState.STOPPED);
    }

    private long position() {
        if (state != TransportState.PLAYING) return positionMs;
        return Math.min(positionMs + System.currentTimeMillis() - playingSince, durationS * 1000);
    }

    private void fire(List<GENASubscription> subs, String lastChange) {
        for (GENASubscription sub : subs) network.event(() -> sub.receive("LastChange", lastChange));
    }

    private String avTransportState() {
        String u = uri == null ? "" : UpnpMediaServer.esc(uri), d = ModelUtil.toTimeString(durationS);
        String actions = state == TransportState.NO_MEDIA_PRESENT ? "" : state == TransportState.PLAYING ? "Stop,Pause,Seek" : "Play,Stop,Seek";
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + state
                + "\"/><TransportStatus val=\"OK\"/><AVTransportURI val=\"" + u + "\"/><CurrentTrackURI val=\"" + u
                + "\"/><CurrentMediaDuration val=\"" + d + "\"/><CurrentTrackDuration val=\"" + d
                + "\"/><CurrentTransportActions val=\"" + actions + "\"/></InstanceID></Event>";
    }

    private String renderingControlState() {
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\""
                + volume + "\"/></InstanceID></Event>";
    }

    // Whole seconds of the first res@duration in the DIDL-Lite metadata; 1:40:00 when it has none.
    private static long duration(String didl) {
        try {
            Res res = new DIDLParser().parse(didl).getItems().get(0).getFirstResource();
            long s = ModelUtil.fromTimeString(res.getDuration());
            if (s > 0) return s;
        } catch (Exception ignored) { // no or unreadable metadata
        }
        return ModelUtil.fromTimeString(UpnpMediaServer.VIDEO_DURATION);
    }

    private static int number(String s) throws ActionException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ActionException(402, "Invalid Args");
        }
    }
}
