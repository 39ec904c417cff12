/*
 * Holds the single application-wide theme choice and turns it into the stylesheet list, with the
 * chosen theme's CSS first and the base CSS second; it can also write the light theme's CSS out as
 * a starting template for a custom theme.
 */
package de.zentevex.mqttfx.ui.theme;

import de.zentevex.mqttfx.configuration.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class ThemeManager {

	public static final String APPLICATION_BASE_CSS = AppResources.class.getResource("/styles/mqttfx_style.css")
			.toExternalForm();

	private static ThemeManager me;

	public Style style;

	private ThemeManager() {
	}

	public static ThemeManager get() {
		// Creates the instance on the first call and returns that same instance afterwards.
		if (me == null) {
			me = new ThemeManager();
		}
		return me;
	}

	public String[] getApplicationStyles() {
		return new String[] { getStyle().cssResourceAsExternalForm(), APPLICATION_BASE_CSS };
	}

	public Style getStyle() {
		// Falls back to LIGHT whenever no style has been set.
		if (style == null) {
			style = Style.LIGHT;
		}
		return style;
	}

	public void setStyle(Style style) {
		// Only CUSTOM is checked; any other style, including null, is stored as given, and null
		// then reads back as LIGHT through getStyle.
		if (style == Style.CUSTOM && !Style.CUSTOM.isCssResourceValid()) {
			throw new RuntimeException("Error loading external css resource '"
					+ Style.CUSTOM.cssResourceAsExternalForm() + "': not a valid file!");
		}
		this.style = style;
	}

	public void createCustomCssResourceTemplate(String targetDirectory) {
		try {
			URL srcFile = ThemeManager.class.getResource(Style.LIGHT.getCssResource());
			File destFile = Paths.get(targetDirectory, "mqttfx_custom_theme.css.template").toFile();
			// Copies the LIGHT theme's stylesheet, and any IOException is rethrown unchecked.
			FileUtils.copyURLToFile(srcFile, destFile);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

}
