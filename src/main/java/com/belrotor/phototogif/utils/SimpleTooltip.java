/*
 * Builder collects the settings, and build() makes a tooltip that keeps the builder and reads its
 * fields only when shown. show() posts to the anchor, and showNow then opens two PopupWindows: a
 * full-screen overlay view and the inflated content, centred on the anchor and set off by
 * animationPadding, which may bob under an ObjectAnimator. dismiss() sets a flag, stops the
 * animation and closes whichever windows exist. If it runs before the post fires, nothing is
 * shown.
 */
package com.belrotor.phototogif.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A hint in a popup above (Gravity.TOP) or below an anchor view, over an overlay that dims the rest
 * of the screen unless it is transparent. A modal tooltip's overlay keeps touches from the screen.
 */
public class SimpleTooltip {

    /**
     * Black with alpha 0x99 out of 0xFF, drawn over the screen when the overlay is not
     * transparent.
     */
    private static final int OVERLAY_COLOR = 0x99000000;

    private final Builder builder;
    private PopupWindow overlay;
    private PopupWindow popup;
    private ObjectAnimator animator;
    /**
     * Set by dismiss and never cleared, so once dismissed this tooltip never shows again, even if
     * a show is still queued.
     */
    private boolean dismissed;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
    }

    /**
     * Shows the tooltip once the anchor is in a window: a view posts to its window's queue when it
     * is attached, so this may be called before.
     */
    public void show() {
        builder.anchorView.post(new Runnable() {
            @Override
            public void run() {
                if (!dismissed) {
                    showNow();
                }
            }
        });
    }

    private void showNow() {
        View anchor = builder.anchorView;
        View dim = new View(builder.context);
        dim.setBackgroundColor(builder.transparentOverlay ? Color.TRANSPARENT : OVERLAY_COLOR);
        // The overlay consumes every touch it gets and dismisses only when dismissOnOutsideTouch
        // is set.
        dim.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (builder.dismissOnOutsideTouch) {
                    dismiss();
                }
                return true;
            }
        });
        overlay = new PopupWindow(dim, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A non-modal overlay window is not touchable, so touches reach the screen beneath and the
        // listener above never runs.
        overlay.setTouchable(builder.modal);
        overlay.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);

        // Inflated without a parent, so the root's layout params are dropped and the popup wraps
        // the measured size.
        View content = LayoutInflater.from(builder.context).inflate(builder.contentView, null);
        // Only a TextView root takes textColor; if textColor was never set, its value 0 is a fully
        // transparent colour.
        if (content instanceof TextView) {
            ((TextView) content).setTextColor(builder.textColor);
        }
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (builder.dismissOnInsideTouch) {
                    dismiss();
                }
                return true;
            }
        });
        // Measured without limits before it is shown, because the position below needs the
        // content's size before any layout pass.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Truncated to whole pixels; it is both the gap from the anchor and the animation's
        // travel.
        int padding = (int) builder.animationPadding;
        // Centres the content on the anchor: an anchor at x=100 and 200 wide, with content 80
        // wide, gives 100 + (200 - 80) / 2 = 160.
        int x = location[0] + (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        // Any gravity other than Gravity.TOP puts the tooltip below the anchor.
        boolean above = builder.gravity == Gravity.TOP;
        // Take an anchor with top 500 and height 100, content 60 high and padding 20: above gives
        // y = 500 - 60 - 20 = 420, and below gives 500 + 100 + 20 = 620.
        int y = above ? location[1] - content.getMeasuredHeight() - padding
                : location[1] + anchor.getHeight() + padding;
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

        if (builder.animated) {
            // Moves toward the anchor by the padding and back, one way per animationDuration.
            animator = ObjectAnimator.ofFloat(content, View.TRANSLATION_Y, 0, above ? padding : -padding);
            animator.setDuration(builder.animationDuration);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    /**
     * False before the posted show has run and after dismiss; it checks only the content window,
     * not the overlay.
     */
    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        // Set first so that a queued show sees it; each window is null-checked because dismiss may
        // come before showNow has made them.
        dismissed = true;
        if (animator != null) {
            animator.cancel();
        }
        if (popup != null) {
            popup.dismiss();
        }
        if (overlay != null) {
            overlay.dismiss();
        }
    }

    /**
     * Every setting starts at Java's zero value except transparentOverlay, which starts true.
     * anchorView and contentView need to be set before show, since show and showNow use both
     * without checks.
     */
    public static class Builder {
        private final Context context;
        private View anchorView;
        private int gravity;
        private boolean dismissOnOutsideTouch;
        private boolean dismissOnInsideTouch;
        private boolean modal;
        private boolean transparentOverlay = true;
        private boolean animated;
        private long animationDuration;
        private float animationPadding;
        private int contentView;
        private int textColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            this.transparentOverlay = transparentOverlay;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder animationDuration(long animationDuration) {
            this.animationDuration = animationDuration;
            return this;
        }

        public Builder animationPadding(float animationPadding) {
            this.animationPadding = animationPadding;
            return this;
        }

        public Builder contentView(int contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
