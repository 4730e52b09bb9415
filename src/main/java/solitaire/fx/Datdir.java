package solitaire.fx;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solitaire.util.Util;

/**
 Manages the directory for files loaded and saved at runtime.
 */
final class Datdir
{
    /** The file name of the stylesheet for the main window. */
    static final String FN_MAIN_CSS = "main.css";

    /** The file name of the stylesheet for dialogs. */
    static final String FN_DIALOG_CSS = "dialog.css";

    /** The file name of the win stylesheet. */
    static final String FN_WIN_CSS = "win.css";

    /** The file name of the background image. */
    static final String FN_BG_PNG = "bg.png";

    /** The file name of the paint formats. */
    static final String FN_PAINT_FORMATS = "paintFormats.dat";

    static final String FN_PAINT_STOCKS = "paintStocks.dat";

    static final String FN_FONT_STOCKS = "fontStocks.dat";

    /** The file name of the bottom settings. */
    static final String FN_BOTTOM = "bottom.dat";

    /** The file name of the solitaire data. */
    static final String FN_SOLITAIRE = "solitaire.dat";

    /**
     A array of the resource file names.
     */
    static final String[] FN_RESOURCES = { FN_MAIN_CSS, FN_DIALOG_CSS, FN_WIN_CSS, FN_BG_PNG, FN_PAINT_FORMATS, FN_PAINT_STOCKS,
                                           FN_FONT_STOCKS, FN_SOLITAIRE };

    /** The name of the default data directory. */
    private static final String FN_DATDIR = "solitaireDat";


    //------------------------------------------------------------------------------------------------------------------------------
    // Methods for setting and getting the data directory.
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     Sets and returns the data directory.
     If there is no argument or it is empty, assign the default value of the data directory to DATDIR.
     A missing directory is created.
     @param path the path of the data directory. If {@code null} or empty string, the default data directory is used
     @return the data directory. If the directory doesn't exist and could not be created, or is a file, {@code null} is returned
     @exception IllegalStateException If data directory is already set
     */
    static File setDatdir(String path)
    {
        // A call that ended with a null directory leaves DATDIR null, so setDatdir may be called
        // again.
        if (DATDIR != null)
            throw Util.ise("DATDIR is already set.");

        File result = Util.isEmpty(path) ? defaultDatdir() : new File(path);

        // The directory is rejected if it is missing and mkdir fails, or if the path names a file.
        // mkdir creates only the last level, so a missing parent also fails.
        if (result != null && (!result.exists() && !result.mkdir() || result.isFile()))
            result = null;

        // DATDIR is set even when it is null.
        DATDIR = result;
        try
        {
            if (result != null)
            {
                String s = result.toURI().toURL().toExternalForm();
                // The trailing slash lets datURL and datString append file names directly.
                if (!s.endsWith("/"))
                    s += "/";

                // US_DATDIR is only set on success, so it stays null whenever DATDIR is null.
                US_DATDIR = s;
            }
        }
        catch (MalformedURLException e)
        {
            // In this case DATDIR is set but US_DATDIR stays null, so datFile works while
            // datString and datURL return null.
            Util.ln(e.toString(), result.toString());
        }
        return DATDIR;
    }

    /**
     Returns the default data directory, a directory named "solitaireDat" in the directory four levels above the location of
     this class. If it cannot be found or another exception occurs, {@code null} is returned.
     */
    private static File defaultDatdir()
    {
        File result = null;
        try
        {
            String classURL = Datdir.class.getResource(Datdir.class.getSimpleName() + ".class").toExternalForm();
            // The lazy scheme part skips "file:" or "jar:file:". Group 1 is the path without its
            // last four segments, so "file:/app/bin/solitaire/fx/Datdir.class" gives "/app". It is
            // still URL-encoded, so "/my%20app" is decoded to "/my app".
            Matcher m = Pattern.compile("^.+?:(/.+)(?:/.+?){4}").matcher(classURL);
            if (m.find())
                result = new File(URI.create("file:" + m.group(1)).getPath(), FN_DATDIR);
        }
        catch (Exception e)
        {
            // Any failure leaves the result null, which setDatdir then stores as DATDIR.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * DATDIR and US_DATDIR are both null until setDatdir succeeds.
     */
    private static File DATDIR;
    /**
     * The URL form of DATDIR, always ending in "/".
     */
    private static String US_DATDIR;

    /**
     Returns the data directory. Initially it is null. This data directory is the same as the one set by setDatdir method.
     @return data directory
     */
    static File getDatdir() { return DATDIR; }


    //------------------------------------------------------------------------------------------------------------------------------
    // Methods for getting the file name managed by the data directory.
    //------------------------------------------------------------------------------------------------------------------------------

    /**
     Returns the exisistance URL of the file named spec in the data directory as a url.
     The returned url is not guaranteed to exist because it does not check for existence.
     If the url cannot be constructed, it returns null.
     @param spec filename
     @return exisistance URL
     */
    static URL datURL(String spec)
    {
        try
        {
            // If US_DATDIR is null, concat throws and null is returned.
            return new URL(US_DATDIR.concat(spec));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     Constructs and returns the file specified by the parent abstract pathname (DATDIR) and the child pathname name,
     If DATDIR is not set, returns null.
     @param child filename
     @return File instance
     */
    static File datFile(String child) { return DATDIR != null ? new File(DATDIR, child) : null; }

    /**
     If DATDIR not null, create and return the URL string pointing to the file specified by the parent's absolute pathname and the file name of child.
     If DATDIR is null, return null.
     @param child filename
     @return URL string of DATDIR / child
     */
    static String datString(String child) { return US_DATDIR != null ? US_DATDIR.concat(child) : null; }

    /**
     Returns the URL of the file named spec in the resource directory as a url.
     the resource directory is the directory named "dat" under the directory where {@code Datdir.class} is placed.
     If the resource is not found, it returns null.
     @param spec relative filename of a dat directory
     @return URL instance
     */
    static URL getResourceURL(String spec) { return Datdir.class.getResource("dat/".concat(spec)); }

    /**
     Returns the file in the resource directory as a File.
     the resource directory is the directory named "dat" under the directory where {@code Datdir.class} is placed.
     If the file cannot be obtained, it returns null.
     @param spec relative filename of a dat directory
     @return File instance
     */
    static File getResourceFile(String spec)
    {
        try
        {
            // A missing resource makes getResourceURL return null. A URI that is not a file: URI,
            // such as one inside a jar, is rejected by File. Both cases are logged and give null.
            return new File(getResourceURL(spec).toURI());
        }
        catch (Exception e)
        {
            Util.ln(e.toString(), spec);
            return null;
        }
    }

    /**
     Returns the URL of the file named spec in the resource directory as a String.
     the resource directory is the directory named "dat" under the directory where {@code Datdir.class} is placed.
     If the url cannot be obtained, it returns null.
     @param spec relative filename of a dat directory
     @return String instance
     */
    static String getResourceString(String spec)
    {
        try
        {
            return getResourceURL(spec).toExternalForm();
        }
        catch (Exception e)
        {
            Util.ln(e.toString(), spec);
            return null;
        }
    }
}
