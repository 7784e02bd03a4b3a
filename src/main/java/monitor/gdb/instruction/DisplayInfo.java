/*
 * Pairs display field types with display values, index by index, for rendering an instruction; the
 * constructor rejects arrays of different lengths with IllegalArgumentException. The arrays are
 * kept and returned as given, so callers share them.
 */
package monitor.gdb.instruction;

public class DisplayInfo {
	public static enum FieldTypes {
		OP_CODE, INVALID_OP_CODE, REGISTER, REGISTER_WITH_OFFSET, REGISTER_WITH_OFFSET_AS_ADDRESS,
		CONTROL_REGISTER, CUSTOM_REGISTER, CUSTOM_INSTRUCTION_NUM, IMMEDIATE, FULL_IMMEDIATE, ADDRESS_LINK, OFFSET,
		NON_FIELD
	};

	public DisplayInfo(FieldTypes[] fieldTypes, Object[] fieldValues) {
		if (fieldTypes.length != fieldValues.length)
			throw new IllegalArgumentException("Number of fields and field values do not match.");
		this.fieldTypes = fieldTypes;
		this.fieldValues = fieldValues;
	}

	public FieldTypes[] getFieldTypes() {
		return this.fieldTypes;
	}

	public Object[] getFieldValues() {
		return this.fieldValues;
	}

	private FieldTypes[] fieldTypes;
	private Object[] fieldValues;
}
