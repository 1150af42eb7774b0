/*
 * A small stand-in for ExpandableLayout (cachapa, net.cachapa.expandablelayout), which no registry here serves.
 * Written from this app's calls (GameAdapter, GameListArrayAdapter) and the XML attributes el_expanded,
 * el_duration and el_parallax (res/values/attrs_expandablelayout.xml): a vertical FrameLayout whose height
 * animates between none and its content's height.
 */
package net.cachapa.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.torlenex.upwords.R;

/**
 * Animates its height between zero and its measured content height, shifts the children by the
 * parallax share of the hidden part, and reports the fraction and state to a listener. Unlike the
 * library, it handles only vertical expansion and does not keep its expansion across saved
 * instance state.
 */
public class ExpandableLayout extends FrameLayout {

    public interface State {
        int COLLAPSED = 0;
        int COLLAPSING = 1;
        int EXPANDING = 2;
        int EXPANDED = 3;
    }

    public interface OnExpansionUpdateListener {
        /**
         * @param expansionFraction 0 collapsed .. 1 expanded
         * @param state one of {@link State}
         */
        void onExpansionUpdate(float expansionFraction, int state);
    }

    private int duration = 300;
    private float parallax = 1f;
    private float expansion;
    private int state;

    /**
     * This stays null unless it is set, so the animator keeps Android's default interpolator,
     * whereas the library starts with FastOutSlowInInterpolator.
     */
    private Interpolator interpolator;
    private ValueAnimator animator;
    private OnExpansionUpdateListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
            duration = a.getInt(R.styleable.ExpandableLayout_el_duration, duration);
            expansion = a.getBoolean(R.styleable.ExpandableLayout_el_expanded, false) ? 1 : 0;
            parallax = a.getFloat(R.styleable.ExpandableLayout_el_parallax, parallax);
            a.recycle();
        }
        state = expansion == 0 ? State.COLLAPSED : State.EXPANDED;
        if (state == State.COLLAPSED) {
            setVisibility(GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        int hidden = height - Math.round(height * expansion);
        // the content moves up with the closing edge, by the parallax share of the hidden part
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(-hidden * parallax);
        }
        // an overshooting interpolator takes the expansion below 0 for a moment
        setMeasuredDimension(getMeasuredWidth(), Math.max(0, height - hidden));
    }

    public boolean isExpanded() {
        return state == State.EXPANDING || state == State.EXPANDED;
    }

    public void expand() {
        setExpanded(true, true);
    }

    public void collapse() {
        setExpanded(false, true);
    }

    public void setExpanded(boolean expand, boolean animate) {
        if (expand == isExpanded()) {
            return;
        }
        float target = expand ? 1 : 0;
        if (animate) {
            animateTo(target);
        } else {
            if (animator != null) {
                animator.cancel();
            }
            setExpansion(target);
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setOnExpansionUpdateListener(OnExpansionUpdateListener listener) {
        this.listener = listener;
    }

    private void animateTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(expansion, target);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setExpansion((float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animation) {
                state = target == 0 ? State.COLLAPSING : State.EXPANDING;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled) {
                    state = target == 0 ? State.COLLAPSED : State.EXPANDED;
                    setExpansion(target);
                }
            }
        });
        animator.start();
    }

    private void setExpansion(float value) {
        if (expansion == value) {
            return;
        }
        float delta = value - expansion;
        if (value == 0) {
            state = State.COLLAPSED;
        } else if (value == 1) {
            state = State.EXPANDED;
        } else if (delta < 0) {
            state = State.COLLAPSING;
        } else {
            state = State.EXPANDING;
        }
        setVisibility(state == State.COLLAPSED ? GONE : VISIBLE);
        expansion = value;
        requestLayout();
        if (listener != null) {
            listener.onExpansionUpdate(value, state);
        }
    }
}
