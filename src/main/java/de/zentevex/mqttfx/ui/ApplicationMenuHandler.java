/*
 * Builds the application menu bar, wires each menu item to a handler that opens the matching
 * dialog or assistant, and runs the exit, license and update-check flows. init must run before
 * addMenuBar, because addMenuBar places the items that init creates. All menus go into one lazily
 * created MenuBar. On macOS, when AWT owns the application menu, the JavaFX menus are mirrored
 * into a Swing menu bar. The native About, Preferences and Quit actions are then passed back to
 * the JavaFX thread, so both toolkits end up in the same handlers.
 */
package de.zentevex.mqttfx.ui;

import com.install4j.api.launcher.ApplicationLauncher;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;
import de.zentevex.mqttfx.configuration.AppInfo;
import de.zentevex.mqttfx.configuration.AppResources;
import de.zentevex.mqttfx.configuration.OS;
import de.zentevex.mqttfx.exchange.AppDataExchangeUtil;
import de.zentevex.mqttfx.license.MqttFXLicense;
import de.zentevex.mqttfx.model.MqttFXAppModel;
import de.zentevex.mqttfx.ui.dialogs.Dialogs;
import de.zentevex.mqttfx.ui.theme.ThemeManager;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.SplashScreen;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The container provides one instance, so every caller shares the single menu bar and the items
 * built in init.
 */
@Singleton
public class ApplicationMenuHandler {
  private static final Logger LOGGER = LogManager.getLogger (ApplicationMenuHandler.class);

  /**
   * Classpath image, scaled to 128x128 as the graphic of the exit and update dialogs.
   */
  private static final String APP_ICON = "/images/MQTTfx_icon_256.png";

  @Inject
  private MqttFXAppModel mqttFXAppModel;

  @Inject
  private Stages stages;

  @Inject
  private AppDataExchangeUtil appDataExchangeUtil;

  /**
   * Access goes through getMenuBar, which creates the bar on first use.
   */
  private MenuBar menuBar;

  /**
   * Each item field is created once in init and placed into a menu by addMenuBar. toSwingMenu
   * later reads the item's text and accelerator.
   */
  private MenuItem settingsMenuItem;

  private MenuItem exitMenuItem;

  private MenuItem connectionProfilesMenuItem;

  private MenuItem checkForUpdatesMenuItem;

  private MenuItem aboutMenuItem;

  private MenuItem importTopicsMenuItem;

  private MenuItem exportTopicsMenuItem;

  private MenuItem createTopicsImportTemplateMenuItem;

  private MenuItem importConnectionProfilesMenuItem;

  private MenuItem exportConnectionProfilesMenuItem;

  private MenuItem licenseDialogMenuItem;

  /**
   * Submenus filled in addMenuBar and nested inside the Extras menu.
   */
  private Menu importMenu;

  private Menu exportMenu;

  /**
   * Runs after injection. Every label comes from the resource bundle, so a missing key makes
   * ResourceBundle.getString throw and construction fails. Each handler consumes its event before
   * delegating.
   */
  @PostConstruct
  public void init () {
    importMenu = new Menu (AppResources.RESOURCE_BUNDLE.getString ("menubar.menu.Import"));
    exportMenu = new Menu (AppResources.RESOURCE_BUNDLE.getString ("menubar.menu.Export"));

    licenseDialogMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.LicenseDialog"));
    licenseDialogMenuItem.setOnAction (event -> {
      event.consume ();
      onShowLicenseDialog ();
    });

    importConnectionProfilesMenuItem = new MenuItem (
        AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.ImportConnectionProfiles"));
    importConnectionProfilesMenuItem.setOnAction (event -> {
      event.consume ();
      onImportConnectionProfiles ();
    });

    exportConnectionProfilesMenuItem = new MenuItem (
        AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.ExportConnectionProfiles"));
    exportConnectionProfilesMenuItem.setOnAction (event -> {
      event.consume ();
      onExportConnectionProfiles ();
    });

    importTopicsMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.ImportTopics"));
    importTopicsMenuItem.setOnAction (event -> {
      event.consume ();
      onImportAssistant ();
    });

    exportTopicsMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.ExportTopics"));
    exportTopicsMenuItem.setOnAction (event -> {
      event.consume ();
      onExportAssistant ();
    });

    createTopicsImportTemplateMenuItem = new MenuItem (
        AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.CreateTopicsImportTemplate"));
    createTopicsImportTemplateMenuItem.setOnAction (event -> {
      event.consume ();
      // A menu click has no parent window to give, so the file chooser opens without an owner.
      onCreateTopicsContentImportTemplate (null);
    });

    exitMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.ExitApp"));
    exitMenuItem.setOnAction (event -> {
      event.consume ();
      onCloseApp ();
    });
    // META is the Command key on macOS. toSwingKeyStroke copies this combination onto the Swing
    // item when the menus are mirrored.
    exitMenuItem.setAccelerator (
        new KeyCodeCombination (KeyCode.Q, KeyCombination.META_DOWN));

    settingsMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.Settings"));
    settingsMenuItem.setOnAction (event -> {
      event.consume ();
      onShowSettingsEditor ();
    });
    settingsMenuItem.setAccelerator (
        new KeyCodeCombination (KeyCode.S, KeyCombination.META_DOWN, KeyCodeCombination.SHIFT_DOWN));

    connectionProfilesMenuItem = new MenuItem (
        AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.OpenConectionPofilesEditor"));
    connectionProfilesMenuItem.setOnAction (event -> {
      event.consume ();
      onShowConnectionProfilesEditor ();
    });
    connectionProfilesMenuItem.setAccelerator (
        new KeyCodeCombination (KeyCode.C, KeyCombination.META_DOWN, KeyCodeCombination.SHIFT_DOWN));

    checkForUpdatesMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.CheckForUpdates"));
    checkForUpdatesMenuItem.setOnAction (event -> {
      event.consume ();
      onCheckForUpdates ();
    });

    aboutMenuItem = new MenuItem (AppResources.RESOURCE_BUNDLE.getString ("menubar.menuitem.About"));
    aboutMenuItem.setOnAction (event -> {
      event.consume ();
      onShowAbout ();
    });
  }

  /**
   * Assembles the menu tree and decides where the bar lives. The items are appended rather than
   * replaced, so a second call would add them again.
   */
  public void addMenuBar (final Pane pane) {
    importMenu.getItems ()
        .addAll (importConnectionProfilesMenuItem, importTopicsMenuItem, new SeparatorMenuItem (),
            createTopicsImportTemplateMenuItem);
    exportMenu.getItems ().addAll (exportConnectionProfilesMenuItem, exportTopicsMenuItem);

    final Menu appMenu = new Menu (AppInfo.APPLICATION_NAME);
    appMenu.getItems ().addAll (aboutMenuItem, new SeparatorMenuItem (), settingsMenuItem, new SeparatorMenuItem (), exitMenuItem);

    final Menu extrasMenu = new Menu (AppResources.RESOURCE_BUNDLE.getString ("menubar.menu.Extras"));
    extrasMenu.getItems ().addAll (connectionProfilesMenuItem, new SeparatorMenuItem (), importMenu, exportMenu);

    final Menu helpMenu = new Menu (AppResources.RESOURCE_BUNDLE.getString ("menubar.menu.Help"));
    helpMenu.getItems ().addAll (checkForUpdatesMenuItem, new SeparatorMenuItem (), licenseDialogMenuItem);

    // On macOS the application menu itself is left out; only Extras and Help join the bar.
    if (OS.isMac ()) {
      getMenuBar ().getMenus ().addAll (extrasMenu, helpMenu);

      // When AWT owns the menu, the Swing mirror is installed. The early return keeps the JavaFX
      // bar out of the pane.
      if (awtOwnsApplicationMenu ()) {
        installSwingSystemMenuBar ();
        return;
      }

      // JavaFX owns the application menu: use the JavaFX system menu bar.
      getMenuBar ().setUseSystemMenuBar (true);
    }
    else {
      getMenuBar ().getMenus ().addAll (appMenu, extrasMenu, helpMenu);
    }
    // Index 0 makes the bar the first child of the pane.
    pane.getChildren ().add (0, getMenuBar ());
  }

  /**
   * Checks run in order and the first match wins. For example, -Dmqttfx.awt.splash=true returns
   * true without querying the splash screen. Boolean.getBoolean is true only when the property
   * text equals "true", ignoring case.
   */
  private boolean awtOwnsApplicationMenu () {
    // AWT owns the application menu when launched by install4j, when explicitly
    // requested, or when an AWT splash screen is in use.
    if (System.getProperty ("install4j.launcherId") != null) {
      return true;
    }

    if (Boolean.getBoolean ("mqttfx.awt.splash")) {
      return true;
    }

    // getSplashScreen returns null when no splash screen was shown.
    if (SplashScreen.getSplashScreen () != null) {
      return true;
    }

    // Last check: scans the JVM input arguments by prefix, so an argument such as
    // "-splash:logo.png" matches.
    return ManagementFactory.getRuntimeMXBean ().getInputArguments ().stream ()
        .anyMatch (arg -> arg.startsWith ("-splash"));
  }

  /**
   * Runs on the AWT event thread, because the Desktop handlers and the Swing menu bar are AWT
   * objects.
   */
  private void installSwingSystemMenuBar () {
    EventQueue.invokeLater (() -> {
      // Mirror the JavaFX menus into a Swing menu bar used as the system menu bar.
      final JMenuBar swingMenuBar = new JMenuBar ();
      // Copies the menus as they are at this moment; later changes to the JavaFX menus are not
      // reflected in the Swing bar.
      getMenuBar ().getMenus ().forEach (menu -> swingMenuBar.add (toSwingMenu (menu)));

      final Desktop desktop = Desktop.getDesktop ();
      // Each Desktop feature is checked before use, because Desktop throws
      // UnsupportedOperationException for actions the platform does not support.
      if (desktop.isSupported (Desktop.Action.APP_MENU_BAR)) {
        desktop.setDefaultMenuBar (swingMenuBar);
      }

      // Native About, Preferences and Quit actions are routed to the JavaFX thread.
      if (desktop.isSupported (Desktop.Action.APP_ABOUT)) {
        desktop.setAboutHandler (e -> Platform.runLater (this::onShowAbout));
      }

      if (desktop.isSupported (Desktop.Action.APP_PREFERENCES)) {
        desktop.setPreferencesHandler (e -> Platform.runLater (this::onShowSettingsEditor));
      }

      if (desktop.isSupported (Desktop.Action.APP_QUIT_HANDLER)) {
        // Cancel the native quit and run the exit confirmation instead.
        desktop.setQuitHandler ((e, response) -> {
          // Cancelling keeps the process alive, so the quit decision belongs to onCloseApp, which
          // ends the JVM itself if the user confirms.
          response.cancelQuit ();
          Platform.runLater (this::onCloseApp);
        });
      }
    });
  }

  /**
   * Converts the menu recursively. The Menu test must come first because Menu and
   * SeparatorMenuItem are both MenuItem subclasses and would otherwise land in the plain-item
   * branch.
   */
  private JMenu toSwingMenu (final Menu menu) {
    final JMenu swingMenu = new JMenu (menu.getText ());

    for (final MenuItem item : menu.getItems ()) {
      if (item instanceof final Menu submenu) {
        swingMenu.add (toSwingMenu (submenu));
      }
      else if (item instanceof SeparatorMenuItem) {
        swingMenu.addSeparator ();
      }
      else {
        final JMenuItem swingItem = new JMenuItem (item.getText ());
        // A null JavaFX accelerator maps to a null KeyStroke, which leaves the Swing item without
        // a shortcut.
        swingItem.setAccelerator (toSwingKeyStroke (item.getAccelerator ()));
        // item.fire runs on the JavaFX thread, so the handlers set in init run unchanged.
        swingItem.addActionListener (e -> Platform.runLater (item::fire));
        swingMenu.add (swingItem);
      }
    }

    return swingMenu;
  }

  /**
   * Only KeyCodeCombination is converted; any other combination, or null, yields null. Modifiers
   * are OR-ed into an AWT mask, so Meta+Shift+S becomes META_DOWN_MASK|SHIFT_DOWN_MASK with the
   * key code of S.
   */
  private KeyStroke toSwingKeyStroke (final KeyCombination combination) {
    if (combination instanceof final KeyCodeCombination keyCodeCombination) {
      int modifiers = 0;

      if (keyCodeCombination.getMeta () == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.META_DOWN_MASK;
      }
      if (keyCodeCombination.getShift () == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.SHIFT_DOWN_MASK;
      }
      if (keyCodeCombination.getControl () == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.CTRL_DOWN_MASK;
      }
      if (keyCodeCombination.getAlt () == KeyCombination.ModifierValue.DOWN) {
        modifiers |= InputEvent.ALT_DOWN_MASK;
      }

      // Passes the JavaFX key code integer straight to AWT as the virtual key code.
      return KeyStroke.getKeyStroke (keyCodeCombination.getCode ().getCode (), modifiers);
    }

    return null;
  }

  /**
   * Asks for confirmation unless the stored dontAskOnExit flag is set. The checkbox starts from
   * that flag. Whether the dialog is shown or skipped, the checkbox state is written back and
   * saved before the process ends. When the dialog is skipped, the preset true value is stored
   * again.
   */
  public void onCloseApp () {
    LOGGER.info ("closeApp()");
    final String title = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.confirm.exitapp.title");
    final String messageLabel = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.confirm.exitapp.message");
    final String optionMessage = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.confirm.exitapp.dontAskAgain");
    final OptionCheckBoxDialog dialog = new OptionCheckBoxDialog (optionMessage);
    dialog.setTitle (title);
    dialog.setOptionSeleted (mqttFXAppModel.getUIConfiguration ().isDontAskOnExit ());
    dialog.setHeaderText (messageLabel);
    dialog.getDialogPane ().getStylesheets ().addAll (ThemeManager.get ().getApplicationStyles ());
    dialog.initModality (Modality.APPLICATION_MODAL);

    final ImageView image = new ImageView (APP_ICON);
    image.setFitHeight (128);
    image.setFitWidth (128);
    dialog.setGraphic (image);

    if (!mqttFXAppModel.getUIConfiguration ().isDontAskOnExit ()) {
      // showAndWait blocks until the dialog closes.
      final ButtonType response = dialog.showAndWait ().get ();

      // Only NO cancels; any other button continues to shutdown.
      if (response == ButtonType.NO) {
        // User declined to exit
        return;
      }
    }

    mqttFXAppModel.getUIConfiguration ().setDontAskOnExit (dialog.isOptionSelected ());
    mqttFXAppModel.saveConfiguration ();
    // Platform.exit stops the JavaFX toolkit. System.exit then ends the JVM, including any AWT
    // thread started for the Swing menu bar.
    Platform.exit ();
    System.exit (0);
  }

  /**
   * Shows the license dialog with the current license, saves the configuration, then validates the
   * stored license. A null or invalid license leads to an alert, and every branch of that alert
   * ends the process; OK first opens the license request page. A CertificateException from
   * validation is only logged, and the application keeps running.
   */
  public void onShowLicenseDialog () {
    stages.getLicenseDialogController ().setLicense (mqttFXAppModel.getLicense ());
    stages.showAndWaitLicenseDialog ();
    mqttFXAppModel.saveConfiguration ();
    MqttFXLicense mqttfxLicense = null;
    try {
      mqttfxLicense = MqttFXLicense.of (mqttFXAppModel.getLicense ());

      if (mqttfxLicense == null || !mqttfxLicense.isValid ()) {
        Alert alert = new Alert (Alert.AlertType.CONFIRMATION);
        alert.setTitle ("License error");
        alert.setHeaderText ("No valid License found");
        alert.setContentText ("Please refer to the Example Vendor site for license request.");
        alert.getDialogPane ().getStylesheets ().addAll (ThemeManager.get ().getApplicationStyles ());
        alert.initOwner (mqttFXAppModel.getPrimaryStage ());

        Optional<ButtonType> result = alert.showAndWait ();
        if (!result.isPresent ()) {
          System.exit (0);
        }
        else if (result.get () == ButtonType.OK) {
          try {
            // A browse failure is logged; the process still exits on the next line.
            Desktop.getDesktop ().browse (new URI ("https://vendor.example/en/request-a-license-key-3/"));
          }
          catch (URISyntaxException | IOException ex) {
            LOGGER.error (ex);
          }
          System.exit (0);
        }
        else {
          System.exit (0);
        }
      }
    }
    catch (CertificateException e) {
      LOGGER.info ("No valid License found: " + e.getMessage ());
    }
  }

  /**
   * These handlers only delegate to the injected Stages, which shows the matching window.
   */
  public void onShowConnectionProfilesEditor () {
    stages.showConnectionProfilesEditor ();
  }

  public void onExportAssistant () {
    stages.showExportAssistant ();
  }

  public void onImportAssistant () {
    stages.showImportAssistant ();
  }

  public void onImportConnectionProfiles () {
    stages.showImportConnectionProfilesAssistant ();
  }

  public void onExportConnectionProfiles () {
    stages.showExportConnectionProfilesAssistant ();
  }

  /**
   * parentWindow may be null, as it is for the menu item. The chooser starts in the last chosen
   * directory. An IOException is rethrown unchecked, so it reaches the caller or the event
   * handler.
   */
  public void onCreateTopicsContentImportTemplate (final Window parentWindow) {
    try {
      appDataExchangeUtil.createExchangeTemplate (
          AppResources.RESOURCE_BUNDLE.getString ("importassistant.filechooser.title.CreateTopicsImportTemplate"),
          parentWindow,
          Paths.get (mqttFXAppModel.getLastChoosenDirectory ()));
    }
    catch (IOException ex) {
      throw new RuntimeException (ex);
    }
  }

  public void onShowSettingsEditor () {
    stages.showSettingsEditor ();
  }

  public void onShowAbout () {
    stages.showAbout ();
  }

  /**
   * Creates the bar on first use with the system menu bar enabled. The JavaFX path in addMenuBar
   * sets the same flag again on macOS.
   */
  private MenuBar getMenuBar () {
    if (menuBar == null) {
      menuBar = new MenuBar ();
      menuBar.setUseSystemMenuBar (true);
    }
    return menuBar;
  }

  /**
   * Hands the update check to the install4j launcher API. A launch IOException is logged and shown
   * in an exception dialog.
   */
  public void onCheckForUpdates () {
    try {
      ApplicationLauncher.launchApplication ("200", null, true, null);
    }
    catch (IOException ex) {
      LOGGER.error (ex.toString ());
      Dialogs.showException (ex);
    }
  }

  /**
   * Older update check. It asks the updater for the status of the current version against the
   * appcast URL. If an update is available and the user answers YES, an UpdatePane opens in its
   * own stage; otherwise an up-to-date alert owned by the primary stage is shown.
   */
  @Deprecated
  public void onCheckForUpdates2 () {
    final Updater updater = new Updater ();
    final String currentVersion = AppInfo.APPLICATION_VERSION;
    final ApplicationStatus applicationStatus = updater.getApplicationStatus (currentVersion, updateURL ().get ());
    if (ApplicationStatus.UPDATE_AVAILABLE.equals (applicationStatus)) {
      LOGGER.info ("An update is availabe.");
      String messageTitle = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.update.available.messageTitle");
      String message = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.update.available.message");
      String optionMessage = AppResources.RESOURCE_BUNDLE.getString ("app.dialog.update.available.checkForUpdateOnAppStart");
      OptionCheckBoxDialog dialog = new OptionCheckBoxDialog (optionMessage);
      dialog.setHeaderText (messageTitle);
      dialog.setContentText (message);
      ImageView image = new ImageView (APP_ICON);
      image.setFitHeight (128);
      image.setFitWidth (128);
      dialog.setGraphic (image);
      dialog.initModality (Modality.APPLICATION_MODAL);
      dialog.getDialogPane ().getStylesheets ().addAll (ThemeManager.get ().getApplicationStyles ());

      Optional<ButtonType> response = dialog.showAndWait ();
      if (response.get () == ButtonType.YES) {
        UpdatePane updateDownloadPane = new UpdatePane (currentVersion, applicationStatus.getAppcast ());
        Scene scene = new Scene (updateDownloadPane);
        scene.getStylesheets ().add ("/styles/shichimifx.css");
        Stage stage = new Stage (StageStyle.UNIFIED);
        stage.setScene (scene);
        stage.show ();
      }
    }
    else {
      Alert alert = new Alert (Alert.AlertType.INFORMATION);
      alert.getDialogPane ().getStylesheets ().addAll (ThemeManager.get ().getApplicationStyles ());
      alert.setHeaderText (AppResources.RESOURCE_BUNDLE.getString ("app.dialog.update.uptodate.message"));
      ImageView image = new ImageView (APP_ICON);
      image.setFitHeight (128);
      image.setFitWidth (128);
      alert.setGraphic (image);
      alert.setTitle ("");
      alert.initOwner (mqttFXAppModel.getPrimaryStage ());
      alert.showAndWait ();
    }
  }

  /**
   * Builds the fixed appcast URL. A MalformedURLException is logged and shown in an exception
   * dialog before returning.
   */
  public Optional<URL> updateURL () {
    URL url = null;
    try {
      url = new URL ("https://vendor.example/apps/mqttfx/appcast.xml");
    }
    catch (MalformedURLException ex) {
      LOGGER.error (ex.toString ());
      Dialogs.showException (ex);
    }
    return Optional.of (url);
  }
}
