// Stand-in for a UPnP/DLNA home network, inside this JVM: one media server (UpnpMediaServer, serving a folder of this
// machine) and one media renderer (UpnpMediaRenderer), both RemoteDevices. The Cling stand-in (ControlPoint,
// ActionCallback, SubscriptionCallback, Registry) talks to them through this class. Every answer, event and
// announcement comes on another thread, a little later, as over a network. Media files are served over HTTP on
// 127.0.0.1 (any free port). Tests and the app start reach it through UpnpNetwork.get().
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;

public final class UpnpNetwork {
    static final long LATENCY_MS = 50;
    private static UpnpNetwork instance;

    public final UpnpMediaServer mediaServer;
    public final UpnpMediaRenderer mediaRenderer;
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(8, daemon("upnp-network"));
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(daemon("upnp-events"));
    private final Set<RemoteDevice> present = new LinkedHashSet<>();
    private final Set<Registry> registries = ConcurrentHashMap.newKeySet();

    public static synchronized UpnpNetwork get() {
        if (instance == null) {
            try {
                instance = new UpnpNetwork();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private UpnpNetwork() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(daemon("upnp-http")));
        int port = http.getAddress().getPort();
        mediaServer = new UpnpMediaServer(port);
        mediaRenderer = new UpnpMediaRenderer(this, port);
        http.createContext("/media/", mediaServer::serve);
        http.start();
        present.add(mediaServer.device);
        present.add(mediaRenderer.device);
    }

    public RemoteDevice getServerDevice() { return mediaServer.device; }
    public RemoteDevice getRendererDevice() { return mediaRenderer.device; }
    public synchronized boolean isPresent(RemoteDevice device) { return present.contains(device); }

    // The device leaves (byebye): every registry that knows it reports remoteDeviceRemoved.
    public void remove(RemoteDevice device) {
        synchronized (this) { if (!present.remove(device)) return; }
        if (device == mediaRenderer.device) mediaRenderer.dropSubscribers();
        for (Registry r : registries) later(() -> r.removeDevice(device));
    }

    // The device joins again (alive): registries that searched before hear of it at once, others at their next search.
    public void add(RemoteDevice device) {
        synchronized (this) { if (!present.add(device)) return; }
        for (Registry r : registries) later(() -> r.addDevice(device));
    }

    // M-SEARCH: the devices on the network answer this registry; each is added (and announced) once per registry.
    public void search(Registry registry) {
        registries.add(registry);
        pool.schedule(() -> { for (RemoteDevice d : devices()) registry.addDevice(d); }, 2 * LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    public void detach(Registry registry) { registries.remove(registry); }

    public ScheduledFuture<?> later(Runnable r) { return schedule(r, LATENCY_MS); }

    ScheduledFuture<?> schedule(Runnable r, long delayMs) { return pool.schedule(r, delayMs, TimeUnit.MILLISECONDS); }

    void event(Runnable r) { events.schedule(r, LATENCY_MS, TimeUnit.MILLISECONDS); }

    // A SOAP action sent to the device that owns the invocation's service.
    public void invoke(ActionInvocation invocation) throws ActionException, IOException {
        if (invocation.getService().getDevice() == mediaServer.device && isPresent(mediaServer.device)) mediaServer.invoke(invocation);
        else if (invocation.getService().getDevice() == mediaRenderer.device && isPresent(mediaRenderer.device)) mediaRenderer.invoke(invocation);
        else throw new ConnectException("Connection refused");
    }

    public void subscribe(GENASubscription subscription) throws IOException {
        if (subscription.getService().getDevice() != mediaRenderer.device || !isPresent(mediaRenderer.device))
            throw new ConnectException("Connection refused");
        mediaRenderer.subscribe(subscription);
    }

    public void unsubscribe(GENASubscription subscription) { mediaRenderer.unsubscribe(subscription); }

    private synchronized List<RemoteDevice> devices() { return new ArrayList<>(present); }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
