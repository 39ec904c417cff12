/*
 * Checks that the first child of the main pane's root VBox is a menu bar holding three menus, and
 * compares the item texts of each menu and of the Import and Export submenus under Extras.
 */
package de.zentevex.mqttfx.ui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.zentevex.mqttfx.TestApp;

import java.util.List;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class MainPaneTest {

    @Test
    void mainPaneHoldsTheMenuBarOfTheMenuHandler() {
        VBox root = (VBox) TestApp.mainPane().getView();

        MenuBar menuBar = assertInstanceOf(MenuBar.class, root.getChildren().get(0));
        // Menu order is part of the check, not just the set of titles.
        assertEquals(List.of("MQTT.fx", "Extras", "Help"), menuBar.getMenus().stream().map(Menu::getText).toList());
        assertEquals(List.of("About", "", "Settings", "", "Exit"), texts(menuBar.getMenus().get(0)));
        assertEquals(List.of("Connection Profiles", "", "Import", "Export"), texts(menuBar.getMenus().get(1)));
        // Items 2 and 3 of Extras must be submenus; the cast fails the test if they are not.
        assertEquals(List.of("Import Connection Profiles", "Import Topics", "", "Create Topics Import Template"),
                texts((Menu) menuBar.getMenus().get(1).getItems().get(2)));
        assertEquals(List.of("Export Connection Profiles", "Export Topics"), texts((Menu) menuBar.getMenus().get(1).getItems().get(3)));
        assertEquals(List.of("Check for Updates", "", "License"), texts(menuBar.getMenus().get(2)));
    }

    private static List<String> texts(Menu menu) {
        // Items without text become "", so the gaps between item groups take part in the
        // comparison.
        return menu.getItems().stream().map(MenuItem::getText).map(text -> text == null ? "" : text).toList();
    }
}
