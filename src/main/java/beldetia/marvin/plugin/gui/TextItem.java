package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Represents text (input field) item in the parameter dialog.
 *
 */
public class TextItem extends ParameterItem {

    protected String label = null;
    protected JTextField textField = null;

    /**
     * The kept text, separate from the live field that getValue reads.
     */
    protected String value = null;

    /**
     * creates TextItem.
     *
     * @param code component code
     * @param label label text
     * @param text the initial text of the input field (or null)
     */
    TextItem(String code, String label, String text) {
        super(code);
        this.label = label;
        value = text;
        createTextField(text);

        components = new Component[]{new JLabel(label), textField};
    }

    /**
     * creates textfield.
     */
    protected void createTextField(String text) {
        // Field is 8 columns wide. The action listener fires when Enter is pressed in the field.
        textField = (text != null) ? new JTextField(text, 8) : new JTextField(8);
        //action listener
        textField.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                fireActionEvent(); //fire ValuesUpdated event
            }
        });

    }

    public String getValue() {
        return textField.getText();
    }

    /**
     * value holds the kept text. writeToComponent puts it back, dropping unsaved edits.
     */
    public void readFromComponent() {
        value = textField.getText();
    }

    public void writeToComponent() {
        textField.setText(value);

    }
}
