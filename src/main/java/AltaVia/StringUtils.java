package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers shared by the package: null-safe tests and compares, conversions, splitting,
 * {0}-style formatting and a few path, URL and Base64 helpers.
 */
public final class StringUtils {
	public static final String LINE_SEPARATOR = System.lineSeparator();

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");
	private static final Pattern TEMPLATE_NAME = Pattern.compile("\\$\\{(\\w+)\\}");

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True when s is null or holds only white space. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return s != null && suffix != null && s.length() >= suffix.length()
				&& s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean contains(String s, String part, boolean ignoreCase) {
		if (s == null || part == null)
			return false;
		return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
	}

	/** True when the array holds value. */
	public static boolean contains(String[] values, String value, boolean ignoreCase) {
		if (values != null)
			for (String v : values)
				if (ignoreCase ? equalsIgnoreCase(v, value) : isEqual(v, value))
					return true;
		return false;
	}

	/** The index of the first entry equal to value, case ignored, or -1. */
	public static int indexOf(String[] values, String value) {
		for (int i = 0; values != null && i < values.length; i++)
			if (equalsIgnoreCase(values[i], value))
				return i;
		return -1;
	}

	/** True when s is an integer: digits, with an optional leading minus. */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("-?\\d+");
	}

	public static String defaultIfEmpty(String value, String defaultValue) {
		return isNullOrEmpty(value) ? defaultValue : value;
	}

	/** s without leading and trailing white space; null gives "". */
	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	/** A metadata name filter without white space or identifier quotes ([x], "x", `x`); an empty one is null (no filter). */
	public static String normalizeFilter(String filter) {
		if (isBlank(filter))
			return null;
		filter = filter.trim();
		int last = filter.length() - 1;
		if (last > 0 && "[\"`".indexOf(filter.charAt(0)) >= 0 && filter.charAt(last) == (filter.charAt(0) == '[' ? ']' : filter.charAt(0)))
			filter = filter.substring(1, last);
		return filter;
	}

	/** s with the characters in chars removed from both ends. */
	public static String trim(String s, char[] chars) {
		if (s == null)
			return null;
		String set = new String(chars);
		int start = 0, end = s.length();
		while (start < end && set.indexOf(s.charAt(start)) >= 0)
			start++;
		while (end > start && set.indexOf(s.charAt(end - 1)) >= 0)
			end--;
		return s.substring(start, end);
	}

	public static String replace(String s, String target, String replacement) {
		return s == null ? null : s.replace(target, replacement);
	}

	/** Strips one pair of enclosing single or double quotes, undoubling the quotes inside. */
	public static String unquote(String s) {
		if (s == null || s.length() < 2)
			return s;
		char q = s.charAt(0);
		if ((q != '\'' && q != '"') || s.charAt(s.length() - 1) != q)
			return s;
		return s.substring(1, s.length() - 1).replace("" + q + q, "" + q);
	}

	public static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	/** Splits text at each separator, trimming the parts and dropping the empty ones as asked. Null gives no parts. */
	public static String[] split(String text, String separator, boolean trim, boolean dropEmpty) {
		List<String> parts = new ArrayList<String>();
		if (text != null) {
			int start = 0;
			for (int end; separator.length() > 0 && (end = text.indexOf(separator, start)) >= 0; start = end + separator.length())
				addPart(parts, text.substring(start, end), trim, dropEmpty);
			addPart(parts, text.substring(start), trim, dropEmpty);
		}
		return parts.toArray(new String[0]);
	}

	public static String[] split(String text, String separator) {
		return split(text, separator, false, false);
	}

	public static String[] split(String text, char separator) {
		return split(text, String.valueOf(separator), false, false);
	}

	public static String[] split(String text, boolean dropEmpty, String separator) {
		return split(text, separator, false, dropEmpty);
	}

	/** Splits text at each separator, trimming the parts and dropping the empty ones as asked; null gives null. */
	public static String[] split(String text, boolean dropEmpty, char separator) {
		return text == null ? null : split(text, String.valueOf(separator), true, dropEmpty);
	}

	/** Splits a comma list (and at the extra separators); a backslash escapes the next character and is dropped. */
	public static String[] split(String text, boolean trim, char[] separators, boolean dropEmpty, boolean escapes) {
		return splitKeepingEscapes(text, trim, separators, dropEmpty, escapes, false);
	}

	/** As split, but keepEscapes leaves the escaping backslashes in the parts. */
	public static String[] splitKeepingEscapes(String text, boolean trim, char[] separators, boolean dropEmpty,
			boolean escapes, boolean keepEscapes) {
		List<String> parts = new ArrayList<String>();
		if (text == null)
			return new String[0];
		String seps = "," + new String(separators);
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (escapes && c == '\\' && i + 1 < text.length()) {
				if (keepEscapes)
					part.append(c);
				part.append(text.charAt(++i));
			} else if (seps.indexOf(c) >= 0) {
				addPart(parts, part.toString(), trim, dropEmpty);
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		addPart(parts, part.toString(), trim, dropEmpty);
		return parts.toArray(new String[0]);
	}

	private static void addPart(List<String> parts, String part, boolean trim, boolean dropEmpty) {
		if (trim)
			part = part.trim();
		if (!dropEmpty || part.length() > 0)
			parts.add(part);
	}

	public static String join(String separator, String[] parts) {
		return String.join(separator, parts);
	}

	/** The array sorted in place, and returned. */
	public static String[] sort(String[] values) {
		Arrays.sort(values);
		return values;
	}

	/** The keys of the table in order, case ignored or not. */
	public static List<String> sortedKeys(Hashtable table, boolean ignoreCase) {
		List<String> keys = new ArrayList<String>();
		if (table != null)
			for (Object key : table.keySet())
				keys.add(key.toString());
		Collections.sort(keys, ignoreCase ? String.CASE_INSENSITIVE_ORDER : null);
		return keys;
	}

	/** The pattern with each {n} replaced by args[n]; a placeholder without an argument stays. */
	public static String format(String pattern, String... args) {
		Matcher m = PLACEHOLDER.matcher(pattern);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
		}
		return m.appendTail(out).toString();
	}

	/**
	 * Reads a connection URL laid out as the template ("${Server}:${Port}/${Database}") into "Server=h;Port=p;Database=d;",
	 * leaving out trailing parts the URL lacks. A leading "//" is dropped; "?a=1&amp;b=2" or ";a=1" options follow as "a=1;b=2;".
	 */
	public static String expandTemplate(String url, String template) {
		if (url.startsWith("//"))
			url = url.substring(2);
		int options = url.length();
		for (char c : new char[] { '?', ';' })
			options = url.indexOf(c) >= 0 ? Math.min(options, url.indexOf(c)) : options;
		List<String> names = new ArrayList<String>();
		StringBuilder regex = new StringBuilder();
		Matcher m = TEMPLATE_NAME.matcher(template);
		int last = 0;
		while (m.find()) {
			String literal = Pattern.quote(template.substring(last, m.start()));
			regex.append(names.isEmpty() ? literal + "(.*?)" : "(?:" + literal + "(.*?))?");
			names.add(m.group(1));
			last = m.end();
		}
		regex.append(Pattern.quote(template.substring(last)));
		Matcher parts = Pattern.compile(regex.toString()).matcher(url.substring(0, options));
		StringBuilder out = new StringBuilder();
		if (parts.matches())
			for (int i = 0; i < names.size(); i++)
				if (!isNullOrEmpty(parts.group(i + 1)))
					out.append(names.get(i)).append('=').append(parts.group(i + 1)).append(';');
		for (String option : split(url.substring(Math.min(options + 1, url.length())), "&", true, true))
			for (String pair : split(option, ";", true, true))
				out.append(pair).append(';');
		return out.toString();
	}

	/** "true", "yes", "on" or "1" (case ignored) is true and "false", "no", "off" or "0" false; empty text gives the default. */
	public static boolean toBoolean(String value, boolean defaultValue) throws MetadataException {
		Boolean b = readBoolean(value, defaultValue);
		if (b == null)
			throw new MetadataException("StringUtils", "The value '" + value + "' is not a valid boolean.");
		return b;
	}

	/** As toBoolean, but text that is not a boolean gives the default too. */
	public static boolean parseBoolean(String value, boolean defaultValue) {
		Boolean b = readBoolean(value, defaultValue);
		return b == null ? defaultValue : b;
	}

	private static Boolean readBoolean(String value, boolean defaultValue) {
		if (isBlank(value))
			return defaultValue;
		String v = value.trim().toLowerCase();
		if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
			return true;
		return v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0") ? false : null;
	}

	/** Copies the connection's properties into props; a property props already holds is kept unless overwrite. */
	public static void copyProperties(ConnectionSettings settings, ColumnProperties props, boolean overwrite) {
		for (String name : settings.getNames())
			if (overwrite || isNullOrEmpty(props.get(name)))
				props.set(name, settings.getProperty(name));
	}

	/** Sets each key that props leaves empty to the value at the same index. */
	public static void applyDefaults(ColumnProperties props, String[] keys, String[] values) {
		for (int i = 0; i < keys.length; i++)
			if (isNullOrEmpty(props.get(keys[i])))
				props.set(keys[i], values[i]);
	}

	/** The integer in value; empty text gives the default. */
	public static int toInt(String value, int defaultValue) throws MetadataException {
		if (isBlank(value))
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new MetadataException("StringUtils", "The value '" + value + "' is not a valid integer.", e);
		}
	}

	/** The long in the value's text, or the default when it is missing or not a number. */
	public static long toLong(Object value, long defaultValue) {
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The input written by the format code (a DecimalFormat pattern for a number, a DateTimeFormatter pattern for
	 * an ISO date or date-time) in the settings' locale; with no code, or an input of neither kind, the input as it is.
	 */
	public static FormattedText convert(String input, RuntimeSettings settings, String code) {
		if (isBlank(code) || isBlank(input))
			return new FormattedText(input);
		String value = input.trim();
		if (value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
			return new FormattedText(new DecimalFormat(code, DecimalFormatSymbols.getInstance(settings.locale)).format(new BigDecimal(value)));
		DateTimeFormatter format = DateTimeFormatter.ofPattern(code, settings.locale);
		try {
			return new FormattedText(value.length() <= 10 ? LocalDate.parse(value).format(format) : format.format(DateTimeFormatter.ISO_DATE_TIME.parse(value)));
		} catch (DateTimeException e) {
			return new FormattedText(input);
		}
	}

	/** The error's message, or its class name and message when it has none. */
	public static String getMessage(Throwable error) {
		return isNullOrEmpty(error.getMessage()) ? error.toString() : error.getMessage();
	}

	public static String getStackTrace(Throwable error) {
		StringWriter out = new StringWriter();
		error.printStackTrace(new PrintWriter(out, true));
		return out.toString();
	}

	/** Encodes text for a URL (UTF-8, a space as %20). */
	public static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Reads a query string "a=1&amp;b=2" into its decoded names and values. */
	public static void parseQueryString(String query, Vector names, Vector values) {
		for (String pair : split(query, "&", false, true)) {
			int eq = pair.indexOf('=');
			names.add(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8));
			values.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;)
			out.write(chunk, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String base64UrlEncode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	/** Decodes Base64 text to the UTF-8 text it holds. */
	public static String decodeBase64(String s) {
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/** A letter, digit or underscore. */
	public static boolean isIdentifierChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** True when the name is a quoted identifier: it starts with [, " or `. */
	public static boolean isEscaped(String name) {
		return name != null && name.length() > 0 && "[\"`".indexOf(name.charAt(0)) >= 0;
	}

	/** A character that a name cannot hold as it is, written as _xHHHH_. */
	public static String encodeChar(char c) {
		return String.format("_x%04X_", (int) c);
	}

	/** Appends s escaped for a SQL string literal: quotes doubled, and backslashes too unless the target is Oracle. */
	public static void appendEscaped(String s, boolean isOracle, StringBuilder out) {
		for (char c : s.toCharArray()) {
			if (c == '\'' || (c == '\\' && !isOracle))
				out.append(c);
			out.append(c);
		}
	}

	/** The extension of the file's name with its dot (".log"), or "" when it has none. */
	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	public static String getFileNameWithoutExtension(String path) {
		String name = new File(path).getName();
		return name.substring(0, name.length() - getExtension(path).length());
	}

	/** The folder that holds the path, or "" when it names none. */
	public static String getDirectoryName(String path) {
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}
}
