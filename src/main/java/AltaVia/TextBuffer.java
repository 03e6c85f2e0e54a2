package AltaVia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A reusable, growable buffer of bytes, written and read either as raw bytes or as UTF-8 text.
 * length() counts bytes.
 */
public class TextBuffer {
	private byte[] data = new byte[32];
	private int size;

	public void clear() {
		size = 0;
	}

	public int length() {
		return size;
	}

	/** Sets the text, or with args the String.format of it; null leaves the buffer empty. */
	public void set(String text, Object... args) {
		clear();
		append(args.length == 0 || text == null ? text : String.format(text, args));
	}

	public void setBytes(byte[] bytes) {
		clear();
		append(bytes);
	}

	public String get() {
		return new String(data, 0, size, StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		return Arrays.copyOf(data, size);
	}

	public void append(byte[] bytes) {
		if (bytes == null)
			return;
		if (size + bytes.length > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, size + bytes.length));
		System.arraycopy(bytes, 0, data, size, bytes.length);
		size += bytes.length;
	}

	public void append(String text) {
		if (text != null)
			append(text.getBytes(StandardCharsets.UTF_8));
	}

	public void append(TextBuffer other) {
		append(other.getBytes());
	}

	public void append(int value) {
		append(String.valueOf(value));
	}

	public void append(char c) {
		append(String.valueOf(c));
	}

	/** True when the text is exactly s. */
	public boolean matches(String s) {
		return get().equals(s);
	}

	public boolean equalsIgnoreCase(String s) {
		return get().equalsIgnoreCase(s);
	}

	public boolean startsWith(String prefix) {
		return get().startsWith(prefix);
	}

	public String substring(int begin) {
		return get().substring(begin);
	}

	public int intValue() {
		return Integer.parseInt(get().trim());
	}

	@Override
	public String toString() {
		return get();
	}
}
