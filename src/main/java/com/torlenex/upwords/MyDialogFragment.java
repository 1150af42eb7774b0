/*
 * Builds a dialog card that slides down from above, and myMode picks how it behaves: 0 is a plain
 * message closed by a tap or timer, 1 adds an OK button and live links, 2 shows OK and Cancel, and
 * any other value, such as 3, also keeps a space-free text or password entry. A language-flag
 * picker can be added as well. Callers set the public fields or call configDropdown and
 * configButtonTitles before the view is created, because onCreateView reads them to wire the
 * views. onStart then runs showModalBackground and show, at once or after myShowAfter seconds.
 * hide reverses the slide only once, then animFinish closes the keyboard, pops the fragment and
 * tells the listener.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

import org.json.JSONException;

public class MyDialogFragment extends MyFragment
{
    // globals
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    // variables
    public Integer myIcon = 0;
    /**
     * Defaults shown in the title and message views when configDropdown has not replaced them;
     * they are read once in onCreateView.
     */
    public String myTitle = "Tile";
    public String myMessage = "Message";
    /**
     * Button captions, applied in show; a caption equal to "Ok" or "Cancel" in any letter case is
     * swapped for the localized string there, so any other custom caption is shown unchanged.
     */
    public String okButtonTitle = "Ok";
    public String cancelButtonTitle = "Cancel";
    /**
     * When true, showModalBackground fades the dim background in and hide fades it out; when
     * false, the background is set GONE and never animates.
     */
    public boolean myModal = false;
    /**
     * onStart hides the spinner when this is set, and showModalBackground also hides it for any
     * mode above 1, whatever this flag says.
     */
    public boolean hideSpinner = false;
    /**
     * Delay in seconds before onStart shows the dialog; any value above 0 is turned into
     * milliseconds, so 1.5 posts the show after 1500 ms.
     */
    public float myShowAfter = 0;
    /**
     * Auto-hide delay in seconds, scheduled in onCreateView; both configDropdown overloads reset
     * it to 0 for any mode above 0, so only message-only dialogs close by themselves.
     */
    public float myHideAfter = 0;
    /**
     * The mode value is read in onCreateView, showModalBackground, show and animFinish, so
     * changing it after the view exists gives mixed behaviour.
     */
    public int myMode = 0;                 // 0=message only; 1=OK button; 2=OK and Cancel buttons; 3=text entry
    /**
     * The only value the code tests is "global", in any case; it turns on side padding for tablets
     * in landscape in onViewCreated.
     */
    public String myLocation = "left";
    /**
     * Maximum number of characters the TextWatcher keeps in the entry field.
     */
    public int textEntrySize = 15;
    /**
     * Turns the entry into a masked password field with a localized hint.
     */
    public boolean passEntry = false;

    public EditText textEntry;

    /**
     * Measured height of the dialog layout, refreshed on each layout pass. show slides the card
     * from y = -size to 0 and hide back to -size, so the card starts and ends just above the top.
     * The 100 is only used if no layout pass has run yet.
     */
    public int size = 100;       // height
    /**
     * Duration in milliseconds of each show, hide and background fade animation.
     */
    public int speed = 300;             // milliseconds
    /**
     * Language code that the OK button reports when flags are in use; selectFlag keeps it and the
     * flag images in step.
     */
    public String selectedFlag = "en";
    /**
     * Set by showFlags; once it is non-empty, OK reports selectedFlag instead of the typed text,
     * even if none of its codes has a matching flag.
     */
    public ArrayList<String> displayFlags = new ArrayList<String>();
    public ImageView en_flag;
    public ImageView es_flag;
    public LinearLayout flagGroup;

    // listener
    public MyDialogListener myListener;

    /**
     * Set by the first hide call that has a live view, so the later taps, buttons, close X or
     * timers don't start a second hide animation.
     */
    private boolean hideStarted = false;
    /**
     * The running hide animation; animFinish clears it when closing is done.
     */
    private AnimatorSet hideSet = null;
    /**
     * When true, show calls setPadding to push the full-screen layer's content away from the right
     * edge.
     */
    public boolean centerPadding = false;
    /**
     * Removes the icon background and, if the card is a CardView, makes it transparent with no
     * elevation.
     */
    public boolean transparentIconBackground = false;
    /**
     * Shows the optional close X, which hides the dialog in every mode.
     */
    public boolean showCloseX = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // inflate the view
        final View view = inflater.inflate(R.layout.dialog_fragment, null);

        // get views
        final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.rl);
        final RelativeLayout modalBackground = (RelativeLayout)view.findViewById(R.id.modalBackground);

        // create text entry fields
        textEntry = (EditText)view.findViewById(R.id.nickEntry);

        // scale
        gm.forceTextSize(textEntry, 18);

        // create password field
        if(passEntry)
        {
            textEntry.setHint(LanguageManager.getSingleton().getLocalizedString(R.string.password_hint));
            textEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // has to come after hint is set...
        }

        // locate flags
        flagGroup = (LinearLayout)view.findViewById(R.id.flags);
        en_flag = (ImageView)view.findViewById(R.id.enFlag);
        es_flag = (ImageView)view.findViewById(R.id.esFlag);
        // The flags start hidden because the flag list is only applied later, when
        // showModalBackground calls showFlags.
        flagGroup.setVisibility(View.GONE);
        en_flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectFlag("en");
            }
        });
        es_flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                selectFlag("es");
            }
        });

        // locate title and description
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(myTitle);
        TextView description = (TextView)view.findViewById(R.id.description);
        description.setText(myMessage);
        ImageView img = (ImageView)view.findViewById(R.id.icon);
        img.setImageResource(myIcon);

        // do we need to make the background transparent?
        if(transparentIconBackground)
        {
            img.setBackground(null);
            View card = view.findViewById(R.id.card);
            // Only a real CardView is recolored, because the card background and elevation setters
            // exist only on that type.
            if(card instanceof CardView)
            {
                ((CardView)card).setCardBackgroundColor(0x00000000);
                ((CardView)card).setCardElevation(0);
            }
        }

        // scale
        gm.forceTextSize(name,22);
        gm.forceTextSize(description, 18);
        gm.forceButtonSize((Button)view.findViewById(R.id.ButtonOK), 18);
        gm.forceButtonSize((Button)view.findViewById(R.id.ButtonCancel), 18);

        // set close X
        View closeX = view.findViewById(R.id.closeX);
        // The close X may be missing from the layout, so it is only wired up when it is found.
        if(closeX != null)
        {
            closeX.setVisibility(showCloseX ? View.VISIBLE : View.GONE);
            closeX.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hide();
                }
            });
        }

        // click to close - RelativeLayout (full screen layer)
        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                int action = event.getAction();
                // Every touch-down on the full-screen layer is consumed in every mode, so taps
                // never reach the screen beneath; only mode 0 also closes the dialog.
                if(action == MotionEvent.ACTION_DOWN)
                {
                    if(myMode == 0)
                    {
                        // click to dismiss only works for mode 0
                        hide();
                    }
                    return(true);
                }
                else
                {
                    return(false);
                }
            }
        });

        // block touches behind the modal background
        modalBackground.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The background always consumes touches, so a modal dialog blocks the screen
                // behind it.
                return(true);
            }
        });

        // mode?
        if(myMode == 0)
        {
            // no buttons
            RelativeLayout buttons = (RelativeLayout)view.findViewById(R.id.dialogButtons);
            buttons.setVisibility(View.GONE);

            // text entry not needed
            textEntry.setVisibility(View.GONE);
        }
        else if(myMode == 1)
        {
            // only show OK button
            Button cancel = (Button)view.findViewById(R.id.ButtonCancel);
            cancel.setVisibility(View.GONE);

            // text entry not needed
            textEntry.setVisibility(View.GONE);

            // make any URL's active
            Linkify.addLinks(description, Linkify.ALL);
        }
        else if(myMode == 2)
        {
            // buttons only, no text entry
            textEntry.setVisibility(View.GONE);
        }

        // OK button
        Button okButtonView = (Button)view.findViewById(R.id.ButtonOK);
        okButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // start animation
                v.setEnabled(false);

                // check listener
                if(myListener != null)
                {
                    try
                    {
                        // country or text entry?
                        if(displayFlags.size() > 0)
                        {
                            myListener.ok(selectedFlag);
                        }
                        else
                        {
                            myListener.ok(textEntry.getText().toString());
                        }
                    }
                    catch(JSONException e)
                    {
                        // A JSONException from the listener is only printed, and the dialog still
                        // closes.
                        e.printStackTrace();
                    }
                }

                // close dialog
                hide();
            }
        });

        // Cancel button
        Button cancelButtonView = (Button)view.findViewById(R.id.ButtonCancel);
        cancelButtonView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // start animation
                v.setEnabled(false);

                // check listener
                if(myListener != null)
                {
                    // cancel receives the entry text even in modes where the field is hidden,
                    // where it is normally empty.
                    myListener.cancel(textEntry.getText().toString());
                }

                // close dialog
                hide();
            }
        });

        // callback for the entries
        textEntry.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // remove any spaces
                String newString = s.toString().replaceAll(" ","");
                if(!s.toString().equals(newString))
                {
                    // show
                    textEntry.setText(newString);
                    textEntry.setSelection(newString.length());
                }

                // enforce max size
                int numChars = newString.length();
                // Length is checked after the spaces are removed. With textEntrySize 15, pasting
                // 20 characters keeps the first 15 and puts the cursor at the end.
                if(numChars > textEntrySize)
                {
                    // need to truncate
                    newString = newString.substring(0, textEntrySize);
                    textEntry.setText(newString);
                    textEntry.setSelection(newString.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // check hide after
        if(myHideAfter > 0.0f)
        {
            // delay before hiding
            Handler postHandler = new Handler();
            postHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // hide it
                    hide();
                }
            }, (long) (myHideAfter * 1000.0f));
        }

        // return the view
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // view is created
        final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);

        // get the height to determine how far away to put it if it is slid over
        ViewTreeObserver vto = rl.getViewTreeObserver();
        // The listener is never removed, so size and the tablet padding are recomputed on every
        // layout pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // set the size
                size = rl.getHeight();

                // need to pad the screen?
                if(gm.isTablet() && !gm.isPortrait())
                {
                    if(myLocation.equalsIgnoreCase("global"))
                    {
                        // set the padding
                        int overage = rl.getWidth() - rl.getHeight();
                        rl.setPadding(overage / 4, rl.getPaddingTop(), overage / 4, rl.getPaddingBottom());
                    }
                }
            }
        });
    }

    /**
     * Hides all flags and then shows each one whose code is in the list, in any case. The group is
     * visible only if at least one code matches "en" or "es", so an empty list or unknown codes
     * leave the picker hidden. It needs the views from onCreateView.
     */
    public void showFlags(ArrayList<String> flags)
    {
        displayFlags = flags;
        en_flag.setVisibility(View.GONE);
        es_flag.setVisibility(View.GONE);
        flagGroup.setVisibility(View.GONE);
        for(String flag : flags)
        {
            if(flag.equalsIgnoreCase("en"))
            {
                en_flag.setVisibility(View.VISIBLE);
                flagGroup.setVisibility(View.VISIBLE);
            }
            if(flag.equalsIgnoreCase("es"))
            {
                es_flag.setVisibility(View.VISIBLE);
                flagGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A code other than "en" or "es" still becomes selectedFlag but leaves both images as they
     * are.
     */
    public void selectFlag(String flag)
    {
        selectedFlag = flag;
        if(selectedFlag.equalsIgnoreCase("en"))
        {
            en_flag.setImageResource(R.drawable.en_selected);
            es_flag.setImageResource(R.drawable.es_unselected);
        }
        if(selectedFlag.equalsIgnoreCase("es"))
        {
            es_flag.setImageResource(R.drawable.es_selected);
            en_flag.setImageResource(R.drawable.en_unselected);
        }
    }

    /**
     * Stores everything that onCreateView and onStart read, so it has to run before the fragment's
     * view is created. Any mode above 0 cancels auto-hide.
     */
    public void configDropdown(String title, String message, int icon, boolean modal, float showAfter, float hideAfter, int mode, String location, MyDialogListener listener)
    {
        // save the things
        myTitle = title;
        myMessage = message;
        myModal = modal;
        myShowAfter = showAfter;
        myHideAfter = hideAfter;
        myMode = mode;
        myListener = listener;

        // icon
        myIcon = icon;

        // auto hide only applies to mode 0
        if(myMode > 0)
        {
            myHideAfter = 0.0f;
        }
    }

    /**
     * Works like the icon overload, but stores location and keeps the current icon.
     */
    public void configDropdown(String title, String message, boolean modal, float showAfter, float hideAfter, int mode, String location, MyDialogListener listener)
    {
        // save the things
        myLocation = location;
        myTitle = title;
        myMessage = message;
        myModal = modal;
        myShowAfter = showAfter;
        myHideAfter = hideAfter;
        myMode = mode;
        myListener = listener;

        // auto hide only applies to mode 0
        if(myMode > 0)
        {
            myHideAfter = 0.0f;
        }
    }

    /**
     * Captions are applied when show runs, so they must be set before the dialog is shown.
     */
    public void configButtonTitles(String ok, String cancel)
    {
        // set the button titles
        okButtonTitle = ok;
        cancelButtonTitle = cancel;
    }

    /**
     * Sets the right padding of the full-screen layer to tabletPadding plus 6 px and keeps the
     * other sides; it does nothing before the view exists.
     */
    public void setPadding()
    {
        // pad the right side by the tablet padding
        if(getView() != null)
        {
            RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl);
            rl.setPadding(rl.getPaddingLeft(), rl.getPaddingTop(), gm.tabletPadding + 6, rl.getPaddingBottom());
        }
    }

    /**
     * Calling selectFlag and showFlags here applies any selection or flag list set after
     * onCreateView to the views now in place.
     */
    public void showModalBackground()
    {
        // get the stuff
        final View view = getView();

        // make sure the view exists
        if(view != null)
        {
            final View spinner = getView().findViewById(R.id.spinner);
            final RelativeLayout modalBackground = (RelativeLayout)view.findViewById(R.id.modalBackground);

            // hide the spinner?
            if(hideSpinner || myMode > 1)
            {
                spinner.setVisibility(View.GONE);
            }

            // show flags if needed
            selectFlag(selectedFlag);
            showFlags(displayFlags);

            // setup an animation
            final AnimatorSet set = new AnimatorSet();
            if(myModal)
            {
                ValueAnimator mbaf = ObjectAnimator.ofFloat(modalBackground, "alpha", 0f, 1f);
                mbaf.setDuration(speed);
                mbaf.setEvaluator(new FloatEvaluator());
                set.playTogether(mbaf);
            }
            else
            {
                modalBackground.setVisibility(View.GONE);

            }
            set.start();
        }
    }

    /**
     * Slides the dialog layout from y = -size to 0 while fading it and the top gradient from 0 to
     * 1 over speed ms. Only when that ends is the listener told the dialog is showing and, in mode
     * 3, the keyboard raised.
     */
    public void show()
    {
        // get the stuff
        View view = getView();

        // make sure the view exists
        if(view != null)
        {
            // check if we need to push content off to one side
            if(centerPadding)
            {
                setPadding();
            }

            // check button titles
            if(okButtonTitle.equalsIgnoreCase("ok"))
            {
                okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.ok);
            }
            if(cancelButtonTitle.equalsIgnoreCase("cancel"))
            {
                cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
            }

            // get all views
            final CardView dialogCard = (CardView)view.findViewById(R.id.dialogCard);
            final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.dialog);
            final ImageView topGrad = (ImageView)view.findViewById(R.id.topGrad);
            ((Button)view.findViewById(R.id.ButtonOK)).setText(okButtonTitle);
            ((Button)view.findViewById(R.id.ButtonCancel)).setText(cancelButtonTitle);

            // setup an animations
            final AnimatorSet set = new AnimatorSet();

            ValueAnimator yaf = ObjectAnimator.ofFloat(layout, "y", -1.0f * size, 0);
            yaf.setDuration(speed);
            yaf.setEvaluator(new FloatEvaluator());

            ValueAnimator af = ObjectAnimator.ofFloat(layout, "alpha", 0f, 1f);
            af.setDuration(speed);
            af.setEvaluator(new FloatEvaluator());

            ValueAnimator gaf = ObjectAnimator.ofFloat(topGrad, "alpha", 0f, 1f);
            gaf.setDuration(speed);
            gaf.setEvaluator(new FloatEvaluator());

            set.playTogether(yaf, af, gaf);

            // do it
            set.start();

            set.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // check listener
                    if(myListener != null)
                    {
                        myListener.onDialogShowing();
                    }

                    // do we have a text field?
                    if(myMode == 3)
                    {
                        // Focus must be on the entry field first so the soft keyboard opens for
                        // it.
                        textEntry.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(textEntry, InputMethodManager.SHOW_IMPLICIT);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {
                }
            });
        }
    }

    /**
     * Taps, buttons, the close X and the auto-hide timer can all call this. With no view it only
     * pops the fragment. With a view, only the first call animates, and the end of that animation
     * runs animFinish.
     */
    public void hide()
    {
        // where are we?
        final View view = getView();

        // error check
        if (view == null)
        {
            // update status
            gm.activity.popDialogFragment(this);
        }

        // check if already started
        if((view != null) && (!hideStarted))
        {
            // save started flag
            hideStarted = true;

            // get the stuff and move all views
            final RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.dialog);
            final RelativeLayout modalBackground = (RelativeLayout)view.findViewById(R.id.modalBackground);
            final ImageView topGrad = (ImageView)view.findViewById(R.id.topGrad);

            // setup some cool animation
            hideSet = new AnimatorSet();

            // Animates from the card's current position and alpha back to y = -size and alpha 0,
            // the reverse of show.
            ValueAnimator yaf = ObjectAnimator.ofFloat(layout, "y", layout.getTranslationY(), -1.0f * size);
            yaf.setDuration(speed);
            yaf.setEvaluator(new FloatEvaluator());

            ValueAnimator af = ObjectAnimator.ofFloat(layout, "alpha", layout.getAlpha(), 0f);
            af.setDuration(speed);
            af.setEvaluator(new FloatEvaluator());

            ValueAnimator gaf = ObjectAnimator.ofFloat(topGrad, "alpha", layout.getAlpha(), 0f);
            gaf.setDuration(speed);
            gaf.setEvaluator(new FloatEvaluator());

            // check if we need to fade the background
            if(myModal)
            {
                ObjectAnimator mbaf = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0f);
                af.setDuration(speed);
                af.setEvaluator(new FloatEvaluator());
                hideSet.playTogether(yaf, af, gaf, mbaf);
            }
            else
            {
                hideSet.playTogether(yaf, af, gaf);
            }

            // null out the touch listener so it doesn't get called again!
            layout.setOnTouchListener(null);

            // do it
            hideSet.start();

            // all done?
            final MyDialogFragment me = this;
            // The fragment is popped and the listener told only in animFinish, after the slide-out
            // has ended.
            hideSet.addListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // finish closing
                    me.animFinish();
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
    }

    /**
     * Runs when the hide animation ends. If the fragment is no longer attached to an activity it
     * does nothing, so neither the pop nor onDialogHidden happens.
     */
    public void animFinish()
    {
        // animation for hiding the dropdown is finished
        Activity act = getActivity();
        if(act != null)
        {
            // dismiss any keyboard
            if(myMode == 3)
            {
                if(textEntry != null)
                {
                    textEntry.requestFocus();
                    // Hiding needs the entry field's window token, which is why the null check on
                    // textEntry comes first.
                    InputMethodManager imm = (InputMethodManager) act.getSystemService(act.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEntry.getWindowToken(), 0);
                }
            }

            // clear
            hideSet = null;

            // update status
            gm.activity.popDialogFragment(this);

            // all done
            if(myListener != null)
            {

                // done
                myListener.onDialogHidden();
            }
        }
    }

    /**
     * Makes the dialog layout and background fully transparent so nothing shows before the
     * fade-in. With myShowAfter 0.5 the show is posted after 500 ms, and the view is checked again
     * because the fragment may be gone by then.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // hide spinner?
        View spinner = getView().findViewById(R.id.spinner);
        if(hideSpinner)
        {
            spinner.setVisibility(View.GONE);
        }

        RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.dialog);
        RelativeLayout modalBackground = (RelativeLayout)getView().findViewById(R.id.modalBackground);
        layout.setAlpha(0f);
        modalBackground.setAlpha(0f);

        // check if we should show in X seconds
        if(myShowAfter > 0.0f)
        {
            // delay before showing
            Handler postHandler = new Handler();
            postHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    // popup modal?
                    if(getView() != null)
                    {
                        showModalBackground();
                        show();
                    }
                }
            }, (long)(myShowAfter * 1000.0f));
        }
        else
        {
            // show the background
            showModalBackground();

            // show the dropdown
            show();
        }
    }

    @Override
    public void onDestroy()
    {
        // all done
        super.onDestroy();
    }
}
