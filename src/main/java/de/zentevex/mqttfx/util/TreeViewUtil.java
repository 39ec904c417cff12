package de.zentevex.mqttfx.util;

import javafx.scene.control.TreeItem;

/**
 * TreeView helpers.
 */
public class TreeViewUtil {

    private TreeViewUtil() {
    }

    /**
     * Expands the item and all items below it.
     */
    public static <T> void expandAll(TreeItem<T> item) {
        item.setExpanded(true);
        for (TreeItem<T> child : item.getChildren()) {
            expandAll(child);
        }
    }
}
