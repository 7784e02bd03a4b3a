package monitor.architecture.nios2.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import monitor.Util;
import monitor.misc.Tree;

public class PTFFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The example resolves the paths the trace (exception address) and the terminal (JTAG UART
	 * base address) look up, the way they look them up.
	 */
	@Test
	public void exampleGivesExceptionAddressAndJtagUartBase() throws Exception {
		PTFFile ptf = new PTFFile("examples/system.ptf");
		String excSlave = null, excOffset = null;
		for (Tree.Node<PTFFile.NodeInfo> module : ptf.getNodeAt("SYSTEM\\MODULE")) {
			if ("altera_nios2".equals(module.value.getPropertyValue("class"))) {
				excSlave = module.value.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\exc_slave");
				excOffset = module.value.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\exc_offset");
				break;
			}
		}
		int slash = excSlave.indexOf('/');
		String base = ptf.getPropertyAt("SYSTEM\\MODULE " + excSlave.substring(0, slash)
				+ "\\SLAVE " + excSlave.substring(slash + 1) + "\\SYSTEM_BUILDER_INFO\\Base_Address");
		assertEquals(0xc8000120L,
				Util.hexToLong(base.substring(2)) + Util.hexToLong(excOffset.substring(2)));

		assertEquals("0xf8001600", ptf.getPropertyAt("SYSTEM\\MODULE jtag_uart"
				+ "\\SLAVE avalon_jtag_slave\\SYSTEM_BUILDER_INFO\\Base_Address"));
		try {
			ptf.getPropertyAt("SYSTEM\\MODULE no_such_module\\SLAVE s1\\SYSTEM_BUILDER_INFO\\Base_Address");
			fail("unresolvable path accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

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
			File f = tmp.newFile();
			Files.write(f.toPath(), c[0].getBytes(StandardCharsets.US_ASCII));
			try {
				new PTFFile(f.getPath());
				fail("accepted: " + c[0]);
			} catch (PTFFile.ParseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("line " + c[1] + ":"));
			}
		}
	}
}
