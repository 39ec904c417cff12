package de.zentevex.mqttfx.cdi;

import de.zentevex.mqttfx.configuration.AppResources;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * A view loaded from the FXML file named like its class, beside it (X.fxml for view X). The FXML
 * is loaded on the first call of getView or getController, with the application's resource bundle
 * and controllers made by CDI. Every injected view has its own controller.
 */
public abstract class FXMLView {

    @Inject
    private Instance<Object> beans;

    private Parent view;

    private Object controller;

    public Parent getView() {
        load();
        return view;
    }

    public Object getController() {
        load();
        return controller;
    }

    private void load() {
        if (view != null) {
            return;
        }
        FXMLLoader loader = new FXMLLoader(getClass().getResource(getClass().getSimpleName() + ".fxml"), AppResources.RESOURCE_BUNDLE);
        loader.setControllerFactory(type -> beans.select(type).get());
        try {
            view = loader.load();
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not load the view " + getClass().getName(), ex);
        }
        controller = loader.getController();
    }
}
