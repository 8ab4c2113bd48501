// Stand-in for Play services' PendingResult: a result that the answering side sets later, from its own thread.
package com.google.android.gms.common.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class PendingResult<R>
{
    private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "pending-result");
        t.setDaemon(true);
        return t;
    });
    private final Function<Status, R> failed;
    private R result;
    private ResultCallback<R> callback;

    /** failed makes the result handed out when waiting times out. */
    public PendingResult(Function<Status, R> failed)
    {
        this.failed = failed;
    }

    /** Called by the answering side; the first result wins. */
    public void setResult(R r)
    {
        ResultCallback<R> cb;
        synchronized (this) {
            if (result != null) {
                return;
            }
            result = r;
            cb = callback;
            callback = null;
            notifyAll();
        }
        if (cb != null) {
            cb.onResult(r);
        }
    }

    protected synchronized R peek()
    {
        return result;
    }

    public void setResultCallback(ResultCallback<R> cb)
    {
        final R r;
        synchronized (this) {
            r = result;
            if (r == null) {
                callback = cb;
                return;
            }
        }
        TIMER.execute(() -> cb.onResult(r));
    }

    public void setResultCallback(ResultCallback<R> cb, long time, TimeUnit unit)
    {
        setResultCallback(cb);
        TIMER.schedule(() -> setResult(failed.apply(new Status(CommonStatusCodes.TIMEOUT))), time, unit);
    }

    /**
     * Any thread may call this here, unlike Play services, which throws when a positive wait is
     * asked for on the main thread.
     */
    public synchronized R await(long time, TimeUnit unit)
    {
        long end = System.nanoTime() + unit.toNanos(time);
        try {
            for (long left = unit.toNanos(time); result == null && left > 0; left = end - System.nanoTime()) {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        catch (InterruptedException e) {
            // An interrupt yields a TIMEOUT result here, whereas Play services reports it as
            // interrupted.
            Thread.currentThread().interrupt();
        }
        return result != null ? result : failed.apply(new Status(CommonStatusCodes.TIMEOUT));
    }
}
