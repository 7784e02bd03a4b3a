package monitor.architecture.nios2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Nios2Test {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A kit tool (run from SOPC_KIT_NIOS2's bin, read at start, hence a JVM of its own) gets the
	 * kit's bin first on its PATH, and what it writes to stderr comes on stdout.
	 */
	@Test
	public void runsKitToolWithKitBinFirstOnPathAndStderrOnStdout() throws Exception {
		File kit = tmp.newFolder("kit");
		File bin = new File(kit, "bin");
		bin.mkdir();
		File tool = new File(bin, "kit-tool");
		Files.write(tool.toPath(), ("#!/bin/sh\necho \"${PATH%%:*}\" >&2\n")
				.getBytes(StandardCharsets.US_ASCII));
		tool.setExecutable(true);

		ProcessBuilder pb = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), Child.class.getName());
		pb.environment().put("SOPC_KIT_NIOS2", kit.getPath());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		assertEquals(bin.getPath() + "\n", out);
	}

	/** Runs the tool through executeCommand and copies its stdout to this JVM's stdout. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			Process p = new Nios2().executeCommand(
					new String[] { "kit-tool" }).start();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(System.out);
			}
			System.out.flush();
		}
	}
}
