package monitor.architecture.generic;

/**
 * Base of the processor architectures the debugger supports. The active one is
 * {@code Globals.gArch}; users cast it to the concrete architecture.
 */
public abstract class Architecture {
}
