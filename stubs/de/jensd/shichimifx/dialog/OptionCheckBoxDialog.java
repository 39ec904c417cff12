// Stand-in for ShichimiFX's OptionCheckBoxDialog: a YES/NO dialog with an option check box
// (e.g. "don't ask again") below its content text. Written from the callers in this project.
package de.jensd.shichimifx.dialog;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OptionCheckBoxDialog extends Dialog<ButtonType> {

    private final CheckBox optionCheckBox;

    public OptionCheckBoxDialog(String optionText) {
        optionCheckBox = new CheckBox(optionText);
        // The content replaces the pane's content text, so the text is shown by a label of its own.
        final Label contentLabel = new Label();
        contentLabel.setWrapText(true);
        contentLabel.textProperty().bind(getDialogPane().contentTextProperty());
        contentLabel.visibleProperty().bind(contentLabel.textProperty().isNotEmpty());
        contentLabel.managedProperty().bind(contentLabel.visibleProperty());
        getDialogPane().setContent(new VBox(10, contentLabel, optionCheckBox));
        // NO is a cancel button, so closing the window answers NO.
        getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
    }

    public void setOptionSeleted(boolean selected) {
        optionCheckBox.setSelected(selected);
    }

    public boolean isOptionSelected() {
        return optionCheckBox.isSelected();
    }
}
