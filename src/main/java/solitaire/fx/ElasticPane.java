/*
 * Holds one inner pane and scales it uniformly to fit this pane's current size, keeping it
 * centered. This pane's preferred size mirrors the inner preferred size plus the inner padding.
 * The listeners rescale when either preferred size or this pane's size changes, and recenter when
 * the inner pane's actual size changes.
 */
package solitaire.fx;

import javafx.geometry.Insets;
import javafx.scene.layout.Pane;

/**
 * A pane that scales and centers its inner pane to fit its own size.
 */
final class ElasticPane extends Pane
{
    private Pane inner;

    ElasticPane(Pane inner)
    {
        super(inner);

        this.inner = inner;
        updatePrefWidth();
        updatePrefHeight();

        inner.prefWidthProperty().addListener((p, oldV, newV) -> updatePrefWidth());
        inner.prefHeightProperty().addListener((p, oldV, newV) -> updatePrefHeight());
        widthProperty().addListener((p, oldV, newV) -> updateScale());
        heightProperty().addListener((p, oldV, newV) -> updateScale());
        inner.widthProperty().addListener((p, oldV, newV) -> centerH());
        inner.heightProperty().addListener((p, oldV, newV) -> centerV());
    }

    private void updatePrefWidth()
    {
        Insets padding = inner.getPadding();
        setPrefWidth(inner.getPrefWidth() + padding.getLeft() + padding.getRight());
        updateScale();
    }

    private void updatePrefHeight()
    {
        Insets padding = inner.getPadding();
        setPrefHeight(inner.getPrefHeight() + padding.getTop() + padding.getBottom());
        updateScale();
    }

    private void updateScale()
    {
        double prefW = inner.getPrefWidth();
        double prefH = inner.getPrefHeight();

        Insets padding = inner.getPadding();
        double scaledW = getWidth() - (padding.getLeft() + padding.getRight());
        double scaledH = getHeight() - (padding.getTop() + padding.getBottom());

        // Taking the smaller ratio keeps the aspect ratio: 800 by 400 of room for a 400 by 300
        // preferred size gives min(2, 1.33) = 1.33.
        double scale = Math.min(scaledW / prefW, scaledH / prefH);

        inner.setScaleX(scale);
        inner.setScaleY(scale);

        centerH();
        centerV();
    }

    private void centerH()
    {
        Insets padding = inner.getPadding();
        // Scaling pivots on the inner pane's center, so centering its unscaled width also centers
        // the scaled result; unequal left and right padding shifts it by half their difference.
        inner.setLayoutX((getWidth() + padding.getLeft() - padding.getRight() - inner.getWidth()) / 2);
    }

    private void centerV()
    {
        Insets padding = inner.getPadding();
        inner.setLayoutY((getHeight() + padding.getTop() - padding.getBottom() - inner.getHeight()) / 2);
    }
}
