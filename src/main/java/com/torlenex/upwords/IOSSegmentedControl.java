/*
 * Draws a row of equal-width text segments over a grey rounded background, with a white rounded
 * pill that slides behind the selected segment. setSegments builds the TextViews and wires each
 * tap to setSelectedIndex, which recolours the text, moves the pill and notifies the listener.
 * Because the pill's layout params are zero, sizePillDirectly sizes and places it by hand;
 * onSizeChanged, onLayout and setSegments call it. The pill's horizontal position lives only in
 * its translationX.
 */
package com.torlenex.upwords;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class IOSSegmentedControl extends FrameLayout {

    /**
     * Called only when the selected index actually changes, whether from a tap or a direct
     * setSelectedIndex call.
     */
    public interface OnSegmentSelectedListener {
        void onSegmentSelected(int index);
    }

    private static final int CONTAINER_BG = 0xFFD5D5DA;
    private static final int PILL_BG = 0xFFFFFFFF;
    private static final int TEXT_UNSELECTED_FALLBACK = 0xFF8A8A90;
    private static final float CONTAINER_CORNER_DP = 9f;
    private static final float PILL_CORNER_DP = 7f;
    private static final float INSET_DP = 2f;
    private static final int ANIMATION_MS = 220;
    private static final float TEXT_SIZE_SP = 18f;

    private final View pill;
    private final LinearLayout segmentRow;
    private final List<TextView> segments = new ArrayList<>();

    private int selectedIndex = 0;
    private final int textSelectedColor;
    private final int textUnselectedColor;

    private OnSegmentSelectedListener listener;
    private ObjectAnimator pillAnimator;

    public IOSSegmentedControl(Context context) {
        this(context, null);
    }

    public IOSSegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSSegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Resolve colors from theme with fallbacks
        textSelectedColor = resolveThemeColor(R.attr.cellTitleColor, 0xFF000000);
        textUnselectedColor = TEXT_UNSELECTED_FALLBACK;

        // Container background: rounded grey
        GradientDrawable containerBg = new GradientDrawable();
        containerBg.setShape(GradientDrawable.RECTANGLE);
        containerBg.setColor(CONTAINER_BG);
        containerBg.setCornerRadius(dp(CONTAINER_CORNER_DP));
        setBackground(containerBg);

        // Pill view: animated background that slides behind selected segment
        pill = new View(context);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setColor(PILL_BG);
        pillBg.setCornerRadius(dp(PILL_CORNER_DP));
        pill.setBackground(pillBg);
        // Added before segmentRow so FrameLayout draws it under the text; sizePillDirectly
        // replaces the zero size after each layout pass.
        addView(pill, new FrameLayout.LayoutParams(0, 0));

        // Segment row above pill
        segmentRow = new LinearLayout(context);
        segmentRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(segmentRow, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setSegments(CharSequence... titles) {
        segmentRow.removeAllViews();
        segments.clear();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(titles[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            tv.setAllCaps(false);
            tv.setIncludeFontPadding(false);
            int vPad = dp(9f);
            tv.setPadding(0, vPad, 0, vPad);
            tv.setOnClickListener(v -> setSelectedIndex(index, true));
            // Zero width with weight 1 gives every segment an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            segmentRow.addView(tv, lp);
            segments.add(tv);
        }
        updateTextColors();
        // Ensure pill is sized once we know layout dimensions
        if (getWidth() > 0) {
            sizePillDirectly();
        }
    }

    /**
     * Affects only segments that already exist and always forces bold; segments rebuilt by
     * setSegments lose it.
     */
    public void setTextTypeface(Typeface typeface) {
        for (TextView tv : segments) {
            tv.setTypeface(typeface, Typeface.BOLD);
        }
    }

    public void setSelectedIndex(int index, boolean animated) {
        // Out-of-range indexes, including any call before setSegments, are ignored and the
        // listener is not told.
        if (index < 0 || index >= segments.size()) return;
        boolean changed = (index != selectedIndex);
        selectedIndex = index;
        // Colours and pill update even when the index is unchanged, so re-selecting a segment
        // re-targets the pill.
        updateTextColors();
        animatePillToSelected(animated);
        if (changed && listener != null) {
            listener.onSegmentSelected(selectedIndex);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnSegmentSelectedListener(OnSegmentSelectedListener listener) {
        this.listener = listener;
    }

    private void sizePillDirectly() {
        if (segments.isEmpty() || getWidth() == 0 || getHeight() == 0) return;
        int inset = dp(INSET_DP);
        // Integer division splits the space inside the inset; e.g. width 300px, a 4px inset and 3
        // segments give (300-8)/3 = 97px each, so index 2 sits at translationX 4+2*97 = 198.
        int segmentWidth = (getWidth() - inset * 2) / segments.size();
        int pillHeight = getHeight() - inset * 2;
        pill.measure(
                MeasureSpec.makeMeasureSpec(segmentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pillHeight, MeasureSpec.EXACTLY));
        pill.layout(0, 0, segmentWidth, pillHeight);
        pill.setTranslationY(inset);

        // If no animation is running, place pill at current selection
        if (pillAnimator == null || !pillAnimator.isRunning()) {
            pill.setTranslationX(inset + selectedIndex * segmentWidth);
        }
    }

    private void animatePillToSelected(boolean animated) {
        if (segments.isEmpty() || getWidth() == 0) return;
        int inset = dp(INSET_DP);
        int segmentWidth = (getWidth() - inset * 2) / segments.size();
        float targetX = inset + selectedIndex * segmentWidth;

        if (pillAnimator != null) {
            pillAnimator.cancel();
        }

        if (animated) {
            // Starting from the current translationX lets a tap during a slide continue from
            // wherever the pill is.
            pillAnimator = ObjectAnimator.ofFloat(pill, "translationX", pill.getTranslationX(), targetX);
            pillAnimator.setDuration(ANIMATION_MS);
            pillAnimator.start();
        } else {
            pill.setTranslationX(targetX);
        }
    }

    private void updateTextColors() {
        for (int i = 0; i < segments.size(); i++) {
            TextView tv = segments.get(i);
            tv.setTextColor(i == selectedIndex ? textSelectedColor : textUnselectedColor);
        }
    }

    private int resolveThemeColor(int attr, int fallback) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // Returns the fallback when the theme has no value; a non-zero resourceId means the
        // attribute points at a colour resource, otherwise data holds the colour itself.
        if (!theme.resolveAttribute(attr, tv, true)) return fallback;
        if (tv.resourceId != 0) {
            return ContextCompat.getColor(getContext(), tv.resourceId);
        }
        return tv.data;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizePillDirectly();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after FrameLayout's own layout, which gives the pill its zero size, so the manual
        // measure and layout here take effect.
        sizePillDirectly();
    }

    /**
     * The cast truncates, e.g. 2dp at density 2.625 is 5.25 and becomes 5px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
