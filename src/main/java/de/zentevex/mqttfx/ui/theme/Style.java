package de.zentevex.mqttfx.ui.theme;

import java.io.File;
import java.net.URL;

/**
 * The styles of the application. LIGHT and DARK are stylesheets on the class path, CUSTOM is a CSS
 * file of the user's.
 */
public enum Style {
    LIGHT("/styles/mqttfx_light.css"),
    DARK("/styles/mqttfx_dark.css"),
    CUSTOM("");

    private String cssResource;

    Style(String cssResource) {
        this.cssResource = cssResource;
    }

    public String getCssResource() {
        return cssResource;
    }

    public void setCssResource(String cssResource) {
        this.cssResource = cssResource;
    }

    public String cssResourceAsExternalForm() {
        if (this == CUSTOM) {
            return new File(cssResource).toURI().toString();
        }
        URL url = Style.class.getResource(cssResource);
        return url == null ? cssResource : url.toExternalForm();
    }

    public boolean isCssResourceValid() {
        if (this == CUSTOM) {
            return cssResource != null && !cssResource.isBlank() && new File(cssResource).isFile();
        }
        return Style.class.getResource(cssResource) != null;
    }
}
