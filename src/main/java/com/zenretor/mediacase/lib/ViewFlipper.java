package com.zenretor.mediacase.lib;

import android.view.View;

// Card flip between two faces of one view: the first face turns away, the second turns in.
public class ViewFlipper {
    private static final long HALFDURATION = 150;
    private final View from;
    private final View to;

    public ViewFlipper(View from, View to) {
        this.from = from;
        this.to = to;
    }

    // direction 1 turns to the left, any other value to the right
    public void Flip(int direction) {
        if (from == null || to == null) return;
        final float angle = direction == 1 ? -90f : 90f;
        from.animate().cancel();
        to.animate().cancel();
        from.animate().rotationY(angle).setDuration(HALFDURATION).withEndAction(new Runnable() {
            public void run() {
                from.setVisibility(View.INVISIBLE);
                from.setRotationY(0f);
                to.setRotationY(-angle);
                to.setVisibility(View.VISIBLE);
                to.animate().rotationY(0f).setDuration(HALFDURATION).start();
            }
        }).start();
    }
}
