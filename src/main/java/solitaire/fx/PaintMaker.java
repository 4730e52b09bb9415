/*
 * Builds a JavaFX editor that produces a paint string and previews it: a single color, a linear or
 * radial gradient, or a "random:" spec that is expanded into random colors. A format combo box
 * supplies a template with a colors placeholder. Three tabs supply colors: color stops, random
 * ranges and a list of stored paints. The Port sits between them, keeps the format, the first
 * color and the color list, rebuilds the paint text from them, checks it and shows it over a
 * checkered preview. Palettes push into the Port through exportText and pull from it through
 * importText, and toString returns the Port's text or, failing that, the active tab's text.
 */
package solitaire.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;

import solitaire.util.Pair;
import solitaire.util.Util;

/**
 * {@code Paint} 要素に指定する paint を UI によって作り出します。
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
final class PaintMaker extends VBox {

  private static final double SPAN = 200 * 2;
  // Side length in pixels of a stop knob and of a checker tile, halved for the menu swatch; the
  // preview's minimum height is 5 * SIDE = 100.
  private static final double SIDE = 20;

  // Preferred width of the format row; the caution label in the random tab uses it minus its
  // 5-pixel left padding.
  private static final double WIDTH = 220 * 2;
  // Minimum width given to the Add, Create and Set buttons.
  private static final double BUTTON_WIDTH = 50;

  // Knob outline widths; select() gives the selected knob the wider one and resets the previous
  // one.
  private static final double STROKE_NORMAL = 1;
  private static final double STROKE_SELECTED = 3;

  // Checkerboard tile drawn behind every preview by checkerPane, so translucent colors show their
  // opacity.
  private static final Image CHECKER = FxUtil.createChecker((int)SIDE, (int)SIDE, null);

  // Style class
  private static final String INVALID = "invalid";
  // Style class on the Port text field when its text parses but the Random Ranges tab is active,
  // so it cannot be registered.
  private static final String IMPROPER = "improper";
  // Style classes for list cells whose format contains "linear" or "radial"; see updateCell.
  private static final String LINEAR_CELL = "linear-cell";
  private static final String RADIAL_CELL = "radial-cell";

  // Regex for the placeholder: it matches both "<color>" (single-color format) and "<colors>"
  // (gradient formats), so one replaceFirst serves every entry of PAINT_FORMATS.
  private static final String PT_COLOR_HOLDER = "<colors?>";
  // Matches "random:<format>:<ranges>", where ranges is exactly ten signed decimals separated by
  // single spaces (nine "number " repeats plus a last number) in MIN_MAX order. Group 1 is the
  // format and group 2 the ranges, e.g. "random:<color>:1 32 0 360 0 1 0 1 0 1".
  private static final String PT_RANDOM = String.format("^random:(.+?):((?:%1$s ){9}%1$s)$",
      "[+-]?(?:\\d+|\\d*\\.\\d+)");
  // Turns the Css gradient patterns into format patterns by replacing the last "(.+)" group, the
  // one just before the escaped closing parenthesis at the end, with the literal "<colors>". These
  // patterns check user formats and the format part of random specs.
  private static final String PT_LINEAR_FORMAT = Css.LINEAR_GRADIENT.replaceFirst("\\(\\.\\+\\)(?=\\\\\\)$)", "<colors>");
  private static final String PT_RADIAL_FORMAT = Css.RADIAL_GRADIENT.replaceFirst("\\(\\.\\+\\)(?=\\\\\\)$)", "<colors>");

  // "random:%s:%s" なので、"<format>:<ranges>" が入ります。<ranges> は半角空白区切りの double 列です。
  private static final String RANDOM_FORMAT = "random:%s:%s";

  // Built-in formats at the head of the combo box list. Index 0 is the single-color format and
  // index 1 is the fallback used by StopMakerPalette.toString. They cannot be deleted and are not
  // written to the formats file.
  private static final List<String> PAINT_FORMATS = Collections.unmodifiableList(Arrays.asList(
      "<color>",
      "linear-gradient(to bottom, <colors>)",
      "linear-gradient(to right, <colors>)",
      "linear-gradient(to bottom right, <colors>)",
      "radial-gradient(center 50% 50%, radius 50%, <colors>)",
      "radial-gradient(focus-angle 225deg, focus-distance 60%, center 50% 50%, radius 50%, <colors>)",
      "radial-gradient(focus-angle 90deg, focus-distance 90%, center 50% 50%, radius 50%, <colors>)"
  ));
  // Limit on the whole combo box list, built-ins included, so at most 57 user formats fit.
  private static final int FORMAT_LIMIT = 64;

  // Limit on stored paints; once it is reached, importText warns instead of adding.
  private static final int STOCK_LIMIT = 256;

  // Components
  private final PaintFormatBox paintFormats = new PaintFormatBox();
  // Tab indexes are fixed: 0 Colors, 1 Random Ranges, 2 Stock. setDisplay and Port.paletteChanged
  // depend on these numbers.
  private final TabPane palettes = new TabPane();
  // Single Port shared by all palettes; it holds the assembled paint text and its preview.
  private final Port port = new Port();

  // [countMin, countMax, hueMin, hueMax, satMin, satMax, briMin, briMax, opaMin, opaMax]
  private static final double[] MIN_MAX = {1, 32, 0, 360, 0, 1, 0, 1, 0, 1};
  // Initial random ranges: 3 to 16 colors over the full hue circle, with saturation, brightness
  // and opacity fixed at 1, giving vivid opaque colors.
  private static final double[] DEFAULT_RANGES = {3, 16, 0, 360, 1, 1, 1, 1, 1, 1};

  PaintMaker() {
    super();

    // The order of this list fixes the indexes that setDisplay (0 and 1) and paletteChanged (1)
    // rely on.
    palettes.getTabs().addAll(
        new StopMakerPalette("Colors"),
        new RandomRangeMakerPalette("Random Ranges"),
        new StockPalette("Stock")
    );

    // タブ切り替え (数字はタブの順番に対応)
    palettes.getSelectionModel().selectedIndexProperty().addListener((v, p, n) -> port.paletteChanged(n.intValue()));

    // Format row on top, palettes in the middle, Port at the bottom.
    getChildren().addAll(paintFormats, palettes, port);

    FxUtil.setVgrow(this, Priority.NEVER, Priority.NEVER, Priority.ALWAYS);

    this.setSpacing(5);
  }

  /**
   * paint を設定しつつ、サンプル表示の設定も行います。引数に null 文字列を指定すると無視するか既定値になります。
   *
   * @param paint        color を含めた paint の css。nullable
   * @param sampleText   サンプル文字列。nullable
   * @param sampleFont   サンプル文字列のフォント。nullable
   * @param sampleBgPane サンプルを表示する領域の背景 paint。nullable
   */
  void setDisplay(String paint, String sampleText, Font sampleFont, String sampleBgPane) {
    // Empty or null paint falls back to opaque black; any other text is normalised by
    // Css.adjustText before it is parsed.
    String paintText = Util.isEmpty(paint)
        ? "#000000ff"
        : Css.adjustText(paint);

    // Non-null only for a "random:" spec whose format is "<color>" or a linear or radial format.
    // Such text opens the Random Ranges tab; all other text opens the Colors tab.
    String[] randoms = breakRandomRangesInTwo(paintText);

    // タブ選択にも影響
    int tab = randoms == null ? 0 : 1;
    String format = randoms == null ? null : randoms[0];
    String ranges = randoms == null ? null : randoms[1];

    // Sample text, font and backdrop go to the Port; a null text hides the sample.
    port.setDisplay(sampleText, sampleFont, sampleBgPane);

    // Selecting the tab also fires Port.paletteChanged, which marks the Port improper on tab 1.
    palettes.getSelectionModel().select(tab);

    if (tab == 0) {
      // The Port splits the text into format, first color and color list; the Colors tab then
      // imports that list as its stops.
      port.setPaintText(paintText);
      getActivePalette().importText();

    } else if (tab == 1) {
      // Sets the combo box to the spec's format; if it differs from the current value,
      // verifyPaintFormat also hands it to the Port.
      paintFormats.setPaintFormat(format);

      RandomRangeMakerPalette rrm = (RandomRangeMakerPalette)getActivePalette();
      // Loads the ten range values into the fields, then exportText draws one random set so the
      // preview shows something.
      rrm.setRanges(ranges);
      rrm.exportText();
    }
  }

  @Override
  public String toString() {
    // The Port returns null while its text is invalid or the Random Ranges tab is active; the
    // active tab then supplies the text, such as a "random:" spec.
    String out = port.toString();

    return out != null
        ? out
        : getActivePalette().toString();
  }

  /**
   * 引数が、PaintSet に設定することができる css text であれば、そのまま返します。
   * <br>
   * random-range は css の要素にならないので、色を作って、フォーマットに展開して返します。
   *
   * @param paint paint の css
   * @return checked css text
   */
  static String toPaintCss(String paint) {
    // Empty input gives null. A random spec comes back as concrete paint with colors drawn fresh
    // on each call, so two calls may differ.
    if (Util.isEmpty(paint)) return null;

    paint = Css.adjustText(paint);

    String checked = createPaintTextFromRandomRanges(paint);
    if (checked != null) return checked;

    // Text that Css reads as neither a gradient nor a color gives null.
    checked = breakPaintTextInTwo(paint) != null ? paint : null;
    return checked;
  }

  /**
   * colors に randomRanges を入れないでください。
   *
   * @param paintFormat {@link PaintFormatBox#toString}
   * @param colors      カンマ区切りの colors
   * @return paintText
   * @see #PAINT_FORMATS
   */
  private static String createPaintText(String paintFormat, String colors) {
    // Example: format "<color>" with colors "red, blue" gives "red". With a gradient format and
    // the single color "red", that color is passed twice to Util.concat with ", " so the gradient
    // gets two stops.
    if (paintFormat == null || colors == null) return null;

    if (paintFormat.equals(PAINT_FORMATS.get(0))) {
      // Only the first color is kept; the split accepts comma and space separators alike.
      return paintFormat.replaceFirst(PT_COLOR_HOLDER, colors.split("(, ?| +)")[0]);
    }

    String[] v = colors.split(", ?");
    if (v.length == 1) {
      colors = Util.concat(", ", v[0], v[0]);
    }

    return paintFormat.replaceFirst(PT_COLOR_HOLDER, colors);
  }

  // Palette //////////////////////////

  private Palette getActivePalette() {
    // Only Palette tabs are added in the constructor, so the selected item is one of the three
    // palettes.
    return (Palette)palettes.getSelectionModel().getSelectedItem();
  }

  // RandomRanges ////////////////////////////////////////////////////////////////////////////

  private static String createPaintTextFromRandomRanges(String paintText) {
    // Splits the random spec, reads its ranges as ten doubles, draws colors within them and fills
    // the format. Non-random text gives null.
    String[] randoms = breakRandomRangesInTwo(paintText);
    if (randoms == null) return null;

    return createPaintText(randoms[0], createColorsAtRandom(rangesToDoubleArray(randoms[1])));
  }

  /**
   * 適正な文字列が提供されない場合でも、既定値で double[] を作って返します。<a href="#MIN_MAX">MIN_MAX</a> を参照してください。
   *
   * @param ranges randomRanges
   * @return min max array [countMin, countMax, hueMin, hueMax, satMin, satMax, briMin, briMax, opaMin, opaMax]
   */
  private static double[] rangesToDoubleArray(String ranges) {
    // Starts from a copy of MIN_MAX, so missing or unreadable entries take the full allowed range
    // rather than DEFAULT_RANGES. Example: "5 8 abc" gives a count of 5..8, hue 0..360 and 0..1
    // for the other pairs. Tokens beyond ten are ignored.
    double[] array = Arrays.copyOf(MIN_MAX, MIN_MAX.length);

    if (ranges != null) {
      String[] v = ranges.split("\\s+");
      int len = Math.min(array.length, v.length);
      for (int i = 0; i < len; i++) {
        try {
          array[i] = Double.parseDouble(v[i]);
        } catch (Exception e) { // 解釈できない値は既定値のまま
        }
      }
    }

    return array;
  }

  /**
   * ranges で表された範囲内の乱数で構成される colors を作成します。
   *
   * @param ranges min-max array [countMin, countMax, hueMin, hueMax, satMin, satMax, briMin, briMax, opaMin, opaMax]
   */
  private static String createColorsAtRandom(double[] ranges) {
    StringBuilder sb = new StringBuilder();

    // The count is drawn between the first pair and cut by the cast. With 3..16 the result is 3 to
    // 15, because Math.random() stays below 1; equal bounds give exactly that count.
    int count = (int)random(ranges[0], ranges[1], MIN_MAX[0], MIN_MAX[1]);

    for (int i = 0; i < count; i++) {
      // c restarts at 2 for each color: pairs 2-3, 4-5, 6-7 and 8-9 are hue, saturation,
      // brightness and opacity. The c++ arguments are evaluated left to right.
      int c = 2;
      // A hue pair with min above max wraps through 360, e.g. 300..60 covers the reds.
      double h = random(ranges[c++], ranges[c++], 0, 360);
      double s = random(ranges[c++], ranges[c++], 0, 1);
      double b = random(ranges[c++], ranges[c++], 0, 1);
      double a = random(ranges[c++], ranges[c++], 0, 1);

      if (i > 0) sb.append(", ");
      // Each color is written by Css.colorToString, and the colors are joined with ", ".
      sb.append(Css.colorToString(Color.hsb(h, s, b, a)));
    }

    return sb.toString();
  }

  // min > max の場合は max2 で min2 に折り返す範囲とみなします
  private static double random(double min, double max, double min2, double max2) {
    // Equal bounds return min unchanged. Wrap example: min 300, max 60 on 0..360 draws n in
    // 300..420; n = 390 is above 360 and maps to 0 + 30 = 30.
    if (min < max) {
      min += Math.random() * (max - min);

    } else if (min > max) {
      double n = min + Math.random() * (max2 - min + max - min2);
      min = n <= max2
          ? n
          : min2 + (n - max2);
    }

    return min;
  }

  /**
   * paint text を、フォーマット文字列と colors に分解します。
   * colors だけの場合、フォーマット文字列部分は空文字です。
   *
   * @param paint 適正な paint CSS text
   * @return [paint format, colors] または null
   * @see PaintFormatBox#cbFmt
   */
  private static String[] breakPaintTextInTwo(String paint) {
    // A gradient gives its first part (the text before the colors) and its last part (the colors).
    // A plain color gives an empty format and the color; anything else gives null.
    String[] g = Css.breakGradientText(paint);
    return g != null
        ? new String[]{g[0], g[g.length - 1]} // ary size==2
        : (Css.isColor(paint)
        ? new String[]{"", paint}
        : null);
  }

  /**
   * paint text が random-ranges を含むとき、<br>
   * ([format], [ranges]) の配列を返します。含まないときは null を返します。
   *
   * @param paintText randomRanges を含む可能性がある paint text
   * @return [format, ranges] または null
   */
  private static String[] breakRandomRangesInTwo(String paintText) {
    // The format group must itself match "<color>" or a linear or radial format pattern; a spec
    // with any other format is treated as not random.
    String[] randoms = Css.groups(paintText, PT_RANDOM);
    return randoms != null && Css.matches(randoms[0], PAINT_FORMATS.get(0), PT_LINEAR_FORMAT, PT_RADIAL_FORMAT)
        ? randoms
        : null;
  }

  /**
   * cellFactory の Cell 更新メソッド。
   *
   * @param cell paint format を表示する cell
   * @param text paint format。empty, color, 任意のグラデーションを想定。
   */
  private static void updateCell(ListCell<String> cell, String text) {
    // Cells are reused, so both gradient classes are removed before one is added again. A null
    // text skips this and leaves the classes as they were.
    if (text != null) {
      FxUtil.removeStyle(cell, LINEAR_CELL, RADIAL_CELL);

      if (text.contains("linear")) {
        FxUtil.style(cell, LINEAR_CELL, true);
      } else if (text.contains("radial")) {
        FxUtil.style(cell, RADIAL_CELL, true);
      }
    }

    cell.setText(text);
  }

  /**
   * チェッカー模様の背景を持つ StackPane に region を載せます。
   * horizontal が true なら region の高さを、false なら幅を min, max で制限します。
   */
  private static StackPane checkerPane(Region region, double min, double max, boolean horizontal) {
    // horizontal true: the region spans the width and its height is held to min..max, as for the
    // stop bar. false: it spans the height and its width is held, as for the color swatch.
    StackPane pane = new StackPane();
    FxUtil.setBackground(pane, CHECKER);

    if (region != null) {
      if (horizontal) {
        region.setMaxWidth(Double.MAX_VALUE);
        region.setMinHeight(min);
        region.setMaxHeight(max);
      } else {
        region.setMaxHeight(Double.MAX_VALUE);
        region.setMinWidth(min);
        region.setMaxWidth(max);
      }

      pane.getChildren().add(region);
      region.getStyleClass().add("display-border");
    }

    return pane;
  }

  // StockPalette ////////////////////////////////////////////////////////////////////////////////////////

  /**
   * datDir に保存されている paint のリストから選択します。<br>
   * 選択が変わると、その paint text を Port に設定します。DEL キーで選択中の項目を削除します。
   */
  @SuppressWarnings("StringConcatenationInLoop")
  private final class StockPalette extends Palette {

    /**
     * Backing list for the stock view. It is loaded from the stock file at construction and
     * rewritten in full on each add or delete.
     */
    private final ObservableList<String> paints = FXCollections.observableArrayList();
    private final ListView<String> stock = new ListView<>(paints);

    private final File file = Datdir.datFile(Datdir.FN_PAINT_STOCKS);

    StockPalette(String title) {
      super(title);

      Util.readTextToList(file, paints);

      stock.setCellFactory(FxUtil.cellFactory(null, (c, s) -> updateCell(c, s)));

      stock.setPrefHeight(150);

      // The first entry is selected before the listener below is attached, so construction does
      // not push a stored paint into the Port.
      if (!paints.isEmpty()) {
        stock.getSelectionModel().select(0);
      }

      // 変更通知リスナ
      stock.getSelectionModel().selectedItemProperty().addListener((v, p, n) -> exportText());

      // DEL: 選択中のデータを消す
      stock.setOnKeyPressed(this::keyPressed);

      setContent(stock);
    }

    private void keyPressed(KeyEvent key) {
      if (key.getCode() == KeyCode.DELETE) {
        // Removes the selected entry (nothing happens when none is selected) and saves the list at
        // once.
        paints.remove(stock.getSelectionModel().getSelectedItem());
        saveStock();
      }
    }

    private void saveStock() {
      Util.writeListToText(file, paints);
    }

    @Override
    protected void importText() {
      // Runs on Set: appends the current result, selects and reveals it, then saves; the selection
      // listener then exports it back to the Port.
      if (paints.size() >= STOCK_LIMIT) {
        DialogBox.warn("No more text can be added.");

      } else {
        // PaintMaker.this is needed here, because a plain toString would return this palette's
        // selection.
        paints.add(PaintMaker.this.toString());

        int index = paints.size() - 1;
        stock.getSelectionModel().select(index);
        stock.scrollTo(index);

        saveStock();
      }
    }

    @Override
    protected void exportText() {
      // A selected stored paint is loaded into the Port, which also updates the format box. With
      // nothing selected the text is null, and setPaintText ignores it.
      port.setPaintText(this.toString());
    }

    @Override
    public String toString() {
      // Null when nothing is selected.
      return stock.getSelectionModel().getSelectedItem();
    }
  }

  // RandomRangeMaker ///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * min-max 範囲内の乱数で colors を作成します。
   */
  final class RandomRangeMakerPalette extends Palette {

    private final RangeMaker rangeMaker;

    RandomRangeMakerPalette(String title) {
      super(title);

      double[] range = Arrays.copyOf(DEFAULT_RANGES, DEFAULT_RANGES.length);

      String[] text = {"Number of Colors:", "Hue:", "Saturation:", "Brightness:", "Opacity:"};

      // RangeMaker calls this with the even index of each pair. 0 (count) and 2 (hue) show whole
      // numbers; 4, 6 and 8 show two decimals.
      IntFunction<String> fmt = i -> i < 4 ? "%.0f" : "%.2f";

      rangeMaker = new RangeMaker(range, MIN_MAX, text, fmt);

      Button obtain = new Button("Create");
      // Create draws a new random set and sends it to the Port for preview only.
      obtain.setOnAction(v -> exportText());

      Label caution = new Label("CAUTION: The color or gradation below is not registered, but are the range data " +
          "above. If you want to register it, open \"Colors\" tab and click \"OK\" button.");
      caution.setWrapText(true);

      Insets ins = new Insets(0, 0, 0, 5);
      rangeMaker.setPadding(ins);
      caution.setPadding(ins);
      caution.setPrefWidth(WIDTH - 5);

      caution.setMaxWidth(Double.MAX_VALUE);

      // obtain ボタンを rangeMaker の右、下寄せで
      GridPane gp = new GridPane();
      FxUtil.add(gp, 0, rangeMaker, obtain);
      FxUtil.columnConstraints(gp, Priority.NEVER, Priority.ALWAYS);
      GridPane.setHalignment(obtain, HPos.RIGHT);
      GridPane.setValignment(obtain, VPos.BOTTOM);
      gp.setHgap(10);
      obtain.setMinWidth(BUTTON_WIDTH);

      VBox vb = new VBox(gp, caution);
      vb.setSpacing(5);
      vb.setPadding(new Insets(10, 0, 0, 0));
      FxUtil.setVgrow(vb, Priority.NEVER, Priority.NEVER);

      setContent(vb);
    }

    void setRanges(String ranges) {
      // Empty input keeps the current fields; otherwise unreadable entries become MIN_MAX values
      // through rangesToDoubleArray.
      if (Util.isEmpty(ranges)) return;
      rangeMaker.setRangeData(rangesToDoubleArray(ranges));
    }

    /**
     * Set has no effect here; the Port is also marked improper on this tab, which disables Set.
     */
    @Override
    protected void importText() {
      // Empty Method
    }

    @Override
    protected void exportText() {
      // The first color serves the single-color format and the list serves gradient formats. The
      // Port rebuilds its text from whichever part its format uses.
      String colors = createColorsAtRandom(rangeMaker.getRangeData());

      port.setColor(Css.pickupFirstColor(colors));
      port.setColors(colors);
    }

    @Override
    public String toString() {
      // Null while the format box holds an invalid format; otherwise the format and the
      // space-separated field texts joined into RANDOM_FORMAT.
      String paintFormat = paintFormats.toString();

      return paintFormat == null
          ? null
          : String.format(RANDOM_FORMAT, paintFormat, rangeMaker.toString());
    }
  }

  // StopMakerPalette ///////////////////////////////////////////////////////////////////////////////////////////

  final class StopMakerPalette extends Palette {

    /**
     * Must be created before colorMakerPane, which takes its starting color from the selected
     * stop; with null the stops start as "red, blue".
     */
    private final StopMaker stopMaker = new StopMaker(null);
    private final ColorMakerPane colorMakerPane = new ColorMakerPane(stopMaker.getColor());

    StopMakerPalette(String title) {
      super(title);

      // 色を決めるためのカラーピッカー。連動させます。
      stopMaker.setSelectListener(color -> colorMakerPane.setColor(color)); // StopMaker の選択をカラーピッカーに送る
      // Stop edits reach the Port as a new color list through exportText.
      stopMaker.setDisplayChangedListener(() -> exportText()); // 変更通知
      // While a slider is being dragged, only the stop and the bar change; the Port is not told
      // until the value is final.
      colorMakerPane.setColorChangingListener(color -> stopMaker.setColor(color, false)); // ColorMaker の連続値通知を StopMaker に送る
      colorMakerPane.setColorChangedListener(color -> { // ColorMaker の変更確定を StopMaker に送る
        stopMaker.setColor(color, true);
        // Also sets the Port's single color, which is what the "<color>" format shows.
        port.setColor(Css.colorToString(color)); // setColor() なので、exportText() は通らない
      });

      setContent(new VBox(stopMaker, colorMakerPane));
    }

    @Override
    protected void importText() {
      // Rebuilds the stops from the Port's color list; setStopText then exports the normalised
      // stop text back.
      stopMaker.setStopText(port.getColors());
    }

    @Override
    protected void exportText() {
      port.setColors(stopMaker.toString());
    }

    @Override
    public String toString() {
      String paintFormat = paintFormats.toString();

      if (paintFormat == null) {
        // Without a valid format the result falls back to a top-to-bottom linear gradient.
        paintFormat = PAINT_FORMATS.get(1); // 既定値
      }

      // The placeholder is replaced by the full stop list, i.e. "<color> <percent>%" entries
      // joined with ", ".
      return paintFormat.replaceFirst(PT_COLOR_HOLDER, stopMaker.toString());
    }
  }

  // Palette /////////////////////////////////////////////////////////////

  abstract class Palette extends Tab {

    Palette(String title) {
      super(title);

      // Tabs cannot be closed, so the three palette indexes stay fixed.
      setClosable(false);
    }

    /**
     * 入力された paintText を処理して自身に表示します。
     */
    protected void importText() {
      // SKIP
    }

    /**
     * 自身の設定を paintText に変換して、paintText の設定を行います。
     */
    protected void exportText() {
      // SKIP
    }
  }

  // Components ///////////////////////////////////////////////////////////////

  private class PaintFormatBox extends HBox {

    /**
     * Starts with the built-ins, and load() appends stored user formats. It is declared above file
     * so that the list exists when load() runs during field initialisation.
     */
    private final ObservableList<String> formats = FXCollections.observableArrayList(PAINT_FORMATS);
    private final ComboBox<String> cbFmt = new ComboBox<>(formats);
    private final Button btAdd = new Button("Add");

    /**
     * Initialised by load(), which also fills formats, so formats and cbFmt must be declared above
     * it.
     */
    private final File file = load();

    /**
     * valid: the current combo text is a listed or well-formed format. listView: the popup list
     * that already has key handlers. noNeedToVerify: guards the write-back in verifyPaintFormat.
     */
    private boolean valid;
    private ListView<String> listView;
    private boolean noNeedToVerify;

    PaintFormatBox() {
      super();

      // Editable so that new formats can be typed; the visible row count lets all built-ins show
      // without scrolling.
      cbFmt.setEditable(true);
      cbFmt.setVisibleRowCount(PAINT_FORMATS.size());

      // css 形式 verify ----------------

      cbFmt.valueProperty().addListener((v, o, n) -> verifyPaintFormat());

      // アクションイベントでは何もしない
      cbFmt.setOnAction(a -> {
      });

      // Cell factory ---------------

      cbFmt.setCellFactory(FxUtil.cellFactory(this::setupListView, (c, s) -> updateCell(c, s)));

      btAdd.setOnAction(a -> buttonAction());
      btAdd.setMinWidth(BUTTON_WIDTH);

      cbFmt.setMaxWidth(Double.MAX_VALUE);

      getChildren().addAll(cbFmt, btAdd);
      setSpacing(5);
      FxUtil.setHgrow(this, Priority.ALWAYS, Priority.NEVER);
      setPrefWidth(WIDTH);
    }

    private File load() {
      File file = Datdir.datFile(Datdir.FN_PAINT_FORMATS);

      // Stored entries equal to a built-in are dropped so they are not listed twice.
      List<String> fmts = Util.readTextToList(file, null);
      fmts.removeAll(PAINT_FORMATS);

      formats.addAll(fmts);

      return file;
    }

    private void setupListView(ListView<String> listView) {
      // The cell factory may pass the same list view many times; the handlers are installed only
      // once per view.
      if (listView == this.listView) return;
      this.listView = listView;

      // Key-typed events in the open list are consumed, so typing there has no effect; navigation
      // uses the key presses below.
      listView.setOnKeyTyped(KeyEvent::consume);

      listView.setOnKeyPressed(k -> {
        // Every press is consumed. Enter and Escape close the popup; E or Up and D or Down move
        // the selection and scroll to it.
        k.consume();

        KeyCode code = k.getCode();
        MultipleSelectionModel<String> selectionModel = listView.getSelectionModel();

        if (code == KeyCode.ENTER || code == KeyCode.ESCAPE) {
          cbFmt.hide();

        } else if (code == KeyCode.E || code == KeyCode.UP) {
          selectionModel.selectPrevious();
          listView.scrollTo(selectionModel.getSelectedIndex());

        } else if (code == KeyCode.D || code == KeyCode.DOWN) {
          selectionModel.selectNext();
          listView.scrollTo(selectionModel.getSelectedIndex());
        }
      });
    }

    /**
     * Runs on every value change, including the programmatic setValue from setPaintFormat.
     */
    private void verifyPaintFormat() {
      if (noNeedToVerify) return;

      String text = cbFmt.getValue();
      // The text is normalised by Css.adjustText, and the normalised form is written back below.
      text = Css.adjustText(text);

      // A format is valid if it is in the list (built-in or stored) or matches the linear or
      // radial format pattern. "<color>", for example, is valid only because it is listed.
      valid = formats.contains(text) || Css.matches(text, PT_LINEAR_FORMAT, PT_RADIAL_FORMAT);

      FxUtil.style(cbFmt.getEditor(), INVALID, !valid);
      updateButton();

      if (valid) {
        // Only valid formats reach the Port; Port.setFormat ignores one equal to its current
        // format.
        port.setFormat(text);
      }

      // Writing the normalised text back fires the value listener again; the flag makes that
      // nested call return at once.
      noNeedToVerify = true;
      cbFmt.setValue(text);
      noNeedToVerify = false;

      // An invalid format disables the palettes and the Port, so nothing is built from it.
      palettes.setDisable(!valid);
      port.setDisable(!valid);
    }

    private void updateButton() {
      String v = cbFmt.getValue();
      // The label is "---" when the format is invalid, "Del" for a listed format and "Add" for a
      // new one. The button is disabled for built-ins so they cannot be removed.
      btAdd.setText(!valid ? "---" : (formats.contains(v) ? "Del" : "Add"));
      btAdd.setDisable(!valid || PAINT_FORMATS.contains(v));
    }

    private void buttonAction() {
      if (!valid) return;

      String val = cbFmt.getValue();

      String text = btAdd.getText();
      // Adds only while the list is below FORMAT_LIMIT; at the limit the click does nothing.
      if ("Add".equals(text) && formats.size() < FORMAT_LIMIT) {
        if (formats.add(val)) {
          saveFormats();
          updateButton();
        }

      } else if ("Del".equals(text) && !PAINT_FORMATS.contains(val)) {
        if (formats.remove(val)) {
          // Keeps the same position after removal, or moves to the new last entry when the last
          // one was removed.
          int i = cbFmt.getSelectionModel().getSelectedIndex();
          if (i >= formats.size()) i = formats.size() - 1;
          cbFmt.getSelectionModel().select(i);

          saveFormats();
          updateButton();
        }
      }
    }

    private void saveFormats() {
      // Only user formats, the entries after the built-ins, are printed and saved.
      Util.displn(formats.subList(PAINT_FORMATS.size(), formats.size()).toString());
      Util.writeListToText(file, formats.subList(PAINT_FORMATS.size(), formats.size()));
    }

    void setPaintFormat(String format) {
      // Null or unchanged values are skipped; otherwise setValue triggers verifyPaintFormat
      // through the value listener.
      if (format == null || format.equals(cbFmt.getValue())) return;
      cbFmt.setValue(format); // verify
    }

    @Override
    public String toString() {
      // Null while the typed format is invalid; callers treat that as no format.
      return valid ? cbFmt.getValue() : null;
    }
  }

  private class Port extends VBox {

    private final TextField tfPort = new TextField();
    private final Button btSet = new Button("Set");

    private final Label sample = new Label();
    private final Pane sampleBg = new Pane();

    private final Pane display = new Pane();

    /**
     * valid: the text parsed as a color or gradient. proper: the active tab is not Random Ranges.
     * toString and the Set button need both.
     */
    private boolean valid = true;
    private boolean proper = true;

    /**
     * Parts from which createPaintText builds the text: color for the single-color format, colors
     * for gradient formats.
     */
    private String format = PAINT_FORMATS.get(0);
    private String color = "red";
    private String colors = "red, blue";

    Port() {
      super();

      // display ///////////////////////////////////////////////////////

      sample.setAlignment(Pos.CENTER);
      // The sample's own backdrop starts hidden; clicking the preview toggles it.
      sampleBg.setVisible(false);

      VBox sampleNode = new VBox(new StackPane(sampleBg, sample));
      sampleNode.setAlignment(Pos.CENTER);
      // fillWidth false keeps the sample at its preferred width, centred over the preview.
      sampleNode.setFillWidth(false);
      FxUtil.setVgrow(sampleNode, Priority.NEVER);

      // The preview area is at least 100 pixels high and has no upper limit.
      Pane p = checkerPane(display, 5 * SIDE, Double.MAX_VALUE, true);
      p.getChildren().add(sampleNode);

      // set ////////////////////////////////////////////////////////////

      tfPort.focusedProperty().addListener((v, o, n) -> {
        // Leaving the field applies the typed text, the same as pressing Enter.
        if (!n) setPaintText(tfPort.getText());
      });

      tfPort.setOnAction(a -> setPaintText(tfPort.getText()));

      btSet.setOnAction(a -> {
        // Set pulls the Port's current parts into the active palette: Stock appends the text,
        // Colors rebuilds its stops, and Random Ranges does nothing.
        if (valid) getActivePalette().importText();
      });

      // sample の背景色切り替え
      p.setOnMousePressed(a -> switchSampleBg());

      // pack ///////////////////////////////////////////////////////////

      tfPort.setMaxWidth(Double.MAX_VALUE);
      btSet.setMinWidth(BUTTON_WIDTH);

      HBox input = new HBox(tfPort, btSet);
      FxUtil.setHgrow(input, Priority.ALWAYS, Priority.NEVER);
      input.setSpacing(5);

      getChildren().addAll(p, input);
      FxUtil.setVgrow(this, Priority.ALWAYS, Priority.NEVER);
      this.setSpacing(5);
    }

    private void updateText(String paint) {
      // Empty text leaves the field and the preview as they are, as happens when setPaintText
      // rejects input; the validity styles are updated in every case.
      if (!Util.isEmpty(paint)) {
        tfPort.setText(paint);
        updateDisplay(paint);
      }
      updateValidities();
    }

    private void updateValidities() {
      // Invalid text gets INVALID, while valid text on the Random Ranges tab gets IMPROPER
      // instead. Set is enabled only when neither applies.
      FxUtil.style(tfPort, INVALID, !valid);
      FxUtil.style(tfPort, IMPROPER, valid && !proper);
      btSet.setDisable(!valid || !proper);
    }

    private void updateDisplay(String paint) {
      // Invalid paint leaves the previous preview in place.
      if (!valid) return;

      // With a sample shown, the paint colours the sample's text and its backdrop, and the preview
      // area keeps the background set by setDisplay. Without a sample, the paint fills the preview
      // area.
      if (sample.isVisible()) {
        sample.setStyle(String.format("-fx-text-fill:%s;", paint));
        FxUtil.setBackground(sampleBg, paint);

      } else {
        FxUtil.setBackground(display, paint);
      }
    }

    private void switchSampleBg() {
      // Toggling works only while a sample is shown.
      if (sample.isVisible()) {
        sampleBg.setVisible(!sampleBg.isVisible());
      }
    }

    void setDisplay(String text, Font font, String color) {
      // A null text removes the sample, so later paints fill the preview area instead.
      if (text == null) {
        sample.setText(null);
        sample.setVisible(false);
        sampleBg.setVisible(false);
        return;
      }

      text = text.trim();
      // Long samples are cut to 20 characters plus "...", so a 25-character text shows its first
      // 20.
      if (text.length() > 20) text = text.substring(0, 20).concat("...");

      // Defaults are a 30-point font and an opaque black backdrop.
      if (font == null) font = Font.font(30);

      if (Util.isEmpty(color)) color = "#000000ff";

      sample.setText(text);
      sample.setFont(font);
      // The backdrop color goes to the preview area behind the sample.
      FxUtil.setBackground(display, Css.adjustText(color));

      sample.setVisible(true);
      sampleBg.setVisible(false);
    }

    void setFormat(String paintFormat) {
      // Null or unchanged input is ignored, so repeated notices with the same value do nothing.
      if (paintFormat == null || paintFormat.equals(format)) return;
      format = paintFormat;

      // valid is set because the text is rebuilt from parts, not parsed.
      valid = true;
      updateText(createPaintText());
    }

    void setColor(String color) {
      if (color == null || color.equals(this.color)) return;
      this.color = color;

      valid = true;
      updateText(createPaintText());
    }

    void setColors(String colors) {
      if (colors == null || colors.equals(this.colors)) return;
      this.colors = colors;

      valid = true;
      updateText(createPaintText());
    }

    void setPaintText(String paintText) {
      if (paintText == null) return;

      paintText = Css.adjustText(paintText);
      // Splits into format and colors; null means the text is neither a color nor a gradient.
      String[] paints = breakPaintTextInTwo(paintText);
      valid = paints != null;

      if (valid) {
        format = paints[0].isEmpty()
            ? PAINT_FORMATS.get(0) // color の場合
            : paints[0].concat("<colors>)"); // [0] はグラデーションの colors 直前までの文字列

        // color keeps only the first color, while colors is expanded by Css.singleToMultiple so a
        // gradient format has a list to use.
        color = Css.pickupFirstColor(paints[1]);
        colors = Css.singleToMultiple(paints[1]);

      } else {
        // Invalid input clears the argument, so updateText leaves the typed text in the field and
        // only marks it invalid.
        paintText = "";
      }

      updateText(paintText);
      // Brings the format box in line with the parsed format; the call back into setFormat ignores
      // the same value.
      paintFormats.setPaintFormat(format);
    }

    void paletteChanged(int palette) {
      // Index 1 is Random Ranges, whose output is a spec rather than CSS, so the Port's text is
      // not offered as the result there.
      proper = palette != 1;
      updateValidities();
    }

    private String createPaintText() {
      // Example: format "<color>" with color "red" gives "red"; "linear-gradient(to right,
      // <colors>)" with colors "red, blue" gives "linear-gradient(to right, red, blue)".
      return format.equals(PAINT_FORMATS.get(0))
          ? color
          : format.replaceFirst(PT_COLOR_HOLDER, colors);
    }

    String getFormat() {
      return format;
    }

    String getColor() {
      return color;
    }

    String getColors() {
      return colors;
    }

    @Override
    public String toString() {
      // Null tells PaintMaker.toString to ask the active palette instead.
      return valid && proper ? tfPort.getText() : null;
    }
  }

  // RangeMaker //////////////////////////////////////////////////////

  /**
   * min, max の一定範囲を返します。
   */
  static class RangeMaker extends GridPane {

    /**
     * Two fields per row: the even index holds the minimum and the odd index the maximum, in the
     * order of the values array.
     */
    private final DoubleField[] boxes;

    RangeMaker(double[] values, double[] minMax, String[] labels, IntFunction<String> formats) {
      super();

      // Without starting values, the fields start at the limits themselves.
      if (values == null) values = minMax;

      boxes = new DoubleField[values.length];

      for (int i = 0, len = values.length; i < len; i = i + 2) {
        double min = minMax[i];
        double max = minMax[i + 1];
        String labelText = labels[i / 2];
        String textFormat = formats.apply(i);
        // The format string is built twice: "%.0f" first gives "(%.0f - %.0f)", which then formats
        // the limits, e.g. "(1 - 32)" for the count row.
        String tip = String.format(String.format("(%1$s - %1$s)", textFormat), min, max);

        // Both fields of a pair share the same limits, and min may exceed max; random() reads that
        // as a wrapping range.
        boxes[i] = new DoubleField(min, max, textFormat, values[i]);
        boxes[i + 1] = new DoubleField(min, max, textFormat, values[i + 1]);
        FxUtil.add(this, i, labelText, boxes[i], "->", boxes[i + 1], tip);
      }

      setHgap(10);
    }

    void setRangeData(double[] values) {
      if (values == null) return;

      // Copies as many values as both arrays hold; extra values or fields are left untouched.
      int len = Math.min(values.length, boxes.length);
      for (int i = 0; i < len; i++) {
        boxes[i].setDouble(values[i]);
      }
    }

    double[] getRangeData() {
      double[] values = new double[boxes.length];

      for (int i = 0, len = boxes.length; i < len; i++) {
        values[i] = boxes[i].getDoubleAlways();
      }

      return values;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      // Field texts separated by spaces in the same order; this becomes the ranges part of
      // RANDOM_FORMAT.
      for (int i = 0, len = boxes.length; i < len; i++) {
        sb.append(boxes[i].getText());
        if (i != len - 1) sb.append(" ");
      }

      return sb.toString();
    }
  }

  // StopMaker ///////////////////////////////////////////////////////////////

  static class StopMaker extends HBox {

    /**
     * 最小 ColorStop 数
     */
    private static final int MIN_NUM = 2;
    /**
     * 最大 ColorStop 数
     */
    private static final int MAX_NUM = 32;

    /**
     * Fixed height of the gradient bar.
     */
    private static final double DISPLAY_HEIGHT = 30;

    private final Pane display = new Pane();
    private final Pane knobPane = new Pane();
    /**
     * Offset field for the selected stop, with limits 0 and 1; setOffset then holds the value
     * between the neighbouring stops.
     */
    private final DoubleField offsetField = new DoubleField(0, 1);

    private final ContextMenu contextMenu = new ContextMenu();
    /**
     * Swatch used as the icon of the menu-bar menu, filled with the selected stop's color.
     */
    private final Rectangle menuRect = new Rectangle(SIDE / 2, SIDE / 2);

    /**
     * Stops in order of offset; edits keep the order by holding each offset between its
     * neighbours' offsets.
     */
    private final List<Knob> knobs = new ArrayList<>(MAX_NUM / 4);

    /**
     * Selected stop, set by select(); most methods use it without a null check.
     */
    private Knob selected;

    // 外部と入出力のリスナ

    /**
     * StopMaker の選択を、カラーピッカーに反映するためのリスナ
     */
    private Consumer<Color> selectListener = c -> {
    };
    /**
     * StopMaker の変更が Port.paintText に反映するためのリスナ
     */
    private Runnable displayChangedListener = () -> {
    };

    /**
     * メニューの copy で設定される色
     */
    private Color copiedColor;
    /**
     * null になったら paste メニューの有効化は済んでいる
     */
    private List<MenuItem> pasteMenus = new ArrayList<>();

    /**
     * 右クリックされた位置
     */
    private double clickedX = -SIDE * 2;
    /**
     * マウスで drag している Knob
     */
    private Knob dragging;
    /**
     * drag 開始時の offset
     */
    private double orgOffset;
    /**
     * マウスでドラグしたとき、マウスと Knob の位置差。Knob をクリックしても Knob がマウスとX座標一致しているとは
     * 限らないので、補正します。
     */
    private double dragOffsetX;

    /**
     * drag 中 Knob が移動可能な範囲を決めます。
     */
    private double draggableMin, draggableMax;

    /**
     * 乱数の色で等間隔の ColorStop を生成します。
     *
     * @param count ColorStop 数。範囲外の場合は 2
     */
    StopMaker(int count) {
      // Stops start with offset -1, which Knob ignores, and evenSpacing then places them. A count
      // outside MIN_NUM..MAX_NUM becomes 2.
      this();

      if (count < MIN_NUM || count > MAX_NUM) {
        count = MIN_NUM;
      }

      for (int i = 0; i < count; i++) {
        knobs.add(new Knob(-1, null));
      }

      select(0);
      evenSpacing();
      knobPane.getChildren().addAll(knobs);
    }

    /**
     * stop-text を設定しつつ生成します。
     * stopText==null の場合、"red, blue" を設定します。
     *
     * @param stopText ColorStop text {@link #setStopText}
     */
    StopMaker(String stopText) {
      this();
      setStopText(stopText != null ? stopText : "red, blue");
    }

    private StopMaker() {
      super();

      // color setting 系 /////////////////////////////////////////////////////////////

      offsetField.doubleListener = this::setOffset;

      // context menu /////////////////////////////////////////

      menuRect.getStyleClass().add("menu-rect-border");

      // The menu-bar menu and the context menu get separate item sets; they differ only in where
      // Add puts the new stop.
      Menu mm = new Menu("", menuRect, createMenu(true));
      MenuBar mb = new MenuBar(mm);
      MenuItem[] menus = createMenu(false);
      contextMenu.getItems().addAll(menus);

      // display /////////////////////////////////////////////

      knobPane.setMinHeight(SIDE);
      knobPane.setMaxHeight(SIDE);

      // display の幅が変わったら Knob の表示位置を更新します
      display.widthProperty().addListener((v, o, n) -> {
        // Knob positions are offset times bar width, so they are recomputed when the bar is
        // resized.
        double span = n.doubleValue();
        for (Knob k : knobs) k.updatePos(span);
      });

      // Pressing the bar sends the current stops to the Port again.
      display.setOnMousePressed(m -> displayChangedListener.run());

      Pane p = checkerPane(display, DISPLAY_HEIGHT, DISPLAY_HEIGHT, true);
      p.getChildren().add(knobPane);
      // Bar and knob row share 19-pixel side margins, so a knob's x matches the same offset on the
      // bar. The knob row sits below the bar: top 39 = 9 + the bar's height of 30.
      StackPane.setMargin(display, new Insets(9, 19, 29, 19));
      StackPane.setMargin(knobPane, new Insets(39, 19, 9, 19));
      p.getStyleClass().add("gradient-display-border");

      VBox settings = new VBox(mb, new Pane(), offsetField);
      FxUtil.setVgrow(settings, Priority.NEVER, Priority.ALWAYS, Priority.NEVER);
      getChildren().addAll(p, settings);
      FxUtil.setHgrow(this, Priority.ALWAYS, Priority.NEVER);

      // knobPane のマウス操作

      knobPane.setOnMousePressed(this::pressed);
      // Drag and click handling sits on the knob row; a press that misses every knob starts no
      // drag.
      knobPane.setOnMouseDragged(this::dragged);
      knobPane.setOnMouseReleased(this::released);
      knobPane.setOnMouseClicked(this::clicked);
    }

    private MenuItem[] createMenu(boolean useMenuBar) {
      MenuItem[] mi = new MenuItem[]{
          new MenuItem("Add Color-Stop"),
          new MenuItem("Remove Color-Stop"),
          new MenuItem("Select Next"),
          new MenuItem("Select Previous"),
          new MenuItem("To Middle"),
          new MenuItem("Even Spacing"),
          new MenuItem("Reverse Colors"),
          new MenuItem("Copy Color"),
          new MenuItem("Paste Color")
      };

      // i walks the items in the listed order, so the actions must be assigned in that same order.
      int i = 0;

      // メニューバーでは選択 Knob の隣に、コンテキストメニューではクリック位置に追加
      if (useMenuBar) {
        mi[i++].setOnAction(a -> {
          // Add from the menu bar inserts next to the selected stop, up to MAX_NUM stops.
          if (knobs.size() >= MAX_NUM) return;
          addKnobNextToSelected();
          updateDisplay(true);
        });
      } else {
        mi[i++].setOnAction(a -> addKnob());
      }

      mi[i++].setOnAction(a -> removeKnob());
      mi[i++].setOnAction(a -> selectNeighbor(1));
      mi[i++].setOnAction(a -> selectNeighbor(-1));
      mi[i++].setOnAction(a -> toMiddle());
      mi[i++].setOnAction(a -> evenSpacing());
      mi[i++].setOnAction(a -> reverseColors());
      mi[i++].setOnAction(a -> copyColor());

      // Paste starts disabled in both menus and is enabled by the first copy.
      mi[i].setOnAction(a -> pasteColor());
      mi[i].setDisable(true);
      pasteMenus.add(mi[i]);

      return mi;
    }

    private double getSpan() {
      // Bar width in pixels; stop offsets are fractions of it.
      return display.getWidth();
    }

    private void addKnob() {
      if (knobs.size() >= MAX_NUM) return;

      // A right-click on the selected knob adds next to it; anywhere else the stop goes at the
      // clicked position.
      if (selected.containsX(clickedX)) {
        addKnobNextToSelected();
      } else {
        addKnobX(clickedX);
      }

      updateDisplay(true);
    }

    /**
     * 選択している Knob の一つ右に Knob を追加します。
     */
    private void addKnobNextToSelected() {
      // Normally inserts after the selected stop, at the midpoint to its right neighbour. When the
      // selected stop is last at offset 1 there is no room on its right, so the new stop goes
      // before it: stops at 0 and 1 with the last one selected give a new stop at 0.5.
      int index = knobs.indexOf(selected);
      // 最終 Knob かつ offset==1 でなければ右隣へ
      if (!(index == knobs.size() - 1 && selected.getOffset() == 1)) index++;

      addKnobImpl(index, -1);
    }

    private void addKnobX(double x) {
      double span = getSpan();

      double offset;
      // Clicks left or right of the bar are held to 0 or 1.
      if (x < 0) {
        offset = 0;
      } else if (x > span) {
        offset = 1;
      } else {
        offset = x / span;
      }

      int size = knobs.size();

      // Tries each slot from the left until the offset fits between that slot's neighbours. With
      // stops at 0, 0.5 and 1, an offset of 0.75 fails at slots 0 and 1 and is inserted at slot 2.
      for (int i = 0; i <= size; i++) {
        if (addKnobImpl(i, offset)) break;
      }
    }

    /**
     * index 位置に Knob を格納します。
     *
     * @param index  その offset を持つ要素 index
     * @param offset Knob の offset 位置。負の値の場合、左右の Knob の中間になります。
     */
    private boolean addKnobImpl(int index, double offset) {
      // Without a left neighbour the slot starts at 0; without a right neighbour it ends at 1.
      double ml = 0, mr = 1; // min-left, max-right
      Color l = null, r = null;

      if (index > 0) {
        Knob k = knobs.get(index - 1);
        l = k.getColor();
        ml = k.getOffset();
      }

      if (index < knobs.size()) {
        Knob k = knobs.get(index);
        r = k.getColor();
        mr = k.getOffset();
      }

      // 範囲内になければ skip
      if (mr - ml < 0) return false;

      // A negative offset asks for the midpoint of the slot.
      if (offset < 0) {
        offset = (ml + mr) / 2;

      } else if (offset < ml || offset > mr) {
        return false;
      }

      Color mid;
      if (l == null) {
        mid = r;
      } else if (r == null) {
        mid = l;
      } else {
        // The new color blends the neighbours by position: at 0.75 between stops at 0.5 and 1 the
        // weight is 0.5. At either end it copies the single neighbour.
        mid = FxUtil.midColor(l, r, (offset - ml) / (mr - ml)); // 左右の重みづけ
      }

      Knob k = new Knob(offset, mid);
      knobs.add(index, k);
      // The new stop joins the list and the knob row, then is selected so the color picker follows
      // it.
      knobPane.getChildren().add(k);

      select(index);
      return true;
    }

    private void removeKnob() {
      // At least MIN_NUM stops always remain.
      if (knobs.size() <= MIN_NUM) return;

      int index = knobs.indexOf(selected);
      knobs.remove(selected);
      knobPane.getChildren().remove(selected);

      // Selects the stop that moved into the removed slot, or the new last stop.
      select(index == knobs.size() ? index - 1 : index);
      updateDisplay(true);
    }

    private void select(int index) {
      // An out-of-range index or reselecting the current stop does nothing, so no notice is sent.
      if (index < 0 || index >= knobs.size()) return;

      Knob k = knobs.get(index);
      if (k == selected) return;

      if (selected != null) selected.setStrokeWidth(STROKE_NORMAL);
      selected = k;
      selected.setStrokeWidth(STROKE_SELECTED);

      // The field shows the new stop's offset, and the knob is moved to the end of the children so
      // it draws above overlapping knobs.
      offsetField.setDouble(selected.getOffset());

      // selected picker は前面に
      ObservableList<Node> nodes = knobPane.getChildren();
      //noinspection SuspiciousMethodCalls
      if (nodes.remove(k)) nodes.add(k);

      updateMenuRect();

      // 他の設定に知らせる
      selectListener.accept(selected.getColor());
    }

    private void selectNeighbor(int neighbor) {
      // Wraps around: next from the last stop selects the first, and previous from the first
      // selects the last.
      int index = knobs.indexOf(selected) + neighbor;

      if (index < 0) {
        index = knobs.size() - 1;
      } else if (index >= knobs.size()) {
        index = 0;
      }

      select(index);
    }

    private void setOffset(double offset) {
      // Holds a typed offset between the neighbours' offsets, e.g. 0.9 with neighbours at 0.2 and
      // 0.6 becomes 0.6.
      int index = knobs.indexOf(selected);

      double min = minOffset(index);
      if (offset < min) {
        offset = min;
      } else {
        double max = maxOffset(index);
        if (offset > max) offset = max;
      }

      setSelectedOffset(offset, true);
    }

    private void toMiddle() {
      int index = knobs.indexOf(selected);

      // Midpoint of the room between the neighbours; the first stop uses 0 and the last uses 1 as
      // its bounds.
      double m = (minOffset(index) + maxOffset(index)) / 2;

      setSelectedOffset(m, true);
    }

    private void evenSpacing() {
      int len = knobs.size();
      // With n stops the offsets become i/(n-1), so four stops give 0, 1/3, 2/3 and 1. The
      // selected stop's offset is then pushed to the field and the bar.
      double div = len - 1;

      for (int i = 0; i < len; i++) {
        knobs.get(i).setOffset(i / div);
      }

      // 選択しているものの offset を反映
      setSelectedOffset(selected.getOffset(), true);
    }

    private void setSelectedOffset(double offset, boolean updateField) {
      // The flag is passed to updateDisplay as its notify flag: true sends the change to the Port,
      // while false (during a drag) only redraws.
      selected.setOffset(offset);
      offsetField.setDouble(offset);

      updateDisplay(updateField);
    }

    /**
     * Knob の offset は変えずに、色の並びを反転します。
     */
    private void reverseColors() {
      // Swaps colors from both ends inward; with an odd count the middle stop keeps its color.
      for (int l = 0, r = knobs.size() - 1, size = knobs.size() / 2; l < size; l++, r--) {
        Color t = knobs.get(r).getColor();
        knobs.get(r).setColor(knobs.get(l).getColor());
        knobs.get(l).setColor(t);
      }
      // The selected stop's color may have changed, so the picker is told afterwards.
      updateDisplay(true);

      selectListener.accept(selected.getColor());
    }

    private void copyColor() {
      // The first copy enables paste in both menus; pasteMenus is then dropped so later copies
      // skip the loop.
      copiedColor = selected.getColor();

      if (pasteMenus != null) {
        for (MenuItem menu : pasteMenus) {
          menu.setDisable(false);
        }
        pasteMenus = null;
      }
    }

    private void pasteColor() {
      // Paste stays disabled until a copy, so copiedColor is set by the time this runs.
      setColor(copiedColor, true);

      // setColor() は selectListener を呼ばないので
      selectListener.accept(selected.getColor());
    }

    private void updateDisplay(boolean notifyDisplayChange) {
      // The bar shows the stops as a left-to-right linear gradient whatever format is chosen.
      display.setStyle(String.format("-fx-background-color: linear-gradient(to right, %s)", this.toString()));
      updateMenuRect();

      // Palette.exportText
      if (notifyDisplayChange) displayChangedListener.run();
    }

    private void updateMenuRect() {
      // The menu swatch tracks the selected stop's color.
      menuRect.setFill(selected.getColor());
    }

    private double minOffset(int index) {
      // A stop's lower bound is its left neighbour's offset, or 0 for the first stop.
      return index == 0 ? 0 : knobs.get(index - 1).getOffset();
    }

    private double maxOffset(int index) {
      // A stop's upper bound is its right neighbour's offset, or 1 for the last stop.
      return index == knobs.size() - 1 ? 1 : knobs.get(index + 1).getOffset();
    }

    // mouse control //////////////////////////////////////////////////////

    private void pressed(MouseEvent mouse) {
      mouse.consume();

      // Control 系は Knob でのみ可能とする

      if (mouse.getTarget() instanceof Knob) {
        // Bounds are fixed from the neighbours at press time, so a drag cannot pass another stop.
        dragging = (Knob)mouse.getTarget();
        orgOffset = dragging.getOffset();
        // Gap between the knob and the pointer, kept during the drag so the knob does not jump to
        // the pointer.
        dragOffsetX = dragging.translateXProperty().get() - mouse.getX();

        int index = knobs.indexOf(dragging);

        draggableMin = minOffset(index);
        draggableMax = maxOffset(index);

        select(index);

      } else {
        dragging = null;
      }
    }

    private void dragged(MouseEvent mouse) {
      mouse.consume();
      if (dragging == null) return;

      // Pointer x plus the gap, as a fraction of the bar width, held to the press-time bounds.
      double offset = (dragOffsetX + mouse.getX()) / getSpan();

      if (offset < draggableMin) {
        offset = draggableMin;
      } else if (offset > draggableMax) {
        offset = draggableMax;
      }

      // false means the drag only redraws; the Port is told once, on release.
      setSelectedOffset(offset, false);
    }

    private void released(MouseEvent mouse) {
      mouse.consume();
      if (dragging == null) return;

      dragging = null;

      // drag 中は通知していないので、ここで通知
      updateDisplay(true);
    }

    /**
     * 左クリックでコンテキストメニューを閉じ、それ以外ではクリック位置に表示します。
     */
    private void clicked(MouseEvent mouse) {
      mouse.consume();

      if (mouse.getButton() == MouseButton.PRIMARY) {
        contextMenu.hide();

      } else {
        // Any non-primary button records x for the context menu's Add and opens the menu at the
        // pointer.
        clickedX = mouse.getX();
        contextMenu.show(this, mouse.getScreenX(), mouse.getScreenY());
      }
    }

    /**
     * 選択 Knob の色を通知するリスナを登録します。
     */
    @SuppressWarnings("WeakerAccess")
    final void setSelectListener(Consumer<Color> select) {
      // Null keeps the current listener; the default listener does nothing.
      if (select != null) this.selectListener = select;
    }

    final void setDisplayChangedListener(Runnable displayChanged) {
      if (displayChanged != null) this.displayChangedListener = displayChanged;
    }

    // 外部との入出力 //////////////////////////////////////////////////////

    /**
     * 選択 Knob の色を設定します。
     * notifyDisplayChange が true なら displayChangedListener に通知します。
     */
    final void setColor(Color color, boolean notifyDisplayChange) {
      // Null is ignored; the flag decides whether the Port is told.
      if (color == null) return;

      selected.setColor(color);
      updateDisplay(notifyDisplayChange);
    }

    /**
     * カンマ区切りの stop-text で Knob を作り直します。offset の解釈には display の幅を使います。
     *
     * @param text ([color] [offset], ...)
     */
    final void setStopText(String text) {
      // Null or empty text throws. A single entry is duplicated, so "red" becomes two "red" stops,
      // and entries beyond MAX_NUM are dropped.
      if (text == null || text.isEmpty()) throw Util.iae(text);

      // Entries are split at commas together with any whitespace around them.
      String[] stopText = text.trim().split("\\s*,\\s*");
      if (stopText.length < MIN_NUM) {
        stopText = Arrays.copyOf(stopText, MIN_NUM);
        Arrays.fill(stopText, stopText[0]);

      } else if (stopText.length > MAX_NUM) {
        stopText = Arrays.copyOf(stopText, MAX_NUM);
      }

      // 解釈
      List<Pair<Color, Double>> stops;
      try {
        // If parsing fails, the text and stack trace are printed and the current stops stay as
        // they are.
        stops = Css.breakStops(stopText, getSpan());
      } catch (Exception e) {
        Util.displn(text);
        e.printStackTrace();
        return;
      }

      // Replaces every stop, selects the new first stop (which tells the picker) and sends the
      // result to the Port.
      knobs.clear();
      for (Pair<Color, Double> p : stops) {
        knobs.add(new Knob(p.value, p.key));
      }

      knobPane.getChildren().clear();
      knobPane.getChildren().addAll(knobs);

      select(0); // select notify
      updateDisplay(true);
    }

    /**
     * 選択 Knob の色を返します。
     *
     * @return color
     */
    final Color getColor() {
      return selected.getColor();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();

      // Stops joined with ", ". This is both the body of the bar's gradient and the color list
      // sent to the Port.
      for (int i = 0, size = knobs.size(); i < size; i++) {
        sb.append(knobs.get(i).toString());
        if (i != size - 1) sb.append(", ");
      }

      return sb.toString();
    }

    /* ***************************** Components ****************************** */

    private final class Knob extends Rectangle { // Shape

      /**
       * offset is a fraction of the bar width from 0 to 1; translateX is offset times that width.
       */
      private double offset;
      private Color color;

      private Knob(double offset, Color color) {
        super(SIDE, SIDE);

        // Shifted left by half its width, so translateX marks the knob's centre.
        setLayoutX(-(SIDE / 2));   // (translateX==0 の場合)中心合わせ
        setStroke(Color.BLACK);
        setStrokeType(StrokeType.OUTSIDE);
        setStrokeWidth(STROKE_NORMAL);

        setOffset(offset);
        // Without a color, the knob gets a random hue at full saturation, brightness and opacity.
        setColor(color != null ? color : Color.hsb(Math.random() * 360, 1, 1, 1));
      }

      /**
       * 0～1 の割合。範囲外の値は無視します。
       */
      private void setOffset(double offset) {
        // An out-of-range value keeps the previous offset, so a new knob given -1 stays at 0 until
        // it is placed.
        if (offset < 0 || offset > 1) return;

        this.offset = offset;
        updatePos(getSpan());
      }

      private void updatePos(double span) {
        setTranslateX(span * offset);
      }

      private double getOffset() {
        return offset;
      }

      private void setColor(Color color) {
        // Null is ignored; otherwise the fill and the stored color are kept the same.
        if (color == null) return;

        this.color = color;
        setFill(color);
      }

      private Color getColor() {
        return color;
      }

      /**
       * x が Knob の横幅内にあるかを返します。
       */
      private boolean containsX(double x) {
        // Uses the knob's drawn left edge; the range is half-open, so an x on the right edge
        // counts as outside.
        double left = getLayoutX() + getTranslateX();
        return x >= left && x < left + getWidth();
      }

      @Override
      public String toString() {
        // The offset is printed as a whole percentage, so 1/3 becomes "33%" and finer precision is
        // lost on export.
        return String.format("%s %.0f%%", Css.colorToString(color), offset * 100);
      }
    }
  }

  // abstract color picker ///////////////////////////////////////////////////////////////

  abstract static class ColorMaker extends HBox {

    /**
     * Width of the color swatch beside the sliders.
     */
    private final static double DISPLAY_WIDTH = 30;

    private final Pane display = new Pane();
    /**
     * One slider per component, in label order; subclasses read and write them by index.
     */
    private final Slider[] sliders;

    /**
     * changing fires on every slider move; changed fires once a value is final.
     */
    private Consumer<Color> changingListener = v -> {
    };
    private Consumer<Color> changedListener = v -> {
    };
    /**
     * Last color built from the sliders or given to setColor.
     */
    private Color color;

    /**
     * true の間、slider の変化を color に反映しません
     */
    private boolean stopSliderReflection;

    /**
     * Each row holds a label, a slider from 0 to that row's max value, and a numeric field.
     */
    private ColorMaker(String[] textLabels, double[] maxValues) {
      super();

      Pane p = checkerPane(display, DISPLAY_WIDTH, DISPLAY_WIDTH, false);

      GridPane gp = new GridPane();
      sliders = new Slider[textLabels.length];
      for (int i = 0, len = textLabels.length; i < len; i++) {
        Node[] n = create(i, maxValues[i]);
        sliders[i] = (Slider)n[0];
        FxUtil.add(gp, i, textLabels[i], n[0], n[1]);
      }
      FxUtil.columnConstraints(gp, 80, Priority.ALWAYS, Priority.NEVER);
      gp.setPadding(new Insets(5, 0, 0, 0));
      gp.setHgap(5);

      getChildren().addAll(p, gp);

      setSpacing(10);

      FxUtil.setHgrow(this, Priority.NEVER, Priority.ALWAYS);
    }

    /**
     * index 番目の slider と入力欄を作成します。
     * slider の変化は color に反映され、入力欄の値は slider に反映されます。
     */
    private Node[] create(int index, double max) {
      Slider slider = new Slider(0, max, 0);
      slider.setShowTickMarks(true);
      // Major ticks fall at quarters of the range, and keyboard steps are a twentieth: 18 degrees
      // for hue, 0.05 for the others.
      slider.setMajorTickUnit(max / 4);
      slider.setMinorTickCount(4);
      slider.setBlockIncrement(max / 20);
      slider.setSnapToTicks(false);

      DoubleField field = new DoubleField(0, max, doubleFieldFormat(index), 0);

      // text field -> slider
      field.doubleListener = slider::setValue;

      // slider -> text field, color
      slider.valueProperty().addListener((v, o, n) -> {
        // The field follows the slider even while slider changes are kept out of the color.
        field.setDouble(n.doubleValue());

        // During setColor the color is not rebuilt from the sliders, so the given color is kept
        // exactly and listeners fire only once afterwards.
        if (stopSliderReflection) return;

        // The color is rebuilt from all sliders, not only the one that moved.
        color = createColor(sliders);
        FxUtil.setBackground(display, color);

        changingListener.accept(color);

        // ドラッグ中でなければ確定を通知
        if (!slider.isValueChanging()) {
          // Keyboard and click changes are final at once; a drag reports a final value only when
          // it ends, below.
          changedListener.accept(color);
        }
      });

      slider.valueChangingProperty().addListener((v, o, n) -> {
        // The end of a drag reports the color it reached.
        if (!n) changedListener.accept(color);
      });

      return new Node[]{slider, field};
    }

    final void setColorChangingListener(Consumer<Color> changing) {
      if (changing != null) this.changingListener = changing;
    }

    final void setColorChangedListener(Consumer<Color> changed) {
      if (changed != null) this.changedListener = changed;
    }

    /**
     * 色を slider に設定します。設定中は slider の変化を color に反映しません。
     *
     * @param color nullable (null の場合は無視)
     */
    final void setColor(Color color) {
      if (color == null) return;

      this.color = color;
      stopSliderReflection = true;   // slider change listener 停止
      setColorToSlider(color, sliders);
      FxUtil.setBackground(display, this.color);
      stopSliderReflection = false;

      // Unlike a drag, setColor reports changed straight away; in the Colors tab that updates the
      // stop and the Port's color.
      changedListener.accept(color);
    }

    /**
     * 現在の色を返します。
     *
     * @return color
     */
    final Color getColor() {
      return color;
    }

    /**
     * sliders の値から色を作成します。
     */
    protected abstract Color createColor(Slider[] sliders);

    /**
     * Must write the components of color into the sliders in the same order that createColor reads
     * them.
     */
    protected abstract void setColorToSlider(Color color, Slider[] sliders);

    protected abstract String doubleFieldFormat(int sliderIndex);

    /* ***************************** Components ****************************** */

    static ColorMaker hsb() {
      // Hue runs 0..360 with a whole-number field; saturation, brightness and opacity run 0..1
      // with two decimals.
      String[] texts = {"Hue:", "Saturation:", "Brightness:", "Opacity:"};
      double[] max = {360, 1, 1, 1};

      return new ColorMaker(texts, max) {
        @Override
        protected Color createColor(Slider[] sliders) {
          return Color.hsb(sliders[0].getValue(),
              sliders[1].getValue(),
              sliders[2].getValue(),
              sliders[3].getValue());
        }

        @Override
        protected void setColorToSlider(Color color, Slider[] sliders) {
          sliders[0].setValue(color.getHue());
          sliders[1].setValue(color.getSaturation());
          sliders[2].setValue(color.getBrightness());
          sliders[3].setValue(color.getOpacity());
        }

        @Override
        protected String doubleFieldFormat(int sliderIndex) {
          return sliderIndex == 0 ? "%.0f" : "%.2f";
        }

        @Override
        public String toString() {
          // Example: hue 120, saturation 0.5, brightness 1, opacity 1 gives
          // "hsb(120,50%,100%,1.00)".
          Color c = getColor();
          return String.format("hsb(%.0f,%.0f%%,%.0f%%,%.2f)",
              c.getHue(),
              c.getSaturation() * 100,
              c.getBrightness() * 100,
              c.getOpacity());
        }
      };
    }

    static ColorMaker rgb() {
      String[] texts = {"Red:", "Green:", "Blue:", "Opacity:"};
      // All four components run 0..1 and are shown with two decimals.
      double[] maxValues = {1, 1, 1, 1};

      return new ColorMaker(texts, maxValues) {
        @Override
        protected Color createColor(Slider[] sliders) {
          return Color.color(sliders[0].getValue(),
              sliders[1].getValue(),
              sliders[2].getValue(),
              sliders[3].getValue());
        }

        @Override
        protected void setColorToSlider(Color color, Slider[] sliders) {
          sliders[0].setValue(color.getRed());
          sliders[1].setValue(color.getGreen());
          sliders[2].setValue(color.getBlue());
          sliders[3].setValue(color.getOpacity());
        }

        @Override
        protected String doubleFieldFormat(int sliderIndex) {
          return "%.2f";
        }

        @Override
        public String toString() {
          // Example: pure red at full opacity gives "rgba(100%,0%,0%,1.00)".
          Color c = getColor();
          return String.format("rgba(%.0f%%,%.0f%%,%.0f%%,%.2f)",
              c.getRed() * 100,
              c.getGreen() * 100,
              c.getBlue() * 100,
              c.getOpacity());
        }
      };
    }
  }

  private static final class ColorMakerPane extends TabPane {

    /**
     * Index matches the tab order: 0 rgb, 1 hsb.
     */
    private final ColorMaker[] makers = {ColorMaker.rgb(), ColorMaker.hsb()};
    // makers[activeTab]
    private ColorMaker activeMaker;

    ColorMakerPane(Color color) {
      super();

      setSide(Side.LEFT);
      getTabs().addAll(
          FxUtil.tab("rgb", makers[0]),
          FxUtil.tab("hsb", makers[1])
      );

      // カラーピッカー切り替えリスナ
      getSelectionModel().selectedIndexProperty().addListener((v, o, n) -> {
        // Switching tabs copies the color from the tab just left into the new one, which also
        // reports it as changed.
        activeMaker = makers[n.intValue()];
        // 値同期
        activeMaker.setColor(makers[o.intValue()].getColor());
      });

      // Taken from the tab selected at construction. No listeners are set yet, so this first color
      // reaches no one.
      activeMaker = makers[getSelectionModel().getSelectedIndex()];
      setColor(color != null ? color : Color.BLACK);
    }

    void setColorChangingListener(Consumer<Color> changing) {
      // Listeners go to both makers, so either tab feeds the stop editor.
      for (ColorMaker maker : makers) maker.setColorChangingListener(changing);
    }

    void setColorChangedListener(Consumer<Color> changed) {
      for (ColorMaker maker : makers) maker.setColorChangedListener(changed);
    }

    void setColor(Color color) {
      activeMaker.setColor(color);
    }

    Color getColor() {
      return activeMaker.getColor();
    }

    /**
     * 現在の色を css の文字列で返します。{@link Css#colorToString}
     *
     * @return color
     */
    @Override
    public String toString() {
      return Css.colorToString(getColor());
    }
  }
}
