/*
 * Prefix tree over the letters a to z, where each node has 26 child slots indexed by c - 'a'.
 * insert walks the path, creating nodes where needed, and marks the last node as a word end.
 * search and startsWith both rely on searchNode's walk.
 */
package com.torlenex.upwords;

public class Trie {

	private TrieNode root;

	public Trie() {
		root = new TrieNode();
	}

	public void insert(String word) {
		TrieNode p = root;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			// Characters outside a to z give an index outside 0 to 25 and throw
			// ArrayIndexOutOfBoundsException.
			int index = c - 'a';
			if (p.arr[index] == null) {
				TrieNode temp = new TrieNode();
				p.arr[index] = temp;
				p = temp;
			} else {
				p = p.arr[index];
			}
		}
		p.isEnd = true;
	}

	public boolean search(String word) {
		TrieNode p = searchNode(word);
		if (p == null) {
			return false;
		} else {
			if (p.isEnd)
				return true;
		}
		return false;
	}

	public boolean startsWith(String prefix) {
		TrieNode p = searchNode(prefix);
		if (p == null) {
			return false;
		} else {
			return true;
		}
	}

	public TrieNode searchNode(String str) {
		TrieNode p = root;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int index = c - 'a';
			if (p.arr[index] != null) {
				p = p.arr[index];
			} else {
				return null;
			}
		}

		// An empty string ends at the root and returns null, so search and startsWith report false
		// for it.
		if (p == root)
			return null;

		return p;
	}
}
