/*
 * Static helpers shared across the program: exception builders with joined messages, lenient
 * parsing, null-aware matching and string joining, UTF-8 text file reading and writing, file and
 * URL copying, background downloads and browser opening, and console printing. Most IO helpers
 * print errors to standard error and return an empty or default value instead of throwing.
 * Everything is stateless.
 */
package solitaire.util;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public class Util {
////////////////////////////////////////////////////////////////////////////////
// util methods

	public static IllegalStateException ise(final Throwable CAUSE, final Object... ARGS) {
		return new IllegalStateException(concat(": ", ARGS), CAUSE);
	}

	public static IllegalStateException ise(final Object... ARGS) {
		return new IllegalStateException(concat(": ", ARGS));
	}

	public static IllegalArgumentException iae(final Object... ARGS) {
		return new IllegalArgumentException(concat(": ", ARGS));
	}

	/**
	 * With a String OBJ each arg is compared by its text form, so `oneOf("3", 3)` is true; a null
	 * OBJ matches only null args.
	 */
	public static boolean oneOf(final Object OBJ, final Object... ARGS) {
		if (OBJ == null) {
			for (Object arg : ARGS) {
				if (arg == null) {
					return true;
				}
			}
		} else if (OBJ instanceof String) {
			for (Object arg : ARGS) {
				if (OBJ.equals(String.valueOf(arg))) {
					return true;
				}
			}
		} else {
			for (Object arg : ARGS) {
				if (OBJ.equals(arg)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when no strings are given or when any one of them is null or empty.
	 */
	public static boolean isEmpty(final String... ARGS) {
		if (ARGS == null || ARGS.length == 0) {
			return true;
		}
		for (String arg : ARGS) {
			if (arg == null || arg.length() == 0) {
				return true;
			}
		}
		return false;
	}

	public static String concat(final String DELIMITER, final Object... ARGS) {
		return concat(new StringBuilder(), (DELIMITER == null) ? " " : DELIMITER, ARGS);
	}

	public static String concat(final String DELIMITER, final List<?> LIST) {
		return concat(new StringBuilder(), (DELIMITER == null) ? " " : DELIMITER, LIST.toArray());
	}

	public static String concatf(final String STRING, final String TEMPLATE, final Object... ARGS) {
		return STRING.concat(String.format(TEMPLATE, ARGS));
	}

	/**
	 * This method expects that delimiter is not null.
	 */
	private static String concat(StringBuilder stringBuilder, final String delimiter, final Object[] ARGS) {
		// Arrays and Lists are flattened recursively and null prints as "null", e.g. `concat(": ",
		// "a", new int[]{1,2}, null)` gives "a: 1: 2: null".
		for (Object obj : ARGS) {
			if (obj == null) {
				append(stringBuilder, delimiter, obj);
			} else if (obj.getClass().isArray()) {
				// A primitive array, such as an int[], is boxed element by element.
				concat(stringBuilder, delimiter, (obj instanceof Object[]) ? (Object[]) obj
						: IntStream.range(0, Array.getLength(obj)).mapToObj(i -> Array.get(obj, i)).toArray());
			} else if (obj instanceof List<?>) {
				concat(stringBuilder, delimiter, ((List<?>) obj).toArray());
			} else {
				append(stringBuilder, delimiter, obj);
			}
		}
		return stringBuilder.toString();
	}

	private static void append(StringBuilder stringBuilder, final String delimiter, final Object OBJ) {
		// A delimiter goes in only once the builder holds text, so there is none before the first
		// item and none after leading items whose text is empty.
		if (stringBuilder.length() != 0) {
			stringBuilder.append(delimiter);
		}
		stringBuilder.append(String.valueOf(OBJ));
	}

	/**
	 * @param strings not null
	 */
	public static int[] toInt(String[] strings) {
		// One unparsable element makes the whole result empty, e.g. {"1","x"} gives a zero-length
		// array.
		try {
			final int[] RET = new int[strings.length];
			int i = 0;
			for (String str : strings) {
				RET[i++] = Integer.parseInt(str);
			}
			return RET;
		} catch (NumberFormatException ex) {
		}
		return new int[0];
	}

	public static int parseInt(final String STR, final int DEFAULT) {
		try {
			// Null input throws NumberFormatException too, so it also yields DEFAULT.
			return Integer.parseInt(STR);
		} catch (Exception e) {
		}
		return DEFAULT;
	}

	public static long parseLong(final String STR, final long DEFAULT) {
		try {
			return Long.parseLong(STR);
		} catch (Exception e) {
		}
		return DEFAULT;
	}

	public static double parseDouble(final String STR, final double DEFAULT) {
		try {
			return Double.parseDouble(STR);
		} catch (Exception e) {
		}
		return DEFAULT;
	}

	/**
	 * コピー元もコピー先も読み書きを絶対に出来ないとコピー出来ない。
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void copy(URL source, File target) throws IOException {
		if (oneOf(null, source, target)) {
			throw iae(source, target);
		}
		try (final InputStream in = source.openStream()) {
			// An existing target file is overwritten.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void copy(File source, File target) throws IOException {
		if (oneOf(null, source, target)) {
			throw iae(source, target);
		}
		try (final InputStream in = new FileInputStream(source)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static String toUrlString(File file) throws MalformedURLException {
		return file.toURI().toURL().toExternalForm();
	}

////////////////////////////////////////////////////////////////////////////////
// File IO

	/**
	 * 指定されたファイルを行として読込む。引数listがnullの場合は新しくListを生成する。
	 */
	public static List<String> readTextToList(final File FILE, List<String> list) {
		// Lines are appended after whatever the given list already holds. On a read error the
		// lines read so far are kept and returned.
		if (list == null) {
			list = new ArrayList<>();
		}
		try (final BufferedReader READER = new BufferedReader(new InputStreamReader(new FileInputStream(FILE), StandardCharsets.UTF_8))) {
			String str;
			while ((str = READER.readLine()) != null) {
				list.add(str);
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
		return list;
	}

	public static void writeListToText(final File FILE, final Iterable<String> ITERABLE) {
		// Opening the stream truncates an existing file, so the file holds only the given lines.
		try (final PrintWriter WRITER = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FILE), StandardCharsets.UTF_8))) {
			WRITER.print("");
			for (String string : ITERABLE) {
				WRITER.println(string);
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

	public static String read(final File FILE) {
		try (final BufferedReader READER = new BufferedReader(new InputStreamReader(new FileInputStream(FILE), StandardCharsets.UTF_8))) {
			final StringBuilder BUILDER = new StringBuilder();
			// Lines are rejoined with "\n" and no trailing newline; a read error returns "".
			String str = READER.readLine();
			if (str != null) {
				BUILDER.append(str);
			}
			while ((str = READER.readLine()) != null) {
				BUILDER.append("\n").append(str);
			}
			return BUILDER.toString();
		} catch (IOException ex) {
			System.err.println(ex);
		}
		return "";
	}

	public static void write(final File FILE, final String  STRING) {
		try (final PrintWriter WRITER = new PrintWriter(new OutputStreamWriter(new FileOutputStream(FILE), StandardCharsets.UTF_8))) {
			WRITER.print(STRING);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}

////////////////////////////////////////////////////////////////////////////////
// Network

	public static void download(final String url, Consumer<byte[]> resultCallback, Consumer<Exception> exceptionCallback) {
		// 別スレッドで実行する。
		new Thread(() -> {
			try {
				// Runs on a new thread; exceptions from the download or from the result callback
				// go to `exceptionCallback` when it is not null.
				resultCallback.accept(downloadNow(url));
			} catch (Exception e) {
				if (exceptionCallback != null) {
					exceptionCallback.accept(e);
				}
			}
		}).start();
	}

	/**
	 * Downloads the bytes by this thread.
	 */
	public static byte[] downloadNow(final String url) throws MalformedURLException, IOException {
		final URLConnection urlConnection = new URL(url).openConnection();
		urlConnection.setReadTimeout(3000);
		final int byteSize = urlConnection.getContentLength();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (final BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream())) {
			final byte[] buffer = new byte[8192];
			int len, position = 0;
			// With a known length it reads exactly that many bytes, e.g. 10000 is read as 8192
			// then 1808. With no length (-1) it reads until the stream ends.
			while (byteSize < 0 || position < byteSize) {
				final int chunk = (byteSize < 0) ? buffer.length : Math.min(buffer.length, byteSize - position);
				if ((len = bis.read(buffer, 0, chunk)) <= 0) {
					break;
				}
				out.write(buffer, 0, len);
				position += len;
			}
		}
		return out.toByteArray();
	}

	public static void browse(final URI URI, Consumer<Exception> exceptionCallback) {
		// A null URI is ignored without starting a thread.
		if (URI == null) {
			return;
		}
		// 別スレッドで実行する。
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(URI);
			} catch (Exception e) {
				if (exceptionCallback != null) {
					exceptionCallback.accept(e);
				}
			}
		}).start();
	}

////////////////////////////////////////////////////////////////////////////////
//	Memory

	/**
	 * 使用しているメモリの量を表示する。
	 */
	public static void dispMemory() {
		final Runtime RT = Runtime.getRuntime();
		final long MAX = RT.maxMemory();
		final long TOTAL = RT.totalMemory();
		final long FREE = RT.freeMemory();
		final long USED = TOTAL - FREE;
		dispf("%s\t: %,12d%n", "Max", MAX);
		dispf("%s\t: %,12d%n", "Total", TOTAL);
		// Used memory is shown as a percentage of the heap currently allocated (TOTAL), not of
		// MAX.
		dispf("%s\t: %,12d (%.2f%%)%n", "Used", USED, (double) 100 * USED / TOTAL);
		dispf("%s\t: %,12d%n", "Free", FREE);
		displn();
	}

////////////////////////////////////////////////////////////////////////////////
// Print methods

	public static void disp(final Object... ARGS) {
		System.out.print(concat(" ", ARGS));
	}

	public static void displn(final Object... ARGS) {
		System.out.println(concat(" ", ARGS));
	}

	public static void dispf(final String FORMAT, final Object... ARGS) {
		System.out.printf(FORMAT, ARGS);
	}

	public static void ln(final Object... ARGS) {
		if (ARGS == null) {
			return;
		}
		for (Object obj : ARGS) {
			// Each value is bracketed and followed by a space, e.g. `ln(1, null)` prints "[1]
			// [null] ".
			System.out.printf("[%s] ", String.valueOf(obj));
		}
		System.out.println();
	}
}
