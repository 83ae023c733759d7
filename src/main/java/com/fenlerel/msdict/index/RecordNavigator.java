package com.fenlerel.msdict.index;

import com.fenlerel.AppConstants;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.viewer.config.DictEngineBase;
import com.fenlerel.util.Assert;

/**
 * Exposes the index file of a given dictionary: the visibly linear structure
 * written there is presented as logical tree of labels and sub‐tree markers.
 * 
 */
public class RecordNavigator {
    /** The node where navigation should start */
    MarkupNode head;
    /** The node where the logical tree of nodes starts */
    MarkupNode root;

    /**
     * Initializes the navigator without any node being selected.
     */
    public RecordNavigator() {
    }

    /**
     * Initializes the navigator with a single node selected.
     * 
     * @param node The node that will be selected.
     */
    public RecordNavigator(MarkupNode node) {
        setRoot(node);
    }

    private RecordNavigator(MarkupNode head, MarkupNode root) {
        this.head = head;
        this.root = root;
    }

    /**
     * Number of nodes (labels) that are directly below the current.
     */
    public int countChildren() {
        int count = 0;
        if (root == null)
            return 0;

        Assert.assertTrue(root.getNodeType() == 0
                || root.getNodeType() == 9);
        // Children hang under the root's last child, and only when that child is a type 8 node.
        // Otherwise the count is 0.
        MarkupNode contents = root.getLastChild();
        Assert.assertTrue(contents != null);
        if (contents.getNodeType() == 8) {
            MarkupNode entry = contents.getFirstChild();
            for (; entry != null; entry = entry.getNextSibling()) {
                Assert.assertTrue(entry.getNodeType() == 9);
                count++;
            }
        }
        return count;
    }

    /**
     * The key stored in the on-disk storage with the given number in the
     * section.
     */
    public String keyAt(int num) {
        MarkupNode n = nodeAt(num);
        return readKey(n);
    }

    /**
     * Returns the string label for the specified entry.
     * 
     * @param num Which child should be given.
     * @return The corresponding label.
     */
    public String labelAt(int num) {
        MarkupNode n = nodeAt(num);
        return readLabel(n);
    }

    /**
     * Determine whether the specified node is a leaf or a tree node.
     * 
     * @param num Which child should be tested.
     */
    public boolean hasChildren(int num) {
        MarkupNode n = nodeAt(num);
        // An entry is a sub-tree exactly when its last child is a type 8 node.
        return n.getLastChild().getNodeType() == 8;
    }

    /**
     * Returns cursor that walks only through the children of the specified
     * entry.
     * 
     * @param num Which child should be returned.
     */
    public RecordNavigator childAt(int num) {
        Assert.assertTrue(hasChildren(num));
        MarkupNode n = nodeAt(num);
        // Keeps head, so label searches from the child still cover the whole tree.
        return new RecordNavigator(head, n);
    }

    /**
     * Returns node that stores index data with the specified number.
     * 
     * @param num The number of node, starting from <b>0</b> till the number of
     *            children − 1.
     * @return The node describing the entry being looked for.
     */
    protected MarkupNode nodeAt(int num) {
        Assert.assertTrue(num < countChildren());
        Assert.assertTrue(root.getNodeType() == 0
                || root.getNodeType() == 9);
        // A linear walk from the first child, so the cost grows with num. A negative num returns
        // the first child.
        MarkupNode node = root.getLastChild().getFirstChild();
        while (num > 0) {
            node = node.getNextSibling();
            num--;
        }
        return node;
    }

    /**
     * Extracts the key from the given entry node.
     * 
     * @return The exposed key.
     */
    protected static String readKey(MarkupNode node) {
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNodeType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNextSibling() == null
                || node.getNextSibling().getNodeType() == 8);

        // A type 7 wrapper must hold exactly one child, and the key text is read from that child.
        if (node.getNodeType() == 7) {
            node = node.getFirstChild();
            Assert.assertTrue(node != null && node.getNextSibling() == null);
        }

        Assert.assertTrue(node.getNodeType() == 1);
        return DictEngineBase.extractText(node);
    }

    /**
     * Extracts the label from the given entry node.
     * 
     * @return The exposed label.
     */
    protected static String readLabel(MarkupNode node) {
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNodeType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNextSibling() == null
                || node.getNextSibling().getNodeType() == 8);

        if (node.getNodeType() == 7) {
            // The wrapper's attribute 2, when present, takes precedence over the text.
            if (node.getAttribute(2) != null)
                return node.getAttribute(2);
            node = node.getFirstChild();
        }

        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNodeType() == 1);
        return DictEngineBase.extractText(node);
    }

    /**
     * Sets the cursor's default root: only markup bellow that tag will be
     * navigated.
     */
    public void setRoot(MarkupNode node) {
        this.head = this.root = null;
        if (node != null) {
            // The node must be of type 0 and have exactly one child, which must be of type 8. A
            // null node clears both root and head.
            Assert.assertTrue(node.getNodeType() == 0
                    && node.getLastChild() != null);
            Assert.assertTrue(node.getLastChild() == node.getFirstChild());
            Assert.assertTrue(node.getLastChild().getNodeType() == 8);
            this.root = this.head = node;
        }
    }

    /**
     * Finds the record that matches the given label.
     * 
     * @param label Id (label) of record being looked for.
     * @return The key of the record with the given label, or <code>null</code>
     *         if the label is not found.
     */
    public String findLabel(String label) {
        if (label == null)
            return null;
        // Visits nodes in the order getNextNode gives, starting at head, and checks every type 9
        // node at any depth. The first exact match wins.
        for (MarkupNode node = head; node != null; node = node.getNextNode())
            if (node.getNodeType() == 9) {
                String id = readLabel(node);
                if (id != null && id.compareTo(label) == 0)
                    return readKey(node);
            }
        return null;
    }

    /**
     * Reference to the record corresponding to the given label.
     * 
     * @param label Id (label) of record being looked for.
     * @param recordNum Returns the record number of the record described by
     *            label.
     * @param offset Returns the offset of the record described by label.
     * @return If the label cannot be found, <code>false</code> is returned;
     *         otherwise - <code>true</code>.
     */
    public boolean findRecordRef(String label, AppConstants recordNum,
            AppConstants offset) {
        if (label == null)
            return false;
        for (MarkupNode node = head; node != null; node = node.getNextNode())
            if (node.getNodeType() == 9) {
                String id = readLabel(node);
                if (id != null && id.compareTo(label) == 0)
                    return parseRecordRef(node, recordNum, offset);
            }
        return false;
    }

    /**
     * Gets a record reference from the label that corresponds to the given
     * entry. If no reference can be extracted, <code>false</code> is returned;
     * otherwise - <code>true</code>.
     */
    protected static boolean parseRecordRef(MarkupNode node,
            AppConstants recordNum, AppConstants offset) {
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNodeType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNodeType() == 1
                || node.getNodeType() == 7);
        Assert.assertTrue(node.getNextSibling() == null
                || node.getNextSibling().getNodeType() == 8);

        // Only a type 7 wrapper can carry a record reference.
        if (node.getNodeType() != 7)
            return false;

        String value = node.getAttribute(1);
        if (value == null)
            return false;

        Assert.assertTrue(value.startsWith("rec://"));
        int i = 6;
        recordNum.value = 0;
        while (i < value.length() && value.charAt(i) >= '0'
                && value.charAt(i) <= '9')
            recordNum.value = recordNum.value * 10 + value.charAt(i++) - '0';
        i++;
        offset.value = 0;
        while (i < value.length() && value.charAt(i) >= '0'
                && value.charAt(i) <= '9')
            offset.value = offset.value * 10 + value.charAt(i++) - '0';
        return true;
    }

}
