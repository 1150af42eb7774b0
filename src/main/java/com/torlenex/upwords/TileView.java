/*
 * Lays out a grid of TileBase cells, each a view group whose children form a stack of Tile views,
 * and turns touches, long presses, double taps and pinches into tile selection, zoom and pan.
 * onLayout sizes the tiles from the view bounds, and layoutBoard positions every cell. addTile
 * pushes a tile onto a cell, and redrawStack recomputes covered flags and drop shadows. onDraw
 * applies zoom and pan to the canvas and saves the resulting clip bounds, which getRowCol and
 * isTouchInView use to map touches back to cells, so hit tests follow the last drawn frame. Zoom
 * steps 0.1 per frame while scalingUp or scalingDown is set, and touches are ignored until that
 * ends.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TileView extends RelativeLayout implements 
GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	protected GameBoard gameBoard;
	/**
	 * Indexed [row][col] with mRows + 1 rows; the last row holds the shadow-catcher cells, which
	 * accept no tiles but show the shadow cast by the row above.
	 */
	public TileBase[][] mBaseArray;
	
	public RankBadge rankBadge;
	public RankPopupView rankPopup;
	
	/**
	 * Raw touch position at ACTION_DOWN divided by scaleFactor, so it is in unscaled canvas units
	 * and can be compared with the clip bounds.
	 */
	protected float myX = 0f;
	protected float myY = 0f;
	/**
	 * Pan of the drag in progress; onDraw adds it to the committed translation, and ACTION_UP
	 * folds it into currTransX/currTransY.
	 */
	protected float myOffsetX = 0f;
	protected float myOffsetY = 0f;
	
	/**
	 * Committed pan translation, applied in onDraw after the scale and reset to zero when zoom
	 * returns to 1.
	 */
	protected float currTransX = 0f;
	protected float currTransY = 0f;
	/**
	 * Copy of clipBounds_canvas taken when a drag starts, so the clamping during the drag measures
	 * against a fixed frame.
	 */
	protected Rect currClipBounds_canvas = new Rect();
	
	/**
	 * Per-frame decrement of the translation during the zoom-out animation, set by resetZoom to
	 * one fifth of the current translation.
	 */
	protected float stepSizeX = 0;
	protected float stepSizeY = 0;
	protected boolean scalingUp = false;
	protected boolean scalingDown = false;
	
	protected Paint mPaint = new Paint();
	
	protected int mWidth = 100;
	protected int mHeight = 100;
	protected int mTileSize = 10;
	protected int mRows = 10;
	protected int mCols = 10;
	protected int mMaxStackHeight = 5;
	protected int mBorderSize = 10;
	public float mBorderScale = 0.05f;
	/**
	 * Added to the vertical board offset in layoutBoard, pushing the whole grid down by this many
	 * pixels.
	 */
	protected int mTopBorderSize = 0;
    protected int mBoardSize = 100;
    /**
     * Vertical lift per tile already in a stack; the tile laid on top of n tiles is drawn n *
     * mTileOffest pixels higher.
     */
    protected int mTileOffest = 5;
    protected int mColor = 0xff41565f;
    protected int mTrayBaseColor = 0xff41565f; 
    protected boolean isTray = false;
    protected boolean showStackHeight = true;

	protected Tile mLastPointsTile = null;
	protected Tile mLongPressTile = null;
	
    protected GlobalMonkey gm = GlobalMonkey.getSingleton();
    private boolean initialized = false;
	
	/**
	 * Visible canvas area in unscaled, untranslated coordinates, refreshed on every onDraw and
	 * used to turn view touches into board positions.
	 */
	protected Rect clipBounds_canvas = new Rect();
	
	protected float scaleFactor = 1f;
	/**
	 * Screen point (x, y) that the canvas scale is anchored to, taken from the pinch focus or the
	 * double-tap position.
	 */
	protected float[] scalePivot = new float[2];
	protected boolean canZoom = false;
	/**
	 * Set by any ACTION_MOVE and cleared on ACTION_UP, so a drag that ends outside the rank popup
	 * does not close it.
	 */
	protected boolean viewMoved = false;

	protected ScaleGestureDetector mScaleDetector;
	protected GestureDetector mDetector;
	protected Handler mHandler = new Handler();
	
	protected void print(String s) {
		Log.d("upwordsLog", this.getClass().getSimpleName() + ": " + s);
	}
	
	/**
	 * Scans column by column with rows inner, so when several top tiles are flagged justPlayed the
	 * one returned is the last in that order; returns null when none is flagged.
	 */
	protected Tile getLastPointsTile() {
		Tile lastPointsTile = null;
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				Tile t = getTopTile(row, col);
				if (t != null && t.justPlayed == true) {
					lastPointsTile = t;
				}
			}
		}
		return lastPointsTile;
	}

	/**
	 * Collects the top tiles of the up, down, right and left neighbours in that order; neighbours
	 * off the board yield null from getTopTile and are skipped, and an off-board centre gives an
	 * empty list.
	 */
	protected ArrayList<Tile> getAdjacentTiles(int mRow, int mCol) {
		ArrayList <Tile> adj = new ArrayList<Tile>();
		if (!outOfBounds(mRow, mCol)) {
			Tile t1 = getTopTile(mRow - 1, mCol);
			if (t1 != null) {
				adj.add(t1);
			}
			Tile t2 = getTopTile(mRow + 1, mCol);
			if (t2 != null) {
				adj.add(t2);
			}
			Tile t3 = getTopTile(mRow, mCol + 1);
			if (t3 != null) {
				adj.add(t3);
			}
			Tile t4 = getTopTile(mRow, mCol - 1);
			if (t4 != null) {
				adj.add(t4);
			}
		}
		return adj;
	}
	
	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor the setup is skipped, since it relies on gm.activity and the game
		// singletons.
		if (!isInEditMode()) {
			initDefaults();
			
			setDrawingCacheEnabled(true);
 			setClipChildren(false);
			mScaleDetector = new ScaleGestureDetector(gm.activity, new ScaleListener());
			mDetector = new GestureDetector(gm.activity, this);
			mDetector.setOnDoubleTapListener(this);

			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					
					// In portrait the side menu's swipe is allowed only at normal zoom, so a
					// one-finger pan on a zoomed board is not taken as a menu swipe; once a menu
					// is open its swipe stays enabled so it can be closed.
					if (gm.isPortrait()) {
						if (!gm.activity.getSlidingMenu().isMenuShowing() && !gm.activity.getSlidingMenu().isSecondaryMenuShowing()) {
							if (scaleFactor == 1f) {
								gm.activity.getSlidingMenu().setSlidingEnabled(true);
							} else {
								gm.activity.getSlidingMenu().setSlidingEnabled(false);
								
							}					
						} else {
							gm.activity.getSlidingMenu().setSlidingEnabled(true);
						}								
					}

	        		// While a zoom animation runs, every touch is dropped and false is returned.
	        		if (!scalingUp && !scalingDown) {
	        			// Multi-touch events go only to the scale detector. The gesture detector
	        			// is sent a cancel instead, so a pinch cannot start a long press or a double tap.
	        			if (event.getPointerCount() > 1) {
	        				MotionEvent cancelEvent = MotionEvent.obtain(event);
	        				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
	        				mDetector.onTouchEvent(cancelEvent);
	        				cancelEvent.recycle();
	        				mScaleDetector.onTouchEvent(event);
	        				return false;
	        			} else {

	        				int action = event.getAction(); 
	        				switch (action & MotionEvent.ACTION_MASK) {
	        				case MotionEvent.ACTION_MOVE: 
	        					viewMoved = true;
	        					// Panning applies only when zooming is allowed, no tile is being
	        					// dragged and the board is zoomed in; it is not clear to a drag
	        					// that started on a tray tile.
	        					if (canZoom && gameBoard != null && gameBoard.activeTile == null && scaleFactor > 1f) {	        						
	        						// Offset is the finger's movement since ACTION_DOWN in
	        						// unscaled units, e.g. raw x 300 at scale 1.5 gives 200, and
	        						// with myX 180 the offset is 20.
	        						myOffsetX = (event.getRawX() * (1 / scaleFactor)) - myX;
	        						myOffsetY = (event.getRawY() * (1 / scaleFactor)) - myY;
	        						// Each clamp stops the pan when the clip rectangle shifted by
	        						// the offset would pass an edge of the view; e.g. clip left 20
	        						// and offset 30 gives -10, so the offset becomes 20 and the
	        						// visible left edge lands exactly at 0.
	        						if (currClipBounds_canvas.left - myOffsetX <= 0f) {
	        							myOffsetX = currClipBounds_canvas.left;
	        						}
	        						if (currClipBounds_canvas.top - myOffsetY <= 0f) {
	        							myOffsetY = currClipBounds_canvas.top;
	        						}
	        						if (currClipBounds_canvas.bottom + (myOffsetY * -1f) >= TileView.this.getHeight()) {
	        							myOffsetY = (TileView.this.getHeight() - currClipBounds_canvas.bottom) * -1;
	        						}
	        						if (currClipBounds_canvas.right + (myOffsetX * -1f) >= TileView.this.getWidth()) {
	        							myOffsetX = (TileView.this.getWidth() - currClipBounds_canvas.right) * -1;
	        						}
	        						invalidate();
	        					}
	        					break; 
	        				case MotionEvent.ACTION_DOWN: 
	        					// A tap on the rank badge toggles the popup, and a tap inside a
	        					// visible popup runs its action; both return false so the gesture
	        					// detector never sees the touch.
	        					if (rankBadge != null && rankBadge.getVisibility() == View.VISIBLE && isTouchInView(rankBadge, event)) {
	        						if (rankPopup.getVisibility() == View.VISIBLE) {
	        							rankPopup.hide();
	        						} else {
	        							showPopup();	        						
	        						}
	        						return false;
	        					} else if (rankPopup != null && rankPopup.getVisibility() == View.VISIBLE && isTouchInView(rankPopup, event)) {
	        						rankPopup.rankAction();	        						
	        						return false;
	        					} else {
		        					int[] rcOnDown = getRowCol(event.getX(), event.getY());
		        					if (rcOnDown != null) {
		        						Tile tileOnDown = getTopTile(rcOnDown[0], rcOnDown[1]);
		        						if (tileOnDown != null) {
		        							// A tray tile becomes the board's active tile and the
		        							// touch ends here, so neither a pan anchor nor a long
		        							// press is started for it.
		        							if (tileOnDown.trayMember) {
		        								if (rankPopup != null) {
		        									rankPopup.hide();
		        								}
		        								if (gameBoard != null) {
		        									gameBoard.activeTile = tileOnDown;
		        								}
		        								return false;
		        							} else {
		        								// Any other tile is remembered so onLongPress can
		        								// act on it; ACTION_UP clears it.
		        								mLongPressTile = tileOnDown;
		        							}
		        						}
		        					}
	        						// Start of a possible pan: record the anchor in unscaled
	        						// units, clear the running offset and freeze the current clip
	        						// bounds for clamping.
	        						myX = event.getRawX() * (1 / scaleFactor);
	        						myY = event.getRawY() * (1 / scaleFactor);
	        						myOffsetX = 0f;
	        						myOffsetY = 0f;
	        						currClipBounds_canvas.set(clipBounds_canvas);
	        					}
	        					break;
	        				case MotionEvent.ACTION_UP:
	        					mLongPressTile = null;
	        					if (rankPopup != null && rankPopup.getVisibility() == View.VISIBLE && !isTouchInView(rankPopup, event) && !viewMoved) {
	        						rankPopup.hide();
	        					}
	        					viewMoved = false;
	        					// Ending a pan commits the offset into the translation and
	        					// re-syncs the clamp frame with the bounds saved by the last
	        					// onDraw.
	        					if (canZoom && gameBoard != null && gameBoard.activeTile == null && scaleFactor > 1f) {
	        						currTransX += myOffsetX;
	        						currTransY += myOffsetY;
	        						myOffsetX = 0f;
	        						myOffsetY = 0f;
	        						invalidate();
	        						currClipBounds_canvas.set(TileView.this.clipBounds_canvas);
	        					}
	        					break; 
	        				}     

	        				// Single-finger events reach the gesture detector last, after the
	        				// handling above, and its result becomes the listener's return value.
	        				return mDetector.onTouchEvent(event);
	        			}
	        		}
					return false;
				}
	        });
	        layoutBoard();
		}
	}

	/**
	 * Hook for subclasses; this base version only logs.
	 */
	protected void showPopup() {
		gm.print("base showpopup method");
	}
	
	protected void initDefaults() {}
	
	/**
	 * Called from onLongPress; this base version only logs the pressed tile, and does nothing if
	 * the press did not start on a non-tray tile.
	 */
	protected void longPressAction() {
		if (mLongPressTile != null) {
			print("Long press! " + mLongPressTile.row + ":" + mLongPressTile.col);
			print(toString());
			gm.print("base longpressaction method");
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) { 
		
		// determine maximum tile size for current container dimensions
		int newWidth = right - left;
		int newHeight = bottom - top; 

		boolean needResize = true;
		
		// Relayout is skipped only when both dimensions match the stored ones; the first real
		// layout always differs from the 100x100 defaults.
		if (mWidth == newWidth && mHeight == newHeight) {
			// no real change in size, no need to redraw
			needResize = false;
 		}
		
		if (needResize) {
			// Tile size is the smaller of width/cols and height/rows, e.g. 500x600 with 10x10
			// gives 50 and 60, so 50.
			int tileSize_w = Math.round((float)newWidth  / (float)mCols);
			int tileSize_h = Math.round((float)newHeight / (float)mRows);
			int newTileSize = 0;
			if (tileSize_h < tileSize_w) {
				newTileSize = tileSize_h;
			} else {
				newTileSize = tileSize_w;
			}
			
			// leave some space around the tiles by applying a scaling factor
			// to the view size for the actual tile size
			int scaledTileSize = Math.round((float)newTileSize * (1-mBorderScale));
			int scaledBoardSize = Math.round((float)mCols * (float)scaledTileSize);
			int totalBorderSize = Math.round((float)(newTileSize - scaledTileSize) * 2f);

			if (mTileSize != scaledTileSize || mBoardSize != scaledBoardSize || mBorderSize != totalBorderSize || mWidth != newWidth || mHeight != newHeight) {
				mTileSize = scaledTileSize;
				mBoardSize = scaledBoardSize;
				mBorderSize = totalBorderSize;

				mWidth = newWidth;
				mHeight = newHeight;
				
				layoutBoard();
			}
		}
	}
	
	/**
	 * Creates the cells on first call and on later calls only resizes and repositions them, so
	 * existing stacks and their tiles survive a relayout.
	 */
	protected void layoutBoard() {
		if (mBaseArray == null) {
			// first initialization; the extra row is the shadow-catcher strip
			mBaseArray = new TileBase[mRows + 1 ][mCols];
		}
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows + 1; row++) {
				boolean special = false;
				// The four cells in rows 4-5 and columns 4-5 are created as special; the flag is
				// passed only when a cell is first built.
				if ((col == 4 && row == 4) || (col == 4 && row == 5) 
						|| (col == 5 && row == 4) || (col == 5 && row == 5)) {
					special = true;
				}
				if (mBaseArray[row][col] == null) {
					mBaseArray[row][col] = new TileBase(getContext(), row, col, mTileSize, special, mColor);
				} else {
					mBaseArray[row][col].mSize = mTileSize;
				}
				
				if (row == mRows) {
					mBaseArray[row][col].shadowCatcher = true;
				}

				int boardXOffset = 0;
				int boardYOffset = 0;

				// Centres the grid; the subtraction and halving are integer arithmetic, so an odd
				// remainder is truncated before Math.round sees it.
				boardXOffset = Math.round((mWidth - (mTileSize * mCols))/2);
				boardYOffset = Math.round((mHeight - (mTileSize * mRows))/2) + mTopBorderSize;

				int x1 = (col * mTileSize) + boardXOffset;
				int y1 = (row * mTileSize) + boardYOffset;
				
				mBaseArray[row][col].mRect = new Rect(x1, y1, x1 + mTileSize, y1 + mTileSize);
				
				// layout and addView doesn't always happen, so keeping track in the TileBase object by using arrays
				mBaseArray[row][col].layout(mBaseArray[row][col].mRect.left, mBaseArray[row][col].mRect.top, mBaseArray[row][col].mRect.right, mBaseArray[row][col].mRect.bottom); 
 
				// A cell is added as a child and linked back to this view only once, so repeated
				// layouts do not add it twice.
				if (mBaseArray[row][col].getParent() != this) {
					addView(mBaseArray[row][col]);
					mBaseArray[row][col].mTileView = this;
				}

				redrawStack(row, col);
				mBaseArray[row][col].invalidate();
			}
		}
		invalidate();
	}

/**
 * Converts the touch from view coordinates into the zoomed canvas frame (divide by scaleFactor,
 * add the clip origin) before testing it against the view's hit rectangle.
 */
public boolean isTouchInView(View v, MotionEvent e)
{        
	Rect displayRect = new Rect();
	v.getGlobalVisibleRect(displayRect);
	v.getHitRect(displayRect);
	return displayRect.contains((int) ((e.getX()/scaleFactor) +clipBounds_canvas.left), (int) ((e.getY()/scaleFactor) + clipBounds_canvas.top));
}

/**
 * Returns {row, col} of the playable cell whose rectangle holds the touch after the same zoom
 * conversion, or null if none; the shadow-catcher row is never tested.
 */
protected int[] getRowCol(float x, float y) {
	int[] rc = null;
	
	for (int col = 0; col < mCols; col++) {
		for (int row = 0; row < mRows; row++) {
			TileBase baseTile_ = mBaseArray[row][col];
			if (baseTile_.mRect.contains((int) ((x/scaleFactor) + clipBounds_canvas.left), (int) ((y/scaleFactor) + clipBounds_canvas.top))) {
				rc = new int[2];
				rc[0] = row;
				rc[1] = col;
				return rc;
			}
		}
	}
	return rc;
}

	/**
	 * Rejects the tile when the stack is already mMaxStackHeight high, when the top tile has the
	 * same letter, or when the top tile is still a tray member; only then is the tile moved.
	 */
	protected boolean addTile(Tile tile, int row, int col) {
		int numTiles = getNumTiles(row,col);
		if (numTiles == mMaxStackHeight) {
			return false;
		} else {
			Tile topTile = getTopTile(row,col);
			if (topTile != null) {
				if (topTile.letter.equals(tile.letter)) {
					return false;
				} else if (topTile.trayMember) {
					return false;
				}
			}

		}		

		
		// Takes the tile out of the cell it sat in before, using the row and col it still holds,
		// before those are overwritten below.
		if (tile.removeParent()) {
			if (tile.lastParent != null) {
				tile.lastParent.mBaseArray[tile.row][tile.col].removeView(tile);
			}
		}

		
		tile.mTileSize = mTileSize;
		tile.row = row;
		tile.col = col;
		tile.scaleX = 1.0f;
		tile.scaleY = 1.0f;
		// Stack height counts the new tile, e.g. dropping onto 2 tiles gives 3; when
		// showStackHeight is off it is forced to 0, which also suppresses the max-height
		// indicator.
		tile.stackHeight = numTiles + 1;
		tile.lastParent = this;
		tile.lastBase = mBaseArray[row][col];
		
		if (!showStackHeight) {
			tile.stackHeight = 0;
		}
		if (tile.stackHeight == mMaxStackHeight && showStackHeight) {
			tile.showMaxHeightIndicator = true;
		} else {
			tile.showMaxHeightIndicator = false;
		}
		
		int tileSize = mTileSize;
		int tileOffset = numTiles * mTileOffest;
		
		// the left/right and top/bottom in the layout function are actually in relation to the parent view,
		// but those do NOT appear to be respected all the time to set the top of the list
		tile.layout(0, 0 - tileOffset, tileSize, tileSize - tileOffset); 
		mBaseArray[row][col].addView(tile);

		// untrustworthy in terms of location
		tile.setTranslationX(0);
		tile.setTranslationY(0);

		// The cell below is redrawn too, because its shadow depends on this stack's height.
		redrawStack(row, col);
		redrawStack(row + 1, col);
		return true;
	}
	
	/**
	 * Empties every cell, shadow-catcher row included, clears their shadow and flag state and
	 * drops zoom at once without animation.
	 */
	protected void erase() {
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows + 1; row++) {
				mBaseArray[row][col].mShadLev = 0;
				mBaseArray[row][col].covered = false;
				mBaseArray[row][col].anchorSpot = false;
				mBaseArray[row][col].removeAllViews();
				mBaseArray[row][col].invalidate();
			}
		}
		this.resetZoom(false);
	}
	
	/**
	 * Only the upper bounds are checked; a row of mRows reaches the shadow-catcher cell, where
	 * getTiles and getTopTile treat it as empty.
	 */
	protected void redrawStack(int row, int col) {
		if (row < mRows + 1 && col < mCols) { // skip positions beyond the board and its shadow-catcher strip
			ArrayList<Tile> alt = getTiles(row, col);
			for (int i = 0; i < alt.size(); i++) {
				Tile t = alt.get(i);
				t.mTileSize = mTileSize;
				t.covered = true;
				t.invalidate();
			}
	
			// Shadow is the height difference when the stack above is taller, e.g. 3 above and 1
			// here gives 2; an equal or taller stack here casts none.
			int shadowLevel = 0;
			
			if (row != 0) {
				int thisTileHeight = getNumTiles(row, col);
				int prevTileHeight = getNumTiles(row - 1, col);
				if (prevTileHeight > thisTileHeight) {
					shadowLevel = prevTileHeight - thisTileHeight;
				}
			}
			
			Tile topTile = getTopTile(row, col);
			if (topTile != null) {
				topTile.covered = false;
				topTile.shadowLevel = shadowLevel;
			}
			// With no tile to carry the shadow, the base cell draws it instead.
			if (topTile == null) {
				mBaseArray[row][col].mShadLev = shadowLevel;
				mBaseArray[row][col].invalidate();
			}
		}
	}

	protected boolean outOfBounds(int row, int col) {
		if (row < 0 || row > mRows - 1 || col < 0 || col > mCols - 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected ArrayList<Tile> getAllTopTiles() {
		ArrayList<Tile> allTopTiles = new ArrayList<Tile>();
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				Tile t = getTopTile(row, col);
				if (t != null) {
					allTopTiles.add(t);
				}
			}
		}
		return allTopTiles;
	}
	
	/**
	 * The last child of a cell is the top of its stack; off-board positions, including the
	 * shadow-catcher row, give null.
	 */
	protected Tile getTopTile(int row, int col) {
		if (outOfBounds(row, col)) {
			return null;
		} else if (mBaseArray != null && mBaseArray[row][col] != null) {
			if (mBaseArray[row][col].getChildCount() == 0) {
				return null;
			}
			return (Tile)mBaseArray[row][col].getChildAt(mBaseArray[row][col].getChildCount() - 1);
		} else {
			return null;
		}
	}
	
	protected TileBase getBaseAt(int row, int col) {
		return mBaseArray[row][col];
	}
	
	protected ArrayList<Tile> getTiles(int row, int col) {
		ArrayList<Tile> al = new ArrayList<Tile>();
		if (!outOfBounds(row, col)) {
			int numChildren = mBaseArray[row][col].getChildCount();
			for (int i = 0; i < numChildren; i++) {
				al.add((Tile)mBaseArray[row][col].getChildAt(i));
			}
		}
		return al;
	}
	
	/**
	 * Walks the stack from the top down and returns the highest tile that is not a tray member, or
	 * null if every tile is in the tray.
	 */
	protected Tile getPlayedTile(int row, int col) {
		if (outOfBounds(row, col)) {
			return null;
		} else if (mBaseArray != null && mBaseArray[row][col] != null) {
			if (mBaseArray[row][col].getChildCount() == 0) {
				return null;
			}
			for (int i = mBaseArray[row][col].getChildCount() -1; i >= 0; i--) {
				Tile t = (Tile)mBaseArray[row][col].getChildAt(i);
				if (!t.trayMember) {
					return t;
				}
			}
		}
		return null;
	}
	
	protected int getNumTiles(int row, int col) {
		if (outOfBounds(row, col)) {
			return 0;
		} else {
			return mBaseArray[row][col].getChildCount();
		}
	}
	
	/**
	 * Board and tray lists both hold top tiles, so a tray tile is first cleared and then set back
	 * to justPlayed by the second loop.
	 */
	protected void setAllJustPlayedStatus() {
		ArrayList<Tile> boardTiles = getBoardTiles();
		for (int i = 0; i < boardTiles.size(); i++) {
			Tile t = boardTiles.get(i);
			t.justPlayed = false;
			t.invalidate();
		}
		ArrayList<Tile> trayTiles = getTrayTiles();
		for (int i = 0; i < trayTiles.size(); i++) {
			Tile t = trayTiles.get(i);
			t.justPlayed = true;
			t.invalidate();
		}
	}
	
	/**
	 * Only top tiles are counted, and a top tile is uncovered after redrawStack, so this is the
	 * number of stacks topped by a just-played tile.
	 */
	protected int getNumJustPlayedTiles() {
		int justPlayed = 0;
		ArrayList<Tile> boardTiles = getBoardTiles();
		for (int i = 0; i < boardTiles.size(); i++) {
			Tile t = boardTiles.get(i);
			if (t.justPlayed && !t.covered) {
				justPlayed++;
			}
		}
		return justPlayed;
	}
	
	protected void removeAllTrayMemberStatus() {
		ArrayList<Tile> trayTiles = getTrayTiles();
		for (int i = 0; i < trayTiles.size(); i++) {
			Tile t = trayTiles.get(i);
			t.trayMember = false;
		}
	}
	
	protected ArrayList<Tile> getTrayTiles() {
		ArrayList<Tile> trayTiles = new ArrayList<Tile>();
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				Tile t = getTopTile(row, col);
				if (t != null) {
					if (t.trayMember == true) {
						trayTiles.add(t);
					}
				}
			}
		}
		return trayTiles;
	}
	
	/**
	 * True only when every tile in every stack, top or buried, is a tray member not flagged
	 * justPlayed; an empty board also returns true.
	 */
	protected boolean isFirstPlay() {
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				ArrayList<Tile> alt = getTiles(row,col);
				for (int i = 0; i < alt.size(); i++) {
					Tile t = alt.get(i);
					if (t.justPlayed) {
						return false;
					} else if (!t.justPlayed) {
						if (!t.trayMember) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	protected ArrayList<Tile> getBoardTiles() {
		ArrayList<Tile> boardTiles = new ArrayList<Tile>();
		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				Tile t = getTopTile(row, col);
				if (t != null) {
					boardTiles.add(t);
				}
			}
		}
		return boardTiles;
	}
	
	/**
	 * Reads the shape and font preferences, defaulting to 0, and pushes them to every playable
	 * cell and to each tile it holds, then redraws them.
	 */
	protected void setTileShape () {
		int tileShape = gm.upwordsPrefs.getInt("tileShape", 0);
		int tileFont = gm.upwordsPrefs.getInt("tileFont", 0);
		ArrayList<Tile> allTiles = new ArrayList<Tile>();

		for (int col = 0; col < mCols; col++) {
			for (int row = 0; row < mRows; row++) {
				TileBase tb = mBaseArray[row][col];	
				tb.tileShape = tileShape;
				allTiles = tb.getAllTiles();
				for (int i = 0; i < allTiles.size(); i++) {
					Tile t = allTiles.get(i);
					t.tileShape = tileShape;
					t.tileFont = tileFont;
					t.invalidate();
				}
				tb.invalidate();
			}
		}
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The background is filled before the canvas is transformed, so it covers the whole view
		// at any zoom.
		mPaint.setAntiAlias(true);
		mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);
		canvas.drawPaint(mPaint);
		

		canvas.scale(scaleFactor, scaleFactor, scalePivot[0], scalePivot[1]);
		canvas.translate(currTransX + myOffsetX, currTransY + myOffsetY);
		// Bounds are read after scale and translate, so they describe the part of the board now
		// visible; touch mapping depends on this.
		canvas.getClipBounds(clipBounds_canvas);
	
		if (!scalingUp && !scalingDown) {
			return;
		} else {
			// step the zoom animation one frame at a time
			if (scalingUp) {
				// From 1.0 the zoom reaches the 1.5 cap in about five frames; each frame calls
				// invalidate to draw the next step.
				scaleFactor += .1;
				if (scaleFactor >= 1.5f) {
					scaleFactor = 1.5f;
					scalingUp = false;
				}  
			}
			if (scalingDown) {
				scaleFactor -= .1;
				currTransX -= stepSizeX;
				currTransY -= stepSizeY;
				// Reaching 1 also zeroes the translation, so rounding in the five stepSize
				// subtractions leaves no stray pan.
				if (scaleFactor <= 1f) {
					scaleFactor = 1.0f;
					currTransX = 0;
					currTransY = 0;
					scalingDown = false;
				}
			}

			invalidate();
		}
	}
	
	private class ScaleListener 
	extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			detector.getScaleFactor();
            // A span change over 10 px picks the direction: pinching in animates back to normal
            // size, spreading out zooms in around the pinch focus.
            if (detector.getPreviousSpan() > detector.getCurrentSpan()) {
            	if (Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan()) > 10) {
            		resetZoom(true);
            	}
            } else if (detector.getPreviousSpan() < detector.getCurrentSpan()) {
            	if (Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > 10) {
            		zoomBoard(detector.getFocusX(), detector.getFocusY());
            	}
            }
			return true;
		}
	}

	public void zoomBoard(float focusX, float focusY) {
		// Zoom is a single level: it starts only when allowed, not already at 1.5 and no animation
		// is running.
		if (!canZoom || scaleFactor == 1.5f || scalingUp || scalingDown) {
			return;
		} else {
			gm.activity.getSlidingMenu().setSlidingEnabled(false);
			scalePivot[0] = focusX;
			scalePivot[1] = focusY;
			scalingUp = true;
			myOffsetX = 0f;
			myOffsetY = 0f;

			invalidate();
		}
		
	}
	
	/**
	 * Ignored at normal scale or mid-animation; with animate set, onDraw shrinks the scale and
	 * translation over the following frames, otherwise both reset at once.
	 */
	public void resetZoom(boolean animate) {
		if (scaleFactor == 1f || scalingUp || scalingDown) {
			return;
		} else {
			if (gm.isPortrait()) {
				gm.activity.getSlidingMenu().setSlidingEnabled(true);
			}

			if (animate) {
				scalingDown = true;
				// One fifth per frame matches the five 0.1 steps from 1.5 down to 1.
				stepSizeX = currTransX / 5;
				stepSizeY = currTransY / 5;
				myOffsetX = 0f;
				myOffsetY = 0f;

			} else {
				currTransX = 0;
				currTransY = 0;
				scaleFactor = 1.0f;
				myOffsetX = 0f;
				myOffsetY = 0f;

			}
			invalidate();
		}
	}
	/**
	 * Returning true for the down event lets the detector keep tracking the gesture, which long
	 * press and double tap need.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		longPressAction();
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * A double tap toggles between normal size and zoom, using the tap point as the pivot.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (!canZoom) {
			return false;
		}
		if (scaleFactor == 1f) {
			zoomBoard(event.getX(), event.getY());
		} else {
			resetZoom(true);
		}
			
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}
	
	public int bool2Int(boolean b) {
		return b? 1:0;
	}
}
