/*
 * Holds one watched expression with its last evaluated value and display format. update()
 * re-evaluates the expression and flags a change only when both the old and new values are
 * non-null and differ, while setting a new expression string resets both the value and the flag.
 */
package monitor.ui.view.watch;

import monitor.gdb.Expression;

/**
 * Class to keep track of one expression to be watched.
 *
 *
 */
class Watch {
	private Expression expr;
	private Object exprValue;
	private Format format;
	private boolean valueDiff;

	public enum Format {
		AUTO, BINARY, OCTAL, HEXADECIMAL, UNSIGNED_DECIMAL, SIGNED_DECIMAL
	}

	public Watch() {
		this.expr = new Expression();
		this.exprValue = null;
		this.valueDiff = false;
		this.format = Format.AUTO;
	}

	public Expression getExpression() {
		return expr;
	}

	public Object getValue() {
		return exprValue;
	}

	public boolean hasChanged() {
		return valueDiff;
	}

	public void update() {
		if(expr.isParsed()) {
			Object newValue = expr.evaluate();
			// For example, old 5 and new 7 gives true. An old null, as on the first evaluation
			// after a reset, or a new null gives false.
			valueDiff = (exprValue==null || newValue==null || newValue.equals(exprValue)) ? false : true;
			exprValue = newValue;
		} else {
			exprValue = null;
			valueDiff = false;
		}
	}

	public void setExpressionString(String exprStr) {
		expr.setExpressionString(exprStr);
		exprValue = null;
		valueDiff = false;
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		// Merely store new format
		// Formatting is done by renderer class
		this.format = format;
	}

}
