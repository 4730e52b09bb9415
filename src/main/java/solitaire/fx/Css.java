package solitaire.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import solitaire.util.Pair;
import solitaire.util.Util;

/**
 * Static helpers that read JavaFX CSS value strings for fonts, gradients, color stops and colors.
 * The patterns expect text already passed through adjustText, with single spaces, ", " separators
 * and lower case.
 */
final class Css
{
    /**
     Returns a string in which multiple spaces are encoded as a single space, multiple commas and spaces are encoded as a single
     comma and a space, multiple spaces around colons are encoded as a colon, and multiple spaces around parentheses are encoded
     as a parenthesis. And returns it in lower case.
     */
    static String adjustText(String text)
    {
        // Null or empty input gives an empty string, so callers can run regexes on the result.
        if (text == null || text.isEmpty())
            return "";

        // The order of the steps matters. Whitespace is collapsed first so the later patterns see
        // single spaces; a space before a comma is then dropped and exactly one space added after
        // it. The last step joins a sign and unit to their number, so "Bold  12 PX 'Arial'"
        // becomes "bold 12px 'arial'". A sign or unit that is absent adds nothing.
        return text.trim().toLowerCase().replaceAll("[ \\t]+", " ").replaceAll(" ?,", ",").replaceAll(",(?! )", ", ")
                .replaceAll(" ?: ?", ":").replaceAll(" ?\\( ?", "(").replaceAll("(?:([\\+-]) )?([0-9\\.]+)(?: (px|%))?", "$1$2$3");
    }


    //------------------------------------------------------------------------------------------------------------------------------
    // Numberical value string
    //------------------------------------------------------------------------------------------------------------------------------

    static final String NUMBER = "[+-]?(?:\\d+|\\d*\\.\\d+)";
    /**
     * A bare number counts as a length, so the unit is optional.
     */
    static final String LENGTH = NUMBER + "(?:px)?";
    static final String PERCENTAGE = NUMBER + "%";
    static final String SIZE = "(?:" + LENGTH + "|" + PERCENTAGE + ")";
    /**
     * Both coordinates must be the same kind: "10px 20" or "10% 20%", never "10px 20%".
     */
    static final String POINT = String.format("(?:%1$s %1$s|%2$s %2$s)", LENGTH, PERCENTAGE);
    /**
     * The angle unit is optional.
     */
    static final String ANGLE = NUMBER + "(?:deg|rad|grad|turn)?";


    //------------------------------------------------------------------------------------------------------------------------------
    // JavaFX Font Value String
    //------------------------------------------------------------------------------------------------------------------------------

    static final String FONT = String.format("(?:-fx-font:)?(?:(.+?) )?(?:(.+?) )?(%s) (?:['\"](.+)['\"]);?", SIZE);

    /**
     Returns the font object constructed from the text conforming to JavaFX Font Value String.
     The text is converted to lower cases.
     @return the font object built from the text. If an invalid text, insufficient arguments or otherwise is specified, the return
     is null.
     */
    static Font toFont(String text)
    {
        // No match makes groups return null, so the indexing throws. Every failure ends in the
        // catch and returns null.
        try
        {
            // Groups are [first word?, second word?, size, family without quotes], so size is
            // index 2 and family is index 3. The size drops its unit: "12px" is 12 points and
            // "150%" is one and a half times the default font size.
            String[] result = groups(adjustText(text), FONT);
            double size = Double.parseDouble(result[2].replaceFirst("(px|%)$", ""));
            return new Font(result[3], result[2].endsWith("%") ? Font.getDefault().getSize() * size / 100 : size);
        }
        catch (Exception e)
        {
            return null;
        }
    }


    //------------------------------------------------------------------------------------------------------------------------------
    // JavaFX Gradient Value String
    //------------------------------------------------------------------------------------------------------------------------------

    static final String SIDE_OR_CORNER = "(?:(?:left |right )?(?:top|bottom)|(?:top |bottom )?(?:left|right))";
    /**
     * Groups: 1 the whole prefix up to the stops, including its trailing ", "; 2 the function
     * name; 3 the direction; 4 repeat or reflect; 5 the color stops.
     */
    static final String LINEAR_GRADIENT = String.format(
            "((linear-gradient)\\((?:(from %1$s to %1$s|to %2$s), )?(?:(repeat|reflect), )?)(.+)\\)", POINT, SIDE_OR_CORNER);
    /**
     * Groups: 1 prefix; 2 name; 3 focus-angle; 4 focus-distance; 5 center; 6 radius; 7 repeat or
     * reflect; 8 stops. Radius is required, and the optional arguments must come in this fixed
     * order.
     */
    static final String RADIAL_GRADIENT = String.format("((radial-gradient)\\((?:(focus-angle %s), )?(?:(focus-distance %s), )?"
            + "(?:(center %s), )?(?:(radius %s), )(?:(repeat|reflect), )?)(.+)\\)", ANGLE, PERCENTAGE, POINT, SIZE);

    /**
     Returns the information breaked portions of the text conforming to JavaFX Gradient Value String.
     @return an array of arguments, that is, the elements of the array are an inseparable string of arguments up to the colors and
     ratios of Color Stops. And, as the last element, Color Stops is contained as it is.
     If an insufficient, unmatched or otherwise is specified, the return is null.
     */
    static String[] breakGradientText(String text)
    {
        String[] result = null;
        // Linear is tried first, and the first pattern that matches wins.
        for (String regex: new String[] { LINEAR_GRADIENT, RADIAL_GRADIENT })
            if ((result = groups(text, regex)) != null)
                break;

        // The stops are always the last group, so one check covers both gradient kinds.
        return result == null || !isColorStops(result[result.length - 1]) ? null : result;
    }

    /**
     Returns the groups of major subsequences obtained by looking for the text matching the pattern in the text.
     @return an array of strings taken from the text matching the pattern. If not matched, the return is null.
     */
    static String[] groups(String text, String regex)
    {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (matcher.matches())
        {
            // groupCount excludes group 0, so index i holds group i+1. Optional groups that did
            // not match are null.
            String[] result = new String[matcher.groupCount()];
            for (int i = 0, l = result.length; i < l; i++)
                result[i] = matcher.group(i + 1);

            return result;
        }
        return null;
    }

    /**
     Tells whether or not the whole text matches any of the patterns.
     @param regexes regular expressions to be compared
     @return true, matched. false, otherwise
     */
    static boolean matches(String text, String... regexes)
    {
        for (String regex: regexes)
            if (Pattern.compile(regex).matcher(text).matches())
                return true;

        return false;
    }

    /**
     Tell whether or not color can be obtained from the text.
     */
    static boolean isColor(String text)
    {
        try
        {
            // Color.web throws on text it cannot read, which is reported here as false.
            return Color.web(text) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     Tells whether or not this text matches Color Stops conforming to JavaFX Gradient Value String.
     The text is not converted to lower cases.
     */
    static boolean isColorStops(String text)
    {
        String offsetPattern = null;
        // Stops must be separated by exactly ", ", and at least two are needed.
        String[] stops = text.split(", ");

        if (stops.length < 2)
            return false;

        for (String stop: stops)
        {
            // Each stop is "color" or "color offset".
            String[] colorAndOffset = stop.split(" ");
            int caolength = colorAndOffset.length;
            if (caolength < 1 || caolength > 2 || !isColor(colorAndOffset[0]))
                return false;

            if (caolength == 1)
                continue;

            // caolength must be 2
            if (offsetPattern == null)
            {
                if (colorAndOffset[1].matches(PERCENTAGE))
                    offsetPattern = PERCENTAGE;
                else if (colorAndOffset[1].matches(LENGTH))
                    offsetPattern = LENGTH;
                else
                    return false;
            }
            else if (!colorAndOffset[1].matches(offsetPattern))
                return false;
        }
        return true;
    }

    /**
     Returns List representing a breaked color and offset pair from the color stops.
     Each stop is a color optionally followed by an offset, separated by a space. All offsets must be either percentages or
     lengths. A stop without an offset is placed evenly by its index. Length offsets are divided by paneWidth, and offsets
     greater than 1 are treated as 1.
     @return The color and offset pair List, sorted by offset.
     @exception IllegalArgumentException if stops is null, fewer than 2 stops are specified or a stop is invalid
     */
    static List<Pair<Color, Double>> breakStops(String[] stops, double paneWidth)
    {
        if (stops == null)
            throw Util.iae();

        // A width of zero or less becomes 1, which avoids division by zero; length offsets are
        // then taken as fractions directly.
        if (paneWidth <= 0)
            paneWidth = 1;

        int length = stops.length;
        if (length < 2)
            throw Util.iae();

        Pattern pcPattern = Pattern.compile(String.format("(%s)%%", NUMBER));
        Pattern pxPattern = Pattern.compile(String.format("(%s)(?:px)?", NUMBER));

        List<Pair<Color, Double>> result = new ArrayList<>();
        Pattern usingPattern = null;
        Matcher matcher = null;
        // length is at least 2 here, so last is at least 1.
        double last = length - 1;

        for (int i = 0; i < length; i++)
        {
            String[] pair = stops[i].split(" ");
            int pairLength = pair.length;
            if (pairLength < 1 || pairLength > 2)
                throw Util.iae();

            Color color = stringToColor(pair[0]);
            if (color == null)
                throw Util.iae();

            // This is the even default. With 3 stops the offsets are 0, 0.5 and 1.
            double offset = i / last;

            if (pairLength == 2)
            {
                // As in isColorStops, the first offset decides whether every offset is a
                // percentage or a length.
                if (usingPattern == null)
                {
                    matcher = pcPattern.matcher(pair[1]);
                    if (matcher.matches())
                        usingPattern = pcPattern;
                    else
                    {
                        matcher = pxPattern.matcher(pair[1]);
                        if (matcher.matches())
                            usingPattern = pxPattern;
                        else
                            throw Util.iae();
                    }
                }
                else if (!(matcher = usingPattern.matcher(pair[1])).matches())
                    throw Util.iae();

                // If parsing fails, the evenly spaced default from above is kept.
                try
                {
                    double value = Double.parseDouble(matcher.group(1));
                    // For example, "50%" gives 0.5, and "100px" with paneWidth 400 gives 0.25.
                    offset = usingPattern.equals(pcPattern) ? value / 100 : value / paneWidth;

                    // Only values above 1 are clamped; negative offsets are kept.
                    if (offset > 1)
                        offset = 1;
                }
                catch (NumberFormatException e)
                {
                }
            }
            result.add(new Pair<>(color, offset));
        }
        // List.sort is stable, so stops with equal offsets keep their input order. Comparing by
        // sign avoids truncating the double difference to an int.
        result.sort((p1, p2) -> { double d = p1.value - p2.value; return d == 0 ? 0 : (d < 0 ? -1 : 1); });
        return result;
    }


    //------------------------------------------------------------------------------------------------------------------------------
    // Value String for color
    //------------------------------------------------------------------------------------------------------------------------------

    static String colorToString(Color color) { return color.toString().replaceFirst("0x", "#"); }

    /**
     * Returns null instead of throwing for text Color.web rejects.
     */
    static Color stringToColor(String colorString)
    {
        try
        {
            return Color.web(colorString);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     Returns the first color from the gradient value strings.
     @return color style - e.g. "#ff" for "#ff 50%, #fff 80%"
     */
    static String pickupFirstColor(String gradientText) { return gradientText.split("(?:, | )")[0]; }

    /**
     Turns a single color into Color Stops of two identical colors.
     @return the original text if it is Color Stops, otherwise "color, color" made of its first color
     */
    static String singleToMultiple(String colorStops)
    {
        String[] stops = colorStops.split(", ");
        // A single stop has its offset dropped and is doubled, so "red 30%" becomes "red, red".
        return stops.length >= 2 ? colorStops : String.format("%1$s, %1$s", stops[0].split(" ")[0]);
    }
}
