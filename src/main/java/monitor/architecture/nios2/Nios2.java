package monitor.architecture.nios2;

import java.io.File;
import java.util.Map;

import monitor.Globals;
import monitor.architecture.generic.Architecture;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.CachedCableStrings;

/**
 * The Nios II architecture: where the vendor tools are installed, the JTAG
 * cables, the current system configuration, and how the kit's tools are run.
 */
public class Nios2 extends Architecture {

	private final CachedCableStrings cableStrings = new CachedCableStrings();
	private volatile SystemConfig systemConfig;

	/**
	 * @return the Quartus II directory (environment variable QUARTUS_ROOTDIR), or null when unset
	 */
	public String getQuartusInstallDir() {
		return Globals.QUARTUS_ROOTDIR;
	}

	/**
	 * @return the Nios II kit directory (environment variable SOPC_KIT_NIOS2), or null when unset
	 */
	public String getNiosInstallDir() {
		return Globals.NIOS2_ROOTDIR;
	}

	/** The JTAG cables, enumerated once and cached until cleared. */
	public CachedCableStrings getCableStrings() {
		return cableStrings;
	}

	/** @return the current system configuration, or null when none was made */
	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	/** Stores the configuration made in the system configuration dialog. */
	public void setSystemConfig(SystemConfig systemConfig) {
		this.systemConfig = systemConfig;
	}

	/**
	 * Prepares a kit tool's command line the way the Nios II command shell runs it: the kit's
	 * bin directory comes first on the child's PATH, so tool names may be given bare; one pair of
	 * surrounding double quotes (added by callers for a shell) is taken off each argument; the
	 * child's stderr is merged into its stdout.
	 * @return the process builder, not yet started
	 */
	public ProcessBuilder executeCommand(String[] command) {
		String[] args = new String[command.length];
		for (int i = 0; i < command.length; i++)
			args[i] = unquote(command[i]);
		String kitDir = getNiosInstallDir();
		// Absolute, since callers may give the child another working directory.
		String kitBin = (kitDir != null)
				? new File(kitDir, "bin").getAbsolutePath() : null;
		// ProcessBuilder looks a bare program name up on this process's PATH, not on the child's,
		// so a tool of the kit is given by its full path.
		if (kitBin != null && args.length > 0 && args[0].indexOf('/') < 0
				&& args[0].indexOf(File.separatorChar) < 0) {
			File tool = new File(kitBin, args[0]);
			if (tool.isFile())
				args[0] = tool.getPath();
		}
		ProcessBuilder pb = new ProcessBuilder(args);
		if (kitBin != null) {
			Map<String, String> env = pb.environment();
			String path = env.get("PATH");
			env.put("PATH", (path == null || path.isEmpty()) ? kitBin
					: kitBin + File.pathSeparator + path);
		}
		pb.redirectErrorStream(true);
		return pb;
	}

	private static String unquote(String arg) {
		if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\""))
			return arg.substring(1, arg.length() - 1);
		return arg;
	}
}
