/*
 * Drags a floating icon window with the finger and decides what each release means. ACTION_DOWN
 * records the finger's raw point and the window's layout position, and ACTION_MOVE places the
 * window at that position plus the finger's travel. ACTION_UP calls updatePosition, which either
 * treats a short move as a tap that swaps the icon window for a full-screen popup, or snaps the
 * window to the nearest screen edge. scheduleSnap then slides the icon half off that edge after
 * five idle seconds. All layout, popup, timer and handler state lives in the shared
 * FloatingTouchView.
 */
package app.payment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import java.util.Timer;

public final class FloatingDragListener implements View.OnTouchListener {
    /**
     * Shared view state; this listener writes its layout params, popup, timer and handler fields
     * directly, and the popup task and dismiss listener read the same fields.
     */
    public final FloatingTouchView state;

    public FloatingDragListener(FloatingTouchView state) {
        this.state = state;
    }

    // Slides the icon (and a shown badge) half off the nearest screen edge.
    private void snapToEdge(float y, float x) {
        // Arguments come as (y, x), the order scheduleSnap uses. The bands mirror updatePosition:
        // with screenHeight 1920, y below 480 slides up, y above 1440 slides down, and y between
        // slides left or right by comparing x with screenWidth/2. The halves are compared
        // strictly, so y exactly 960.0 matches neither branch and no animation starts.
        FloatingTouchView state = this.state;
        Animation translateAnimation;
        int screenHeight = state.screenHeight;
        float halfHeight = (float) (screenHeight / 2);
        if (y < halfHeight) {
            if (y < ((float) (screenHeight / 4))) {
                state.hasDisplayCutout();
                int rotation = state.rotation;
                // The upward slide runs only when rotation is 1 or 3 or there is no cutout; any
                // other case returns with the icon unmoved.
                if (rotation == 1 || rotation == 3 || (!state.hasDisplayCutout())) {
                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (0 - this.state.floatIcon.getHeight() / 2));
                    // setFillAfter keeps the icon drawn at the offset after the one-second
                    // animation; the window's layout position does not change, and onTouch clears
                    // the animation on the next touch.
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    // The badge reuses the same Animation, so it moves in step with the icon; an
                    // absent or hidden badge is left as it is.
                    BadgeView badge = this.state.messageBadge;
                    if (badge != null && badge.shown) {
                        badge.startAnimation(translateAnimation);
                        return;
                    }
                    return;
                }
                return;
            }
            state.hasDisplayCutout();
            int rotation = state.rotation;
            // Middle band in rotation 0 or 2: slide left by half the width when x is left of the
            // centre, otherwise right; in rotation 1 or 3 a cutout cancels the slide.
            if (rotation == 0 || rotation == 2) {
                if (x < ((float) (state.screenWidth / 2))) {
                    translateAnimation = new TranslateAnimation(0.0f, (float) (0 - this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    BadgeView badge = this.state.messageBadge;
                    if (badge != null && badge.shown) {
                        badge.startAnimation(translateAnimation);
                        return;
                    }
                    return;
                }
                translateAnimation = new TranslateAnimation(0.0f, (float) (this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(1000);
                this.state.floatIcon.startAnimation(translateAnimation);
                BadgeView badge = this.state.messageBadge;
                if (badge != null && badge.shown) {
                    badge.startAnimation(translateAnimation);
                    return;
                }
                return;
            } else if (state.hasDisplayCutout()) {
                return;
            } else {
                if (x < ((float) (this.state.screenWidth / 2))) {
                    translateAnimation = new TranslateAnimation(0.0f, (float) (0 - this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    BadgeView badge = this.state.messageBadge;
                    if (badge != null && badge.shown) {
                        badge.startAnimation(translateAnimation);
                        return;
                    }
                    return;
                }
                translateAnimation = new TranslateAnimation(0.0f, (float) (this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(1000);
                this.state.floatIcon.startAnimation(translateAnimation);
                BadgeView badge = this.state.messageBadge;
                if (badge != null && badge.shown) {
                    badge.startAnimation(translateAnimation);
                    return;
                }
                return;
            }
        } else if (y > halfHeight) {
            // Bottom band: with height 1920 and y 1500 the gap 420 is under 480, so the icon
            // slides down by half its height, under the same rotation and cutout rule as the top.
            if (((float) this.state.screenHeight) - y < ((float) (screenHeight / 4))) {
                state.hasDisplayCutout();
                int rotation = state.rotation;
                if (rotation == 1 || rotation == 3 || (!state.hasDisplayCutout())) {
                    translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) (this.state.floatIcon.getHeight() / 2));
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    BadgeView badge = this.state.messageBadge;
                    if (badge != null && badge.shown) {
                        badge.startAnimation(translateAnimation);
                        return;
                    }
                    return;
                }
                return;
            }
            state.hasDisplayCutout();
            int rotation = state.rotation;
            if (rotation == 0 || rotation == 2) {
                if (x < ((float) (state.screenWidth / 2))) {
                    translateAnimation = new TranslateAnimation(0.0f, (float) (0 - this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    BadgeView badge = this.state.messageBadge;
                    if (badge != null && badge.shown) {
                        badge.startAnimation(translateAnimation);
                        return;
                    }
                    return;
                }
                translateAnimation = new TranslateAnimation(0.0f, (float) (this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(1000);
                this.state.floatIcon.startAnimation(translateAnimation);
                BadgeView badge = this.state.messageBadge;
                if (badge != null && badge.shown) {
                    badge.startAnimation(translateAnimation);
                    return;
                }
                return;
            } else if (state.hasDisplayCutout()) {
                return;
            } else {
                if (x < ((float) (this.state.screenWidth / 2))) {
                    translateAnimation = new TranslateAnimation(0.0f, (float) (0 - this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                    translateAnimation.setFillAfter(true);
                    translateAnimation.setDuration(1000);
                    this.state.floatIcon.startAnimation(translateAnimation);
                    BadgeView badge = this.state.messageBadge;
                    if (badge == null || !badge.shown) {
                        return;
                    }
                    badge.startAnimation(translateAnimation);
                    return;
                }
                translateAnimation = new TranslateAnimation(0.0f, (float) (this.state.floatIcon.getWidth() / 2), 0.0f, 0.0f);
                translateAnimation.setFillAfter(true);
                translateAnimation.setDuration(1000);
                this.state.floatIcon.startAnimation(translateAnimation);
                BadgeView badge = this.state.messageBadge;
                if (badge == null || !badge.shown) {
                    return;
                }
                badge.startAnimation(translateAnimation);
                return;
            }
        }
    }

    /**
     * Arms the delayed edge slide only while the view state has a context and a floatView.
     * Clearing every callback on the previous handler drops a slide still pending from an earlier
     * release, so only the newest release point is used.
     */
    public final void scheduleSnap(float rawX, float rawY) {
        FloatingTouchView state = this.state;
        if (state.context != null && state.floatView != null) {
            Handler handler = state.handler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // new Handler() binds to the calling thread's Looper, the UI thread when called from
            // onTouch; the 5000 ms slide is dropped if ACTION_MOVE clears this handler first.
            this.state.handler = new Handler();
            this.state.handler.postDelayed(() -> this.snapToEdge(rawY, rawX), 5000);
        }
    }

    /**
     * Runs on ACTION_UP. The window's layout position, already moved by ACTION_MOVE, is saved as
     * releaseX and releaseY, and a tap is judged by comparing it with the layout position recorded
     * at ACTION_DOWN rather than with raw finger points.
     */
    public final void updatePosition(float rawX, float rawY) {
        boolean withinTapSlop;
        FloatingTouchView state = this.state;
        WindowManager.LayoutParams layoutParams = state.layoutParams;
        state.releaseX = layoutParams.x;
        state.releaseY = layoutParams.y;
        int startX = this.startX;
        // The slop is an open interval of 20 on each axis: with startX 100, a releaseX of 81 to
        // 119 passes, while 80 or 120 makes it a drag.
        if (!(startX - 20 < state.releaseX && startX + 20 > state.releaseX)) {
            withinTapSlop = false;
        } else {
            int startY = this.startY;
            withinTapSlop = startY - 20 < state.releaseY && startY + 20 > state.releaseY;
        }
        // Released close to where it was pressed: treat as a tap and open the menu popup.
        if (withinTapSlop) {
            BadgeView badgeView = state.messageBadge;
            if (badgeView != null) {
                badgeView.hide();
            }
            // These centre values are overwritten by the dismiss listener, which restores releaseX
            // and releaseY before re-adding the window.
            layoutParams.x = state.halfScreenWidth;
            layoutParams.y = state.halfScreenHeight;
            // true makes the popup focusable.
            state.popupWindow = new PopupWindow(this.state.settingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            this.state.popupWindow.setOutsideTouchable(true);
            this.state.popupWindow.setTouchable(true);
            // A background drawable is set because on older platform levels a PopupWindow
            // dismisses on outside touches and the back key only when it has one.
            this.state.popupWindow.setBackgroundDrawable(new BitmapDrawable());
            this.state.popupWindow.setClippingEnabled(false);
            this.state.popupWindow.setTouchInterceptor(new PopupTouchListener(this));
            state.popupWindow.setContentView(state.settingView);
            // moveDeltaX and moveDeltaY are clamped to plus or minus half the screen: with
            // halfScreenWidth 540, 700 becomes 540 and -800 becomes -540, while values inside the
            // range stay.
            if (Math.abs(this.state.moveDeltaX) > this.state.halfScreenWidth) {
                if (state.moveDeltaX > 0) {
                    state.moveDeltaX = state.halfScreenWidth;
                } else {
                    state.moveDeltaX = -state.halfScreenWidth;
                }
            }
            if (Math.abs(this.state.moveDeltaY) > this.state.halfScreenHeight) {
                if (state.moveDeltaY > 0) {
                    state.moveDeltaY = state.halfScreenHeight;
                } else {
                    state.moveDeltaY = -state.halfScreenHeight;
                }
            }
            // The icon window is removed before the popup shows and stays detached until the
            // dismiss listener adds it back.
            state.windowManager.removeView(state.floatView);
            PopupWindow popupWindow = this.state.popupWindow;
            if (popupWindow != null) {
                popupWindow.showAtLocation(state.settingView, Gravity.CENTER, 0, 0);
            }
            // A poll timer is created only when none exists, so repeated taps do not stack timers;
            // PopupCheckTask then runs at once and every 100 ms, and autoHideTimer must be nulled
            // again before a later tap can start a new one.
            if (this.state.autoHideTimer == null) {
                this.state.autoHideTimer = new Timer();
                state.autoHideTask = new PopupCheckTask(state);
                this.state.autoHideTimer.schedule(this.state.autoHideTask, 0, 100);
            }
            // On dismiss the window returns to where the drag was released; the addView is skipped
            // when context is null, leaving the icon detached.
            this.state.popupWindow.setOnDismissListener(() -> {
                FloatingTouchView floatingTouchView = this.state;
                WindowManager.LayoutParams params = floatingTouchView.layoutParams;
                params.x = floatingTouchView.releaseX;
                params.y = floatingTouchView.releaseY;
                if (floatingTouchView.context != null) {
                    floatingTouchView.windowManager.addView(floatingTouchView.floatView, params);
                }
            });
            return;
        }
        // Drag release: dragState goes back to 0 so the next touch refreshes moveDeltaX and
        // moveDeltaY; the tap path returns before reaching this reset.
        state.dragState = 0;
        float touchOffsetX = state.touchOffsetX;
        int screenHeight = state.screenHeight;
        // Same bands as snapToEdge: in the top and bottom quarters x follows the finger and y is
        // pinned to that edge; in the middle half x is pinned to the nearer side and y follows the
        // finger. A rawY exactly at halfHeight skips every branch and keeps the dragged position.
        float halfHeight = (float) (screenHeight / 2);
        if (rawY < halfHeight) {
            if (rawY < ((float) (screenHeight / 4))) {
                // rawX minus the touch offset recorded at ACTION_DOWN keeps the same point of the
                // icon under the finger.
                layoutParams.x = (int) (rawX - touchOffsetX);
                if (state.hasDisplayCutout()) {
                    int rotation = state.rotation;
                    // With a cutout in rotation 0 or 2 on O_MR1 (API 27) or lower, the top edge
                    // sits at safeInsetLeft instead of 0.
                    if ((rotation == 0 || rotation == 2) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        this.state.layoutParams.y = state.safeInsetLeft;
                    } else {
                        this.state.layoutParams.y = 0;
                    }
                } else {
                    this.state.layoutParams.y = 0;
                }
            } else {
                if (rawX < ((float) (state.screenWidth / 2))) {
                    if (state.hasDisplayCutout()) {
                        int rotation = state.rotation;
                        // Left side: safeInsetLeft replaces 0 only with a cutout in rotation 1 or
                        // 3 on O_MR1 or lower.
                        if ((rotation == 1 || rotation == 3) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                            this.state.layoutParams.x = state.safeInsetLeft;
                        } else {
                            this.state.layoutParams.x = 0;
                        }
                    } else {
                        this.state.layoutParams.x = 0;
                    }
                } else {
                    if (state.hasDisplayCutout()) {
                        int rotation = state.rotation;
                        if (rotation == 1 || rotation == 3) {
                            // With a cutout in rotation 1 or 3 the right edge stops two insets
                            // short: width 2280 and inset 80 give 2120.
                            this.state.layoutParams.x = state.screenWidth - (state.safeInsetLeft * 2);
                        } else {
                            this.state.layoutParams.x = state.screenWidth;
                        }
                    } else {
                        this.state.layoutParams.x = state.screenWidth;
                    }
                }
                if (this.state.hasDisplayCutout()) {
                    int rotation = state.rotation;
                    if (rotation == 0 || rotation == 2) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                            // Above O_MR1, a cutout in rotation 0 or 2 also lifts y by
                            // safeInsetLeft: rawY 800, touchOffsetY 40 and inset 80 give 680.
                            state.layoutParams.y = (int) (rawY - state.touchOffsetY - state.safeInsetLeft);
                        } else {
                            state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                        }
                    } else {
                        state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                    }
                } else {
                    state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                }
            }
        } else if (rawY > halfHeight) {
            // Bottom quarter: with height 2400, rawY 1900 leaves 500, under 600, so the window
            // pins to the bottom edge.
            if (state.screenHeight - rawY < screenHeight / 4) {
                layoutParams.x = (int) (rawX - touchOffsetX);
                if (state.hasDisplayCutout()) {
                    int rotation = state.rotation;
                    if (rotation == 0 || rotation == 2) {
                        // With a cutout in rotation 0 or 2 the bottom edge is lifted by the
                        // navigation bar height when that is non-zero, otherwise by two insets,
                        // e.g. 2400 − 2×80 = 2240.
                        if (state.getNavigationBarHeight() != 0) {
                            state.layoutParams.y = state.screenHeight - state.getNavigationBarHeight();
                        } else {
                            state.layoutParams.y = state.screenHeight - (state.safeInsetLeft * 2);
                        }
                    } else {
                        state.layoutParams.y = state.screenHeight;
                    }
                } else {
                    state.layoutParams.y = state.screenHeight;
                }
            } else {
                if (rawX < ((float) (state.screenWidth / 2))) {
                    // Left side here: x is 0 unless the rotation is 3, or 1 with a cutout; in
                    // those cases O_MR1 or lower uses safeInsetLeft.
                    if ((!state.hasDisplayCutout() || this.state.rotation != 1) && this.state.rotation != 3) {
                        this.state.layoutParams.x = 0;
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        this.state.layoutParams.x = state.safeInsetLeft;
                    } else {
                        this.state.layoutParams.x = 0;
                    }
                } else {
                    if (state.hasDisplayCutout()) {
                        int rotation = state.rotation;
                        if (rotation == 1 || rotation == 3) {
                            this.state.layoutParams.x = state.screenWidth - (state.safeInsetLeft * 2);
                        } else {
                            this.state.layoutParams.x = state.screenWidth;
                        }
                    } else {
                        this.state.layoutParams.x = state.screenWidth;
                    }
                }
                if (this.state.hasDisplayCutout()) {
                    int rotation = state.rotation;
                    if (rotation == 0 || rotation == 2) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                            state.layoutParams.y = (int) (rawY - state.touchOffsetY - state.safeInsetLeft);
                        } else {
                            state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                        }
                    } else {
                        state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                    }
                } else {
                    state.layoutParams.y = (int) (rawY - state.touchOffsetY);
                }
            }
        }
        // One layout update applies the snapped x and y; the tap path returns before this because
        // its window has been removed.
        state.windowManager.updateViewLayout(state.floatView, state.layoutParams);
    }

    /**
     * Raw screen point of ACTION_DOWN; ACTION_MOVE measures the finger's travel from here.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Window layout position at ACTION_DOWN. ACTION_MOVE sets x to startX plus the travel, e.g.
     * startX 100, downRawX 300 and rawX 350 give 150; updatePosition also uses these for the tap
     * test.
     */
    public int startY;
    public int startX;

    /**
     * Returns true for every event, so the icon consumes all its touches.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        FloatingTouchView state = this.state;
        // moveDeltaX and moveDeltaY follow the layout position only while no drag is in progress;
        // once ACTION_MOVE sets dragState to 1 they hold the pre-drag position.
        if (state.dragState == 0) {
            WindowManager.LayoutParams layoutParams = state.layoutParams;
            state.moveDeltaX = layoutParams.x;
            state.moveDeltaY = layoutParams.y;
        }
        // Clearing animations on every event undoes a fill-after edge slide, so the icon is drawn
        // at its real window position while touched.
        state.floatIcon.clearAnimation();
        View badge = this.state.messageBadge;
        if (badge != null) {
            badge.clearAnimation();
        }
        // Any action other than DOWN, UP or MOVE returns at once, without the floatView redraw at
        // the end.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP) {
                if (action != MotionEvent.ACTION_MOVE) {
                    return true;
                }
                // Movement cancels the pending edge slide scheduled by the last release.
                Handler handler = this.state.handler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                int deltaX = (int) (rawX - downRawX);
                int deltaY = (int) (rawY - downRawY);
                WindowManager.LayoutParams params = state.layoutParams;
                params.x = startX + deltaX;
                params.y = startY + deltaY;
                state.dragState = 1;
                state.windowManager.updateViewLayout(state.floatView, params);
                this.state.floatIcon.invalidate();
                return true;
            }
            // Release: updatePosition runs first, then scheduleSnap; since removeView does not
            // clear the floatView field, the delayed slide is armed after a tap as well.
            updatePosition(rawX, rawY);
            if (this.state.floatView != null) {
                scheduleSnap(rawX, rawY);
            }
            this.state.floatIcon.invalidate();
        } else {
            // getX and getY are the touch point inside the icon view, kept so updatePosition can
            // hold that point under the finger.
            state.touchOffsetX = event.getX();
            this.state.touchOffsetY = event.getY();
            this.downRawX = rawX;
            this.downRawY = rawY;
            WindowManager.LayoutParams params = state.layoutParams;
            this.startX = params.x;
            this.startY = params.y;
            state.savedX = (int) rawX;
            this.state.savedY = (int) rawY;
        }
        state.floatView.invalidate();
        return true;
    }
}
