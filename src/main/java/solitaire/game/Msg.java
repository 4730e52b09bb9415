/*
 * Builds the help text for a game by joining the messages for the given keys, each separated by a
 * single space. Unknown keys give an empty message. Some messages hold a %d placeholder, which is
 * returned as it is, so the caller has to fill it in.
 */
package solitaire.game;

/** Message string manager. */
public final class Msg {

  /**
   * For example, help("up", "ace") returns "Build up in suit. Fill a gap with a A".
   */
  public static String help(String... keys) {
    String text = "";
    for (String key : keys) {
      // A space is added before every key after the first nonempty text, even when that key's
      // message is empty.
      if (!text.isEmpty()) {
        text = text.concat(" ");
      }
      text = text.concat(helpE(key));
    }
    return text;
  }

  /**
   * Returns the message corresponding to {@code key}.
   *
   * @param key message key
   * @return message, or empty when the key is unknown
   */
  private static String helpE(String key) {
    String value;
    switch (key) {
      case "up":
        value = "Build up in suit.";
        break;
      case "up_wrap":
        value = "Build up in suit, wrapping K to A.";
        break;
      case "any_up":
        value = "Build up regardless of suit.";
        break;
      case "down":
        value = "Build down in suit.";
        break;
      case "alt_down":
        value = "Build down in alternate color.";
        break;
      case "alt_down_wrap":
        value = "Build down in alternate color, wrapping A to K.";
        break;
      case "any_down":
        value = "Build down regardless of suit.";
        break;
      case "serial":
        value = "Build in suit, either up or down.";
        break;
      case "serial_wrap":
        value = "Build in suit, either up or down, wrapping.";
        break;
      case "ace":
        value = "Fill a gap with a A";
        break;
      case "king":
        value = "Fill a gap with a K.";
        break;
      case "any":
        value = "Fill a gap with any card.";
        break;
      // The %d is returned unformatted here, as it is for stkNtimes and BetsyRoss1.
      case "rankN":
        value = "Fill a gap with a rank %d.";
        break;
      case "thirteen":
        value = "Make a pair of cards that add up to 13.";
        break;
      case "fourteen":
        value = "Make a pair of cards that add up to 14.";
        break;
      case "any_same":
        value = "Make a pair of cards of the same rank.";
        break;
      case "stkEver":
        value = "Refill as often as you like.";
        break;
      case "stkNever":
        value = "Not refill.";
        break;
      case "stkNtimes":
        value = "Refill %d times.";
        break;
      case "Accordion":
        value = "Move any card over the card one or three to its left if they are in the same suit "
                + "or rank.";
        break;
      case "BetsyRoss0":
        value = "Reminder.";
        break;
      case "BetsyRoss1":
        value = "Build up regardless of suit in %ds.";
        break;
      case "Golf":
        value = "Build up or down regardless of suit. No card on K.";
        break;
      // A key matching no case yields an empty string, so help adds no words for it.
      default:
        value = "";
        break;
    }
    return value;
  }
}
