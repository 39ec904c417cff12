package de.zentevex.mqttfx.ui.main;

import de.jensd.shichimifx.utils.TabPaneDetacher;
import de.zentevex.mqttfx.ui.ApplicationMenuHandler;
import de.zentevex.mqttfx.ui.connector.BrokerConnector;
import de.zentevex.mqttfx.ui.explorer.Explorer;
import de.zentevex.mqttfx.ui.log.Log;
import de.zentevex.mqttfx.ui.publish.Publish;
import de.zentevex.mqttfx.ui.sparkplug.SparkplugExplorer;
import de.zentevex.mqttfx.ui.subscribe.Subscribe;

import jakarta.inject.Inject;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

/**
 * The main window: the menu bar, the connector bar and the tabs of the views.
 */
public class MainPaneController {

    @FXML private VBox rootPane;
    @FXML private TabPane tabPane;
    @FXML private Tab publishTab;
    @FXML private Tab subscribeTab;
    @FXML private Tab explorerTab;
    @FXML private Tab sparkplugTab;
    @FXML private Tab logTab;

    @Inject private ApplicationMenuHandler applicationMenuHandler;
    @Inject private BrokerConnector brokerConnector;
    @Inject private Publish publish;
    @Inject private Subscribe subscribe;
    @Inject private Explorer explorer;
    @Inject private SparkplugExplorer sparkplugExplorer;
    @Inject private Log log;

    private TabPaneDetacher tabPaneDetacher;

    @FXML
    public void initialize() {
        // Called once per main pane: each call would add the menu items again.
        applicationMenuHandler.addMenuBar(rootPane);
        rootPane.getChildren().add(1, brokerConnector.getView());
        publishTab.setContent(publish.getView());
        subscribeTab.setContent(subscribe.getView());
        explorerTab.setContent(explorer.getView());
        sparkplugTab.setContent(sparkplugExplorer.getView());
        logTab.setContent(log.getView());
        tabPaneDetacher = TabPaneDetacher.create().makeTabsDetachable(tabPane);
        // A style chosen in the settings replaces the theme styles of the main scene; tabs detached
        // after that get the new ones too.
        rootPane.sceneProperty().addListener((observable, oldScene, scene) -> scene.getStylesheets().addListener(
                (ListChangeListener<String>) change -> tabPaneDetacher.stylesheets(scene.getStylesheets().toArray(String[]::new))));
    }

    public TabPaneDetacher getTabPaneDetacher() {
        return tabPaneDetacher;
    }
}
