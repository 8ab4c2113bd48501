// Stand-in for Play services' OptionalPendingResult: a PendingResult that may already be done.
package com.google.android.gms.common.api;

import java.util.function.Function;

public class OptionalPendingResult<R> extends PendingResult<R>
{
    public OptionalPendingResult(Function<Status, R> failed)
    {
        super(failed);
    }

    public boolean isDone()
    {
        return peek() != null;
    }

    public R get()
    {
        R r = peek();
        if (r == null) {
            throw new IllegalStateException("Result is not ready.");
        }
        return r;
    }
}
