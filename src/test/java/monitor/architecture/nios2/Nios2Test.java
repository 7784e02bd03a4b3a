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
	 * A kit tool named bare, with arguments in quotes as callers compose them for a shell, runs
	 * from the kit's bin (SOPC_KIT_NIOS2, read at start, hence a JVM of its own), gets its
	 * arguments without the quotes and the kit's bin first on its PATH, and what it writes to
	 * stderr comes on stdout.
	 */
	@Test
	public void runsKitToolWithUnquotedArgumentsAndStderrOnStdout() throws Exception {
		File kit = tmp.newFolder("kit");
		File bin = new File(kit, "bin");
		bin.mkdir();
		File tool = new File(bin, "kit-tool");
		Files.write(tool.toPath(), ("#!/bin/sh\nprintf '%s|' \"$@\" >&2\necho \"${PATH%%:*}\" >&2\n")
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
		assertEquals("two words||plain|" + bin.getPath() + "\n", out);
	}

	/** Runs the tool through executeCommand and copies its stdout to this JVM's stdout. */
	public static class Child {
		public static void main(String[] args) throws Exception {
			Process p = new Nios2().executeCommand(
					new String[] { "kit-tool", "\"two words\"", "\"\"", "plain" }).start();
			try (InputStream in = p.getInputStream()) {
				in.transferTo(System.out);
			}
			System.out.flush();
		}
	}
}
