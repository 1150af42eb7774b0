/*
 * Keeps the draw pile as an ordered list of Tile objects, drawn from the front. initBucket fills
 * it from a shuffled letter set chosen by language, and importTileString rebuilds it from a
 * space-separated letter string. exportTileSting turns the pile back into such a string, while
 * getNextTile and swapTile take tiles out or trade them. Every rebuild clears the list first, and
 * each Tile is created with the activity held by the GlobalMonkey singleton.
 */
package com.torlenex.upwords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class TileBucket {

	public ArrayList<Tile> tiles = new ArrayList<Tile>();
	/**
	 * Space-separated letter sets; how often an entry repeats is how many of that tile the bucket
	 * gets, and a multi-letter entry such as Qu makes a single tile.
	 */
	public String letters = "J Qu V X Z K K W W Y Y B B B F F F G G G H H H P P P C C C C D D D D D L L L L L M M M M M N N N N N R R R R R T T T T T U U U U U S S S S S S A A A A A A A I I I I I I I O O O O O O O E E E E E E E E";
	public String es_letters = "A A A A A A A A A B B B B B C C C C C Ch D D D D E E E E E E E F F F F G G G H H I I I I I I I J J K L L L Ll M M M N N N Ñ O O O O O O O O O P P P Qu R R R Rr S S S S T T T T U U U U U U U V V V W X Y Z";
	public String es_letters_v2 = "A A A A A A A A A B B B B B C C C C C Ch D D D D E E E E E E E E F F F F G G G H H I I I I I I I I J J L L L Ll M M M N N N Ñ O O O O O O O O O P P P Qu R R R Rr S S S S T T T T U U U U U U U V V V X Y Z";

	public String vowels = "A E I O U";
	GlobalMonkey gm = GlobalMonkey.getSingleton();

	public void initBucket(String language) {
		clearAllTiles();
		String ltrs = shuffleLetters(language);
		ArrayList<String> names = gm.split(ltrs, " ");
		for (int i = 0; i < names.size(); ++i) {
			String letter = names.get(i);
			Tile t = new Tile(gm.activity, letter);
			tiles.add(t);
		}
	}

	public void importTileString(String buckStr) {
		clearAllTiles();
		buckStr = buckStr.trim();
		ArrayList<String> names = gm.split(buckStr, " ");
		for (String str : names) {
			// Empty pieces, such as those left by repeated spaces, create no tile.
			if (str.equalsIgnoreCase(""))
				continue;
			Tile t = new Tile(gm.activity, str);
            if (t.letter.equals("Q") || t.letter.equals("QU"))
                t.letter = "Qu";
			tiles.add(t);
		}
	}

	public String exportTileSting() {
		String tileStr = "";
		for (Tile tile : tiles) {
			if (tile instanceof Tile) {
				tileStr += tile.letter + " ";
			}
		}
		return tileStr.trim();
	}

	public int getTileCount() {
		return tiles.size();
	}

	// Returns null if no tile left to get
	public Tile getNextTile() {
		if (tiles.size() > 0) {
			Tile t = tiles.get(0);
			tiles.remove(0);
			return t;
		}
		return null;
	}

	// Puts the passed in tile into the bucket and returns one taken at random,
	// preferring a tile with a different letter when one exists
	public Tile swapTile(Tile t) {

		boolean bion = false;
		for (Tile tile : this.tiles) {
			// Looks for any tile whose letter differs from the returned one; without one, the
			// retry loop below could never end, so a same-letter tile is then accepted.
			if (!tile.letter.equalsIgnoreCase(t.letter)) {
				bion = true;
				break;
			}
		}

		int index = gm.randomInt(0, tiles.size() - 1);
		Tile ti = this.tiles.get(index);
		if (bion) {
			while (ti.letter.equalsIgnoreCase(t.letter)) {
				index = gm.randomInt(0, tiles.size() - 1);
				ti = this.tiles.get(index);
			}
		}
		// The passed-in tile takes the chosen tile's slot, and the chosen tile is also inserted at
		// index 0 as well as returned.
		this.tiles.set(index, t);
		this.tiles.add(0, ti);

		return ti;
	}

	public void clearAllTiles() {
		tiles.clear();
	}

	public String shuffleLetters(String language) {
		List<String> strList = new ArrayList<String>(Arrays.asList(letters
				.split(" ")));

		if (language.equalsIgnoreCase("es")) {
			strList = new ArrayList<String>(Arrays.asList(es_letters_v2
					.split(" ")));
		}

		// Reshuffles until a vowel lies somewhere in positions 0–6 and another in positions 7–13,
		// so each of the first two groups of seven drawn from the front holds a vowel; tmp is
		// filled only once that holds.
		boolean letsgain = true;
		String tmp = "";

		while (letsgain == true) {

			long seed = System.nanoTime();
			Collections.shuffle(strList, new Random(seed));
			seed = System.nanoTime();
			Collections.shuffle(strList, new Random(seed));
			seed = System.nanoTime();
			Collections.shuffle(strList, new Random(seed));

			// make sure we have enough vowels to use
			Boolean good = false;
			for (int i = 0; i < 7; ++i) {
				if (vowels.indexOf(strList.get(i)) != -1) {
					for (int j = 7; j < 14; ++j) {
						if (vowels.indexOf(strList.get(j)) != -1) {
							good = true;
							tmp = "";
							for (String sv : strList)
								tmp += sv + " ";
							break;
						}
					}
					break;
				}
			}

			if (good)
				letsgain = false;
		}

		return tmp.trim();
	}

}
