/*
 * Drives a dictionary viewer over one open dictionary at a time. openQuery resolves an msdict URI
 * against the previous query and opens the block store and index for the dictionary its path
 * names, closing the previous one first. It then loads the word list once and passes any query
 * part to processQuery, which dispatches on the parsed method, type and kind. Results go out
 * through the TransferCallback in callback: markup via onRequest, list positions via onProgress,
 * misses via findFont, and the end of an operation via createDecoder. When the store finishes
 * loading, onComplete reruns the saved query. Subclasses supply store opening, decoders, the
 * parser factory, error reporting, the recorder and the dictionary list.
 */
package com.fenlerel.msdict.viewer.config;

import android.util.Log;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.f.dictionary.ConnectionFactory;
import com.fenlerel.f.dictionary.DictionaryLoader;
import com.fenlerel.f.dictionary.FileStore;
import com.fenlerel.f.dictionary.Recorder;
import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.engine.DictLoadException;
import com.fenlerel.msdict.index.BlockStore;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.IndexException;
import com.fenlerel.msdict.index.RecordNavigator;
import com.fenlerel.msdict.index.TrieDictionary;
import com.fenlerel.msdict.index.DictReader.Section;
import com.fenlerel.msdict.index.storage.LoadCallback;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.locate.DictLocationParser;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.locate.DictUri;
import com.fenlerel.msdict.parser.ByteDecoder;
import com.fenlerel.msdict.parser.ParserFactory;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.util.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class DictEngineBase implements LoadCallback, DictionaryReader.StreamProvider
{
    /**
     * Open dictionary reader. It is null before the first openQuery and after closeIndex, and many
     * lookup methods dereference it without a check.
     */
    DictionaryReader index;
    /**
     * Block store behind index. openQuery reopens it when it is null or when the query path
     * changes to another dictionary.
     */
    BlockStore reader;
    DictionaryLoader viewer;
    /**
     * Last query opened. It is the base for resolving relative queries in openQuery, and
     * onComplete reruns it.
     */
    DictUri query;
    String dictName = null;
    /**
     * Filled lazily by getDictionaries. findDictionary loops over this field directly, but only
     * after findAlternateDictionary has loaded it through findDictionaryByName.
     */
    DictionaryInfo[] dictionaries;
    TransferCallback callback;
    /**
     * Set when a word read throws IndexException. onComplete clears it, and on the success path it
     * first sends onPause2.
     */
    boolean indexFailed;
    boolean hasError;
    /**
     * Keeps loadWordList to one decode per open dictionary. closeIndex resets it together with
     * words.
     */
    boolean wordsLoaded;
    /**
     * Decoded word list. It stays null when the dictionary has no word-list range, even though
     * wordsLoaded is then true.
     */
    String[] words;

    /**
     * Starts with no store, index or query. The first openQuery must therefore carry a path, as
     * its assertion requires when index is null.
     */
    public DictEngineBase(TransferCallback callback)
    {
        this.callback = callback;
        index = null;
        viewer = null;
        dictionaries = null;
        indexFailed = false;
        hasError = false;
        dictName = null;
        words = null;
        wordsLoaded = false;
    }

    /**
     * Steps down to the first child past up to three wrappers, in the fixed order type 8, then
     * type 9, then type 7, each only if present. It then concatenates the text of that node and
     * its following siblings. A sibling without its own text contributes its first child's text,
     * so anything nested deeper is dropped. Example: a type 7 node whose children are a text "ab"
     * and a node holding text "c" yields "abc". Each wrapper that is present needs a first child,
     * because the next check calls getNodeType on it.
     */
    public static String extractText(MarkupNode node)
    {
        String text = "";

        // Descend to the first content node
        if (node.getNodeType() == 8) {
            node = node.getFirstChild();
        }
        if (node.getNodeType() == 9) {
            node = node.getFirstChild();
        }
        if (node.getNodeType() == 7) {
            node = node.getFirstChild();
        }

        // Now just concatenate text... For nodes without text of their own we
        // take the text of their first child.
        while (node != null) {
            if (node.getText() != null) {
                text += new String(node.getText());
            } else if (node.getFirstChild() != null && node.getFirstChild().getText() != null) {
                text += new String(node.getFirstChild().getText());
            }

            node = node.getNextSibling();
        }

        return text;
    }

    /**
     * Opens the block store for the specified dictionary.
     * 
     * @param info the dictionary to open
     * 
     * @throws IOException
     */
    protected abstract BlockStore openReader(DictionaryInfo info)
        throws IOException;

    /**
     * Parser factory passed to every decodeEntry and lookupVariants call in this class.
     */
    protected abstract ParserFactory onPause2();

    /**
     * Called with the index charset name to get the byte decoder used when decoding entries.
     */
    protected abstract ByteDecoder findFont(String fontName);

    /**
     * Receives the exceptions that the lookup and open paths catch instead of rethrowing.
     */
    protected abstract void onError(Throwable e);

    /**
     * Attached to each viewer that openViewer creates.
     */
    protected abstract Recorder getRecorder();

    /**
     * Called by getDictionaries on first use; the result is cached in dictionaries.
     */
    public abstract DictionaryInfo[] loadDictionaries();

    /**
     * Retrieves the list of dictionaries to be used.
     * 
     * @return The list of dictionaries
     * 
     *         Do not modify the array returned by this method. Modifying the array will
     *         influence the behavior of this class.
     */
    public DictionaryInfo[] getDictionaries()
    {
        // A null result from loadDictionaries leaves the cache empty, so the next call loads
        // again.
        if (dictionaries == null)
            dictionaries = loadDictionaries();

        return dictionaries;
    }

    /**
     * Retrieves the name of the dictionary that is loaded into the current index (if any).
     * 
     * @return The name of the current dictionary
     */
    public String getDictionaryName()
    {
        if (index != null)
            return index.getName();
        else
            return null;
    }

    /**
     * Retrieves the number of entries in the index
     * 
     * @return The number of entries in the index
     */
    public int getEntryCount()
    {
        // Returns 0 with no index, so the callers' clamp of a past-the-end position (position ==
        // count && position > 0) does nothing.
        if (index == null)
            return 0;

        return index.getIndexSize();
    }

    /**
     * Reports the number of index sections to the callback.
     * 
     * @throws DictLoadException
     * @throws IOException
     */
    private void sendIndexResult()
        throws DictLoadException, IOException
    {
        // Sends only the section count as the total via onBytes and loads no sections, unlike
        // sendIndexProgress. It expects getIndexEntries to return an array.
        Section[] sections = index.getIndexEntries();

        callback.onBytes(sections.length, 0);
        callback.createDecoder();
    }

    /**
     * Loads every index section and reports the progress to the callback.
     * 
     * @throws DictLoadException
     * @throws IOException
     */
    private void sendIndexProgress()
        throws DictLoadException, IOException
    {
        Section[] sections = index.getIndexEntries();

        if (sections != null) {
            callback.onBytes(sections.length, 0);
            // Loads sections in order with ensureBlock and reports the count done so far. With 3
            // sections the callback gets onBytes(3, 0), then onProgress 1, 2 and 3.
            for (int i = 0; i < sections.length; i++) {
                index.ensureBlock(sections[i].offset);
                callback.onProgress(i + 1);
            }
        }

        // Ends the operation even when the index returned no section list.
        callback.createDecoder();
    }

    /**
     * Retrieves the dictionary information that is loaded into the current index (if any).
     * 
     * @return The information about the dictionary
     */
    public TrieDictionary getIndexInfo()
    {
        if (index == null)
            return null;
        else
            return index.getIndexBlock();
    }

    /**
     * @param dictionary Key of the dictionary
     * @param locale Locale of the dictionary to be loaded
     * 
     * @return The dictionary or null if it could not be found
     */
    public DictionaryInfo findDictionary(String dictionary, String locale)
    {
        // Search order: first the alternate dictionary of the same content (whole file name, then
        // the part before the first '-'), then an exact file match over all dictionaries, then
        // file names with a '-' whose prefix matches. Finally it retries with locale cut at its
        // first '-'. Example: locale "en-GB" with one file "en-US" fails all steps, then the retry
        // with "en" matches the prefix of "en-US". The dictionary argument only selects the
        // alternate, and locale must not be null.
        DictionaryInfo alternate = findAlternateDictionary(dictionary);

        if (alternate != null) {
            String file = alternate.getFile();

            if (file != null) {
                if (file.equalsIgnoreCase(locale))
                    return alternate;

                // Here a file name without '-' counts as its own prefix, while the loop over all
                // dictionaries below skips such names.
                int n = file.indexOf('-');
                String candidate = n >= 0 ? file.substring(0, n) : file;

                if (candidate.equalsIgnoreCase(locale))
                    return alternate;
            }
        }

        int i;

        for (i = 0; i < dictionaries.length; i++) {
            DictionaryInfo current = dictionaries[i];
            String file = current.getFile();

            if (file != null && file.equalsIgnoreCase(locale))
                return current;
        }

        for (i = 0; i < dictionaries.length; i++) {
            DictionaryInfo current = dictionaries[i];
            String file = current.getFile();

            if (file != null) {
                int n = file.indexOf('-');

                if (n >= 0) {
                    String candidate = file.substring(0, n);

                    if (candidate.equalsIgnoreCase(locale))
                        return current;
                }
            }
        }

        // Each retry checks the alternate again, and recursion ends once the locale has no '-'
        // left.
        int n = locale.indexOf('-');

        if (n >= 0)
            return findDictionary(dictionary, locale.substring(0, n));
        else
            return null;
    }

    /**
     * Returns the word at a list position, or null when no index is open or the read fails. An
     * IndexException raises both error flags and sends onAbort. Other exceptions go to onError.
     */
    public String onProgress(int index)
    {
        String word = null;
        
        if (this.index == null)
        	return null;

        try {
            word = this.index.readWord(index);
        } catch (IndexException ex) {
            indexFailed = true;
            hasError = true;
            callback.onAbort();
        } catch (Exception ex) {
            this.onError(ex);
        }
        
        return word;
    }

    /**
     * Passes the runnable parameter, which shadows the callback field, to the index's scheduled
     * read. Failures are logged and reported, and the runnable is not run here.
     */
    public void prefetchWord(int index, Runnable callback)
    {
    	if (this.index == null)
    		return;
    	
        try {
            this.index.scheduleRead(index, callback);
        } catch (Exception ex) {
            Log.w("MSDEngineBase", "Cannot check if word is cached: " + ex.getMessage());
            onError(ex);
        }
    }

    /**
     * seek fills the entry's byte range into the two out-parameters. Their long values are
     * narrowed to int before decoding, and the headword read at the same position becomes the
     * title.
     */
    protected void showWordEntry(int index, String query)
        throws IndexException, DictFormatException, IOException
    {
        AppConstants offset = new AppConstants();
        AppConstants limit = new AppConstants();
        String title = null;

        this.index.seek(index, offset, limit);
        title = this.index.readWord(index);
        showWordRange(title, (int) offset.value, (int) limit.value, query.toString());
    }

    /**
     * Called when loading the dictionary store has completed.
     */
    @Override
    public void onComplete(BlockStore result, Throwable failure)
    {
        this.hasError = false;
        callback.onComplete();

        if (failure != null) {
            // failed
            this.indexFailed = false;
            this.onError(failure);
            callback.createDecoder();
        } else {
            if (this.indexFailed) {
                this.indexFailed = false;
                callback.onPause2();
            }

            openQuery(query.toString());
        }
    }

    /**
     * Opens the specified dictionary. If a runnable is given, it is run once
     * the loading has finished.
     * 
     * @param info The dictionary to load
     */
    public void loadDictionaryWithCallback(DictionaryInfo info, final Runnable runnable)
    {
        // The replacement ignores every event except createDecoder, which runs runnable. It stays
        // in the field after this call and so also receives later operations. When runnable is
        // null the existing callback is kept.
        if (runnable != null) {
            callback = new TransferCallback() {
                @Override
                public void findFont(String fontName)
                {
                }

                @Override
                public void onBytes(long receivedBytes, long totalBytes)
                {
                }

                @Override
                public void onComplete()
                {
                }

                @Override
                public void onData(String name, int orientation, InputStream in)
                {
                }

                @Override
                public void onRequest(String title, MarkupNode parsed, String query)
                {
                }

                @Override
                public void onFinish(String lemma)
                {
                }

                @Override
                public void onProgress(int index)
                {
                }

                @Override
                public void onCancel()
                {
                }

                @Override
                public void onAbort()
                {
                }

                @Override
                public void onPause2()
                {
                }

                @Override
                public void createDecoder()
                {
                    runnable.run();
                }
            };
        }

        // Opens by key. When openQuery finds no query part it ends with createDecoder, and its
        // error path does the same, so runnable runs in both cases.
        openQuery(info.getKey());
    }

    /**
     * Loads the word list of the dictionary.
     * 
     * @return false if the word list had already been loaded
     * 
     * @throws IndexException
     */
    boolean loadWordList()
        throws IndexException, DictFormatException, IOException
    {
        // Returns true when this call settled the list, either by decoding it or by finding no
        // range, in which case words stays null.
        if (wordsLoaded)
            return false;

        AppConstants i = new AppConstants();
        AppConstants j = new AppConstants();

        if (!index.hasNextRange(i, j)) {
            wordsLoaded = true;
            return true;
        }

        MarkupNode root = index.decodeEntry((int) i.value, (int) j.value,
            findFont(index.getCharset()), onPause2());

        // Get the number of items (we need them for allocation)
        int n = 0;

        // The loop stops before the last child, so that child is never counted. Children A, B and
        // C give n = 2, a single child gives 0, and no children also gives 0 because both ends are
        // null.
        for (MarkupNode child = root.getFirstChild(); child != root.getLastChild(); child = child
            .getNextSibling()) {
            n += 1;
        }

        // Map the items into the array
        words = new String[n];

        // Walks the same children as the count, so the array is filled exactly. Each one must be a
        // type 9 node whose first child is a type 1 node with text, or the RuntimeException aborts
        // loading.
        n = 0;
        for (MarkupNode child = root.getFirstChild(); child != root.getLastChild(); child = child
            .getNextSibling()) {
            if (child.getNodeType() != 9
                || child.getFirstChild() == null
                || child.getFirstChild().getNodeType() != 1) {
                throw new RuntimeException("Expected list item");
            }

            words[n++] = new String(child.getFirstChild().getText());
        }

        return true;
    }

    /**
     * The decoded markup goes to onRequest unchanged; only the section view in processQuery passes
     * markup through linkifyTree.
     */
    void showWordRange(String label, int minIndex, int maxIndex, String query)
        throws IndexException, DictFormatException, IOException
    {
        // Decode the markup for the entry and render it
        MarkupNode root = index.decodeEntry(minIndex, maxIndex,
            findFont(index.getCharset()), onPause2());

        callback.onRequest(label, root, query);
    }

    /**
     * Looks up a word and sends the resulting markup to the callback
     * 
     * @param word The word that needs to be looked up in the lexicon
     * @param query The query for the word.
     * @param showMiss Passed on to the variant lookup of the index.
     */
    void showMatches(String word, DictUri query, boolean showMiss)
        throws DictLoadException, IOException
    {
        // The word is encoded in the index charset because matching compares bytes. matchBytes
        // stores the match or insertion position in match.
        byte[] search = word.getBytes(index.getCharset());
        AppConstants match = new AppConstants();
        int insertion = 0;
        index.matchBytes(search, true, match);

        // Look up the current word and show the results.
        insertion = (int) match.value;

        // A position equal to the entry count lies past the end, so it is moved to the last entry.
        // With 500 entries, 500 becomes 499.
        if (insertion == getEntryCount() && insertion > 0)
            insertion--;

        // -1 marks "no position reported"; lookupVariants overwrites it when it reports one, and
        // that value replaces the clamped insertion point.
        AppConstants total = new AppConstants(-1L);
        MarkupNode root = index.lookupVariants(search, showMiss,
            findFont(index.getCharset()), onPause2(), callback, total);

        // The lookup may report a different position
        if (total.value != -1)
            insertion = (int) total.value;

        // The order sent is onFinish with the word, then onProgress, then either markup or a miss
        // carrying the query string.
        callback.onFinish(word);
        callback.onProgress(insertion);
        if (root == null) {
            // Word not found
            callback.findFont(query.toString());
        } else {
            callback.onRequest(word.toString(), root, query.toString());
        }
    }

    /**
     * Creates the viewer for the given dictionary
     * 
     * @param dictionary The dictionary for which to create the viewer
     * @param waitFor true to load the dictionary by name only, false to open it
     *            with the details of the current index.
     */
    public void openViewer(String dictionary, boolean waitFor)
    {
        // A null or empty name clears viewer. With waitFor the loader reloads by name only;
        // otherwise it is opened with details read from the current index, which must then be
        // open.
        if (dictionary != null && dictionary.length() > 0) {
            viewer = new DictionaryLoader();

            if (waitFor) {
                viewer.reload(this, dictionary);
            } else {
                // The mode comes from the index version string, compared case-insensitively with
                // three names that give 0, 3 or 4; any other version keeps 0.
                int mode = 0;

                if (index.getVersion().equalsIgnoreCase("oxford"))
                    mode = 0;
                else if (index.getVersion().equalsIgnoreCase("cambridge"))
                    mode = 3;
                else if (index.getVersion().equalsIgnoreCase("collins"))
                    mode = 4;

                viewer.open(this, dictionary, (short) mode,
                    index.getTypeId(), index.getVariantCount(), index
                        .getCodePage(),
                    index.readCount(null), index.getDescription());
            }

            // The recorder is attached in both branches.
            viewer.setRecorder(getRecorder());
        } else {
            this.viewer = null;
        }
    }

    /**
     * Updates the user interface for the case when something has failed.
     * 
     * @param e The error
     */
    public void reportError(Throwable e)
    {
        // Unlike reportFailure, this sends only onPause2 and neither onComplete nor createDecoder,
        // so the operation is not ended here.
        if (e != null)
            onError(e);

        if (callback != null)
            callback.onPause2();
    }

    /**
     * Reports an error and finishes the current operation.
     * 
     * @param e The error
     */
    public void reportFailure(Throwable e)
    {
        if (e != null)
            onError(e);

        if (callback != null) {
            callback.onComplete();
            callback.createDecoder();
        }
    }

    public String getEncoding()
    {
        if (index == null)
            return null;

        return index.getCharset();
    }

    /**
     * True only when the block checked with argument 1 and the block of every index section are
     * loaded. A failed or null section list gives false. It needs an open index.
     */
    public boolean allIndexesLoaded()
    {
        if (index.isBlockLoaded(1)) {
            Section[] sections = null;

            try {
                sections = index.getIndexEntries();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (sections != null) {
                for (Section section : sections) {
                    if (!index.isBlockLoaded(section.offset)) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }
    
    /**
     * True for six fixed pairs of type id and variant count: 26/1, 59/4, 59/5, 56/3, 56/4 and
     * 56/5. linkifyTree uses it to decide whether deeply nested type 8 nodes are removed. It needs
     * an open index.
     */
    protected boolean isSpecialIndex()
    {
        if (index.getTypeId() == 26
                && index.getVariantCount() == 1)
        {
            return true;
        }
        else if (index.getTypeId() == 59
                && index.getVariantCount() == 4)
        {
            return true;
        }
        else if (index.getTypeId() == 59
                && index.getVariantCount() == 5)
        {
            return true;
        }
        else if (index.getTypeId() == 56
                && index.getVariantCount() == 3)
        {
            return true;
        }
        else if (index.getTypeId() == 56
                && index.getVariantCount() == 4)
        {
            return true;
        }
        else if (index.getTypeId() == 56
                && index.getVariantCount() == 5)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Unlike isOpen, this also requires the open index to report an extended index.
     */
    public boolean isLoaded()
    {
        if (index == null)
            return false;
        else
            return index.hasExtendedIndex();
    }

    public boolean isOpen()
    {
        return this.index != null;
    }

    public boolean hasWordList()
    {
        return words != null;
    }

    public int getWordCount()
    {
        if (words == null)
            return 0;

        return words.length;
    }

    /**
     * Adds link styles and targets to the markup
     * 
     * @param root The root node of the markup that needs fixing
     * @return The fixed version of the markup
     */
    MarkupNode linkifyTree(MarkupNode root)
    {
        // Walks the tree in document order through getNextNode. Type 9 nodes get the list-item
        // style. Type 7 nodes that have attribute 1 get the link style, and attribute 1 is
        // rewritten as "?" plus a location built from the node's text. For special indexes, deeply
        // nested type 8 nodes are detached first.
        StyleProps linkStyle = new StyleProps();
        linkStyle.lineSpacing = 255;
        linkStyle.underline = 1;
        linkStyle.flags = 8704;

        StyleProps listItemStyle = new StyleProps();
        listItemStyle.padding = 2;
        listItemStyle.bottomMargin = 2;
        listItemStyle.flags = 16384;
        
        boolean iterIndex8 = isSpecialIndex();

        MarkupNode current = null;

        for (current = root; current != null; current = current.getNextNode()) {
            MarkupNode next = null;
            
            // Remove type 8 nodes that are nested in two or more type 8 ancestors
            if ((current.getNodeType() == 8) && iterIndex8) {
                MarkupNode parent = current.getParent();
                // Counts all type 8 ancestors, not only the parent. A type 8 node inside two
                // nested type 8 nodes has level 2 and is removed; inside one it is kept.
                int level = 0;
                
                while (parent != null) {
                    if (parent.getNodeType() == 8) {
                        level++;
                    }
                    
                    parent = parent.getParent();
                }

                if (level >= 2) {
                    // The walk resumes from the node before the detached one, so that node is
                    // styled again and getNextNode then continues from it.
                    next = current.getPreviousNode();
                    current.detach();
                    current = next;
                }
            }

            if (current.getNodeType() == 9) {
                current.setStyle(listItemStyle);
            } else if (current.getNodeType() == 7
                && current.getAttribute(1) != null) {
                current.setStyle(linkStyle);

                // Build the query for the link
                DictLocationWriter writer = new DictLocationWriter();
                // These are the type and method that processQuery sends to its section branch,
                // which looks the section up by the given text.
                writer.setType((byte) 1);
                writer.setMethod((byte) 1);
                // Both branches set the text from extractText; without attribute 2 the node must
                // first pass the single-text-child assertion.
                if (current.getAttribute(2) == null) {
                    // The node is expected to hold a single text child
                    Assert.assertTrue(current.getFirstChild() != null
                        && current.getFirstChild().getNodeType() == 1
                        && current.getFirstChild() == current.getLastChild());
                    if (current.getFirstChild().getText() != null) {
                        String lemma = new String(current.getFirstChild().getText());
                    }
                    writer.setText(extractText(current));
                } else {
                    writer.setText(extractText(current));
                }
                current.setAttribute(1, "?" + writer.toString());
            }
        }

        return root;
    }

    /**
     * Needs a loaded word list and 0 <= index < getWordCount().
     */
    public String getWordByIndex(int index)
    {
        return words[index];
    }

    /**
     * Returns matchBytes' result for the word in the index charset and discards the matched
     * position. Encoding, load and I/O errors are printed and give false. It needs an open index.
     */
    public boolean isKnownWord(String word)
    {
        try {
            byte[] bytes = word.getBytes(this.index.getCharset());
            AppConstants index = new AppConstants();
            boolean result = this.index.matchBytes(bytes, true, index);
            
            return result;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DictLoadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }       
        
        return false;
    }

    /**
     * Returns hasEntry for the position; errors are logged, sent to onError and give false.
     */
    public boolean isWordCached(int index)
    {
    	if (this.index == null)
    		 return false;
    	
        try {
            return this.index.hasEntry(index);
        } catch (Exception ex) {
            Log.w("MSDEngineBase", "Cannot check if word is cached: " + ex.getMessage());
            onError(ex);
        }

        return false;
    }
    
    /**
     * Handles errors like onProgress but reads with readText instead of readWord.
     */
    public String getWordAt(int index)
    {
    	if (this.index == null)
    		 return null;
    	
        try {
            return this.index.readText(index);
        } catch (IndexException ex) {
            indexFailed = true;
            hasError = true;
            callback.onAbort();
        } catch (Exception ex) {
            onError(ex);
        }
        
        return null;
    }
    
    public abstract FileStore getFileStore();

    public abstract ConnectionFactory getConnectionFactory();
    
    protected void showAlternateEntry(int offset, String query)
        throws IndexException, DictFormatException, IOException
    {
        AppConstants minIndex = new AppConstants();
        AppConstants maxIndex = new AppConstants();

        // locateForm fills the entry's byte range for offset, and the raw text at that offset
        // becomes the label.
        this.index.locateForm(offset, minIndex, maxIndex);
        showWordRange(this.index.readRaw(offset), (int) minIndex.value,
            (int) maxIndex.value, query.toString());
    }
    
    /**
     * Opens the given query, loading the dictionary it refers to if needed. Errors are
     * passed to {@link #onError(Throwable)}.
     */
    public void openQuery(String query)
    {
        // The new query is resolved against the previous one, so a query without a path stays in
        // the current dictionary.
        DictUri next = DictUri.parse(this.query, query);
        String scheme = next.getScheme();
        Assert.assertTrue(scheme == null || scheme.equalsIgnoreCase("msdict"));
        String dictionary = next.getPath();
        // Either the query names a dictionary or one is already open.
        Assert.assertTrue(dictionary != null || index != null);

        try {
            // Load everything that needs to be loaded
            if (reader == null || dictionary != null
                && !dictionary.equals(this.query.getPath())) {
                DictionaryInfo info = findDictionaryByName(dictionary);

                if (info == null) {
                    // Terminate the query by displaying an error message
                    throw new Exception("Dictionary not found");
                } else {
                    // closeIndex sets index to null, so the block below builds a new index over
                    // the new store; it also sends onCancel.
                    closeIndex();

                    reader = openReader(info);
                    dictName = info.getDescription();
                }
            }

            // Saved before the index is opened, so a later onComplete reruns this query.
            this.query = next;

            if (index == null) {
                // The reader gets this engine as its stream provider. The viewer is created by
                // name only, from the description of the dictionary opened last.
                DictionaryReader index = new DictionaryReader(this);
                index.open(reader);

                this.index = index;

                openViewer(dictName, true);
            }

            // Load the wordlist so we can show it in the UI.
            if (loadWordList())
                callback.onCancel();

            // Without a query part, opening the dictionary is the whole operation.
            if (next.getQuery() == null)
                callback.createDecoder();
            else {
                DictLocation location = processQuery(next);

                // External lookups finish on their own
                if (location.getType() != 3) {
                    callback.createDecoder();
                }
            }
        } catch (IndexException ex) {
            hasError = true;
            callback.onAbort();
            this.query = next;
        } catch (Exception ex) {
            // Failed to open the query
            this.onError(ex);
            callback.createDecoder();
        }
    }
    
    /**
     * Parses the query of the given URI and performs the requested operation.
     */
    protected DictLocation processQuery(DictUri uri)
        throws Exception
    {
    	// Methods 5 and 4 act on the index section list regardless of type. Otherwise the type
    	// picks the branch, and method and kind pick the step within it; kind 1 reads the
    	// location's text and kind 2 its entry position. Unsupported combinations throw, and
    	// openQuery reports them.
    	DictLocationParser location = new DictLocationParser();
    	if (!location.parseFields(uri.getQuery())) {
    		throw new Exception("Invalid query");
    	}
    	
        // Process the current query
        if (location.getMethod() == 5) {
            sendIndexResult();
            return location;
        }

        if (location.getMethod() == 4) {
            sendIndexProgress();
            return location;
        }

        switch (location.getType()) {
        case 0: // ---- Showing definitions
            if (location.getMethod() == 0) {
                int index = 0;

                // For text, the match or insertion position is clamped to the last entry, as in
                // showMatches; only onProgress is sent.
                if (1 == location.getKind()) {
                    AppConstants match = new AppConstants();
                    this.index.matchBytes(location.getText().getBytes(this.index.getCharset()), false, match);
                    index = (int) match.value;
                    if (index == getEntryCount() && index > 0)
                        index--;
                } else {
                    Assert.assertTrue(2 == location.getKind());

                    index = location.getIndex();
                }

                callback.onProgress(index);
            } else if (location.getMethod() == 1) {
                // Request the detail page for the word
                if (2 == location.getKind()) {
                    // When the URI has no fragment, the stored key's tail from '#' on is resolved
                    // against the URI. A key "run#2" adds the fragment "2" to the query that is
                    // shown.
                    if (uri.getFragment() == null) {
                        String key = this.index.readText(location.getIndex());
                        int questionMarkIndex = key.indexOf('#');

                        if (questionMarkIndex >= 0) {
                            // Carry the fragment of the key over to the query
                            key = key.substring(questionMarkIndex);
                            uri = DictUri.parse(uri, key);
                        }
                    }

                    showWordEntry(location.getIndex(), uri.toString());
                } else {
                    if (location.getKind() != 1) {
                        throw new Exception("Not Implemented");
                    }

                    AppConstants match = new AppConstants();

                    // onFinish and showWordEntry use match.value as is; only onProgress gets the
                    // clamped position.
                    if (this.index.matchBytes(
                        location.getText().getBytes(this.index.getCharset()), true, match)) {
                        int index = (int) match.value;

                        if (index == getEntryCount() && index > 0)
                            index--;

                        callback.onFinish(this.index.readWord((int) match.value));
                        callback.onProgress(index);
                        showWordEntry((int) match.value, uri.toString());
                    } else {
                        callback.findFont(uri.toString());
                    }
                }
            } else if (location.getMethod() == 2) {
                // Find an exact match
                showMatches(location.getText(), uri, true);
            } else if (location.getMethod() == 3) {
                // Find a closest match
                showMatches(location.getText(), uri, false);
            } else {
                throw new Exception("MSDict Query: Invalid operation");
            }
            break;

        case 1: // ---- Showing a section
            {
                AppConstants minIndex = new AppConstants();
                AppConstants maxIndex = new AppConstants();

                // Without a section range the request counts as a miss, and the URI is passed to
                // findFont.
                if (!index.hasRange(minIndex, maxIndex)) {
                    callback.findFont(uri.toString());
                    break;
                }

                MarkupNode root = index.decodeEntry((int) minIndex.value,
                    (int) maxIndex.value, findFont(index.getCharset()),
                    onPause2());

                if (location.getMethod() == 1) {
                    if (location.getKind() != 1) {
                        throw new Exception("Not Implemented");
                    }

                    // Locate the item
                    RecordNavigator navigator = new RecordNavigator(root);

                    // On success the navigator narrows minIndex and maxIndex to the found record's
                    // range, and that range is decoded and shown with the record's label.
                    if (navigator.findRecordRef(location.getText(), minIndex,
                        maxIndex)) {
                        // Show the entry in the tree
                        showWordRange(navigator.findLabel(location.getText()),
                            (int) minIndex.value, (int) maxIndex.value,
                            uri.toString());
                    } else {
                        callback.findFont(uri.toString());
                    }
                } else if (location.getMethod() == 0) {
                    // Method 0 shows the whole section with links added and a null title.
                    root = linkifyTree(root);

                    callback.onRequest(null, root, uri.toString());
                } else {
                    throw new Exception("MSDict Query: Invalid operation");
                }
            } 
            break;

        case 2:
            {
                if (location.getKind() != 2) {
                    throw new Exception("Not Implemented");
                }

                // Read through the whole entry once
                DictionaryReader.BlockCursor rr = index
                    .readEntry(location.getIndex());
                // The first pass only drains the cursor into a throwaway 1000-byte buffer, and
                // only while the store is open; its bytes are discarded.
                if (!reader.isClosed()) {
                    byte[] buf = new byte[1000];

                    while (rr.readInto(buf, buf.length) > 0) {
                        ;
                    }
                }

                // Now read it for real
                rr = index.readEntry(location.getIndex());
                EngineInputStream in = new EngineInputStream(rr);

                // The name is "?" plus the raw query, and the second argument is nextBlock of the
                // fresh cursor, taken before any byte is read from the stream.
                callback.onData(
                    "?" + uri.getQuery(), rr.nextBlock(), in);
            } 
            break;

        case 3:
            {
                if (location.getKind() != 1) {
                    throw new Exception("Not Implemented");
                }

                // The target viewer defaults to the current dictionary's description; a language
                // picks another dictionary through findDictionary, and the query fails if none has
                // a description.
                String dictionary = dictName;

                if (location.getLang() != null) {
                    DictionaryInfo info = findDictionary(
                        uri.getPath(), location.getLang());

                    if (info != null && info.getDescription() != null) {
                        dictionary = info.getDescription();
                    } else {
                        throw new Exception("Missing dictionary");
                    }
                }

                openViewer(dictionary, true);
                if (viewer == null) {
                    // viewer is null only when openViewer got a null or empty name.
                    throw new StorageException(2);
                }

                // openQuery sends no createDecoder for this type, so the viewer load finishes the
                // operation.
                callback.onAbort();
                viewer.load(this, location.getText());
            }
            break;
            
        case 4:
        	// Only method 1 is accepted. Kind 2 shows the entry at the given offset, and kind 1
        	// first finds the offset with matchWords.
        	if (location.getMethod() != 1)
        		throw new Exception("Invalid operation");
        	
        	if (location.getKind() == 2)
        		showAlternateEntry(location.getIndex(), uri.toString());
        	else if (location.getKind() == 1) {
        		AppConstants offset = new AppConstants();
        		
        		if (!this.index.matchWords(location.getText().getBytes(this.index.getCharset()), offset)) {
        			callback.onFinish(location.getText()); // the form: the page says "The word <form> was not found."
        			callback.findFont(uri.toString());
        		} else {
        			showAlternateEntry((int)offset.value, uri.toString());
        		}
        	} else {
        		throw new Exception("Invalid query");
        	}
        	break;

        default:
            throw new Exception("Unexpected");

        }
        
        return location;
    }

    /**
     * Returns the first other dictionary in list order with the same size and count. Keys are
     * compared case-sensitively here, while findDictionaryByName compares them ignoring case. An
     * unknown name gives null.
     */
    public DictionaryInfo findAlternateDictionary(String dictionary)
    {
        DictionaryInfo info = findDictionaryByName(dictionary);

        if (info == null)
            return null;

        // Find a matching dictionary
        for (int i = 0; i < dictionaries.length; i++) {
            DictionaryInfo current = dictionaries[i];

            if (info.getSize() == current.getSize()
                && info.getCount() == current.getCount()
                && !dictionary.equals(current.getKey())) {
                return current;
            }
        }

        return null;
    }

    /**
     * Lookup a dictionary by its key
     * 
     * @param name The name to lookup
     * @return The dictionary or null if none could be found
     */
    DictionaryInfo findDictionaryByName(String name)
    {
        // A null name matches no key, because equalsIgnoreCase(null) is false, so null is
        // returned.
        DictionaryInfo[] dictionaries = getDictionaries();

        for (int i = 0; i < dictionaries.length; i++) {
            if (dictionaries[i].getKey().equalsIgnoreCase(name)) {
                return dictionaries[i];
            }
        }

        return null;
    }
    
    public void closeIndex()
    {
    	// The index is closed before its store is released. A release error is reported, but
    	// reader is still cleared.
    	if (index != null) {
    		index.close();
    	}
    	
        index = null;
        
        if (reader != null) {
            try {
                reader.release();
            } catch (IOException ex) {
                onError(ex);
            }

            reader = null;
        }
        
        // Clearing the list makes the next openQuery decode it again, and onCancel then tells the
        // callback it changed. The callback must not be null here.
        wordsLoaded = false;
        words = null;

        callback.onCancel();
    }
    
    /**
     * An {@link InputStream} that reads data from a dictionary entry cursor.
     */
    static class EngineInputStream extends InputStream
    {
        /**
         * Reads bytes through a 65535-byte buffer that is refilled from the cursor whenever
         * position reaches limit.
         */
        public EngineInputStream(DictionaryReader.BlockCursor reader)
        {
            this.reader = reader;
        }

        @Override
        public void close()
            throws IOException
        {
            // The cursor is reset before the reference is dropped.
            reader.reset();
            reader = null;

            super.close();
        }

        @Override
        public int read()
            throws IOException
        {
            // A DictLoadException reads as end of stream. A refill returning 0 or -1 also ends it,
            // because position < limit then fails.
            if (position == limit) {
                try {
                    limit = reader.readInto(buffer, buffer.length);
                } catch (DictLoadException ex) {
                    return -1;
                }

                position = 0;
            }

            if (position < limit) {
                // Masking returns bytes as 0..255, so a 0xFF byte is not mistaken for the -1 end
                // marker.
                int result = buffer[position] & 0xff;
                position++;
                return result;
            }

            return -1;
        }

        DictionaryReader.BlockCursor reader;
        byte[] buffer = new byte[65535];
        int position = 0;
        int limit = 0;
    }
}
