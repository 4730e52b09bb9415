package solitaire.fx;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

import solitaire.util.Collectable;
import solitaire.util.Util;

/**
 * This pane displays information at lower part of a stage.
 * Usually, this pane tell you where the advertisement site is.
 * The advertisement site is chosen randomly from dataURL or local file.
 * While a help message is set, it is displayed instead of the link.
 */
class BottomPane extends StackPane implements Collectable {

    /** key by which BottomPane remembers URL */
    private static final String KY_DATA_URL = "bottompanedataurl";
    /** key by which BottomPane remembers last date data are downloaded */
    private static final String KY_LAST_DOWN = "bottompanelastdown";

    /**
     * 7 * 24 * 3600 * 1000 = 604,800,000 ms. The long literal makes the final multiplication long;
     * the int product 604,800 before it fits easily.
     */
    private static final long UPDATE_INTERVAL = 7 * 24 * 3600 * 1000l; // 7 days

    /** Label to show help message. */
    private final Label helpLabel = new Label();
    /** Label to show advertisement site name. */
    private final Hyperlink linkLabel = new Hyperlink();

    /** URL for the text data used to show advertisement links. */
    private String dataUrl;
    /** A string for the URL label. */
    private String linkText = ApplicationS.TITLE;
    /** The URL text for the URL label. */
    private String linkUrl = ApplicationS.MY_URLSTR;
    /** The location for the link label. */
    private URI linkURI = ApplicationS.MY_URI;

    /** Date this data file was downloaded last time or initial date of setting data URL. */
    private long lastDown;

    /**
     * Creates a new bottom pane with information whether dataUrl is specified.
     *
     * @param map environment
     * @param helpMessage help message shown in this panel
     */
    BottomPane(Map<String, String> map, String helpMessage) {
        helpLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        // linkURI is read at click time, so a later ad update takes effect without a new handler.
        // Browse errors go to stderr.
        linkLabel.setOnAction((e) -> Util.browse(linkURI, System.err::println));
        // Kept out of focus traversal, so Enter reaches the game pane instead of the link.
        linkLabel.setFocusTraversable(false);
        // The default title and site are shown until ad data has been read.
        updateLinkLabel();

        // dataURL remembers where ads come from; only the own domain is accepted.
        dataUrl = map.get(KY_DATA_URL);
        lastDown = Util.parseLong(map.get(KY_LAST_DOWN), 0L);
        if (dataUrl != null &&
                !dataUrl.replaceFirst("https?://", "").startsWith(ApplicationS.MY_DOMAIN)) {
            dataUrl = null;
        }

        // Trust datdir/bottom.dat if it exists, or download data.txt from the Web.
        File downloadFile = Datdir.datFile(Datdir.FN_BOTTOM);
        // Without a data directory there is no cached file.
        boolean exists = downloadFile != null && downloadFile.exists();

        // A download happens only with an accepted dataUrl, when the cached file is missing or
        // older than UPDATE_INTERVAL. Otherwise the cached file is used if it exists, and with
        // neither the defaults stay.
        if (dataUrl != null && (!exists || System.currentTimeMillis() - lastDown > UPDATE_INTERVAL)) {
            download();
        } else if (exists) {
            update(Util.read(downloadFile));
        }

        getChildren().addAll(linkLabel, helpLabel);
        setAlignment(linkLabel, Pos.CENTER_RIGHT);
        setAlignment(helpLabel, Pos.CENTER_LEFT);
        getStyleClass().add("bottom-pane");
        helpLabel.getStyleClass().add("bottom-label");
        linkLabel.getStyleClass().add("bottom-label");
        setHelpText(helpMessage);
    }

    /**
     * Updates GUI elements which need updating.
     */
    private void updateLinkLabel() {
        linkLabel.setText(linkText);
        linkLabel.setTooltip(new Tooltip(linkUrl));
    }

    /**
     * Downloads datafile and update linkLabel.
    */
    private void download() {
        // The download runs off the FX thread, so a slow network never blocks the UI. This is why
        // updateAdData uses runLater.
        new Thread(() -> {
            try {
                String data = new String(Util.downloadNow(dataUrl), "UTF-8");
                // Without a data directory the data is shown but not cached.
                if (Datdir.getDatdir() != null) {
                    Util.write(Datdir.datFile(Datdir.FN_BOTTOM), data);
                }
                update(data);
            } catch (Exception ignore) {
                // On failure the current link and the cached file stay as they are.
                System.err.println(ignore);
            }
        }).start();
    }

    /**
     * Parses data and changes the ad site.
     *
     * @param data string containing URL candidates
     */
    private void update(String data) {
        if (Util.isEmpty(data)) {
            return;
        }
        data = data.replaceAll("(?s)/\\*.*?\\*/", ""); // remove block comments.
        // "j" is used for a Japanese default locale and "e" for anything else.
        String lang = (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) ? "j" : "e";
        String newDataUrl = null;
        List<String[]> coBanners = new ArrayList<>();

        for (String l : data.split("\n")) {
            if (!l.isEmpty()) {
                // Fields are tab-separated: language, text, URL. The limit of 3 keeps any further
                // tabs inside the URL field.
                String[] f = l.split("\t", 3);
                if (f.length >= 3 && !f[1].isEmpty() && !f[2].isEmpty()) {
                    // A "dataurl" line is used in any language, and the last one wins.
                    if ("dataurl".equalsIgnoreCase(f[1])) {
                        newDataUrl = f[2];
                    } else if ("-".equals(f[0]) || lang.equalsIgnoreCase(f[0])) {
                        coBanners.add(f);
                    }
                }
            }
        }

        // With no usable banner nothing is updated, not even the data URL read above.
        if (coBanners.isEmpty()) {
            return;
        }
        // Math.random() is in [0, 1), so the index is 0 to size-1, e.g. 0.7 * 3 gives 2.
        String[] params = coBanners.get((int) (Math.random() * coBanners.size()));
        updateAdData(newDataUrl, params[1].trim(), params[2].trim());
    }

    /**
     * Updates ad data of this class.
     *
     * @param dataUrl the new dataUrl to be stored
     * @param linkText the string for linkLabel to be stored
     * @param linkUrl the URL string for linkLabel to be stored
     */
    private void updateAdData(String dataUrl, String linkText, String linkUrl) {
        try {
            if (Util.isEmpty(linkText) || Util.isEmpty(linkUrl)) {
                throw Util.ise();
            }
            // The URI is parsed before any field is assigned, so bad data leaves every field
            // unchanged.
            linkURI = new URI(linkUrl);
            this.dataUrl = dataUrl;
            this.linkText = linkText;
            this.linkUrl = linkUrl;
            lastDown = System.currentTimeMillis();
            // This may run on the download thread, so the label change is handed to the FX thread.
            Platform.runLater(this::updateLinkLabel);
        } catch (Exception ignore) {
        }
    }

    /**
     * Sets help text to the helpLabel.
     *
     * @param message help message
     */
    void setHelpText(String message) {
        helpLabel.setText(message);
        boolean isblank = Util.isEmpty(message);
        // The help text and the link share the pane, and exactly one of them is visible.
        helpLabel.setVisible(!isblank);
        linkLabel.setVisible(isblank);
    }

    /**
     * {@inheritDoc}
     *
     * This method collects dataUrl and lastDown.
     */
    @Override
    public void collect(Collector collector) {
        // loadSettings reads these keys back on the next start.
        collector.add(KY_DATA_URL, dataUrl);
        collector.add(KY_LAST_DOWN, lastDown);
    }

}
