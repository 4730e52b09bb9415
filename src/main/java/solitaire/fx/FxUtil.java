/*
 * Static helpers for building and styling JavaFX scenes: box builders that space children by a
 * multiple of SPACE and skip null nodes, grow-priority setters, grid row and column builders,
 * style-class toggles, and a ListView cell factory built from two optional callbacks. It also
 * holds color helpers for sawtooth gradient stops and linear color mixing, background and border
 * setters where null clears the value, and a generator for a two-color checker image. Nothing is
 * shared between calls except the spacing constants.
 */
package solitaire.fx;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.util.Callback;

final class FxUtil {

    /**
     * Base gap in pixels between box children; callers scale it with gapRatio, and HALF is 5.
     */
    static final double SPACE = 10;
    static final double HALF = SPACE / 2;


    static Tab tab(String text, Node node) {
        Tab t = new Tab(text, node);
        t.setClosable(false);
        return t;
    }


    static HBox hbox(Pos alignment, Node... children) {
        return hbox(alignment, 1, children);
    }

    /**
     * The gap is SPACE times gapRatio, so 0.5 gives 5 pixels and the default of 1 gives 10.
     */
    static HBox hbox(Pos alignment, double gapRatio, Node... children) {
        HBox h = new HBox(SPACE * gapRatio);
        if (alignment != null) h.setAlignment(alignment);
        addChildren(h, children);
        return h;
    }

    /**
     * Priorities go to children by index, first to first. Fewer priorities leave the remaining
     * children alone; more than the child count make List.get throw.
     */
    static void setHgrow(HBox pane, Priority... priorities) {
        List<Node> children = pane.getChildren();
        for (int i = 0, n = priorities.length; i < n; ++i) {
            HBox.setHgrow(children.get(i), priorities[i]);
        }
    }


    static VBox vbox(Pos alignment, Node... children) {
        return vbox(alignment, 1, children);
    }

    static VBox vbox(Pos alignment, double gapRatio, Node... children) {
        VBox v = new VBox(SPACE * gapRatio);
        if (alignment != null) v.setAlignment(alignment);
        addChildren(v, children);
        return v;
    }

    static void setVgrow(VBox pane, Priority... priorities) {
        List<Node> children = pane.getChildren();
        for (int i = 0, n = priorities.length; i < n; ++i) {
            VBox.setVgrow(children.get(i), priorities[i]);
        }
    }


    /**
     * Null entries are skipped, so a caller can pass optional nodes, but the indexes used later by
     * setHgrow or setVgrow then shift.
     */
    static void addChildren(Pane pane, Node... children) {
        List<Node> nodes = pane.getChildren();  // List's are observable
        for (Node n : children) {
            if (n != null) nodes.add(n);
        }
    }

    // non-Node objects (including null) are shown as labels
    @SuppressWarnings("UnusedReturnValue")
    static Node[] add(GridPane pane, int row, Object... objs) {
        // Each argument goes to the column matching its position in the given row; nodes are
        // placed as they are, and anything else becomes a Label of its toString, with null shown
        // as the text "null".
        Node[] nodes = new Node[objs.length];
        for (int col = 0, n = nodes.length; col < n; ++col) {
            Object o = objs[col];
            if (o == null) o = "null";

            Node nd = (o instanceof Node) ? (Node) o : new Label(o.toString());
            nodes[col] = nd;
            pane.add(nd, col, row);
        }
        return nodes;
    }

    /**
     * The type of each argument picks the constraint: a Priority sets hgrow, a Double sets
     * preferred width in pixels, an Integer sets percent width, a ColumnConstraints is used as it
     * is, and anything else, null included, gives an empty constraint. So 120.0 means 120 pixels,
     * but 120 means 120 percent. The results are appended after any constraints the pane already
     * has.
     */
    static ColumnConstraints[] columnConstraints(GridPane pane, Object... objs) {
        ColumnConstraints[] cons = new ColumnConstraints[objs.length];
        for (int c = 0, n = objs.length; c < n; ++c) {
            Object o = objs[c];
            if (o instanceof Priority) {
                cons[c] = new ColumnConstraints();
                cons[c].setHgrow((Priority) o);
            }
            else if (o instanceof Double) {
                cons[c] = new ColumnConstraints();
                cons[c].setPrefWidth((Double) o);
            }
            else if (o instanceof Integer) {
                cons[c] = new ColumnConstraints();
                cons[c].setPercentWidth(((Integer) o).doubleValue());
            }
            else if (o instanceof ColumnConstraints) {
                cons[c] = (ColumnConstraints) o;
            }
            else {
                cons[c] = new ColumnConstraints();  // empty
            }
        }

        pane.getColumnConstraints().addAll(cons);
        return cons;
    }


    static void style(Node widget, String style, boolean add) {
        // Adding puts the class in only if it is absent, so repeated calls leave no duplicates;
        // removing drops every occurrence.
        if (widget == null || style == null || style.isEmpty()) return;

        ObservableList<String> styleList = widget.getStyleClass();
        if (!add) {
            styleList.removeAll(style);
        }
        else if (!styleList.contains(style)) {
            styleList.add(style);
        }
    }

    static void removeStyle(Node widget, String... styles) {
        if (widget == null) return;

        ObservableList<String> l = widget.getStyleClass();
        for (String s : styles) {
            l.removeAll(s);
        }
    }


    /**
     * The returned factory calls viewAction once for each cell it creates, not once per view.
     * cellAction runs after the default updateItem on every update, including empty cells where
     * the item is null, so it must handle null. A null callback is replaced with one that does
     * nothing.
     */
    static <T> Callback<ListView<T>, ListCell<T>> cellFactory(
            Consumer<ListView<T>> viewAction, BiConsumer<ListCell<T>, T> cellAction)
    {
        // null checks
        Consumer<ListView<T>> cl = (viewAction == null) ? (a) -> {} : viewAction;
        BiConsumer<ListCell<T>, T> ud = (cellAction == null) ? (a,b) -> {} : cellAction;

        return new Callback<ListView<T>, ListCell<T>>() {

            @Override
            public ListCell<T> call(ListView<T> view) {
                cl.accept(view);
                return new ListCell<T>() {
                    @Override public void updateItem(T t, boolean empty) {
                        super.updateItem(t, empty);
                        ud.accept(this, t);
                    }
                };
            }
        };
    }


    ///////////////////////////////////////////////////////////////////////////

    static Stop[] randSawStops(int n, double s, double b, double op00, double op11)
    {
        // Builds n segments with two stops each, a random hue at the start i/n and another just
        // before (i+1)/n, so neighbouring segments meet at a hard edge. For n = 2 the stops are at
        // 0, 0.49999, 0.5 and 0.99999. t0 keeps each end stop strictly below the next start. n = 0
        // gives an empty array.
        Stop[] stops = new Stop[n * 2];
        double t0 = 0.00001;
        for (int i = 0; i < n; ++i) {
            double st0 = (double) i / n;
            double st1 = (double) (i + 1) / n - t0;

            Color c00 = Color.hsb(Math.random() * 360, s, b, op00);
            Color c11 = Color.hsb(Math.random() * 360, s, b, op11);

            stops[i * 2 + 0] = new Stop(st0, c00);
            stops[i * 2 + 1] = new Stop(st1, c11);
        }
        return stops;
    }


    static Color midColor(Color c0, Color c1, double w1) {
        // Linear mix by weight: w1 = 0 returns c0's values, w1 = 1 returns c1's, and 0.25 takes
        // 75% of c0. w1 has to stay within 0..1, or a channel can leave the range the Color
        // constructor accepts.
        double w0 = 1 - w1;
        double r = c0.getRed() * w0 + c1.getRed() * w1;
        double g = c0.getGreen() * w0 + c1.getGreen() * w1;
        double b = c0.getBlue() * w0 + c1.getBlue() * w1;
        double op = c0.getOpacity() * w0 + c1.getOpacity() * w1;
        return new Color(r, g, b, op);
    }

    ///////////////////////////////////////////////////////////////////////////

    static void setBackground(Region target, Paint fill) {
        // Null radii and insets make the fill cover the whole region.
        if (fill == null) target.setBackground(null);
        else target.setBackground(new Background(new BackgroundFill(fill, null, null)));
    }

    static void setBackground(Region target, Image image) {
        if (image == null) target.setBackground(null);
        else target.setBackground(new Background(new BackgroundImage(
                image, null, null, null, null)));
    }

    // sets the fill by CSS style string
    static void setBackground(Region target, String css) {
        // Replaces the whole inline style, so any other inline properties on the region are lost;
        // "red" gives "-fx-background-color:red;".
        if (css == null || css.isEmpty())   target.setStyle(null);
        else    target.setStyle(String.format("-fx-background-color:%s;", css));
    }


    static void setBorder(Region target, Paint fill, double width) {
        if (fill == null) target.setBorder(null);
        else target.setBorder(new Border(new BorderStroke(fill, BorderStrokeStyle.SOLID, null, new BorderWidths(width))));
    }


    static Image createChecker(int width, int height, Color[] ca) {
        // Anything other than exactly two colors falls back to dark and light gray.
        if (ca == null || ca.length != 2) {
            ca = new Color[] {Color.gray(0.25), Color.gray(0.75)};
        }

        WritableImage wi = new WritableImage(width, height);
        PixelWriter writer = wi.getPixelWriter();

        int halfHeight = height / 2;
        int index = 0;

        for (int y = 0; y < height; ++y) {
            // Top rows start with the first color and bottom rows with the second, and each row
            // switches at halfWidth, so top-left and bottom-right quadrants share a color. With
            // width 5, halfWidth is 2, so columns 0 and 1 get one color and columns 2 to 4 the
            // other.
            index = (y < halfHeight) ? 0 : 1;
            int halfWidth = width / 2;
            for (int x = 0; x < width; ++x) {
                if (x == halfWidth) {
                    index = (index + 1) % 2;
                }
                writer.setColor(x, y, ca[index]);
            }
        }

        return wi;
    }

}
