/*
 * Holds one candidate word placement on the stacking board as two index-aligned pairs of lists:
 * prefix spots and tiles, whose last spot is the anchor, and suffix spots and tiles after it. In
 * each pair the tile at index k belongs to the spot at index k, and a null tile marks an empty
 * slot. A move is first filled by one of the init methods, then tray tiles are placed into slots
 * after a cross-check test. The joined letters are checked against the shared word list and
 * rankMove adjusts the score. applyMove pushes the tray tiles onto the spot stacks, and
 * placeTilesOnBoard animates them onto the view, calling the listener once no animated tiles
 * remain.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;

public class GameMove {
    /**
     * Set by initMoveWithMove to the hash of getSsig, so moves with the same letters on the same
     * spots get the same id.
     */
    public int id;
    public String language="en";
    public int score;
    public int tilesLeft;
    /**
     * 0 selects each spot's horizontal cross-check string; any other value selects the vertical
     * one.
     */
    public int direction;
    public int rows;
    public int cols;

    /**
     * initMoveWithMove assigns this by reference, so the copy and its source share one list.
     */
    public ArrayList<Tile>trayTiles=new ArrayList<>();
    /**
     * Index-aligned with prefixSpots; null entries are empty slots, and the last entry sits on the
     * anchor.
     */
    public ArrayList<Tile>prefixTiles=new ArrayList<>();
    public ArrayList<Tile>suffixTiles=new ArrayList<>();
    public ArrayList<ScoreMonkeySpot>prefixSpots=new ArrayList<>();
    public ArrayList<ScoreMonkeySpot>suffixSpots=new ArrayList<>();

    public ScoreMonkeySpot anchor;

    /**
     * Shared singleton that supplies the word list, test-mode flag, animating-tile set, sound and
     * activity views.
     */
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    /**
     * The prefix and suffix tile lists are copied into new lists, while the spot lists and
     * trayTiles are shared with the source move. The id is computed last because getSsig reads the
     * lists set just above.
     */
    public void initMoveWithMove(GameMove move){
        language=move.language;
        initMoveWithPrefixSpotsAndTiles(move.prefixSpots,move.prefixTiles,language);
        initMoveWithSuffixSpotsAndTiles(move.suffixSpots,move.suffixTiles,language);
        trayTiles=move.trayTiles;
        direction=move.direction;
        score=move.score;
        tilesLeft=move.tilesLeft;
        this.id=this.getSsig().hashCode();
    }

    /**
     * Needs a non-empty spots list, because the anchor is taken from its last entry. With null
     * theTiles, each slot is filled from the spot's current top tile, or null for an empty spot,
     * so indices stay aligned with the spots.
     */
    public void initMoveWithPrefixSpotsAndTiles(ArrayList<ScoreMonkeySpot> spots,ArrayList<Tile>theTiles,String lang){

        language=lang;
        anchor = spots.get(spots.size()-1);

        prefixSpots=spots;
        if (theTiles==null){
            prefixTiles=new ArrayList<>();
            for (ScoreMonkeySpot spot:prefixSpots){
                Tile tile=spot.getTopTile();
                if (tile!=null)
                    prefixTiles.add(tile);
                else
                    prefixTiles.add(null);
            }
        }
        else
            prefixTiles=new ArrayList<>(theTiles);

    }

    /**
     * Works like the prefix version but sets no anchor, so an empty spots list is accepted here.
     */
    public void initMoveWithSuffixSpotsAndTiles(ArrayList<ScoreMonkeySpot> spots,ArrayList<Tile>theTiles,String lang){

        language=lang;

        suffixSpots=spots;
        if (theTiles==null){
            suffixTiles=new ArrayList<>();
            for (ScoreMonkeySpot spot:suffixSpots){
                Tile tile=spot.getTopTile();
                if (tile!=null)
                    suffixTiles.add(tile);
                else
                    suffixTiles.add(null);
            }
        }
        else
            suffixTiles=new ArrayList<>(theTiles);
    }

    /**
     * Rejects the tile if it has the same letter as the spot's top tile (ignoring case), or if
     * that top tile shows the max-height indicator. It also rejects it if its lowercased letter is
     * absent from the cross-check string for the move's direction. For example, with cross-check
     * "aest", a tile "E" is found at index 1 and accepted. The slot is changed only when every
     * test passes.
     */
    public boolean placeTrayTileAtPrefixSpot(Tile tile,int spotInd){
        boolean success=true;

        ScoreMonkeySpot spot=prefixSpots.get(spotInd);
        Tile existingTile=spot.getTopTile();
        if (existingTile!=null){
            if (tile.letter.equalsIgnoreCase(existingTile.letter))
                return false;
            if (existingTile.showMaxHeightIndicator)
                return false;
        }

        if (direction==0){
            int cc = spot.horzCrossCheck.indexOf(tile.letter.toLowerCase());
            if (cc==-1)
                return false;
        }
        else {
            int cc = spot.vertCrossCheck.indexOf(tile.letter.toLowerCase());
            if (cc==-1)
                return false;
        }

        prefixTiles.set(spotInd,tile);

        return success;
    }

    /**
     * Applies the same three tests as placeTrayTileAtPrefixSpot, against the suffix slot instead.
     */
    public boolean placeTrayTileAtSuffixSpot(Tile tile,int spotInd){
        boolean success=true;

        ScoreMonkeySpot spot=suffixSpots.get(spotInd);
        Tile existingTile=spot.getTopTile();
        if (existingTile!=null){
            if (tile.letter.equalsIgnoreCase(existingTile.letter))
                return false;
            if (existingTile.showMaxHeightIndicator)
                return false;
        }

        if (direction==0){
            int cc = spot.horzCrossCheck.indexOf(tile.letter.toLowerCase());
            if (cc==-1)
                return false;
        }
        else {
            int cc = spot.vertCrossCheck.indexOf(tile.letter.toLowerCase());
            if (cc==-1)
                return false;
        }

        suffixTiles.set(spotInd,tile);

        return success;
    }

    /**
     * The letters come first, with "!" for each empty slot, followed by each spot's row and column
     * written with no separator. For example, C, empty, T on (3,4), (3,5), (3,6) gives
     * "C!T343536".
     */
    public String getSsig(){
        ArrayList<Tile>allTiles=allTiles();
        ArrayList<ScoreMonkeySpot> allSpots = allSpots();
        String sig="";
        for (Tile tile:allTiles){
            if (tile!=null)
                sig+=tile.letter;
            else
                sig+="!";
        }
        for (ScoreMonkeySpot spot:allSpots)
            sig+=spot.row + "" + spot.col;
        return sig;
    }

    /**
     * Returns the move's score plus an adjustment for each tray tile used. Rare letters add the
     * coefficient and common letters subtract it. For example, with 30 tiles left, score 20 and
     * tray tiles S and Z, S gives -2-1 and Z gives +2, so the result is 19.
     */
    public int rankMove(){

        // prize rare tiles and penalize common ones

        ArrayList<String>rareTiles = new ArrayList<String>();
        rareTiles.add("B");
        rareTiles.add("J");
        rareTiles.add("K");
        rareTiles.add("QU");
        rareTiles.add("V");
        rareTiles.add("X");
        rareTiles.add("Z");

        ArrayList<String>commonTiles=new ArrayList<>();
        commonTiles.add("A");
        commonTiles.add("D");
        commonTiles.add("E");
        commonTiles.add("H");
        commonTiles.add("I");
        commonTiles.add("N");
        commonTiles.add("O");
        commonTiles.add("R");
        commonTiles.add("S");
        commonTiles.add("T");

        int coefficient=4;

        // With more than 25 tiles left, shorter rare and common lists and a halved coefficient
        // soften the adjustment.
        if (tilesLeft>25){
            rareTiles.clear();
            rareTiles.add("J");
            rareTiles.add("QU");
            rareTiles.add("V");
            rareTiles.add("X");
            rareTiles.add("Z");

            commonTiles.clear();
            commonTiles.add("S");
            commonTiles.add("R");
            commonTiles.add("D");

            coefficient=2;
        }

        int rcoeff=coefficient;
        int ccoeff=-1*coefficient;
        int penaltyS=-1;
        int bonus=2;

        int rank=0;
        ArrayList<Tile>tiles=usedTrayTiles();
        for (Tile tile:tiles){
            String letter = tile.letter;

            // Letters are uppercased before lookup, so a lowercase "qu" tile still matches "QU".
            if (rareTiles.contains(letter.toUpperCase()))
                rank+=rcoeff;
            if (commonTiles.contains(letter.toUpperCase()))
                rank+=ccoeff;
            // S sits in the common list in both cases, so an S gets this extra -1 on top of the
            // common penalty.
            if (letter.toUpperCase().equalsIgnoreCase("S"))
                rank+=penaltyS;
        }

        // When no tiles are left, each tray tile used adds 2.
        if (tilesLeft==0)
            rank += tiles.size() * bonus;

        return this.score + rank;
    }

    /**
     * Walks the combined tile and spot lists with a shared index and pushes each tray tile onto
     * its spot's stack. It returns false when a spot's top tile is already a tray tile, and tiles
     * pushed earlier in the loop stay on their stacks.
     */
    boolean applyMove(){
        ArrayList<Tile>tiles = new ArrayList<>(allTiles());
        ArrayList<ScoreMonkeySpot> spots = new ArrayList<>(allSpots());
        int i=0;
        for (Tile tile:tiles){
            if (tile!=null && tile.trayMember){
                ScoreMonkeySpot spot = spots.get(i);
                if (spot.getTopTile()!=null){
                    Tile topTile = spot.getTopTile();
                    if (topTile.trayMember)
                        return false;
                }
                spot.tiles.add(tile);
            }
            i++;
        }
        return true;
    }

    /**
     * When there are no slots, the listener fires at once. Otherwise each tray tile is added to
     * the board, moved into the activity's board view, and animated from large, transparent and
     * lowered into its resting place.
     */
    public void placeTilesOnBoard(TileView gameBoard, GameMoveListener listener){

        ArrayList<Tile>tiles=allTiles();
        ArrayList<ScoreMonkeySpot> spots=allSpots();

        if (tiles.size()==0){
            if (listener!=null)
                listener.done();
            return;
        }

        long animDuration=500;
        int dragInterval=100;

        // Test mode drops the durations and delays to zero so placement finishes without visible
        // animation.
        if (gm.testMode){
            animDuration=0;
            dragInterval=0;
        }

        for (int i=0;i<tiles.size();i++){
            final Tile tile=tiles.get(i);
            ScoreMonkeySpot spot=spots.get(i);

            if (tile!=null && tile.trayMember){

                // Each tile is registered here and removed when its animation ends; the listener
                // waits until the shared set is empty.
                gm.animTiles.add(tile);

                gameBoard.addTile(tile,spot.row,spot.col);

                tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The layer is built on a later UI pass, once the tile may be attached; otherwise
                // a message is printed instead.
                tile.post(() -> {
                    if (tile.isAttachedToWindow())
                        tile.buildLayer();
                    else
                        gm.print("Tile not attached when trying to build layer!");
                });

                // These positions, read after addTile, are the translation start and the y target
                // of the animation.
                float tx=gm.getRelativeLeft(tile, gm.activity.gameBoard);
                float ty=gm.getRelativeTop(tile, gm.activity.gameBoard);

                tile.setScaleX(6.0f);
                tile.setScaleY(6.0f);

                tile.setTranslationX(tx);
                // The tile starts a third of the board's height below its target, for example 300
                // px on a 900 px board, and slides up.
                tile.setTranslationY(ty + gm.activity.gameBoard.getHeight() / 3);

                // A centred pivot makes the 6x start scale shrink toward the tile's middle.
                tile.setPivotX(tile.getWidth()/2);
                tile.setPivotY(tile.getHeight()/2);

                tile.setAlpha(0.0f);

                tile.removeParent();

                gm.activity.gameBoard.addView(tile);

                gameBoard.redrawStack(spot.row,spot.col);
                gameBoard.redrawStack(spot.row+1,spot.col);

                AnimatorSet set = new AnimatorSet();
                ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(tile, "alpha", 0.0f, 1.0f);
                fadeInAnimator.setInterpolator(new DecelerateInterpolator());
                fadeInAnimator.setDuration(animDuration);
                // The delay uses the index in the combined slot list, empty and board slots
                // included. So slot 3 with a 100 ms interval starts after 300 ms.
                fadeInAnimator.setStartDelay(dragInterval * i);
                fadeInAnimator.setEvaluator(new FloatEvaluator());

                final int index=i;

                // A plain ValueAnimator has no target, so the listener copies each value to both
                // scale axes, going from 6 down to 1.
                ValueAnimator scaleAnimator = ValueAnimator.ofFloat(tile.getScaleX(),1f);
                scaleAnimator.setInterpolator(new DecelerateInterpolator());
                scaleAnimator.setDuration(animDuration);
                scaleAnimator.setStartDelay(dragInterval * i);
                scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float value = (Float)animation.getAnimatedValue();
                        tiles.get(index).setScaleX(value);
                        tiles.get(index).setScaleY(value);
                    }
                });

                ValueAnimator yAnimator = ObjectAnimator.ofFloat(tile, "y", tile.getTranslationY(), ty);
                yAnimator.setInterpolator(new DecelerateInterpolator());
                yAnimator.setDuration(animDuration);
                yAnimator.setStartDelay(dragInterval * i);
                yAnimator.setEvaluator(new FloatEvaluator());

                // These play calls add no with or after links, so the three animators run
                // together, each after its own delay.
                set.play(scaleAnimator);
                set.play( yAnimator );
                set.play( fadeInAnimator );

                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the animation ends, the tile is added again using its own row and
                        // col fields, and its hardware layer is cleared.
                        gameBoard.addTile(tiles.get(index), tiles.get(index).row, tiles.get(index).col);
                        gm.animTiles.remove(tiles.get(index));
                        gm.playSound("click2");

                        // The set is shared through gm, so tiles still animating from other calls
                        // also hold back the listener.
                        if (gm.animTiles.size()==0){
                            if (listener!=null)
                                listener.done();
                        }

                        tiles.get(index).setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                set.start();
            }
        }

        // This covers the case where no slot held a tray tile, so no animation was started.
        if (gm.animTiles.size()==0)
            if (listener!=null)
                listener.done();
    }

    /**
     * Walks back from the anchor, putting each letter in front. Without blanks it stops at the
     * first empty slot, so [null, C, A] gives "CA", and with blanks it gives "-CA".
     */
    public String prefixStringWithBlanks(boolean includeBlanks){

        ArrayList<Tile> tiles = new ArrayList<>(prefixTiles);
        Collections.reverse(tiles);

        String word="";
        for (Tile tile:tiles){
            if (tile!=null)
                word = tile.letter + word;
            else if (!includeBlanks)
                break;
            else
                word = "-" + word;
        }

        return word;
    }

    /**
     * Walks forward from the first suffix slot; [T, null, S] gives "T" without blanks and "T-S"
     * with them.
     */
    public String suffixStringWithBlanks(boolean includeBlanks){
        String suffix="";
        for (Tile tile:suffixTiles){
            if (tile!=null)
                suffix+=tile.letter;
            else if (includeBlanks)
                suffix+="-";
            else
                break;
        }

        return suffix;
    }

    public String wordStringWithBlanks(boolean includeBlanks){
        return prefixStringWithBlanks(includeBlanks) + suffixStringWithBlanks(includeBlanks);
    }

    /**
     * Only the letters joined to the anchor are checked, and they are checked as the start of a
     * word in the move's language.
     */
    public boolean isPrefixValid(){
        return gm.wordList.isPrefixValid(prefixStringWithBlanks(false),language);
    }

    public boolean isPartialWordValid(){
        return gm.wordList.isPrefixValid(wordStringWithBlanks(false),language);
    }

    public boolean isWordValid(){
        return gm.wordList.isWordInTrie(wordStringWithBlanks(false),2,language);
    }

    /**
     * Checks only the prefix slots, and every filled slot there, whether its tile comes from the
     * tray or the board.
     */
    public boolean crossCheckTiles(){
        int i=0;
        for (ScoreMonkeySpot spot:prefixSpots){
            Tile tile = prefixTiles.get(i);
            if (tile!=null){
                if (direction==0){
                    int cc = spot.horzCrossCheck.indexOf(tile.letter.toLowerCase());
                    if (cc==-1)
                        return false;
                }
                else {
                    int cc = spot.vertCrossCheck.indexOf(tile.letter.toLowerCase());
                    if (cc==-1)
                        return false;
                }
            }
            i++;
        }

        return true;
    }

    /**
     * Returns a new list, prefix then suffix, in the same order as allTiles so the two can be
     * walked with one index.
     */
    public ArrayList<ScoreMonkeySpot> allSpots(){
        ArrayList<ScoreMonkeySpot>spots=new ArrayList<>();
        spots.addAll(prefixSpots);
        spots.addAll(suffixSpots);
        return spots;
    }

    public ArrayList<Tile>allTiles(){
        ArrayList<Tile> tiles=new ArrayList<>();
        tiles.addAll(prefixTiles);
        tiles.addAll(suffixTiles);
        return tiles;
    }

    /**
     * Keeps board order and skips empty slots and tiles already on the board.
     */
    public ArrayList<Tile> usedTrayTiles(){
        ArrayList<Tile>trayTiles=new ArrayList<>();
        ArrayList<Tile>allTiles=allTiles();
        for (Tile tile:allTiles){
            if (tile!=null && tile.trayMember)
                trayTiles.add(tile);
            }
        return trayTiles;
    }

    /**
     * Reads the board stacks rather than the tile lists, so it finds spots only after tray tiles
     * were pushed, as applyMove does.
     */
    public ArrayList<ScoreMonkeySpot> usedSpots(){
        ArrayList<ScoreMonkeySpot>usedSpots=new ArrayList<>();
        ArrayList<ScoreMonkeySpot>allSpots=allSpots();
        for (ScoreMonkeySpot spot:allSpots){
            Tile tile = spot.getTopTile();
            if (tile!=null && tile.trayMember)
                usedSpots.add(spot);
        }
        return usedSpots;
    }

}
