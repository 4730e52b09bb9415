/*
 * A font picker pane that previews a font chosen by name from the installed font list and by size
 * from a bounded numeric field, and shows the matching CSS font string in an editable field. Picks
 * in the name list or size field go through valueChanged into setFont, which updates the preview
 * and CSS text. updateControls pushes a font back into those controls with committable cleared, so
 * their listeners do not feed it back in. A side list of stocked font names, shown at a fixed
 * small size, is written to a data file on every add or remove and read back when the pane is
 * built.
 */
package solitaire.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import solitaire.util.Util;

final class FontChooser extends BorderPane {

    /**
     * Bounds passed to the size field, so a size typed outside 10..200 is held to this range by
     * that field.
     */
    private static final double MIN_SIZE = 10;
    private static final double MAX_SIZE = 200;
    private static final double STOCK_FONT_SIZE = 16;   // stock item font size

    /**
     * Names are copied once at construction, so fonts installed later do not appear.
     */
    private final ObservableList<String> names = FXCollections.observableArrayList(Font.getFontNames());
    private final ObservableList<Text> stock = FXCollections.observableArrayList();

    private final Label sampleLabel = new Label();  // label to display sample font
    private final TextField cssField = new TextField(); // editable CSS

    // menu related
    private final ListView<String> nameList = new ListView<>(names);
    private final DoubleField sizeField = new DoubleField(MIN_SIZE, MAX_SIZE, "%.0f", 30);

    /**
     * When null, save and load return at once, and stocking works only in memory.
     */
    private final File saveFile;

    /**
     * Last committed font; getFont returns it, and setFont compares against it to skip repeats.
     */
    private Font font;

    private DialogBox window;
    /**
     * Cleared only while updateControls moves the controls, so the control listeners ignore those
     * changes.
     */
    private boolean committable = true;

    FontChooser() {
        this("Sample", Font.font(30));
    }

    FontChooser(String sampleText, Font font) {
        // Resolved before load runs at the end of the constructor, which needs it.
        saveFile = Datdir.datFile(Datdir.FN_FONT_STOCKS);

        sampleLabel.setWrapText(false);
        sampleLabel.getStyleClass().add("font-chooser-sample-label");

        cssField.setEditable(true);
        cssField.setFocusTraversable(false);

        ListView<Text> stockView = new ListView<>(stock);
        stockView.setEditable(true);

        // menu
        Button addButton = new Button("Stock");
        Button removeButton = new Button("Remove");

        // listener
        nameList.getSelectionModel().selectedItemProperty()
                .addListener((ov, oldValue, newValue) -> this.valueChanged(newValue, this.size()));
        // A size change keeps the selected name, and a name change keeps the current size, so both
        // feed one font.
        sizeField.doubleListener = (d) -> this.valueChanged(this.name(), d);

        addButton.setOnAction(_event -> {
            // stocked sample text will have a fixed small size.  size of the
            // sample text will be updated when it is selected.
            Text t = new Text(sampleLabel.getText());
            t.setFont(new Font(this.font.getName(), STOCK_FONT_SIZE));
            stock.add(t);
            stockView.scrollTo(t);
            this.save();
        });
        removeButton.setOnAction(_event -> {
            // remove returns false when nothing is selected, so the file is rewritten only when an
            // item actually went away.
            if (stock.remove(stockView.getSelectionModel().getSelectedItem())) {
                this.save();
            }
        });
        stockView.getSelectionModel().selectedItemProperty()
                .addListener((_o, _old, t) -> {
                    if (t == null) return;
                    // if text in this Node changed via inline editing, this stuff
                    // will not notice that.  it may cause some inconsistency...
                    this.setFont(new Font(t.getFont().getName(), this.size()));
                    this.updateControls();
                });

        nameList.setOnKeyPressed(event -> {
            // Right or Enter in the name list stocks the current sample font, as if Stock were
            // pressed.
            if (Util.oneOf(event.getCode(), KeyCode.RIGHT, KeyCode.ENTER)) {
                addButton.fire();
                event.consume();
            }
        });
        stockView.setOnKeyPressed(event -> {
            // Delete or Backspace in the stock list removes the selected entry through the Remove
            // button.
            if (Util.oneOf(event.getCode(), KeyCode.DELETE, KeyCode.BACK_SPACE)) {
                removeButton.fire();
                event.consume();
            }
        });

        // layout

        sizeField.setMaxWidth(Double.MAX_VALUE);
        addButton.setMaxWidth(Double.MAX_VALUE);
        removeButton.setMaxWidth(Double.MAX_VALUE);
        stockView.setPrefWidth(150);

        BorderPane b = new BorderPane();
        b.setTop(FxUtil.vbox(null, 0.5, sizeField));
        b.setBottom(FxUtil.vbox(null, 0.5, addButton, removeButton));
        b.setPrefWidth(80);

        HBox leftPane = FxUtil.hbox(Pos.CENTER, nameList, b, stockView);
        // Only the name list widens with the pane; the button column and stock list keep their
        // preferred widths.
        FxUtil.setHgrow(leftPane, Priority.ALWAYS, Priority.NEVER, Priority.NEVER);
        leftPane.setPrefWidth(500);
        leftPane.setPrefHeight(200);

        VBox bottomPane = FxUtil.vbox(null, cssField, leftPane);

        this.setCenter(sampleLabel);
        this.setBottom(bottomPane);
        this.setMargin(sampleLabel, new Insets(0, 0, 10, 0));
        this.setAlignment(sampleLabel, Pos.CENTER);

        // set sample text and font
        this.initSampleText(sampleText);
        this.initFont(font);

        // load font stocks
        this.load();
    }

    /**
     * Trims the text, uses "Sample" when nothing is left, and cuts anything over 20 characters: a
     * 25-character title becomes its first 20 characters plus "...", 23 in all. Stocked items get
     * the same text.
     */
    void initSampleText(String text) {
        text = text.trim();
        if (text.isEmpty()) text = "Sample";
        else                text = text.length() > 20 ? text.substring(0, 20).concat("...") : text;

        sampleLabel.setText(text);
        for (Text t : stock) {
            t.setText(text);
        }
    }

    void initFont(Font font) {
        // A null font is ignored, so the previous font and control state stay as they were.
        if (font == null) return;
        this.setFont(font);
        this.updateControls();
    }

    void initWindow(DialogBox window) {
        this.window = window;
    }

    Font getFont() {return font;}

    String getCss() {return cssField.getText();}

    ///////////////////////////////////////////////////////////////////////////

    private String name() {
        return nameList.getSelectionModel().getSelectedItem();
    }

    private double size() {
        return sizeField.getDoubleAlways();
    }

    private void valueChanged(String name, double size) {
        if (committable) {
            this.setFont(new Font(name, size));
        }
    }

    private void setFont(Font font) {
        // Skipping an equal font avoids a redundant preview refresh, CSS rewrite and window
        // resize.
        if (font == null || font.equals(this.font)) return;

        this.font = font;
        sampleLabel.setFont(font);
        // Size 30 and family Serif give "-fx-font:30 'Serif';".
        cssField.setText(String.format(
                "-fx-font:%.0f '%s';",
                font.getSize(), font.getFamily()));

        // Set by initWindow; before that a font change only updates the pane itself.
        if (window != null) {
            window.sizeToSceneIfNeeded();
        }
    }

    private void updateControls() {
        // Without this, selecting the name would fire valueChanged with the old size, then
        // setDouble would fire it again, committing a font built from half-updated controls.
        committable = false;

        String name = font.getName();
        nameList.getSelectionModel().select(name);
        nameList.scrollTo(name);
        sizeField.setDouble(font.getSize());

        committable = true;
    }

    /**
     * Only font names are written, one list entry per stocked item in list order; the sample text
     * and size are not kept.
     */
    void save() {
        if (saveFile == null) return;
        List<String> names = new ArrayList<>(stock.size());
        for (Text t : stock) {
            names.add(t.getFont().getName());
        }
        Util.writeListToText(saveFile, names);
    }

    void load() {
        if (saveFile == null) return;

        String text = sampleLabel.getText();
        // Clearing first makes a repeated load replace the stock instead of appending to it.
        stock.clear();
        for (String name : Util.readTextToList(saveFile, null)) {
            Text t = new Text(text);
            t.setFont(new Font(name, STOCK_FONT_SIZE));
            stock.add(t);
        }
    }
}
