package unnamed;

/**
 * An immutable string: every string lookup returns one, and appending builds a new Text.
 */
public final class Text {

	private final String value;

	public Text() {
		this("");
	}

	public Text(String value) {
		// A null becomes the empty string, so value is never null.
		this.value = value == null ? "" : value;
	}

	/** A new Text of this one followed by s; this one is left unchanged. */
	public Text append(String s) {
		// String concatenation turns a null s into the text "null".
		return new Text(value + s);
	}

	public Text append(Text t) {
		return new Text(value + t.value);
	}

	/** A new Text of this one followed by the decimal digits of n. */
	public Text appendValue(int n) {
		return new Text(value + n);
	}

	public Text appendValue(char c) {
		return new Text(value + c);
	}

	/** The character at i, or '\0' past the end. */
	public char charAt(int i) {
		return i >= 0 && i < value.length() ? value.charAt(i) : '\0';
	}

	public Text substring(int begin, int end) {
		// Unlike charAt, an out-of-range begin or end throws StringIndexOutOfBoundsException.
		return new Text(value.substring(begin, end));
	}

	public int length() {
		return value.length();
	}

	public String toString() {
		return value;
	}
}
