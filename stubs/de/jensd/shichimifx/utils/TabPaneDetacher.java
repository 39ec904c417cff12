// Stand-in for ShichimiFX's TabPaneDetacher: a tab header dragged out of its header area opens
// the tab's content in a Stage of its own; closing that Stage puts the tab back at its old index.
package de.jensd.shichimifx.utils;

import java.util.function.Predicate;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class TabPaneDetacher {

    private TabPane tabPane;
    private String[] stylesheets = new String[0];
    private Tab draggedTab;
    private Node draggedHeader;

    public static TabPaneDetacher create() {
        return new TabPaneDetacher();
    }

    public TabPaneDetacher stylesheets(String... styles) {
        this.stylesheets = styles;
        return this;
    }

    public TabPaneDetacher makeTabsDetachable(TabPane tabPane) {
        this.tabPane = tabPane;
        tabPane.addEventHandler(MouseEvent.DRAG_DETECTED, e -> {
            // The skin's header node of a tab holds its Tab under the key Tab.class.
            draggedHeader = ancestor(e.getPickResult().getIntersectedNode(),
                    n -> n.getProperties().get(Tab.class) instanceof Tab);
            draggedTab = draggedHeader == null ? null : (Tab) draggedHeader.getProperties().get(Tab.class);
            if (!tabPane.getTabs().contains(draggedTab)) {
                draggedTab = null;
            }
        });
        tabPane.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (draggedTab == null) {
                return;
            }
            final Tab tab = draggedTab;
            draggedTab = null;
            final Node headerArea = ancestor(draggedHeader, n -> n.getStyleClass().contains("tab-header-area"));
            if (headerArea != null && !headerArea.localToScreen(headerArea.getLayoutBounds())
                    .contains(e.getScreenX(), e.getScreenY())) {
                final Stage stage = detach(tab);
                stage.setX(e.getScreenX());
                stage.setY(e.getScreenY());
            }
        });
        return this;
    }

    /**
     * Moves the tab's content into a new, shown Stage; hiding the Stage returns the tab.
     */
    public Stage detach(Tab tab) {
        final int index = tabPane.getTabs().indexOf(tab);
        final Node content = tab.getContent();
        tab.setContent(null);
        tabPane.getTabs().remove(tab);
        final StackPane root = new StackPane();
        if (content != null) {
            root.getChildren().add(content);
        }
        final Scene scene = new Scene(root);
        scene.getStylesheets().addAll(stylesheets);
        final Stage stage = new Stage();
        stage.initOwner(tabPane.getScene() == null ? null : tabPane.getScene().getWindow());
        stage.setTitle(tab.getText());
        stage.setScene(scene);
        stage.setOnHidden(e -> {
            root.getChildren().clear();
            tab.setContent(content);
            tabPane.getTabs().add(Math.min(index, tabPane.getTabs().size()), tab);
            tabPane.getSelectionModel().select(tab);
        });
        stage.show();
        return stage;
    }

    private static Node ancestor(Node node, Predicate<Node> test) {
        while (node != null && !test.test(node)) {
            node = node.getParent();
        }
        return node;
    }
}
