/*
 * Checks that PTFFile rejects each malformed text with a PTFFile.ParseException whose message
 * contains "line N:" for the expected line.
 */
package monitor.architecture.nios2.config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PTFFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void malformedTextIsReportedWithItsLine() throws Exception {
		String[][] cases = {
			// text, line of the error
			{ "SYSTEM s\n{\n   a = \"1\"\n   b = \"2\";\n}\n", "3" },   // missing ';'
			{ "SYSTEM s\n{\n   MODULE m\n   {\n      a = \"1\";\n}\n", "1" }, // SYSTEM not closed
			{ "SYSTEM s\n{\n   a = \"1;\n}\n", "3" },                   // unterminated string
			{ "SYSTEM s\n{\n}\n}\n", "4" },                              // '}' too many
			{ "SYSTEM s t\n{\n}\n", "1" },                               // two names
		};
		for (String[] c : cases) {
			// Each case gets a fresh temporary file, removed with the folder by the
			// TemporaryFolder rule.
			File f = tmp.newFile();
			Files.write(f.toPath(), c[0].getBytes(StandardCharsets.US_ASCII));
			try {
				new PTFFile(f.getPath());
				fail("accepted: " + c[0]);
			} catch (PTFFile.ParseException e) {
				// The actual message is the assertion's failure text, so a wrong line number shows
				// what was reported.
				assertTrue(e.getMessage(), e.getMessage().contains("line " + c[1] + ":"));
			}
		}
	}
}
