/*
 * JUnit checks of Text: chained appends of text, int and char values, an end-exclusive substring,
 * and charAt on empty and two-character texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Text appends into new objects and answers '\0' past its end. */
public class TextTest {

	@Test
	public void appendLeavesReceiverAlone() {
		Text name = new Text("Ann");
		Text label = name.append(" ").append(new Text("B")).appendValue(-42).appendValue('!');
		assertEquals("Ann", name.toString());
		assertEquals("Ann B-42!", label.toString());
		// Indexes 1 and 2 of "Ann B-42!" give "nn", so the end index 3 is not included.
		assertEquals("nn", label.substring(1, 3).toString());
	}

	@Test
	public void charAtPastEndIsZero() {
		assertEquals('\0', new Text().charAt(0));
		assertEquals('\0', new Text("ab").charAt(2));
		assertEquals('b', new Text("ab").charAt(1));
	}
}
