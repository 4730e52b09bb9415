/*
 * Builds a modal utility window with an optional wrapped caption on top, optional content in the
 * center and, at the bottom, a right-aligned row with an optional Cancel button and an OK button.
 * OK runs the given action, if any, before closing, while Cancel only closes. The dialog
 * stylesheet is added when the data directory has been set. The static warn and error helpers
 * build and show such dialogs directly, and showResize and the two size methods resize the window
 * after it is shown, through TimerEasy.
 */
package solitaire.fx;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import solitaire.util.Util;

/**
 a Simple dialogBox.
 */
final class DialogBox extends Stage
{
    /**
     * These are kept so sizeToSceneIfNeeded can measure the laid-out caption, content and button
     * row; caption is null when no caption text was given.
     */
    private final Label caption;
    private final Node content;
    private final HBox buttons;

    DialogBox(String title, String caption, Node content, boolean hasCancel, Runnable onOk)
    {
        // A null or empty caption leaves the top region unused, and the 350 width cap with
        // wrapping stops a long caption from widening the dialog.
        Label captionNode = Util.isEmpty(caption) ? null : new Label(caption);
        if (captionNode != null)
        {
            captionNode.setMaxWidth(350);
            captionNode.setWrapText(true);
        }

        Button cancel = null;
        if (hasCancel)
        {
            cancel = new Button("Cancel");
            cancel.setCancelButton(true);
            // As the cancel button it responds to Escape, and OK, as the default button, responds
            // to Enter.
            cancel.setOnAction(e -> close());
        }

        Button ok = new Button("OK");
        ok.setDefaultButton(true);
        if (onOk != null)
            ok.setOnAction(e -> { onOk.run(); close(); });
        else
            ok.setOnAction(e -> close());

        // cancel is still null here when hasCancel is false.
        HBox buttons = FxUtil.hbox(Pos.CENTER_RIGHT, new Node[] { cancel, ok });

        BorderPane pane = new BorderPane();
        pane.setPadding(new Insets(10, 20, 10, 20));

        // Caption and content each get a bottom margin of 10, which sizeToSceneIfNeeded adds back
        // into its estimate.
        Insets margin = new Insets(0, 0, 10, 0);
        if (captionNode != null)
        {
            pane.setTop(captionNode);
            BorderPane.setMargin(captionNode, margin);
        }
        if (content != null)
        {
            pane.setCenter(content);
            BorderPane.setMargin(content, margin);
        }
        pane.setBottom(buttons);

        this.caption = captionNode;
        this.content = content;
        this.buttons = buttons;

        Scene scene = new Scene(pane);
        // datString returns null until the data directory is set, so a stylesheet is added only
        // when one can be located.
        String css = Datdir.datString(Datdir.FN_DIALOG_CSS);
        if (!Util.isEmpty(css))
            scene.getStylesheets().add(css);

        setTitle(title);
        // Style and modality are set before the stage is ever shown, as JavaFX requires.
        initStyle(StageStyle.UTILITY);
        initModality(Modality.APPLICATION_MODAL);
        setScene(scene);
    }

    public static void warn(String warning) { new DialogBox("Warning", warning, null, false, null).show(); }

    public static void error(String title, Exception e, Object... arg)
    {
        // Util.concat joins with newlines the title, a blank, the exception, its stack trace
        // lines, a blank, then the extra arguments.
        TextArea content = new TextArea(Util.concat("\n", title, "", e, Util.concat("\n", (Object[]) e.getStackTrace()), "", arg));
        content.setWrapText(true);
        content.setEditable(false);
        new DialogBox("Error", null, content, false, null).show();
    }

    public void showResize()
    {
        show();
        sizeToSceneDelay();
    }

    /**
     * sizeToScene runs later through TimerEasy instead of immediately.
     */
    public void sizeToSceneDelay() { new TimerEasy(this::sizeToScene).start(); }

    public void sizeToSceneIfNeeded()
    {
        // Only Region content has a measurable width and height; without it nothing is resized.
        if (content == null || !(content instanceof Region))
            return;

        new TimerEasy(() ->
        {
            Region content = (Region) this.content;
            // The needed height is caption height plus its margin of 10, content and button
            // heights, plus 30 for the top and bottom padding and the content margin; the width
            // adds the 20 left and right padding. With caption 40, content 200 and buttons 25 the
            // estimate is 305, so a 300-high scene is resized.
            double contentH = caption == null ? 0 : caption.getHeight() + 10;
            contentH += content.getHeight() + buttons.getHeight();
            contentH += 30;
            double contentW = content.getWidth() + 40;

            double paneH = getScene().getHeight();
            double paneW = getScene().getWidth();

            if (contentH > paneH || contentW > paneW)
                sizeToScene();
        }).start();
    }
}
