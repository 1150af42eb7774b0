package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Base fragment for screens and dialogs; onDestroy removes it through the activity's pop methods.
 */
public class MyFragment extends Fragment
{
    // dev flag
    private static final String TAG = "MyFragment";

    // monkeys
    public RestMonkey rm = RestMonkey.getSingleton();
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    // instance identifiers
    public String name = "";
    public boolean isDialogLayer = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called when the slide-in enter animation ends; subclasses override fragmentIsVisible to
     * react.
     */
    protected void fragmentLoaded()
    {
        // run visible callback
        fragmentIsVisible();
    }

    protected void fragmentIsVisible()
    {
        // void for now
    }

    @Override
    public void onDestroy()
    {
        // update status
        GlobalMonkey g = gm;
        // A layer pushed with pushDialogFragment (banners, menus and overlays such as
        // ComputerChallengeFragment) leaves by its own entry; popFragment takes the last entry,
        // which is another fragment's when a banner came later or the layer was already popped.
        if(!isDialogLayer)
        {
            g.activity.popFragment();
        }
        else
        {
            g.activity.popDialogFragment(this);
        }

        // all done
        super.onDestroy();
    }

    protected void print(String message)
    {
        Log.d("upwordsLog", getClass().getSimpleName() + ": " + message);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        // Only slide_fragment_in gets an animator, and only its enter animation calls
        // fragmentLoaded. Every other transition runs without animation and never triggers it.
        if(nextAnim == R.animator.slide_fragment_in)
        {
            // setup animation
            final Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

            // notify when the enter animation is done
            if(animator != null && enter)
            {
                animator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        fragmentLoaded();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }
                });
            }

            // all done
            return (animator);
        }
        else
        {
            return (null);
        }
    }
}
