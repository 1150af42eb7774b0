package com.torlenex.upwords;

/**
 * One child slot per letter a to z, indexed by char - 'a'. isEnd marks a complete word.
 */
class TrieNode {

	boolean isEnd;
	TrieNode[] arr;

	public TrieNode() {
		arr = new TrieNode[26];   //don't forget to initialise
	}

}
