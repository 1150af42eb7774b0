/*
 * Loads English and Spanish word lists from the app's assets into Patricia tries and answers word,
 * prefix and bad-word queries against them. The constructor schedules a first build one second
 * later on the main looper. applyLanguageSettings reads the language settings, drops the tries
 * that are no longer needed and builds the missing ones, either on the caller's thread or on an
 * AsyncTask worker. A readiness flag is set only after its trie is assigned, and word and prefix
 * queries return false while that flag is unset. Any language other than "es" is looked up in the
 * English trie.
 */
package com.torlenex.upwords;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.trie4j.patricia.PatriciaTrie;
import org.trie4j.patricia.PatriciaTrieNode;

public class WordList {

    private GlobalMonkey gm;
    /**
     * English trie, null until built or after unloading. Entries are stored exactly as read from
     * the asset, but lookups lowercase the query, so only lowercase lines can match.
     */
    private PatriciaTrie theTrie;
    /**
     * Spanish counterpart of theTrie, with the same null and lowercase rules.
     */
    private PatriciaTrie theTrie_es;
    public boolean startedBuilding;
    public boolean trieReady;
    public boolean es_trieReady;
    public String wordListURL = "http://www.example.com/badList.zip";
    private String wordListName = "wordList.txt";
    private String badWordListName = "badWordList.txt";
    /**
     * Raw lines of the English bad-word asset, null until the first English build runs. Unloading
     * keeps them, so isBadWord can still consult them.
     */
    private List<String> theBadWords;
    private List<String> theBadWords_es;
    /**
     * Set while a build is queued or running, so a second applyLanguageSettings call returns early
     * instead of building the same trie twice. It is volatile because the AsyncTask worker clears
     * it.
     */
    private volatile boolean buildingTrie = false;

    public WordList() {
        gm = GlobalMonkey.getSingleton();

        startedBuilding = false;
        trieReady = false;
        es_trieReady = false;

        // Build the tries in the background after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes defer=true, so the assets are read on a background worker rather than on
                // the main thread that runs this callback.
                buildTrieInBackground(true);
            }
        }, 1000);
    }

    boolean wordsLoaded() {
        // Checks the English trie only, so a Spanish-only setup counts as not loaded.
        return (theTrie != null && theTrie.size() > 0);
    }

    protected void print(String s) {
        Log.d("upwordsLog", getClass().getSimpleName() + ": " + s);
    }

    // Determine which languages to load into tries based on user settings
    private List<String> languagesToLoad() {
        List<String> langs = LanguageManager.getSingleton().currentLanguages();
        // Falls back to a one-item list holding the current language, or "en" when that is null,
        // so callers never get an empty list.
        if (langs == null || langs.isEmpty()) {
            List<String> def = new ArrayList<>();
            String lang = LanguageManager.getSingleton().currentLanguage();
            if (lang == null) {
                lang = "en";
            }
            def.add(lang);
            langs = def;
        }
        return langs;
    }

    // Build tries, on a background thread if deferFirst is set
    void buildTrieInBackground(boolean deferFirst) {
        applyLanguageSettings(deferFirst);
    }

    // Apply language settings; build or unload tries as needed
    public void applyLanguageSettings(boolean defer) {
        // A call made during a build is dropped entirely, so a settings change made at that moment
        // takes effect only on a later call.
        if (buildingTrie) {
            // already building in another thread; skip to prevent concurrent builds
            return;
        }
        List<String> langs = languagesToLoad();
        boolean needEn = langs.contains("en");
        boolean needEs = langs.contains("es");

        // unload unneeded
        if (!needEn && theTrie != null) {
            // Unloading runs before any build, so a language removed from the settings stops
            // answering queries even when nothing needs building.
            theTrie = null;
            trieReady = false;
            print("unloaded EN");
        }
        if (!needEs && theTrie_es != null) {
            theTrie_es = null;
            es_trieReady = false;
            print("unloaded ES");
        }

        // An existing trie is kept, so reapplying the same settings changes nothing. For example,
        // settings [en, es] with only EN loaded build just ES.
        boolean buildEn = needEn && theTrie == null;
        boolean buildEs = needEs && theTrie_es == null;

        if (!buildEn && !buildEs) {
            logLoadedWordLists("no change");
            return;
        }

        // Set before the work is queued, so the guard above already holds while the task waits to
        // run.
        buildingTrie = true;
        if (defer) {
            final boolean doEn = buildEn;
            final boolean doEs = buildEs;
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (doEn) buildEnglishTrie();
                    if (doEs) buildSpanishTrie();
                    // Cleared only after both builds finish. The log that follows reports whatever
                    // ended up loaded, which may leave out a language whose asset could not be
                    // read.
                    buildingTrie = false;
                    logLoadedWordLists("build complete");
                }
            });
        } else {
            if (buildEn) buildEnglishTrie();
            if (buildEs) buildSpanishTrie();
            buildingTrie = false;
            logLoadedWordLists("build complete");
        }
    }

    public void logLoadedWordLists(String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + reason + "] loaded: ");
        boolean anyLoaded = false;
        if (theTrie != null) {
            sb.append("EN(").append(theTrie.size()).append(") ");
            anyLoaded = true;
        }
        if (theTrie_es != null) {
            sb.append("ES(").append(theTrie_es.size()).append(") ");
            anyLoaded = true;
        }
        if (!anyLoaded) {
            sb.append("none ");
        }
        // With only English loaded, the result reads like "[build complete] loaded: EN(size) |
        // settings: [en] default=en".
        sb.append("| settings: ").append(languagesToLoad()).append(" default=").append(LanguageManager.getSingleton().currentLanguage());
        print(sb.toString());
    }

    private void buildEnglishTrie() {
        List<String> wordList = getLocalWordList(wordListName);
        theBadWords = getLocalWordList(badWordListName);
        // Needs at least one word. Otherwise theTrie and trieReady keep their previous values. A
        // missing bad-word asset still gives an empty non-null list, so nothing is filtered out.
        if (wordList != null && theBadWords != null && wordList.size() > 0) {
            PatriciaTrie t = new PatriciaTrie();
            for (String word : wordList) {
                // List.contains is an exact, case-sensitive scan of the whole bad-word list for
                // each word.
                if (word != null && !theBadWords.contains(word)) {
                    t.insert(word);
                }
            }
            // The trie is filled in a local variable and assigned only once complete, and the flag
            // is raised only after that.
            theTrie = t;
            trieReady = true;
        }
    }

    private void buildSpanishTrie() {
        List<String> wordList = getLocalWordList("es_wordList.txt");
        theBadWords_es = getLocalWordList("es_badWordList.txt");
        // Same build as English, but from the Spanish assets and into the Spanish fields.
        if (wordList != null && theBadWords_es != null && wordList.size() > 0) {
            PatriciaTrie t = new PatriciaTrie();
            for (String word : wordList) {
                if (word != null && !theBadWords_es.contains(word)) {
                    t.insert(word);
                }
            }
            theTrie_es = t;
            es_trieReady = true;
        }
    }

    private ArrayList<String> getLocalWordList(String fileName) {
        ArrayList<String> theList;
        BufferedReader reader = null;
        theList = new ArrayList<String>();

        try {
            // Assets are opened through the activity held by GlobalMonkey, so that activity must
            // be set before any build runs.
            reader = new BufferedReader(new InputStreamReader(gm.activity.getAssets().open(fileName)));

            // read the file line by line until the end
            String mLine;
            // Each line becomes one entry unchanged, with no trimming or lowercasing.
            while ((mLine = reader.readLine()) != null) {
                theList.add(mLine);
            }

        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // If the asset is missing or unreadable, reading stops and the lines gathered so far are
        // returned, possibly none. The caller sees no error.
        return theList;
    }

    void unloadWordLists() {
        // The bad-word lists are not cleared, so isBadWord keeps answering. A later
        // applyLanguageSettings call rebuilds the tries because they are null again.
        this.theTrie = null;
        this.theTrie_es = null;
        this.trieReady = false;
        this.es_trieReady = false;
    }

    public boolean isWordInTrie(String theWord, int minWordLength, String language){
        // Any language other than "es", in any letter case, uses English. Length is checked on the
        // word as given, then the lookup is lowercased. For example, "Cat" with a minimum of 2
        // looks up "cat".
        if (language.equalsIgnoreCase("es")) {
            if (!es_trieReady){ return false; }
            if (theWord.length() < minWordLength) { return false; }
            return theTrie_es.contains(theWord.toLowerCase());
        } else {
            if (!trieReady){ return false; }
            if (theWord.length() < minWordLength) { return false; }
            return theTrie.contains(theWord.toLowerCase());
        }
    }

    // Check if a prefix exists in the trie without materializing matches.
    private static boolean trieHasPrefix(PatriciaTrie trie, String prefix) {
        // Walks down from the root. Each child is chosen by the next prefix character, then that
        // node's letters are compared one by one. For example, prefix "ca" reaching a node with
        // letters "cat" matches c and a, finds the prefix used up and returns true. An empty
        // prefix returns true.
        PatriciaTrieNode node = trie.getRoot();
        int len = prefix.length();
        int i = 0;
        while (i < len) {
            node = node.getChild(prefix.charAt(i));
            if (node == null) return false;
            char[] theKey = node.getLetters();
            // compare all letters for this node, but allow early success if prefix ends
            for (int k = 0; k < theKey.length; k++) {
                if (i >= len) return true; // prefix fully matched
                if (prefix.charAt(i) != theKey[k]) return false;
                i++;
            }
        }
        // Reached when the prefix ends exactly at a node boundary.
        return true;
    }

    public boolean isPrefixValid(String s, String language){
        if (language.equalsIgnoreCase("es")) {
            if (!es_trieReady) { return false; }
            // Unlike isWordInTrie, there is no minimum length check here.
            return trieHasPrefix(theTrie_es, s.toLowerCase());
        } else {
            if (!trieReady) { return false; }
            return trieHasPrefix(theTrie, s.toLowerCase());
        }
    }

    public ArrayList<HashMap<String, String>> checkWords(ArrayList<String> wordList, String language){
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> thisWord;

        if (wordList.size() == 0) {return result; }

        for (int i = 0; i < wordList.size(); i++) {
            String theWord = wordList.get(i);
            thisWord = new HashMap<String, String>();
            // Words shorter than two letters always come back invalid.
            Boolean resultBool = isWordInTrie(theWord, 2, language);
            thisWord.put("word", theWord);
            if (resultBool){
                thisWord.put("valid", "1");
                String isPlural = "0";
                // plural if the word ends in a single 's' and is still a word without it
                if (theWord.length() > 2 && theWord.substring(theWord.length() - 1).equalsIgnoreCase("s")) {
                    if (isWordInTrie(theWord.substring(0, theWord.length() - 1), 2, language)) {
                        // Rejects a double-s ending. If "cats" and "cat" are both in the trie,
                        // "cats" is plural, but "bass" is not even when "bas" is a word.
                        if (!theWord.substring(theWord.length() - 2, theWord.length() - 1).equalsIgnoreCase("s")) {
                            isPlural = "1";
                        }
                    }
                }
                thisWord.put("plural", isPlural);
            } else {
                thisWord.put("valid", "0");
                thisWord.put("plural", "0");
            }
            result.add(thisWord);
        }

        return result;
    }

    /**
     * Matches the bad-word lists read when the tries are built (none before the first build).
     */
    public boolean isBadWord(String theWord){
        // The input is lowercased but the list lines are not, so only lowercase entries can match.
        // Both language lists are checked whatever the current settings.
        if (theBadWords != null && theBadWords.contains(theWord.toLowerCase())) {
            return true;
        }
        if (theBadWords_es != null && theBadWords_es.contains(theWord.toLowerCase())) {
            return true;
        }
        return false;
    }

}
