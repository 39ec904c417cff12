/*
 * Collects one Sparkplug B command from the user: a metric name, a data type and a typed value.
 * The caller calls configure before showing the dialog to set the topic label and the suggested
 * metric names and to clear any earlier result. After the window is hidden, the caller reads
 * getCommand. onSend validates the input, stores a Command and hides the window; onCancel hides it
 * without one. The selected data type decides which input control is visible and which pattern
 * filters typed text.
 */
package de.zentevex.mqttfx.ui.sparkplug;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;

import org.eclipse.tahu.message.model.MetricDataType;

public class SparkplugCommandDialogController {

	/**
	 * The class of value follows dataType: Boolean from the combo box, or Integer, Long, Float,
	 * Double or String from parseValue.
	 */
	public record Command(String metricName, MetricDataType dataType, Object value) {
	}

	/**
	 * These are the only types offered in the combo box, and each one is handled either in onSend
	 * (Boolean) or in parseValue.
	 */
	private static final List<MetricDataType> SUPPORTED_TYPES = List.of(MetricDataType.Boolean,
		MetricDataType.Int32, MetricDataType.Int64, MetricDataType.Float, MetricDataType.Double,
		MetricDataType.String);

	// Standard Sparkplug B command metrics - the suggestions for the metric name combo box.
	private static final List<String> NODE_COMMAND_METRICS = List.of("Node Control/Rebirth",
		"Node Control/Reboot", "Node Control/Next Server", "Node Control/Scan Rate");
	private static final List<String> DEVICE_COMMAND_METRICS = List.of("Device Control/Rebirth",
		"Device Control/Reboot", "Device Control/Scan Rate");

	private static final String ERROR_STYLE = "-fx-border-color: #d23f31;";
	/**
	 * Also matches "" and a lone "-", so partial input can be typed; such text still fails
	 * Integer.parseInt when the user sends.
	 */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d*");
	/**
	 * Accepts either '.' or ',' as the separator, and partial text such as "-" or "3."; parseValue
	 * turns a comma into a dot.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("-?\\d*[.,]?\\d*");

	@FXML
	private Label topicLabel;

	@FXML
	private ComboBox<String> metricNameComboBox;

	@FXML
	private ComboBox<MetricDataType> dataTypeComboBox;

	@FXML
	private TextField valueTextField;

	@FXML
	private ComboBox<Boolean> booleanValueComboBox;

	@FXML
	private Button cancelButton;

	/**
	 * Null until onSend succeeds; configure and onCancel set it back to null, so a reused dialog
	 * never returns an older result.
	 */
	private Command command;

	@FXML
	public void initialize() {
		dataTypeComboBox.setItems(FXCollections.observableArrayList(SUPPORTED_TYPES));
		dataTypeComboBox.getSelectionModel().select(MetricDataType.Boolean);

		booleanValueComboBox.setItems(FXCollections.observableArrayList(Boolean.TRUE, Boolean.FALSE));
		booleanValueComboBox.getSelectionModel().select(Boolean.TRUE);

		// Allow only valid input for the selected data type.
		valueTextField.setTextFormatter(new TextFormatter<String>(change -> {
			// Rejecting the change (returning null) leaves the text unchanged, so a letter typed
			// under Int32 is dropped. The pattern is read from the current type on each keystroke.
			Pattern pattern = valuePatternFor(dataTypeComboBox.getValue());
			if (pattern != null && !pattern.matcher(change.getControlNewText()).matches()) {
				return null;
			}
			return change;
		}));

		// Switching the data type swaps the boolean combo box and the text field, and clears
		// existing text that does not match the new data type.
		dataTypeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			boolean isBoolean = newValue == MetricDataType.Boolean;
			valueTextField.setVisible(!isBoolean);
			valueTextField.setManaged(!isBoolean);
			booleanValueComboBox.setVisible(isBoolean);
			booleanValueComboBox.setManaged(isBoolean);

			Pattern pattern = valuePatternFor(newValue);
			String text = valueTextField.getText();
			// Example: "1.5" entered under Double is cleared when the type switches to Int32,
			// because the formatter only checks new edits.
			if (pattern != null && text != null && !pattern.matcher(text).matches()) {
				valueTextField.clear();
			}
		});

		// Boolean was selected before the listener was added, so the listener never ran for it;
		// the text field is hidden here to match.
		valueTextField.setVisible(false);
		valueTextField.setManaged(false);
	}

	/**
	 * Returns null for Boolean, String or any other value, and callers then skip validation.
	 */
	private Pattern valuePatternFor(MetricDataType dataType) {
		if (dataType == MetricDataType.Int32 || dataType == MetricDataType.Int64) {
			return INTEGER_PATTERN;
		}
		if (dataType == MetricDataType.Float || dataType == MetricDataType.Double) {
			return DECIMAL_PATTERN;
		}
		// No validation for boolean (different control) and string.
		return null;
	}

	/**
	 * Prepares the dialog for the given target topic.
	 */
	public void configure(String targetTopic, boolean device) {
		topicLabel.setText(targetTopic);
		command = null;

		metricNameComboBox.setItems(FXCollections.observableArrayList(device ? DEVICE_COMMAND_METRICS
			: NODE_COMMAND_METRICS));
		metricNameComboBox.getSelectionModel().clearSelection();
		// The editor is cleared because onSend reads the editor text, not the selected item.
		metricNameComboBox.getEditor().clear();
		metricNameComboBox.setStyle("");
		valueTextField.setStyle("");
	}

	public Optional<Command> getCommand() {
		return Optional.ofNullable(command);
	}

	@FXML
	public void onSend() {
		metricNameComboBox.setStyle("");
		valueTextField.setStyle("");

		// The metric name is taken from the editor text of the combo box.
		String editorText = metricNameComboBox.getEditor().getText();
		// Trimming means text made only of spaces counts as an empty name and is marked as an
		// error.
		String metricName = editorText == null ? "" : editorText.trim();
		if (metricName.isEmpty()) {
			metricNameComboBox.setStyle(ERROR_STYLE);
			return;
		}

		MetricDataType dataType = dataTypeComboBox.getValue();
		Object value;
		if (dataType == MetricDataType.Boolean) {
			value = booleanValueComboBox.getValue();
		} else {
			// A failed parse, for example "" or "-" under Int32, or "3000000000", which overflows
			// Int32, marks the field red and keeps the dialog open.
			try {
				value = parseValue(dataType, valueTextField.getText());
			} catch (RuntimeException e) {
				valueTextField.setStyle(ERROR_STYLE);
				return;
			}
		}
		command = new Command(metricName, dataType, value);
		close();
	}

	@FXML
	public void onCancel() {
		command = null;
		close();
	}

	private Object parseValue(MetricDataType dataType, String text) {
		// For String, the trimmed text is returned even when it is empty; the pattern check does
		// not apply to it.
		String trimmed = text == null ? "" : text.trim();
		// MetricDataType is a class in tahu-core, not an enum, so it is compared with equals.
		if (MetricDataType.Int32.equals(dataType)) {
			return Integer.parseInt(trimmed);
		} else if (MetricDataType.Int64.equals(dataType)) {
			return Long.parseLong(trimmed);
		} else if (MetricDataType.Float.equals(dataType)) {
			// "3,5" becomes "3.5" and is parsed as 3.5f.
			return Float.parseFloat(trimmed.replace(',', '.'));
		} else if (MetricDataType.Double.equals(dataType)) {
			return Double.parseDouble(trimmed.replace(',', '.'));
		} else if (MetricDataType.String.equals(dataType)) {
			return trimmed;
		}
		// onSend catches this as a RuntimeException and marks the value field as an error.
		throw new IllegalArgumentException("Unsupported data type: " + dataType);
	}

	private void close() {
		// cancelButton is used only to find the dialog's window, which is hidden rather than
		// closed.
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.hide();
	}
}
