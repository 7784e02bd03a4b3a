/*
 * Draws a decoded instruction in a table cell as syntax-coloured text. On each call it builds a
 * new styled document from the instruction's DisplayInfo by walking the parallel arrays of field
 * types and field values. Each value is formatted according to its type, and insertSeparators
 * places text between fields. The cell colours are then set and the document is installed on this
 * shared TextPane.
 */
package monitor.ui.view.breakpoint;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import monitor.Globals;
import monitor.Util;
import monitor.gdb.instruction.DisplayInfo;
import monitor.gdb.instruction.DisplayInfo.FieldTypes;
import monitor.gdb.instruction.Instruction;
import monitor.ui.components.TextPane;
import monitor.ui.view.disassembly.InstructionLineRenderer;

class InstructionCellRenderer extends TextPane implements TableCellRenderer  {

	public InstructionCellRenderer() {

		this.setBorder(null);
	}

	public Component getTableCellRendererComponent(JTable table,
			Object instrValue, boolean isSelected, boolean hasFocus,
			int row, int col) {

		// Copying the table's font on each call keeps the instruction text in the same font as the
		// table's other cells.
		this.setFont(table.getFont());
		Document doc = new DefaultStyledDocument();
		// A null value leaves the document empty, which gives a blank cell in either the selected
		// or the normal colours.
		Instruction instruction = (Instruction)instrValue;

		// Insert the instruction
		if (instruction != null) {

			DisplayInfo dispInfo = instruction.getDisplayInfo();
			DisplayInfo.FieldTypes[] fieldTypes = dispInfo.getFieldTypes();
			Object[] fieldValues = dispInfo.getFieldValues();

			// Every insert goes at the document end, which is a valid offset; if a
			// BadLocationException is still thrown, the catch below stops the remaining fields but
			// keeps the text already inserted.
			try {

				// Print the instruction
				SimpleAttributeSet attrs = new SimpleAttributeSet();
				// One attribute set is reused for every field, and each case sets its foreground
				// just before inserting. For a selected row null attributes are passed instead, so
				// the text takes the selection foreground.
				FieldTypes prevFieldType = null;

				for (int i=0; i<fieldTypes.length; i++) {

					// NON_FIELD entries are skipped and never become prevFieldType, so each
					// separator is chosen from the real fields on either side of them.
					if (fieldTypes[i] != DisplayInfo.FieldTypes.NON_FIELD) {

						this.insertSeparators(doc, prevFieldType, fieldTypes[i]);

						// The casts below require each value to match its type: String for
						// opcodes, Integer for register and offset fields, Long for immediates and
						// address links.
						switch (fieldTypes[i]) {

							case OP_CODE: {

								String opCode = (String)fieldValues[i];

								StyleConstants.setForeground(attrs, InstructionLineRenderer.OP_CODE_COLOR);
								doc.insertString(doc.getLength(), opCode, isSelected ? null : attrs);
								break;
							}

							case INVALID_OP_CODE: {

								String opCode = (String)fieldValues[i];

								StyleConstants.setForeground(attrs, InstructionLineRenderer.INVALID_OP_CODE_COLOR);
								doc.insertString(doc.getLength(), opCode, isSelected ? null : attrs);
								break;
							}

							case REGISTER: {

								String reg = Instruction.getRegisterName((Integer)fieldValues[i]);

								StyleConstants.setForeground(attrs, InstructionLineRenderer.REGISTER_COLOR);
								doc.insertString(doc.getLength(), reg, isSelected ? null : attrs);
								break;
							}

							case REGISTER_WITH_OFFSET:
							case REGISTER_WITH_OFFSET_AS_ADDRESS: {

								// The low 8 bits hold the register number and the top 16 bits hold
								// a signed offset. For example, 0xFFFC0005 gives register 5 and
								// offset (short)0xFFFC = -4, shown as -4 followed by the register
								// name in parentheses; the parentheses themselves are uncoloured.
								int value = (Integer)fieldValues[i];
								String reg = Instruction.getRegisterName(value & 0xff);
								String offset = (short)((value>>16) & 0xffff) + "";

								StyleConstants.setForeground(attrs, InstructionLineRenderer.OFFSET_COLOR);
								doc.insertString(doc.getLength(), offset, isSelected ? null : attrs);
								doc.insertString(doc.getLength(), "(", null);

								StyleConstants.setForeground(attrs, InstructionLineRenderer.REGISTER_COLOR);
								doc.insertString(doc.getLength(), reg, isSelected ? null : attrs);
								doc.insertString(doc.getLength(), ")", null);
								break;
							}

							case CONTROL_REGISTER: {

								String reg = Instruction.getControlRegisterName((Integer)fieldValues[i]);

								StyleConstants.setForeground(attrs, InstructionLineRenderer.CONTROL_REGISTER_COLOR);
								doc.insertString(doc.getLength(), reg, isSelected ? null : attrs);
								break;
							}

							case CUSTOM_REGISTER: {

								// For example, 3 is shown as c3.
								String reg = "c" + ((Integer)fieldValues[i]).intValue();

								StyleConstants.setForeground(attrs, InstructionLineRenderer.CUSTOM_REGISTER_COLOR);
								doc.insertString(doc.getLength(), reg, isSelected ? null : attrs);
								break;
							}

							case CUSTOM_INSTRUCTION_NUM: {

								String num = fieldValues[i].toString();

								StyleConstants.setForeground(attrs, InstructionLineRenderer.CUSTOM_INSTRUCTION_NUM_COLOR);
								doc.insertString(doc.getLength(), num, isSelected ? null : attrs);
								break;
							}

							case IMMEDIATE: {

								// The sign goes before 0x and the hex digits are of the magnitude,
								// so -16 appears as a minus sign, 0x, and then the hex of 16.
								long immedValue = ((Long)fieldValues[i]).longValue();
								String immed = "0x" + Util.longToHex(Math.abs(immedValue), 0);
								if (immedValue < 0) {
		
									immed = "-" + immed;
								}

								StyleConstants.setForeground(attrs, InstructionLineRenderer.IMMEDIATE_COLOR);
								doc.insertString(doc.getLength(), immed, isSelected ? null : attrs);
								break;
							}

							case FULL_IMMEDIATE: {

								// This case formats the same way as IMMEDIATE, but passes 8 rather
								// than 0 as the second argument to longToHex.
								long immedValue = ((Long)fieldValues[i]).longValue();
								String immed = "0x" + Util.longToHex(Math.abs(immedValue), 8);
								if (immedValue < 0) {
		
									immed = "-" + immed;
								}

								StyleConstants.setForeground(attrs, InstructionLineRenderer.IMMEDIATE_COLOR);
								doc.insertString(doc.getLength(), immed, isSelected ? null : attrs);
								break;
							}

							case OFFSET: {

								int offsetValue = ((Integer)fieldValues[i]).intValue();
		
								// Non-zero offsets always carry a sign: 8 gives +0x followed by
								// the hex of 8, -8 gives -0x with the same digits, and 0 gives 0x
								// with no sign.
								String offset = (offsetValue < 0 ? "-" : (offsetValue > 0 ? "+" : "")) + "0x" + Util.intToHex(Math.abs(offsetValue), 0);

								StyleConstants.setForeground(attrs, InstructionLineRenderer.OFFSET_COLOR);
								doc.insertString(doc.getLength(), offset, isSelected ? null : attrs);
								break;
							}

							case ADDRESS_LINK: {

								long addressVal = ((Long)fieldValues[i]).longValue();
								// The symbol comes from the global GDB object; when there is none,
								// the link is just the hex address in parentheses, otherwise the
								// symbol follows after a comma.
								String symbol = Globals.gGdb.lookupSymbol(addressVal);

								String addressLink = "(" + Util.longToHex(addressVal, 8);
								if (symbol != null) {

									addressLink += ", " + symbol;
								}
								addressLink += ")";

								StyleConstants.setForeground(attrs, InstructionLineRenderer.ADDRESS_LINK_COLOR);
								doc.insertString(doc.getLength(), addressLink, isSelected ? null : attrs);
								break;
							}

							default: {

								// nothing to do...
							}
						}

						prevFieldType = fieldTypes[i];
					}
				}

			} catch (BadLocationException ex) {

				// nothing to do...
			}
		}

		// Colour the table cell
		if (isSelected) {

			// The default foreground set here colours the separators, the parentheses and all the
			// text of a selected row.
			this.setBackground(table.getSelectionBackground());
			this.setForeground(table.getSelectionForeground());

		} else {

			this.setBackground(table.getBackground());
			this.setForeground(table.getForeground());
		}

		// The new document replaces the previous cell's content on this shared pane before the
		// pane is returned for painting.
		this.setDocument(doc);
		return this;
	}

	/**
	 * Nothing is written before the first field, where prev is null. After an opcode, or on either
	 * side of an address link, the separator is a space; between any other fields it is a comma
	 * and a space. So an opcode followed by register, register and immediate comes out as the
	 * opcode, a space, and then the three operands joined by commas.
	 */
	private void insertSeparators(Document doc, FieldTypes prev, FieldTypes next) {

		if (prev == null || next == null) {

			return;
		}

		// Figure out what the separator should be
		String separator = null;
		if (prev == FieldTypes.OP_CODE || prev == FieldTypes.ADDRESS_LINK || next == FieldTypes.ADDRESS_LINK) {

			separator = " ";

		} else {

			separator = ", ";
		}

		// Add the separator
		try {

			doc.insertString(doc.getLength(), separator, null);

		} catch (BadLocationException ex) {

			// nothing to do...
		}
	}
}
