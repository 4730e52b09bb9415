package solitaire.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solitaire.util.Util;

/**
 * スタイルシート文字列の値の取得・設定を行う。<br>
 */
final class Stylesheet {

	private static final String CSS_CHAR = "a-zA-Z0-9\\.\\-";

	/**
	 * CSSファイルに記述されたrandom指定のあるセレクタすべてに値を設定する。<br>
	 * random指定の詳細は{@link #pickRandomValues(String)}を参照。
	 */
	static void applyRandomRange(File cssFile) {
		if (cssFile == null) return;
		String css = Util.read(cssFile);
		List<String[]> values = pickRandomValues(css);
		if (values.isEmpty()) return;

		// Each replacement works on the result of the previous one.
		for (var vals : values) css = setValue(vals[0], vals[1], PaintMaker.toPaintCss(vals[2]), css);
		Util.write(cssFile, css);
	}

	/**
	 * スタイルシートの値を取得する。{@link #pickRandomValue}のあと{@link #pickValue}を呼び出す。
	 * @param selName 対象とするセレクタ
	 * @param key 対象とする属性キー
	 * @param randomCss random指定を検索するスタイルシート
	 * @param css 値を検索するスタイルシート
	 * @see #pickRandomValue(String, String, String)
	 * @see #pickValue(String, String, String)
	 */
	static String get(String selName, String key, String randomCss, String css) {
		String ret = pickRandomValue(selName, key, randomCss);
		// A random spec takes priority over the literal value.
		return (ret != null) ? ret : pickValue(selName, key, css);
	}

	/**
	 * スタイルシートに値を設定する。<br>
	 * {@code value}が"random"から始まる場合は{@link #setRandomLine}を呼び出し、
	 * それ以外の場合は対象セレクタのrandom指定行を消去したのち{@link #setValue}を呼び出す。
	 *
	 * @param selName 編集対象とするセレクタ
	 * @param key 編集対象とする属性キー
	 * @param value 設定値
	 * @param css スタイルシート
	 */
	static String set(String selName, String key, String value, String css) { String ret;
		// A random value is stored as a comment line. A concrete value first drops any random
		// comment for the same key so it cannot override the value later.
		if (value.startsWith("random"))	ret = setRandomLine(selName, key, value, css);
		else							ret = setValue(selName, key, value, removeRandomLine(selName, key, css));
		return ret;
	}

	private static final String CSS_NAME = String.format("[%s]+", CSS_CHAR);
	/** {@value} セレクタ名がグループ1、本体部分がグループ2となる */
	private static final String CLASS_FORMAT = "\\.(%s)\\s*\\{(.+?)\\}";
	/** {@value} 属性全体がグループ1、値部分がグループ2となる */
	private static final String VALUE_FORMAT = "\\.%s\\s*\\{[^\\}]*?(%s\\s*:\\s*(.+?\\S))\\s*[;\\}]";
	/**
	 * {@code random:色:数値10個}の形式。色がグループ1、数値部分がグループ2となる。
	 */
	private static final String RANDOM_RANGES = String.format("random\\s*:\\s*(.+?)\\s*:\\s*((?:%1$s ){9}%1$s)", "[+-]?(?:\\d+|\\d*\\.\\d+)");
	private static final String RANDOM_COMMENT_FORMAT = "/\\*\\s*(%s)\\s*:\\s*("+RANDOM_RANGES+")\\s*;?\\s*\\*/";
	private static final String RANDOM_COMMENT_ANY = String.format(RANDOM_COMMENT_FORMAT, CSS_NAME);

	/**
	 * スタイルシート方式 {@value #VALUE_FORMAT}要参照 グループ2をそのまま返す
	 * @return 指定セレクタの指定属性の設定値 存在しなければnull
	 */
	private static String pickValue(String selName, String key, String css) {
		var m = matcherDotall(String.format(VALUE_FORMAT, selName, key), css);
		return m.find() ? m.group(2) : null;
	}

	/**
	 * スタイルシート方式 {@value #VALUE_FORMAT}要参照<br>
	 * 属性が存在すれば値を置き換え、なければセレクタ直下に挿入する。
	 * @param selName セレクタ
	 * @param key 該当属性
	 * @param pickedVal 値部分(";"無し)
	 * @param css スタイルシート
	 * @return 新css
	 */
	private static String setValue(String selName, String key, String pickedVal, String css) {
		if (Util.isEmpty(pickedVal)) return css;

		// Matching runs on a copy with comments blanked to the same length. Offsets stay valid for
		// the original css, and commented-out properties are not matched.
		String commentless = replaceCommentToSpace(css);

		StringBuilder sb = new StringBuilder(css);
		//単独部分の置き換え
		var valueMatcher = matcherDotall(String.format(VALUE_FORMAT, selName, key), commentless);
		// Only the value part is replaced, so the key and terminator stay as written.
		if (valueMatcher.find()) return sb.replace(valueMatcher.start(2), valueMatcher.end(2), pickedVal).toString();
		//新規挿入
		var classMatcher = matcherDotall(String.format(CLASS_FORMAT, selName), commentless);
		// Inserted at the start of the selector body.
		if (classMatcher.find()) return sb.insert(classMatcher.start(2), String.format("\n\t%s:%s;", key, pickedVal)).toString();
		//未対応セレクタの場合
		return css;
	}

	/**
	 * random指定をもつ{@link #RANDOM_COMMENT_ANY}要参照<br>
	 * @param css スタイルシート
	 * @return sel, key, valueの文字列で構成された部分文字列配列を要素とするリスト
	 */
	private static List<String[]> pickRandomValues(String css) {
		List<String[]> randomValues = new ArrayList<>();
		var classMatcher = matcherDotall(String.format(CLASS_FORMAT, CSS_NAME), css);	//セレクター別ループ
		while (classMatcher.find()) {
			var commentMatcher = matcherDotall(RANDOM_COMMENT_ANY, classMatcher.group(2));	//random指定部分でループ
			while (commentMatcher.find()) {
				// Entry order: selector, key, random spec.
				randomValues.add(new String[] {classMatcher.group(1), commentMatcher.group(1), commentMatcher.group(2)});
			}
		}
		return randomValues;
	}

	/**
	 * スタイルシート方式　{@value #RANDOM_COMMENT_FORMAT}要参照<br>
	 * @return 指定セレクタの指定属性のrandom指定行。グループ1は行全体、グループ3はrandom指定値となる
	 */
	private static Matcher randomMatcher(String selName, String key, String css) {
		String comment = String.format(RANDOM_COMMENT_FORMAT, key);
		// Group 1 is the whole line with its leading tabs/spaces and one newline, so removing it
		// leaves no blank line. The body before it may contain no braces, keeping the match inside
		// this selector.
		return matcherDotall(String.format("\\.%s\\s*\\{(?:[^\\{\\}]*[^\\{\\}\\t ])?([\\t ]*%s[\\t ]*\\n?)", selName, comment), css);
	}

	/**
	 * スタイルシート方式　{@value #RANDOM_COMMENT_FORMAT}要参照<br>
	 * @return 指定セレクタの指定属性のrandom指定値 存在しなければnull
	 */
	private static String pickRandomValue(String selName, String key, String css) {
		var m = randomMatcher(selName, key, css);
		// Group 3 because group 1 is the line and group 2 the key.
		return m.find() ? m.group(3) : null;
	}

	/**
	 * 指定セレクタの指定属性のrandom指定行を(あれば)削除する。
	 */
	private static String removeRandomLine(String selName, String key, String css) {
		var m = randomMatcher(selName, key, css);
		return m.find() ? new StringBuilder(css).replace(m.start(1), m.end(1), "").toString() : css;
	}

	/**
	 * random指定をもつコメント行があれば削除したうえで、セレクタ直下に設定行を追加する。<br>
	 * @param selName 指定セレクタ
	 * @param key 属性キー
	 * @param value 対応する値部分
	 * @param css スタイルシート文字列
	 * @return セレクタ直下にコメント行を追加した新css、セレクタがなければ元のcss
	 */
	private static String setRandomLine(String selName, String key, String value, String css) {
		String removed = removeRandomLine(selName, key, css);
		//セレクタ直下への新規挿入
		var m = matcherDotall(String.format(CLASS_FORMAT, selName), removed);
		if (m.find()) {
			String insert = String.format("\n\t/* %s:%s; */", key, value);
			return new StringBuilder(removed).insert(m.start(2), insert).toString();
		}
		// Without the selector, the untouched input is returned and no random line is removed
		// either.
		return css;
	}

	// # RegExp Utilities #

	private static Matcher matcherDotall(String pattern, String text) {
		// DOTALL lets bodies span several lines.
		return Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
	}

	/** 文中の"\/*" ... "*\/"コメント文を同じ長さの空白に差替える */
	/*package*/ static String replaceCommentToSpace(String css) {
		var matcher = matcherDotall("/\\*.*?\\*/", css);
		StringBuilder sb = new StringBuilder(css);
		while (matcher.find()) {
			int s=matcher.start(0), e=matcher.end(0);
			while (s < e) sb.setCharAt(s++, ' ');
		}
		return sb.toString();
	}
}
