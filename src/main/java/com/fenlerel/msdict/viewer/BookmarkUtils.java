/*
 * Keeps one lazily loaded bookmark tree in a static field and saves it to shared preferences as
 * flat keys built from dot-separated child indexes. Each node's expanded flag works as a mark.
 * Mode 0 of processNodes sets the mark on every non-group node, and reload runs mode 1, which
 * queues a DictionaryManager task for each marked node. As a task reports progress, its
 * DownloadItem rewrites the node's index, clears the mark, saves the whole tree and runs the
 * listener that reload stored.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;

public class BookmarkUtils {

    /**
     * Cached root used by every static method; it is null until getBookmarks first loads it.
     */
    private static TreeNode bookmarks;
    /**
     * Set by reload and run after each progress update; it stays set until a later reload replaces
     * it.
     */
    private static Runnable refreshListener;

    /**
     * Counts every expanded node at any depth below the given node, without counting the node
     * itself; a null tree gives 0.
     */
    public static int countEnabled(TreeNode bookmarks, Context context) {
        int count = 0;
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.getChildCount(); i++) {
                TreeNode child = bookmarks.getChild(i);
                if (child != null) {
                    if (child.isExpanded())
                        count++;
                    count += countEnabled(child, context);
                }
            }
        }
        return count;
    }

    public static TreeNode loadTree(SharedPreferences sp) {
        return loadNode(sp, "");
    }

    public static void reload(Context context, Runnable listener) {
        refreshListener = listener;
        processNodes(getBookmarks(context), 1, context);
    }

    public static void saveBookmarks(Context context) {
        if (bookmarks != null) {
            saveTree(MSDictApp.getBookmarkPreferences(context), bookmarks);
        }
    }

    /**
     * Reads one node from keys starting with prefix, then reads its children recursively. A
     * missing title becomes an empty name, and an empty url becomes null. For prefix "", the third
     * child's title key is "2.title", or "2title" in the older form.
     */
    private static TreeNode loadNode(SharedPreferences sp, String prefix) {
        String name = sp.getString(prefix + "title", "");
        String uri = sp.getString(prefix + "url", null);
        if (uri != null && uri.length() == 0) uri = null;
        int count = sp.getInt(prefix + "numChilds", 0);
        TreeNode n = new TreeNode(name, uri, count);
        for (int i = 0; i < count; i++) {
            String childPrefix = sp.contains(prefix + i + ".title") ? prefix + i + "." : prefix + i; // keys saved before the separator have none
            TreeNode c = loadNode(sp, childPrefix);
            n.insertChild(c, -1);
            // A child with no stored position falls back to its index in the list.
            c.setPosition(sp.getInt(childPrefix + "position", i));
        }
        return n;
    }

    /**
     * Always writes the dotted form, so the second child of the root's first child is stored under
     * "0.1.".
     */
    private static void saveNode(SharedPreferences.Editor editor, TreeNode node, String prefix) {
        editor.putString(prefix + "title", node.getName());
        editor.putString(prefix + "url", node.getValue());
        editor.putInt(prefix + "numChilds", node.getChildCount());
        editor.putInt(prefix + "position", node.getPosition());
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode c = node.getChild(i);
            saveNode(editor, c, prefix + i + ".");
        }
    }

    /**
     * Returns false for null or for a url that already contains "opus". Otherwise the part before
     * the first '?' is compared with each opus dictionary's key minus "opus.". For "abc?x" and key
     * "opus.abc", both sides give "abc", so it returns true.
     */
    public static boolean isOpusDictionary(Context context, String url) {
        if (url == null || url.contains("opus"))
            return false;
        DictionaryInfo[] infoArray2 = DictionaryManager.getInstance(context).getDictionaries();
        String node_title = url.split("[?]")[0];
        for (DictionaryInfo info2 : infoArray2) {
            if (info2.getUrl().contains("opus")) {
                String title = info2.getKey().replace("opus.", "");
                if (title.equals(node_title))
                    return true;
            }
        }
        return false;
    }

    public static boolean saveTree(SharedPreferences sp, TreeNode root) {
        // Clearing first drops the keys of nodes removed since the last save; commit writes
        // synchronously and reports success.
        SharedPreferences.Editor ed = sp.edit().clear();
        saveNode(ed, root, "");
        return ed.commit();
    }

    /**
     * Each child is processed only after its own subtree. The result ORs together the processNode
     * results of the given node's direct children.
     */
    public static boolean processNodes(TreeNode bookmarks, int mode, Context context) {
        if (bookmarks == null)
            return false;
        boolean result = false;
        for (int i = 0; i < bookmarks.getChildCount(); i++) {
            TreeNode child = bookmarks.getChild(i);
            if (child != null) {
                processNodes(child, mode, context);
                result = result | processNode(child, mode, context);
            }
        }
        return result;
    }

    public static int countBookmarks(Context context) {
        return countEnabled(getBookmarks(context), context);
    }

    /**
     * Loads once and then returns the same instance, so edits made through it are what
     * saveBookmarks writes.
     */
    public static TreeNode getBookmarks(Context context) {
        if (bookmarks != null)
            return bookmarks;
        bookmarks = loadTree(MSDictApp.getBookmarkPreferences(context));
        // A stored root with no title gets the localized default name.
        if (bookmarks.getName().length() == 0) {
            String title = context.getResources().getString(com.fenlerel.msdict.viewer.AppResources.Strings.bookmarks_title);
            bookmarks.setName(title);
        }
        return bookmarks;
    }

    private static boolean hasMultipleDictionaries(Context ctx) {
        return DictionaryManager.getInstance(ctx).getDictionaries().length > 1;
    }

    /**
     * When isOpusDictionary matches, inserts "opus." after the display-name prefix, turning
     * "Name.x" into "Name.opus.x".
     */
    private static String toOpusUrl(Context ctx, String url){
        return isOpusDictionary(ctx, url) ? url.replace(MSDictApp.getDictionaryDisplayName(ctx) + ".", MSDictApp.getDictionaryDisplayName(ctx) + ".opus.") : url;
    }

    /**
     * Returns true only in mode 2, and only for opus nodes. Modes 0 and 1 change the node or queue
     * work and return false, and any other mode does nothing.
     */
    private static boolean processNode(TreeNode node, int mode, Context context) {
        boolean result = false;
        switch (mode) {
            case 0:
                if (!node.isGroup())
                    node.setExpanded(true);
                break;
            case 1:
                if (node.isExpanded() && !node.isGroup()) {
                    String url = toOpusUrl(context, node.getValue());
                    node.setValue(url);
                    String file = DictionaryManager.getDictionaryPath(url);
                    String name = node.getName();
                    // With several dictionaries, the name is cut at its last " (", so "word
                    // (Dict)" is looked up as "word".
                    if (hasMultipleDictionaries(context)){
                        int idx = node.getName().lastIndexOf(" (");
                        if (idx != -1)
                            name = name.substring(0, idx);
                    }
                    // If getDictionaryPath returns null, nothing is queued and the node stays
                    // marked.
                    if (file != null) {
                        DownloadItem item = new DownloadItem(context, node, file, name);
                        DictionaryManager dm = DictionaryManager.getInstance(context);
                        dm.enqueueTask(item);
                    }

                }
                break;
            case 2:
                if (isOpusDictionary(context, node.getValue()))
                    result = true;
                break;
        }
        return result;
    }

    public static boolean hasEnabledBookmarks(Context context) {
        return hasEnabledNode(getBookmarks(context), context);
    }

    /**
     * Stops at the first expanded descendant at any depth; returns false for null or childless
     * nodes.
     */
    public static boolean hasEnabledNode(TreeNode node, Context context) {
        boolean result = false;
        if (node != null) {
            for (int i = 0; !result && i < node.getChildCount(); i++) {
                TreeNode child = node.getChild(i);
                if (child != null) {
                    result = child.isExpanded() || hasEnabledNode(child, context);
                }
            }
        }
        return result;
    }

    public static void resetNodes(Context context) {
        processNodes(getBookmarks(context), 0, context);
    }

    /**
     * Queued task tied to one bookmark. The url passed to the superclass is the dictionary file
     * plus a location query that encodes the name.
     */
    private static class DownloadItem extends ErrorHandlingCallback {
        private Context context;
        private TreeNode bookmark;

        public DownloadItem(Context ctx, TreeNode node, String file, String name) {
            super(buildUrl(file, name));
            this.context = ctx;
            this.bookmark = node;
        }

        private static String buildUrl(String file, String name) {
            DictLocationWriter writer = new DictLocationWriter();
            writer.setMethod((byte) 2);
            writer.setText(name);
            return file + "?" + writer.toString();
        }

        /**
         * Only a value containing "&idx=" is rewritten, and everything after its last occurrence
         * is replaced. For example, "f?q&idx=3&z" with index 7 becomes "f?q&idx=7". Any non-null
         * value clears the mark, saves the tree and runs the listener, while a null value makes
         * the call do nothing.
         */
        private static void updateIndex(TreeNode node, Context ctx, int index) {
            String value = node.getValue();
            if (value != null) {
                String pattern = "&idx=";
                int idx = value.lastIndexOf(pattern);
                if (idx != -1) {
                    value = value.substring(0, idx) + pattern + index;
                    node.setValue(value);
                    node.setPosition(index);
                }
                node.setExpanded(false);
                BookmarkUtils.saveBookmarks(ctx);
                if(BookmarkUtils.refreshListener != null)
                    BookmarkUtils.refreshListener.run();
            }
        }

        /**
         * Each progress report is taken as the bookmark's new index.
         */
        @Override
        public void onProgress(int idx) {
            updateIndex(bookmark, context, idx);
        }

        @Override
        protected Context getContext2() {
            return context;
        }
    }

}
