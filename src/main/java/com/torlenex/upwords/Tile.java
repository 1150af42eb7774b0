/*
 * Draws one letter tile as a custom Android View, with a stack-height number, corner marks, a
 * shadow gradient and a short background-color glow. Face colors come from a style resource when
 * the tile is built. Shape and font choices are copied from gm's preferences by
 * refreshCachedPrefs. onDraw reads the public state fields on every frame and picks one of four
 * face styles, or draws only a grayed strip when the tile is covered. row, col, lastParent and
 * lastBase record where the tile sat, so removeParent can detach it and snapBack can put it back.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * All drawing is clipped to a square of mTileSize by mTileSize from the top-left corner, and
 * onDraw never reads the view's measured size, so the view should be laid out at that size.
 */
public class Tile extends View {


    /**
     * One Paint serves every drawing step and keeps its style, stroke width, shader, typeface and
     * text settings from step to step and frame to frame, so each step sets what it needs before
     * it draws.
     */
    protected Paint mPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    /**
     * Side length in pixels from which all onDraw geometry is derived; it starts at 100 and
     * changes only through setTileSize.
     */
    protected int mTileSize = 100;
    /**
     * When above zero it is drawn as a small number near the top-right; zero also hides the tray
     * dot and, in style 2, adds the top-right pip.
     */
    public int stackHeight = 5;
    /**
     * Sets where the shadow fade ends, at 0.2 × shadowLevel of the face height: 1 fades over the
     * top fifth, and 0 or less draws no shadow.
     */
    public int shadowLevel = 1;
    /**
     * Draws a red dot near the bottom-left; in style 2 that dot takes the place of the bottom-left
     * pip.
     */
    public boolean showMaxHeightIndicator = false;
    /**
     * When true, onDraw paints only the bottom tenth of the tile, darkened, and skips the letter
     * and all marks.
     */
    public boolean covered = false;
    /**
     * Stays "A" for tiles inflated from XML; any text longer than one character, or "w" in either
     * case, gets a smaller text size.
     */
    public String letter = "A";
    /**
     * Grid position that snapBack hands back to lastParent.addTile.
     */
    public int  row = 0;
    public int  col = 0;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    /**
     * Container used by snapBack to re-add the tile; it must be set before snapBack is called.
     */
    public TileView lastParent = null;
    /**
     * Returned by getBaseTile after a cast to TileBase, so it must hold a TileBase or null.
     */
    public ViewGroup lastBase = null;
    /**
     * Switches the face and letter to the just-played colors in every style.
     */
    public boolean justPlayed = false;
    /**
     * Together with stackHeight > 0, draws a dot near the top-left in tileDotJustPlayedColor.
     */
    public boolean trayMember = true;
    /**
     * Sets the outline width in style 2 and the default style: 0.25 dp when true, 0.4 dp when
     * false.
     */
    public boolean classicTiles = true;
    /**
     * 0, 1 and 2 select their own branches in onDraw, and any other value falls through to the
     * last one; it is loaded by refreshCachedPrefs.
     */
    public int tileShape = 0;
    /**
     * 0 selects the bundled rounded font and 1 selects gm.helvetica; any other value leaves
     * whatever typeface mPaint last held.
     */
    public int tileFont = 0;

    /**
     * These five colors are read once in initMe and never reloaded afterwards.
     */
    private int tileColor;
    private int tileTextColor;
    private int tileTextJustPlayedColor;
    private int tileJustPlayedColor;
    private int tileDotJustPlayedColor;
    /**
     * The shared singleton supplies the preferences, the helvetica typeface, animationsEnabled and
     * manipulateColor used below.
     */
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    /**
     * Holds the most recent glow animation; showGlow replaces it on every animated call.
     */
    public AnimatorSet glowAnimSet = new AnimatorSet();

    // Cached objects to avoid allocations in onDraw()
    private final android.graphics.RectF mCachedRect1 = new android.graphics.RectF();
    private final android.graphics.RectF mCachedRect2 = new android.graphics.RectF();
    /**
     * Stops and colors for the two-stop shadow gradient; onDraw refills them just before each use.
     */
    private final float[] mCachedPositions = new float[2];
    private final int[] mCachedColors = new int[2];
    /**
     * Reused as the clip outline for the two frosted bands in the default style.
     */
    private final android.graphics.Path mCachedPath = new android.graphics.Path();

    /**
     * Loaded once in initMe so that onDraw only has to assign it to the paint.
     */
    private android.graphics.Typeface mCachedBuloFont;
    /**
     * Screen density, used to turn the dp outline widths into pixels.
     */
    private float mCachedDensity;

    /**
     * Inflation constructor: null is passed as the letter, so the field keeps its default "A".
     */
    public Tile(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMe(this.getContext(), null);
    }

    /**
     * Creates a tile showing the given letter.
     */
    public Tile(Context context, String letter) {
        // A null letter here also leaves the default "A".
        super(context, null);
        initMe(this.getContext(), letter);
    }

    /**
     * Each field is preceded by a newline, so the text starts on a fresh line when appended to a
     * log message.
     */
    public String toString() {
        return  "\nmTileSize: " + mTileSize +
                "\nstackHeight: " + stackHeight +
                "\nshadowLevel: " + shadowLevel +
                "\nletter: " + letter +
                "\nrow: " + row +
                "\ncol: " + col +
                "\nlastParent: " + lastParent +
                "\nlastBase: " + lastBase +
                "\njustPlayed: " + justPlayed +
                "\ntrayMember: " + trayMember;
    }

    /**
     * Reads the colors first, then loads the font and density, then copies the preferences. gm is
     * set by its field initializer before any constructor body runs, so it is ready here.
     */
    private void initMe(Context context, String l) {
        if (l != null) {
            this.letter = l;
        }
        // Values come from the AppBaseTheme style resource. Indices 0 to 4 follow the order of
        // this attribute array, and each fallback color applies when the style does not define
        // that attribute.
        TypedArray ta = context.obtainStyledAttributes(R.style.AppBaseTheme, new int[] {R.attr.tileColor, R.attr.tileTextColor,
                R.attr.tileTextJustPlayedColor, R.attr.tileJustPlayedColor, R.attr.tileDotJustPlayedColor});
        tileColor = ta.getColor(0, Color.parseColor("#EDEDED"));
        tileTextColor = ta.getColor(1, Color.parseColor("#000000"));
        tileTextJustPlayedColor = ta.getColor(2, Color.parseColor("#E44D64"));
        tileJustPlayedColor = ta.getColor(3, Color.parseColor("#EDEDED"));
        tileDotJustPlayedColor = ta.getColor(4, Color.parseColor("#DC911B"));
        // The TypedArray must be recycled only after all five reads, because its values are not
        // valid afterwards.
        ta.recycle();

        // Cache expensive objects to avoid re-creating them in onDraw()
        mCachedBuloFont = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.bulo_rounded_bold);
        // For example, a density of 2.0 makes a 0.25 dp outline 0.5 px wide.
        mCachedDensity = context.getResources().getDisplayMetrics().density;

        refreshCachedPrefs();
    }

    public void refreshCachedPrefs() {
        // Both default to 0 when a key is absent. onDraw reads the fields, not the preferences, so
        // after a change this must be called again and the view redrawn.
        tileShape = gm.upwordsPrefs.getInt("tileShape", 0);
        tileFont = gm.upwordsPrefs.getInt("tileFont", 0);
    }

    /**
     * Returns true only when a parent existed and the tile was removed from it. The parent is
     * assumed to be a ViewGroup.
     */
    public boolean removeParent() {
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
            return true;
        }
        return false;
    }

    /**
     * Re-adds the tile to lastParent at the stored row and col and passes back whatever addTile
     * reports.
     */
    public boolean snapBack() {
        return lastParent.addTile(this, this.row, this.col);
    }

    /**
     * A null lastBase yields null, because casting null succeeds.
     */
    public TileBase getBaseTile() {
        return (TileBase) lastBase;
    }

    /**
     * Only stores the size; the new value takes effect on the next onDraw, and nothing here
     * triggers one.
     */
    public void setTileSize(int s) {
        mTileSize = s;
    }

    /**
     * Flashes the background to the given color, starting after wait ms and clearing by about wait
     * + 600 ms in both paths. With wait = 200 it fades in over 200–300 ms and out over 300–800 ms,
     * or without animations it switches on at 200 and off at 800.
     */
    public void showGlow(int color, int wait) {
        if (gm.animationsEnabled()) {
            ValueAnimator a1, a2;

            //do color animation
            a1 = ObjectAnimator.ofInt(this, "backgroundColor",
                    Color.TRANSPARENT, color);
            a1.setDuration(100);
            a1.setEvaluator(new ArgbEvaluator());
            // Only the fade-in carries the delay; the set starts the fade-out as soon as the
            // fade-in ends.
            a1.setStartDelay(wait);

            a2 = ObjectAnimator.ofInt(this, "backgroundColor",
                    color, Color.TRANSPARENT);
            a2.setDuration(500);
            a2.setEvaluator(new ArgbEvaluator());

            //Chain it
            glowAnimSet = new AnimatorSet();
            glowAnimSet.play(a1).before(a2);
            glowAnimSet.start();

            //set cancel listener to set back color to 0
            glowAnimSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        else {
            // A Handler built without a Looper binds to the calling thread's Looper, so this path
            // must run on a thread that has one, such as the UI thread.
            Handler stagedEffect = new android.os.Handler();
            final Tile finaltile = this;
            stagedEffect.postDelayed(new Runnable() {
                public void run() {
                    finaltile.setBackgroundColor(color);
                }
            }, wait);
            // The 600 ms offset matches the 100 ms fade-in plus the 500 ms fade-out of the
            // animated path.
            stagedEffect.postDelayed(new Runnable() {
                public void run() {
                    finaltile.setBackgroundColor(Color.TRANSPARENT);
                }
            }, wait + 600);
        }
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // The typeface is picked again on every frame, so a tileFont change shows on the next
        // redraw.
        if (tileFont == 0) {
            mPaint.setTypeface(mCachedBuloFont);
        }
        if (tileFont == 1) {
            mPaint.setTypeface(gm.helvetica);
        }

        // covered tiles only draw their grayed-out bottom strip
        if (covered) {
            // With mTileSize 100 the clip keeps y 90 to 100, so of the full rounded face and its
            // dark overlay only that bottom strip appears.
            canvas.clipRect(0, mTileSize * 0.9f, mTileSize, mTileSize,
                    android.graphics.Region.Op.INTERSECT);
            mCachedRect1.set(0, 0, mTileSize, mTileSize);
            mPaint.setColor(tileColor);
            mPaint.setStyle(android.graphics.Paint.Style.FILL);
            // mTileSize / 8 is integer division, so a size of 100 gives a corner radius of 12.
            canvas.drawRoundRect(mCachedRect1, mTileSize / 8, mTileSize / 8, mPaint);
            //gray out
            mPaint.setColor(Color.argb(180, 0, 0, 0));
            canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
        }
        else {
            // Keeps all of the face styles below inside the mTileSize square.
            canvas.clipRect(0, 0, mTileSize, mTileSize, android.graphics.Region.Op.INTERSECT);

            if (tileShape == 0) {
                final int RED = Color.argb(255, 140, 26, 0);
                int backcolor = tileColor;
                int fontcolor = tileTextColor;
                //use the highlight colors for a just played tile
                if (justPlayed) {
                    backcolor = tileJustPlayedColor;
                    fontcolor = tileTextJustPlayedColor;
                }

                mPaint.setAntiAlias(true);

                mPaint.setColor(backcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // The face is inset on every side: for size 100, trimmed is 97.5 and on is 1.25,
                // giving a face rect from 1.25 to 96.25.
                float trimmed = mTileSize * 0.975f;
                float on = (mTileSize - trimmed) / 2;
                mCachedRect1.set(on, on, trimmed - on, trimmed - on);
                //fill tile with its color
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(mCachedRect1, mTileSize * 0.15f, mTileSize * 0.15f, mPaint);
                //glossy outline
                mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                mPaint.setColor(0xFFFFFFFF);
                // The outline width is in raw pixels and is not scaled by density.
                mPaint.setStrokeWidth(3f);
                canvas.drawRoundRect(mCachedRect1, mTileSize * 0.15f, mTileSize * 0.15f, mPaint);
                mPaint.setColor(fontcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // With Align.CENTER the letter is centered on half of trimmed, 48.75 for size 100.
                float xPos = trimmed / 2f;
                float textSize;
                mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
                float yPos = trimmed * 0.75f;
                if (tileFont == 0) {
                    // For size 100 the base text size is 78 with its baseline at 76.05; longer
                    // text or "w" drops to 74.
                    mPaint.setTextSize(trimmed * 0.80f);
                    yPos = trimmed * 0.78f;
                    if (letter.length() > 1) {
                        textSize = mTileSize * 0.74f;
                        mPaint.setTextSize(textSize);
                    }
                    if (letter.equalsIgnoreCase("w")) {
                        textSize = mTileSize * 0.74f;
                        mPaint.setTextSize(textSize);
                    }
                }
                if (tileFont == 1) {
                    textSize = trimmed * 0.70f;
                    mPaint.setTextSize(textSize);
                    if (letter.equalsIgnoreCase("w")) {
                        textSize = mTileSize * 0.65f;
                        mPaint.setTextSize(textSize);
                    }
                    if (letter.length() > 1) {
                        textSize = mTileSize * 0.65f;
                        mPaint.setTextSize(textSize);
                    }
                    // center the text vertically
                    yPos = (int) (xPos - ((mPaint.descent() + mPaint.ascent()) / 2));
                }
                canvas.drawText(letter, xPos, yPos, mPaint);
                if (stackHeight > 0) {
                    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
                    // Math.round of a double returns a long, which is widened to a float here;
                    // size 100 gives a text size of 25.
                    mPaint.setTextSize(Math.round(mTileSize * 0.25));
                    // Left-aligned, starting at about 75 px across and with its baseline at 26 px
                    // down for size 100, inside the top-right corner.
                    canvas.drawText("" + stackHeight, trimmed * 0.77f, trimmed * 0.27f, mPaint);
                }
                if (showMaxHeightIndicator) {
                    mPaint.setColor(RED);
                    canvas.drawCircle(trimmed * 0.11f, trimmed * 0.89f, trimmed * 0.055f, mPaint);
                }
                // trayMember && stackHeight > 0 decides the top-left dot in every style, and style
                // 2 uses the same test to place its pip.
                if (trayMember && stackHeight > 0) {
                    mPaint.setColor(tileDotJustPlayedColor);
                    canvas.drawCircle(trimmed * 0.11f, trimmed * 0.11f, trimmed * 0.055f, mPaint);
                }
                if (covered) {
                    int shade = Color.argb(180, 0, 0, 0);
                    mPaint.setColor(shade);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }
                // NOTE: mPaint gotcha: you must clear the shader before drawing anything else with
                // mPaint!!!
                // Do shadows before setting it back to Style STROKE
                else if (shadowLevel > 0) {
                    mCachedPositions[0] = 0.0f;
                    // For shadowLevel 1 the fade ends at 0.2 of trimmed, 19.5 px for size 100;
                    // CLAMP keeps everything below that stop transparent.
                    mCachedPositions[1] = (0.2f * (float) shadowLevel);
                    mCachedColors[0] = 0xDD000000;
                    mCachedColors[1] = 0x00000000;
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    // A new gradient is built on each draw because its stops depend on trimmed and
                    // shadowLevel.
                    mPaint.setShader(new android.graphics.LinearGradient(0, 0, 0, trimmed,
                            mCachedColors, mCachedPositions, Shader.TileMode.CLAMP));
                    mCachedRect1.set(0, 0, trimmed, trimmed);
                    canvas.drawRoundRect(mCachedRect1, 0.15f * trimmed,
                            0.15f * trimmed, mPaint);
                    mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                    mPaint.setShader(null);
                }
                // The background is painted last, over everything. A transparent color leaves no
                // mark, while a glow color tints the whole face. The cast assumes the background
                // is a ColorDrawable or null.
                android.graphics.drawable.ColorDrawable cd =
                        (android.graphics.drawable.ColorDrawable) this.getBackground();
                if (cd != null) {
                    int back = cd.getColor();
                    mPaint.setColor(back);
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }
            }

            else if (tileShape == 1) {

                final int RED = Color.argb(255, 140, 26, 0);
                int backcolor = tileColor;
                int fontcolor = tileTextColor;
                //use the highlight colors for a just played tile
                if (justPlayed) {
                    backcolor = tileJustPlayedColor;
                    fontcolor = tileTextJustPlayedColor;
                }

                mPaint.setAntiAlias(true);

                // The whole face is first filled with a color that gm.manipulateColor derives from
                // backcolor with factor 0.8; the inner face below covers all of it except a
                // border.
                mPaint.setColor(gm.manipulateColor(backcolor, 0.8f));
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                float trimmed = mTileSize * 0.975f;
                float on = (mTileSize - trimmed) / 2;
                mCachedRect1.set(on, on, trimmed - on, trimmed - on);
                //fill tile with its color
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawRoundRect(mCachedRect1, mTileSize * 0.15f, mTileSize * 0.15f, mPaint);

                mPaint.setColor(backcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // For size 100, trimmedIn is 88 and on2 is 12 / 2 = 6. The division is integer
                // because Math.round returns an int, so the inner rect runs from 6 to 91. For size
                // 110: trimmedIn is 97, on2 is 13 / 2 = 6, and it runs to 100.
                float trimmedIn = Math.round(mTileSize * 0.88f);
                float on2 = (Math.round(mTileSize - trimmedIn)) / 2;
                mCachedRect2.set(on2, on2, trimmedIn + (on2 / 2), trimmedIn + (on2 / 2));
                canvas.drawRoundRect(mCachedRect2, mTileSize * 0.15f, mTileSize * 0.15f, mPaint);

                //glossy outline
                mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                mPaint.setColor(0xFFFFFFFF);
                // The white outline traces the inner face, not the outer border.
                mPaint.setStrokeWidth(2f);
                canvas.drawRoundRect(mCachedRect2, mTileSize * 0.15f, mTileSize * 0.15f, mPaint);

                mPaint.setColor(fontcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                float xPos = trimmed / 2f;
                float textSize;
                mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
                float yPos = trimmed * 0.75f;
                if (tileFont == 0) {
                    mPaint.setTextSize(trimmed * 0.80f);
                    yPos = trimmed * 0.78f;
                    if (letter.length() > 1) {
                        textSize = mTileSize * 0.74f;
                        // Only this style lowers the baseline for text longer than one character,
                        // to 0.73 of trimmed.
                        yPos = trimmed * 0.73f;
                        mPaint.setTextSize(textSize);
                    }
                    if (letter.equalsIgnoreCase("w")) {
                        textSize = mTileSize * 0.74f;
                        mPaint.setTextSize(textSize);
                    }
                }
                if (tileFont == 1) {
                    textSize = trimmed * 0.70f;
                    mPaint.setTextSize(textSize);
                    if (letter.equalsIgnoreCase("w")) {
                        textSize = mTileSize * 0.65f;
                        mPaint.setTextSize(textSize);
                    }
                    if (letter.length() > 1) {
                        textSize = mTileSize * 0.65f;
                        mPaint.setTextSize(textSize);
                    }
                    // center the text vertically
                    yPos = (int) (xPos - ((mPaint.descent() + mPaint.ascent()) / 2));
                }
                canvas.drawText(letter, xPos, yPos, mPaint);
                if (stackHeight > 0) {
                    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
                    mPaint.setTextSize(Math.round(mTileSize * 0.25));
                    // The number sits slightly further in than in style 0, to clear the thicker
                    // border.
                    canvas.drawText("" + stackHeight, trimmed * 0.75f, trimmed * 0.29f, mPaint);
                }
                if (showMaxHeightIndicator) {
                    mPaint.setColor(RED);
                    // The marks sit at 16% from the corners, inside the border, instead of 11%.
                    canvas.drawCircle(trimmed * 0.16f, trimmed * 0.84000003f, trimmed * 0.055f, mPaint);
                }
                if (trayMember && stackHeight > 0) {
                    mPaint.setColor(tileDotJustPlayedColor);
                    canvas.drawCircle(trimmed * 0.16f, trimmed * 0.16f, trimmed * 0.055f, mPaint);
                }
                if (covered) {
                    int shade = Color.argb(180, 0, 0, 0);
                    mPaint.setColor(shade);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }
                // NOTE: mPaint gotcha: you must clear the shader before drawing anything else with
                // mPaint!!!
                // Do shadows before setting it back to Style STROKE
                else if (shadowLevel > 0) {
                    mCachedPositions[0] = 0.0f;
                    mCachedPositions[1] = (0.2f * (float) shadowLevel);
                    mCachedColors[0] = 0xDD000000;
                    mCachedColors[1] = 0x00000000;
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    mPaint.setShader(new android.graphics.LinearGradient(0, 0, 0, trimmed,
                            mCachedColors, mCachedPositions, Shader.TileMode.CLAMP));
                    mCachedRect1.set(0, 0, trimmed, trimmed);
                    canvas.drawRoundRect(mCachedRect1, 0.15f * trimmed,
                            0.15f * trimmed, mPaint);
                    mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                    mPaint.setShader(null);
                }
                android.graphics.drawable.ColorDrawable cd =
                        (android.graphics.drawable.ColorDrawable) this.getBackground();
                if (cd != null) {
                    int back = cd.getColor();
                    mPaint.setColor(back);
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }
            }

            // square tile with corner pips
            else if (tileShape == 2) {

                final int RED = Color.argb(255, 140, 26, 0);
                int backcolor = tileColor;
                int fontcolor = tileTextColor;
                //use the highlight colors for a just played tile
                if (justPlayed) {
                    backcolor = tileJustPlayedColor;
                    fontcolor = tileTextJustPlayedColor;
                }

                mPaint.setAntiAlias(true);

                mPaint.setColor(backcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // The face is a plain square with no rounding: for size 100 it runs from 1.25 to
                // 96.25.
                float trimmed = mTileSize * 0.975f;
                float on2 = (mTileSize - trimmed) / 2;
                canvas.drawRect(on2, on2, trimmed - on2, trimmed - on2, mPaint);

                //black outline
                float glossyWidth = classicTiles ? 0.25f : 0.4f;
                mPaint.setStrokeWidth(glossyWidth * mCachedDensity);
                mPaint.setColor(0xFF000000);
                mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                canvas.drawRect(on2, on2, trimmed - on2, trimmed - on2, mPaint);

                //
                // START DRAW FONT
                //
                mPaint.setColor(fontcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                float xPos = trimmed / 2f;
                float textSize;
                mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
                float yPos = trimmed * 0.75f;
                if (tileFont == 0) {
                    mPaint.setTextSize(trimmed * 0.80f);
                    yPos = trimmed * 0.78f;
                    // Size 100 gives a text size of 75 for "w" or longer text. Longer text also
                    // moves its baseline up to 0.75 of trimmed.
                    if (letter.equalsIgnoreCase("w") || (letter.length() > 1)) {
                        textSize = mTileSize * 0.75f;
                        mPaint.setTextSize(textSize);
                    }
                    if (letter.length() > 1) {
                        textSize = mTileSize * 0.75f;
                        mPaint.setTextSize(textSize);
                        yPos = trimmed * 0.75f;
                    }
                }
                if (tileFont == 1) {
                    textSize = trimmed * 0.70f;
                    mPaint.setTextSize(textSize);
                    if (letter.equalsIgnoreCase("w") || (letter.length() > 1)) {
                        textSize = mTileSize * 0.65f;
                        mPaint.setTextSize(textSize);
                    }
                    // center the text vertically
                    yPos = (int) (xPos - ((mPaint.descent() + mPaint.ascent()) / 2));
                }
                canvas.drawText(letter, xPos, yPos, mPaint);

                if (stackHeight > 0) {
                    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
                    mPaint.setTextSize(Math.round(mTileSize * 0.25));
                    canvas.drawText("" + stackHeight, trimmed * 0.77f, trimmed * 0.27f, mPaint);
                }

                //
                // END DRAW FONT
                //

                //
                // DRAW MARKS
                //
                if (showMaxHeightIndicator) {
                    mPaint.setColor(RED);
                    canvas.drawCircle(trimmed * 0.11f, trimmed * 0.89f, trimmed * 0.055f, mPaint);
                }
                if (trayMember && stackHeight > 0) {
                    mPaint.setColor(tileDotJustPlayedColor);
                    canvas.drawCircle(trimmed * 0.11f, trimmed * 0.11f, trimmed * 0.055f, mPaint);
                }

                //
                // END DRAW MARKS
                //

                //
                // DRAW SHADOW
                //
                if (covered) {
                    int shade = Color.argb(180, 0, 0, 0);
                    mPaint.setColor(shade);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }
                // NOTE: mPaint gotcha: you must clear the shader before drawing anything else with
                // mPaint!!!
                // Do shadows before setting it back to Style STROKE
                else if (shadowLevel > 0) {
                    mCachedPositions[0] = 0.0f;
                    mCachedPositions[1] = (0.2f * (float) shadowLevel);
                    mCachedColors[0] = 0xDD000000;
                    mCachedColors[1] = 0x00000000;
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    mPaint.setShader(new android.graphics.LinearGradient(0, 0, 0, trimmed,
                            mCachedColors, mCachedPositions, Shader.TileMode.CLAMP));
                    // The shadow is a plain rect here, matching the square face.
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                    mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                    mPaint.setShader(null);
                }

                //
                // END DRAW SHADOW
                //

                //
                // DRAW BACK
                //
                android.graphics.drawable.ColorDrawable cd =
                        (android.graphics.drawable.ColorDrawable) this.getBackground();
                if (cd != null) {
                    int back = cd.getColor();
                    mPaint.setColor(back);
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    canvas.drawRect(0, 0, trimmed, trimmed, mPaint);
                }

                //
                // END DRAW BACK
                //

                //
                // DRAW PIPS
                //
                canvas.save();
                // Pips are faint black, alpha 60, and each fills a corner that no mark is using.
                mPaint.setColor(Color.argb(60, 0, 0, 0));
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // This test is the exact negation of the tray-dot test, so the top-left holds
                // either the dot or a pip.
                if (!trayMember || (stackHeight == 0)) {
                    canvas.drawCircle(trimmed * 0.08f, trimmed * 0.08f, trimmed * 0.04f, mPaint);
                }
                // The top-right pip appears only when no stack number occupies that corner.
                if (stackHeight == 0) {
                    canvas.drawCircle(trimmed * 0.92f, trimmed * 0.08f, trimmed * 0.04f, mPaint);
                }
                if (!showMaxHeightIndicator) {
                    canvas.drawCircle(trimmed * 0.08f, trimmed * 0.92f, trimmed * 0.04f, mPaint);
                }
                // The bottom-right corner never holds a mark, so its pip is always drawn.
                canvas.drawCircle(trimmed * 0.92f, trimmed * 0.92f, trimmed * 0.04f, mPaint);
                canvas.restore();

                //
                // END DRAW PIPS
                //
            } else {

                int RED = Color.argb(255, 140, 26, 0);
                int backcolor = tileColor;
                int fontcolor = tileTextColor;
                //use the highlight colors for a just played tile
                if (justPlayed) {
                    backcolor = tileJustPlayedColor;
                    fontcolor = tileTextJustPlayedColor;
                }

                mPaint.setAntiAlias(true);
                mPaint.setColor(backcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // Unlike the other styles, the face fills the full square with no inset.
                canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);

                //glossy outline, black
                float glossyWidth = classicTiles ? 0.25f : 0.4f;
                mPaint.setStrokeWidth(glossyWidth * mCachedDensity);
                mPaint.setColor(0xFF000000);
                mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                // For size 100, inner is 90 and margin is 10, so a second outline traces a square
                // from 10 to 90 inside the edge.
                int inner = (int) Math.round((float) mTileSize * 0.9);
                float margin = mTileSize - inner;
                canvas.drawRect(margin, margin, inner, inner, mPaint);

                //frosted highlight along the top edge
                canvas.save();
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // The gradient runs from backcolor at y 5 to white at y 9.7 for size 100.
                mPaint.setShader(
                        new android.graphics.LinearGradient(0, mTileSize * 0.05f, 0, mTileSize * 0.097f,
                                backcolor, 0xFFFFFFFF, android.graphics.Shader.TileMode.CLAMP));
                mCachedPath.reset();
                mCachedPath.addRect(mTileSize * 0.10f, mTileSize * 0.05f,
                        mTileSize * 0.90f, mTileSize * 0.097f, android.graphics.Path.Direction.CW);
                // The clip limits the full-square fill to the band from x 10 to 90, and restore
                // removes the clip before the next step.
                canvas.clipPath(mCachedPath);
                canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                mPaint.setShader(null);
                canvas.restore();

                //
                // Now to make bottom part looks transparent black frosted
                //
                canvas.save();
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                // The lower band shades from half-transparent black at y 90 to backcolor at the
                // bottom edge, clipped to x 10 to 90.
                mPaint.setShader(
                        new android.graphics.LinearGradient(0, mTileSize * 0.90f, 0, mTileSize * 1.0f,
                                Color.argb(127, 0, 0, 0), backcolor, android.graphics.Shader.TileMode.CLAMP));
                mCachedPath.reset();
                mCachedPath.addRect(mTileSize * 0.10f, mTileSize * 0.90f,
                        mTileSize * 0.90f, mTileSize * 1.0f, android.graphics.Path.Direction.CW);
                canvas.clipPath(mCachedPath);
                canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                mPaint.setShader(null);
                canvas.restore();

                mPaint.setColor(fontcolor);
                mPaint.setStyle(android.graphics.Paint.Style.FILL);
                mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);

                // mTileSize / 2 is integer division, so size 101 centers the letter at 50.
                float xPos = mTileSize / 2;
                float textSize;
                float yPos = mTileSize * 0.70f;
                // Text sizes here are taken from the full mTileSize: for size 100, font 0 gives 70
                // with its baseline at 75, or 63 at 72 for "w" and longer text.
                if (tileFont == 0) {
                    textSize = mTileSize * 0.70f;
                    mPaint.setTextSize(textSize);
                    yPos = mTileSize * 0.75f;
                    if (letter.equalsIgnoreCase("w") || (letter.length() > 1)) {
                        textSize = mTileSize * 0.63f;
                        mPaint.setTextSize(textSize);
                        yPos = mTileSize * 0.72f;
                    }
                }
                if (tileFont == 1) {
                    textSize = mTileSize * 0.6f;
                    mPaint.setTextSize(textSize);
                    if (letter.equalsIgnoreCase("w") || (letter.length() > 1)) {
                        textSize = mTileSize * 0.55f;
                        mPaint.setTextSize(textSize);
                    }
                    // center the text vertically
                    yPos = (int) (mTileSize / 2 - ((mPaint.descent() + mPaint.ascent()) / 2));
                }
                canvas.drawText(letter, xPos, yPos, mPaint);
                if (stackHeight > 0) {
                    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
                    mPaint.setTextSize(Math.round(mTileSize * 0.25));
                    // The stack number sits further in than in the rounded styles, inside the
                    // inner outline.
                    canvas.drawText("" + stackHeight, mTileSize * 0.74f, mTileSize * 0.31f, mPaint);
                }
                if (showMaxHeightIndicator) {
                    mPaint.setColor(RED);
                    canvas.drawCircle(mTileSize * 0.22f, mTileSize * 0.79f, mTileSize * 0.055f, mPaint);
                }
                if (trayMember && stackHeight > 0) {
                    mPaint.setColor(tileDotJustPlayedColor);
                    canvas.drawCircle(mTileSize * 0.22f, mTileSize * 0.21f, mTileSize * 0.055f, mPaint);
                }
                if (covered) {
                    int shade = Color.argb(180, 0, 0, 0);
                    mPaint.setColor(shade);
                    canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                    //covered tiles get no shadow

                } else if (shadowLevel > 0) {
                    // The stops match the other styles, but the fade is measured over the full
                    // mTileSize: shadowLevel 1 ends at 20 px for size 100.
                    mCachedPositions[0] = 0.0f;
                    mCachedPositions[1] = (0.2f * (float) shadowLevel);
                    mCachedColors[0] = 0xDD000000;
                    mCachedColors[1] = 0x00000000;
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    mPaint.setShader(new android.graphics.LinearGradient(0, 0, 0, mTileSize,
                            mCachedColors, mCachedPositions, Shader.TileMode.CLAMP));

                    canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                    mPaint.setStyle(android.graphics.Paint.Style.STROKE);
                    mPaint.setShader(null);
                }
                // As in the other styles, the background color goes on top of everything, across
                // the full square.
                android.graphics.drawable.ColorDrawable cd =
                        (android.graphics.drawable.ColorDrawable) this.getBackground();
                if (cd != null) {
                    int back = cd.getColor();
                    mPaint.setColor(back);
                    mPaint.setStyle(android.graphics.Paint.Style.FILL);
                    canvas.drawRect(0, 0, mTileSize, mTileSize, mPaint);
                }
            }
        }
    }
}
