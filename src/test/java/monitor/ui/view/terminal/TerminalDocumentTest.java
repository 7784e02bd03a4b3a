package monitor.ui.view.terminal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalDocumentTest {

	@Test
	public void replaceCharAtOverwritesInsideRowAndAppendsAtItsEnd() throws Exception {
		TerminalDocument doc = new TerminalDocument();
		doc.insertString(0, "abc\nde", null);

		assertEquals('b', doc.replaceCharAt(1, 'X'));
		assertEquals("aXc\nde", doc.getText(0, doc.getLength()));

		// At the row's '\n': inserted, not overwritten.
		assertEquals(0, doc.replaceCharAt(3, 'Y'));
		assertEquals("aXcY\nde", doc.getText(0, doc.getLength()));

		// At the end of the document.
		assertEquals(0, doc.replaceCharAt(7, 'Z'));
		assertEquals("aXcY\ndeZ", doc.getText(0, doc.getLength()));
	}

}
