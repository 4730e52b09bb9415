/*
 * Wraps one text field for entering a number kept within [min, max]. Each edit is checked so the
 * text stays a possibly partial number, and the value is parsed, clamped, reformatted and passed
 * to doubleListener only when the field loses focus or Enter is pressed. The last committed text
 * and value are remembered, so an unparsable entry is reverted and getDoubleAlways still has a
 * value to return.
 */
package solitaire.fx;

import java.util.function.DoubleConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

final class DoubleField extends HBox
{
    /**
     * Every part is optional, so in-progress input such as empty, "-", "." or "1." passes; any
     * other edit is undone by restoring the old text.
     */
    private static final String NUMBER_PATTERN = "[+-]?\\d*\\.?\\d*";

    final double min, max;
    String doubleFormat = "%.2f";
    DoubleConsumer doubleListener;

    private final TextField textField = new TextField();
    /**
     * These hold the text and value of the last commit; prevDouble starts at min so
     * getDoubleAlways has a fallback before any commit.
     */
    private String prevText;
    private double prevDouble;

    DoubleField(double min, double max, String doubleFormat, double defaultValue)
    {
        this(min, max);

        this.doubleFormat = doubleFormat;
        setDouble(defaultValue);
    }

    DoubleField(double min, double max)
    {
        this.min = min;
        this.max = max;
        prevDouble = min;

        textField.textProperty().addListener((p, oldV, newV) ->
        {
            if (newV.matches(NUMBER_PATTERN))
                return;

            textField.setText(oldV);
        });
        textField.focusedProperty().addListener((p, oldV, newV) ->
        {
            // This runs only on losing focus, not on gaining it.
            if (!newV)
                runListener();
        });
        textField.setOnAction(e -> runListener());

        getChildren().add(textField);
        setMaxWidth(50);
        setAlignment(Pos.CENTER);

        FxUtil.setHgrow(this, Priority.ALWAYS);
    }


    //------------------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------------------

    private void runListener()
    {
        try
        {
            // A partial entry such as "-" fails to parse, so the field returns to the last
            // committed text and the listener is not called.
            double value = getDouble();
            commit(value);

            if (doubleListener != null)
                doubleListener.accept(value);
        }
        catch (NumberFormatException e)
        {
            textField.setText(prevText);
        }
    }

    private void commit(double value)
    {
        // With "%.2f", 3.14159 displays "3.14" while prevDouble keeps the unrounded value; a null
        // format uses String.valueOf.
        textField.setText(doubleFormat != null ? String.format(doubleFormat, value) : String.valueOf(value));
        prevText = textField.getText();
        prevDouble = value;
    }

    void setDouble(double value)
    {
        if (value < min)
            value = min;
        else if (value > max)
            value = max;

        commit(value);
    }

    double getDouble() throws NumberFormatException
    {
        double value = Double.parseDouble(textField.getText());
        // Typed text is clamped as well: with min 0 and max 10, "12" yields 10, though the field
        // still shows 12 until it is committed.
        if (value < min)
            value = min;
        else if (value > max)
            value = max;

        return value;
    }

    double getDoubleAlways()
    {
        try
        {
            return getDouble();
        }
        catch (NumberFormatException e)
        {
            return prevDouble;
        }
    }

    String getText() { return textField.getText(); }
}
