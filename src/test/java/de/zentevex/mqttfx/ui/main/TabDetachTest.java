/*
 * Drags the Log tab out of the main tab pane and checks that it leaves the pane and that its
 * content appears in a separate window titled Log with the main window's stylesheets. Closing that
 * window puts the same tab back at index 4 with the same content node, restoring the five tabs.
 */
package de.zentevex.mqttfx.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.mqttfx.TestApp;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

class TabDetachTest {

    @Test
    void tabDraggedOutOpensInItsOwnThemedWindowAndReturnsWhenItCloses() {
        Parent mainRoot = TestApp.mainPane().getView();
        FxRobot robot = new FxRobot();
        TabPane tabPane = robot.from(mainRoot).lookup(".tab-pane").queryAs(TabPane.class);
        // The fifth tab is the Log tab, as the title check below confirms; its position is checked
        // again after the window closes.
        Tab logTab = tabPane.getTabs().get(4);
        Node content = logTab.getContent();
        // The header node whose properties hold this tab under the Tab.class key is the one to
        // drag.
        Node header = robot.from(tabPane).lookup(".tab").match((Node n) -> n.getProperties().get(Tab.class) == logTab).query();

        // Dropping at screen point 300,300, away from the tab header row, detaches the tab.
        robot.drag(header).moveTo(new Point2D(300, 300)).drop();

        TestApp.waitFor(() -> !tabPane.getTabs().contains(logTab));
        // The detached stage is the window other than the main one whose root directly contains
        // the tab's content.
        Stage detached = (Stage) robot.window((Window w) -> w != mainRoot.getScene().getWindow()
                && w.getScene().getRoot().getChildrenUnmodifiable().contains(content));
        assertTrue(detached.isShowing());
        assertEquals("Log", detached.getTitle());
        // Identical stylesheet lists give the detached window the same theme.
        assertEquals(mainRoot.getScene().getStylesheets(), detached.getScene().getStylesheets());

        TestApp.fx(detached::close);
        // Closing the window brings the count back to five tabs.
        assertEquals(5, tabPane.getTabs().size());
        assertSame(logTab, tabPane.getTabs().get(4));
        assertSame(content, logTab.getContent());
        assertFalse(detached.isShowing());
    }
}
