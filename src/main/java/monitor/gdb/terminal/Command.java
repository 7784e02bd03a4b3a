package monitor.gdb.terminal;

/**
 * One terminal control sequence parsed by {@link Terminal}: its type and the
 * parameters captured from the escape sequence.
 */
public class Command {

	/**
	 * The control sequences the terminal understands.
	 */
	public enum Type {
		ERASE_SCREEN,
		ENABLE_LINE_WRAP,
		DISABLE_LINE_WRAP,
		CURSOR_UP,
		CURSOR_DOWN,
		CURSOR_RIGHT,
		CURSOR_LEFT,
		CURSOR_POSITION,
		CURSOR_HOME,
		SAVE_CURSOR_POS,
		UNSAVE_CURSOR_POS,
		ERASE_TO_LINE_END,
		ERASE_TO_LINE_START,
		ERASE_LINE,
		ERASE_TO_SCREEN_BOTTOM,
		ERASE_TO_SCREEN_TOP,
		QUERY_CURSOR_POSITION
	}

	/**
	 * Creates a command.
	 * 
	 * @param type
	 *            command type
	 * @param params
	 *            parameters in the order they appear in the sequence; an
	 *            entry may be empty (an omitted count).
	 */
	public Command(Type type, String[] params) {
		this.type = type;
		this.params = params;
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return all parameters, never {@code null}
	 */
	public String[] getParams() {
		return params;
	}

	public String getParam(int index) {
		return params[index];
	}

	private final Type type;
	private final String[] params;

}
