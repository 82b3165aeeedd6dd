/*
 * Draws a small bold white-on-red text badge over another view. attach() wraps the target in a new
 * FrameLayout that takes the target's place and adds the badge, hidden, on top of it. show() then
 * picks a corner or the centre from badgePosition and the margins, and makes the badge visible;
 * hide() only reverses the visibility. The background, position and margins are read when show()
 * runs, so the setters take effect on the next show().
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabWidget;

import androidx.appcompat.widget.AppCompatTextView;

public final class BadgeView extends AppCompatTextView {
    public static final int DEFAULT_BADGE_COLOR = Color.parseColor("#FFFF0000");
    /**
     * These are static, so every attach() replaces the pair shared by all badges; both fade over
     * 200 ms.
     */
    public static AlphaAnimation fadeIn;
    public static AlphaAnimation fadeOut;
    public int badgeBackgroundColor;
    public ShapeDrawable badgeBackground;
    /**
     * 1 is top-left, 2 top-right, 3 bottom-left, 4 bottom-right and 5 centre; for any other value
     * show() sets no gravity and no margins.
     */
    public int badgePosition;
    public Context context;
    public int horizontalMargin;
    public View target;
    public int tabIndex;
    public boolean shown;
    public int verticalMargin;

    public final void attach(Context context, ImageView target) {
        this.context = context;
        this.target = target;
        this.tabIndex = 0;
        this.badgePosition = 2;
        // Both margins start at 0 dip, which converts to 0 px on any density.
        this.horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, getResources().getDisplayMetrics());
        this.verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.0f, getResources().getDisplayMetrics());
        this.badgeBackgroundColor = DEFAULT_BADGE_COLOR;
        setTypeface(Typeface.DEFAULT_BOLD);
        // 5 dip of side padding, which is 10 px on a screen of density 2.0.
        int paddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics());
        setPadding(paddingPixels, 0, paddingPixels, 0);
        setTextColor(Color.WHITE);
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(200);
        this.shown = false;
        // With no target there is nothing to wrap, so the badge is shown at once.
        if (this.target != null) {
            ViewGroup.LayoutParams targetLayoutParams = this.target.getLayoutParams();
            ViewParent parent = this.target.getParent();
            FrameLayout container = new FrameLayout(this.context);
            if (this.target instanceof TabWidget) {
                this.target = ((TabWidget) this.target).getChildTabViewAt(tabIndex);
                ((ViewGroup) this.target).addView(container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                setVisibility(GONE);
                container.addView(this);
            } else {
                // The target must already have a ViewGroup parent, or this cast fails.
                ViewGroup parentContainer = (ViewGroup) parent;
                // The index and layout params are read before removal so the container can take
                // the target's exact slot. The target must leave its parent before it can be added
                // to the container.
                int targetIndexInParent = parentContainer.indexOfChild(this.target);
                parentContainer.removeView(this.target);
                parentContainer.addView(container, targetIndexInParent, targetLayoutParams);
                // The target goes in first and the badge second, so the badge draws above the
                // target inside the FrameLayout.
                container.addView(this.target);
                setVisibility(GONE);
                container.addView(this);
                parentContainer.invalidate();
            }
            // After wrapping, the badge stays GONE until show() is called.
            return;
        }
        show();
    }

    private ShapeDrawable getDefaultBackground() {
        int cornerRadiusPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, getResources().getDisplayMetrics());
        // Eight values give an x and a y radius for each of the four corners, all 8 dip, for
        // example 16 px at density 2.0.
        float[] outerCornerRadii = new float[]{
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels,
                cornerRadiusPixels
        };
        // Null inset and inner radii give a solid, filled rounded rectangle.
        RoundRectShape roundRectShape = new RoundRectShape(outerCornerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(this.badgeBackgroundColor);
        return shapeDrawable;
    }

    public BadgeView(Context context, ImageView target, int tabIndex) {
        super(context, null, android.R.attr.textViewStyle);
        attach(context, target);
    }

    public final int getBadgeBackgroundColor() {
        return this.badgeBackgroundColor;
    }

    public final int getBadgePosition() {
        return this.badgePosition;
    }

    public final int getHorizontalBadgeMargin() {
        return this.horizontalMargin;
    }

    public final View getTarget() {
        return this.target;
    }

    public final int getVerticalBadgeMargin() {
        return this.verticalMargin;
    }

    public final void hide() {
        setVisibility(GONE);
        this.shown = false;
    }

    @Override
    public final boolean isShown() {
        return this.shown;
    }

    public final void setBadgeBackgroundColor(int color) {
        this.badgeBackgroundColor = color;
        // The rebuilt drawable reaches the screen only through show(), which installs it only
        // while the view has no background.
        this.badgeBackground = getDefaultBackground();
    }

    public final void setBadgeMargin(int margin) {
        this.horizontalMargin = margin;
        this.verticalMargin = margin;
    }

    public final void setBadgePosition(int position) {
        this.badgePosition = position;
    }

    public final void show() {
        // An existing background is kept as it is, including one installed by an earlier show().
        if (getBackground() != null) {
            // NOP
        } else {
            if (this.badgeBackground == null) {
                this.badgeBackground = getDefaultBackground();
            }
            setBackgroundDrawable(badgeBackground);
        }

        FrameLayout.LayoutParams badgeLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // For example, position 4 with both margins at 6 px gives gravity 85 and margins of right
        // 6 and bottom 6. Each case sets margins only on the edges the badge is pulled toward.
        int position = this.badgePosition;
        // The gravities are Gravity sums: 51 is top|left (48+3), 53 is top|right, 83 is
        // bottom|left, 85 is bottom|right (80+5), and 17 is centre.
        if (position != 1) {
            if (position != 2) {
                if (position != 3) {
                    if (position != 4) {
                        if (position == 5) {
                            badgeLayoutParams.gravity = 17;
                            badgeLayoutParams.setMargins(0, 0, 0, 0);
                        }
                    } else {
                        badgeLayoutParams.gravity = 85;
                        badgeLayoutParams.setMargins(0, 0, this.horizontalMargin, this.verticalMargin);
                    }
                } else {
                    badgeLayoutParams.gravity = 83;
                    badgeLayoutParams.setMargins(this.horizontalMargin, 0, 0, this.verticalMargin);
                }
            } else {
                badgeLayoutParams.gravity = 53;
                badgeLayoutParams.setMargins(0, this.verticalMargin, this.horizontalMargin, 0);
            }
        } else {
            badgeLayoutParams.gravity = 51;
            badgeLayoutParams.setMargins(this.horizontalMargin, this.verticalMargin, 0, 0);
        }

        setLayoutParams(badgeLayoutParams);
        setVisibility(VISIBLE);
        shown = true;
    }
}
