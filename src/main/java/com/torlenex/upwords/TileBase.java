/*
 * A single board or tray cell view that draws the empty square a tile sits on. The constructor
 * reads the colors from AppBaseTheme and the "tileShape" preference once. onDraw picks a drawing
 * branch from tileShape and layers the base, the center marker, a shadow from mShadLev and a glow
 * overlay. The cell also carries cross-check lists, dirty flags and anchorSpot for other code to
 * use; of these, only anchorSpot affects drawing here. getAllTiles asks the owning mTileView for
 * the tiles at this row and column.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class TileBase extends ViewGroup
{
    /**
     * One paint is reused for every draw. Each branch sets style, color and shader itself, and
     * shaders are cleared after use so a gradient does not leak into later fills.
     */
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Side length in pixels; all drawing coordinates are fractions of it. It stays 100 unless the
     * six-argument constructor sets it.
     */
    public int mSize = 100;
    public int mRow = 0;
    public int mCol = 0;
    /**
     * Shadow strength: above 0 it draws a dark top-down gradient, and at exactly 0 shapes 2 and 3
     * add a top highlight strip instead.
     */
    public float mShadLev = 0;
    public TileView mTileView = null;
    public boolean mCenter = false;

    /**
     * When true, the base cell is skipped and only the shadow and glow layers are drawn.
     */
    public boolean shadowCatcher = false;
    /**
     * When true, onDraw returns before drawing anything, glow included.
     */
    public boolean covered = false;
    public boolean isInTray = false;
    /**
     * Glow opacity from 0 to 1, scaled to a paint alpha: 0.5 becomes 127.
     */
    public float glowAlpha = 0;
    public int glowColor = 0;
    public Rect mRect = new Rect();

    /**
     * The cross-check lists start empty and their dirty flags start true; nothing in this class
     * reads them.
     */
    ArrayList<String> horzCrossCheck = new ArrayList<>();
    ArrayList<String> vertCrossCheck = new ArrayList<>();
    boolean anchorSpot = false;
    boolean isHorzCrossCheckDirty = true;
    boolean isVertCrossCheckDirty = true;
    /**
     * Only the six-argument constructor reads this from preferences; the other constructors leave
     * it 0.
     */
    public int tileShape = 0;

    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    private int centerColor;
    public int baseColor;
    public int anchorColor;
    private int trayBaseColor;

    public TileBase(Context context)
    {
        super(context);
    }

    public TileBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TileBase(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TileBase(Context context, int row, int col, int length, boolean centerTile, int foreColor)
    {
        super(context);
        mSize = length;
        mRow = row;
        mCol = col;
        mCenter = centerTile;

        // A non-null background also clears a ViewGroup's default skip-drawing flag, which lets
        // onDraw below run.
        setBackgroundColor(foreColor);
        setClipChildren(false);
        setClipToPadding(false);

        int[] attrs = { R.attr.baseCenterColor,
                        R.attr.baseColor,
                        R.attr.boardColor,
                        R.attr.trayBaseColor
        };
        // Colors come from the fixed AppBaseTheme style rather than from the context's current
        // theme, with black as the fallback; anchorColor is read from the boardColor attribute.
        TypedArray a = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
        centerColor = a.getColor(0, Color.BLACK);
        baseColor = a.getColor(1, Color.BLACK);
        anchorColor = a.getColor(2, Color.BLACK);
        trayBaseColor = a.getColor(3, Color.BLACK);
        a.recycle();

        // Read once here; onDraw uses only this field, so a later preference change shows only
        // after the field itself is updated.
        tileShape = gm.upwordsPrefs.getInt("tileShape", 0);
        Typeface textTypeface = ResourcesCompat.getFont(context, R.font.bulo_rounded_bold);
        mPaint.setTypeface(textTypeface);
    }

    public ArrayList<Tile> getAllTiles() {
        // mTileView must already be set, or this throws.
        return mTileView.getTiles(mRow, mCol);
    }

    @Override
    protected void onLayout(boolean changed, int i, int j, int k, int l) { }

    // Draws the empty board cell for the current tile shape, plus shadow and glow overlays
    @Override
    public void onDraw(Canvas canvas) {
       super.onDraw(canvas);

        // Nothing is drawn, not even the glow, while the cell is covered.
        if(covered) return;
        float strokeWidth;
        // Shapes 0 and 1 share this rounded drawing path.
        if (tileShape == 0 || tileShape == 1) {
            if (shadowCatcher == false) {

                mPaint.setAntiAlias(true);
                int color = Color.BLACK;
                mPaint.setColor(color);

                mPaint.setStyle(Paint.Style.STROKE);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                // Example: mSize 100 gives val 95, so the rounded rect spans 5 to 95, an inset of
                // 5% on each side.
                int val = (int) Math.round(mSize * 0.95);
                RectF rectf = new RectF((float)(mSize - val), (float)(mSize - val), (float)val, (float)val);
                mPaint.setStyle(Paint.Style.FILL);
                // An anchor cell gets its base color passed through manipulateColor with 1.15.
                // Other cells use the tray color when mTileView is a tray, so mTileView must not
                // be null here.
                if (anchorSpot) mPaint.setColor(gm.manipulateColor(baseColor, 1.15f));
                else {
                    if (mTileView.isTray) mPaint.setColor(trayBaseColor);
                    else mPaint.setColor(baseColor);
                }
                canvas.drawRoundRect(rectf, mSize * 0.15f, mSize * 0.15f, mPaint);
                // Draws a center dot with radius 10% of mSize. mSize / 2 is integer division, so
                // mSize 101 centers it at 50.
                if (mCenter) {
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(baseColor);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);
                    mPaint.setColor(centerColor);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);
                    canvas.restore();
                }
            }

            // The gradient actually used runs from 0xdd black at the top to transparent at 0.2 *
            // mShadLev of the height, and CLAMP keeps it clear below that. Example: mSize 100 and
            // mShadLev 1 fade out by y = 20.
            if (mShadLev > 0) {
                int color = Color.BLACK;
                mPaint.setColor(color);

                float[] pos = new float[2];
                int[] colors = new int[2];
                pos[0] = 0.9f;
                pos[1] = 1.0f;
                colors[0] = 0x22000000;
                colors[1] = 0x00000000;
                pos[0] = 0;
                pos[1] = 0.2f * mShadLev;
                colors[0] = 0xdd000000;
                colors[1] = 0x00000000;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setShader(new LinearGradient(0, 0, 0, mSize, colors, pos, Shader.TileMode.CLAMP));
                RectF rectf = new RectF(0, 0, mSize, mSize);
                canvas.drawRoundRect(rectf, mSize * 0.15f, mSize * 0.15f, mPaint);
                mPaint.setShader(null);
            }
        }
        // Shape 3 uses a 0.25dp outline inset 10%; with mSize 100 the outline spans 10 to 90.
        if (tileShape == 3) {

            if (shadowCatcher == false) {

                canvas.save();
                mPaint.setAntiAlias(true);
                int color = Color.BLACK;
                mPaint.setColor(color);
                mPaint.setStyle(Paint.Style.STROKE);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.25f, displayMetrics);
                mPaint.setStrokeWidth(strokeWidth);

                int val = (int) Math.round(mSize * 0.9);
                canvas.drawRect(mSize - val, mSize - val, val, val, mPaint);

                canvas.restore();
                // The clip path limits the white gradient to a band from 5% to 9.7% of the height
                // and 10% to 90% of the width.
                if (mShadLev == 0) {
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    Shader shader = new LinearGradient(0, mSize * 0.05f, 0, mSize * 0.097f, 0x00000000, 0x9bffffff, Shader.TileMode.CLAMP);
                    mPaint.setShader(shader);
                    Path path = new Path();
                    path.addRect(mSize * 0.1f, mSize * 0.05f, mSize * 0.9f, mSize * 0.097f, Path.Direction.CW);
                    canvas.clipPath(path);
                    canvas.drawRect(0, 0, mSize, mSize, mPaint);
                    mPaint.setShader(null);
                    canvas.restore();
                }
                canvas.save();
                mPaint.setStyle(Paint.Style.FILL);
                // Dark band along the bottom 10%, fading from translucent black at 90% to clear at
                // the edge.
                Shader shader = new LinearGradient(0, mSize * 0.90f, 0, mSize * 1.0f, 0x9b000000, 0x00000000, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                Path path = new Path();
                path.addRect(mSize * 0.1f, mSize * 0.9f, mSize * 0.9f, mSize * 1.0f, Path.Direction.CW);
                canvas.clipPath(path);
                canvas.drawRect(0, 0, mSize, mSize, mPaint);
                mPaint.setShader(null);
                canvas.restore();
                // The center dot is filled with centerColor, then outlined in black using the
                // current stroke width.
                if (mCenter) {
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(centerColor);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(0xff000000);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);

                    canvas.restore();
                }
            }
            // Same shadow gradient as shapes 0 and 1, but filling the full square with no rounded
            // corners.
            if (mShadLev > 0) {
                canvas.save();
                int color = Color.BLACK;
                mPaint.setColor(color);
                float[] pos = new float[2];
                int[] colors = new int[2];
                pos[0] = 0.9f;
                pos[1] = 1.0f;
                colors[0] = 0x22000000;
                colors[1] = 0x00000000;
                pos[0] = 0;
                pos[1] = 0.2f * mShadLev;
                colors[0] = 0xdd000000;
                colors[1] = 0x00000000;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setShader(new LinearGradient(0, 0, 0, mSize, colors, pos, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, mSize, mSize, mPaint);
                mPaint.setShader(null);
                canvas.restore();
            }
        }
        if (tileShape == 2) {
            // An anchor cell fills the whole square with boardColor lightened by 1.2 before
            // anything else. This happens even when shadowCatcher is set.
            if (anchorSpot) {
                mPaint.setColor(gm.manipulateColor(anchorColor, 1.2f));
                canvas.drawRect(0, 0, mSize, mSize, mPaint);
            }

            if (shadowCatcher == false) {

                mPaint.setAntiAlias(true);
                mPaint.setColor(Color.BLACK);
                mPaint.setStyle(Paint.Style.STROKE);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.4f, displayMetrics);
                mPaint.setStrokeWidth(strokeWidth);
                // A 1.5% inset: mSize 200 gives val 197, so the outline spans 3 to 197.
                int val = (int) Math.round(mSize * 0.985);

                canvas.drawRect(mSize - val, mSize - val, val, val, mPaint);
                // The clip band ends at 5% of the height, where the gradient only starts, so CLAMP
                // fills the whole band with the start color 0x78ffffff.
                if (mShadLev == 0) {
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    Shader shader = new LinearGradient(0, mSize * 0.05f, 0, mSize * 0.097f, 0x78ffffff, 0xffffffff, Shader.TileMode.CLAMP);
                    mPaint.setShader(shader);
                    Path path = new Path();
                    path.addRect(mSize * 0.015f, mSize * 0.015f, mSize * 0.985f, mSize * 0.05f, Path.Direction.CW);
                    canvas.clipPath(path);
                    canvas.drawRect(0, 0, mSize, mSize, mPaint);
                    mPaint.setShader(null);
                    canvas.restore();
                }
                canvas.save();
                mPaint.setStyle(Paint.Style.FILL);
                // Both gradient colors are equal, so the bottom band from 95% to 100% is a uniform
                // translucent black.
                Shader shader = new LinearGradient(0, mSize * 0.90f, 0, mSize * 1.0f, 0x78000000, 0x78000000, Shader.TileMode.CLAMP);
                mPaint.setShader(shader);
                Path path = new Path();
                path.addRect(mSize * 0.015f, mSize * 0.95f, mSize * 0.985f, mSize * 1.0f, Path.Direction.CW);
                canvas.clipPath(path);
                canvas.drawRect(0, 0, mSize, mSize, mPaint);
                mPaint.setShader(null);
                canvas.restore();
                if (mCenter) {
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(centerColor);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(0xff000000);
                    canvas.drawCircle(mSize / 2, mSize / 2, mSize * 0.1f, mPaint);

                    canvas.restore();
                }
                // Four faint corner dots with radius 4.5%, each 11% in from two edges; mSize 100
                // puts them at (11,11), (89,11), (11,89) and (89,89).
                canvas.save();
                mPaint.setColor(Color.argb(0x28, 0x00, 0x00, 0x00));
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mSize * 0.11f, mSize * 0.11f, mSize * 0.045f, mPaint);
                canvas.drawCircle(mSize - mSize * 0.11f, mSize * 0.11f, mSize * 0.045f, mPaint);
                canvas.drawCircle(mSize * 0.11f, mSize - mSize * 0.11f, mSize * 0.045f, mPaint);
                canvas.drawCircle(mSize - mSize * 0.11f, mSize - mSize * 0.11f, mSize * 0.045f, mPaint);
                canvas.restore();
            }
            if (mShadLev > 0) {
                int color = Color.BLACK;
                mPaint.setColor(color);
                float[] pos = new float[2];
                int[] colors = new int[2];
                pos[0] = 0.9f;
                pos[1] = 1.0f;
                colors[0] = 0x22000000;
                colors[1] = 0x00000000;
                pos[0] = 0;
                pos[1] = 0.2f * mShadLev;
                colors[0] = 0xdd000000;
                colors[1] = 0x00000000;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setShader(new LinearGradient(0, 0, 0, mSize, colors, pos, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, mSize, mSize, mPaint);
                mPaint.setShader(null);
            }
        }

        // The glow is drawn last for every shape, inset 2.5% with rounded corners. Alpha is reset
        // to 255 afterwards so later draws do not inherit the glow opacity.
        if (glowAlpha > 0) {
            float border = mSize * 0.025f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(glowColor);
            mPaint.setAlpha((int)(glowAlpha * 255));
            canvas.drawRoundRect(border, border, mSize - border, mSize - border, mSize * 0.15f, mSize * 0.15f, mPaint);
            mPaint.setAlpha(255);
        }
    }
}
