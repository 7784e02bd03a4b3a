package monitor;

import monitor.architecture.generic.Architecture;
import monitor.gdb.GDB;
import monitor.ui.UIManager;
import monitor.ui.WindowFactory;

/**
 * Application-wide singletons, set up by Monitor.main before the first window is built.
 */
public class Globals {

	public static Architecture gArch;
	public static GDB gGdb;
	public static WindowFactory gWindowFactory;
	public static UIManager gUIManager;
	
	/** Quartus II installation directory, from the environment variable QUARTUS_ROOTDIR. */
	public static final String QUARTUS_ROOTDIR = System.getenv("QUARTUS_ROOTDIR");
	/** Nios II kit directory, from the environment variable SOPC_KIT_NIOS2. */
	public static final String NIOS2_ROOTDIR = System.getenv("SOPC_KIT_NIOS2");
	
}
