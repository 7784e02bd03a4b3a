/*
 * Draws one disassembled instruction as a single line of fixed-width character cells. The line
 * holds the address, an optional encoding word, and then each display field of the instruction,
 * each with its own format and color. Positions are counted in columns and turned into pixels by
 * multiplying by charWidth. render draws the line and records hoverable regions.
 * computeRenderWidth repeats the same column arithmetic without drawing, so any change to one must
 * be mirrored in the other, or measured and drawn widths will disagree.
 */
package monitor.ui.view.disassembly;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;
import java.util.Vector;

import monitor.Globals;
import monitor.Util;
import monitor.gdb.instruction.DisplayInfo;
import monitor.gdb.instruction.Instruction;

public class InstructionLineRenderer implements LineRenderer {
	
	public InstructionLineRenderer(Instruction instruction, long address) {
		setInstruction(instruction, address);
	}
	
	/**
	 * Replaces both held values. The address is stored separately from the instruction, and it is
	 * what the first column shows.
	 */
	public void setInstruction(Instruction instruction, long address) {
		this.instruction = instruction;
		this.address = address;
	}
	
	/**
	 * Renders the instruction.
	 * @param g Graphics to be used for rendering
	 * @param transX Total x translation
	 * @param transY Total y translation
	 * @param charWidth Character width
	 * @param charHeight Character height
	 * @param charAscent Character ascent
	 * @param parameters List of parameters specifying how to render the instruction
	 * @param hoverables List of hoverable regions to which hoverables of the rendered fields are added
	 * @return Width of the rendered instruction
	 */
	public int render(Graphics g, int transX, int transY, int charWidth, int charHeight, int charAscent, Map<String, Object> parameters, Vector<Hoverable> hoverables) {
		// The caller's color is saved here and restored before returning, so the many setColor
		// calls below leave no trace on the shared Graphics.
		Color cl = g.getColor();
		
		int pos = 0;
		
		// render address
		g.setColor(ADDRESS_COLOR);
		// The address takes columns 0 to 7. Drawing uses local coordinates, and transX is added
		// only to the x positions of hoverable regions.
		g.drawString(Util.longToHex(address, 8), pos * charWidth, charAscent);
		pos += 8;
		
		// render encoding
		Boolean showInstructionWord = (Boolean) parameters.get("ShowInstructionWords");
		if (showInstructionWord != null && showInstructionWord) {
			// A 3-column gap and the 8-column word together add 11 columns. Text therefore starts
			// at column 14 without the word and at column 25 with it, which is 4 columns to the
			// right of where LabelLineRenderer places labels (10 and 21).
			pos += 3;
			g.setColor(WORD_COLOR);
			g.drawString(instruction.getWordAsString(), pos * charWidth, charAscent);
			pos += 8;
		}
		
		// render text
		
		// add a gap
		pos += 6;
		
		// Field types and field values are parallel arrays. The value at index i has a Java type
		// that depends on fieldTypes[i] (String, Integer or Long), and each case below casts it to
		// match.
		DisplayInfo dispInfo = instruction.getDisplayInfo();
		DisplayInfo.FieldTypes[] fieldTypes = dispInfo.getFieldTypes();
		Object[] fieldValues = dispInfo.getFieldValues();
		
		// Stays null until the first real field has been drawn, which is how drawSeparators knows
		// to put nothing before the first field.
		DisplayInfo.FieldTypes prevFieldType = null;
		
		for (int i = 0; i < fieldTypes.length; i++) {
			// NON_FIELD entries draw nothing and do not update prevFieldType, so the separator
			// choice skips over them.
			if (fieldTypes[i] != DisplayInfo.FieldTypes.NON_FIELD) {
				pos = drawSeparators(g, charWidth, charHeight, charAscent, parameters, prevFieldType, fieldTypes[i], pos);
				
				switch(fieldTypes[i]) {
				case OP_CODE: {
					String opCode = (String) fieldValues[i];
					g.setColor(OP_CODE_COLOR);
					g.drawString(opCode, pos * charWidth, charAscent);
					// fixed width so that the operands line up
					pos += 8;
					
					break;
				}
				case INVALID_OP_CODE: {
					String opCode = (String) fieldValues[i];
					g.setColor(INVALID_OP_CODE_COLOR);
					g.drawString(opCode, pos * charWidth, charAscent);
					// Unlike a valid opcode, an invalid one advances only by its own length, so
					// operands after it are not column-aligned.
					pos += opCode.length();
					
					break;
				}
				case REGISTER: {
					// The register hoverable spans exactly the drawn name. For example, a
					// 2-character name at column 20 with charWidth 7 gives x = 140 + transX and
					// width 14.
					int regNum = (Integer) fieldValues[i];
					String reg = Instruction.getRegisterName(regNum);
					int regId = Instruction.getRegisterId(regNum);
					
					g.setColor(REGISTER_COLOR);
					g.drawString(reg, pos * charWidth, charAscent);
					
					if (hoverables != null)
						hoverables.add(new RegisterHoverable(pos * charWidth + transX, reg.length() * charWidth, regId));
					
					pos += reg.length();
					
					break;
				}
				case CONTROL_REGISTER: {
					int regNum = (Integer) fieldValues[i];
					String reg = Instruction.getControlRegisterName(regNum);
					int regId = Instruction.getControlRegisterId(regNum);
					
					g.setColor(CONTROL_REGISTER_COLOR);
					g.drawString(reg, pos * charWidth, charAscent);
					
					if (hoverables != null)
						hoverables.add(new RegisterHoverable(pos * charWidth + transX, reg.length() * charWidth, regId));
					
					pos += reg.length();
					
					break;
				}
				case CUSTOM_REGISTER: {
					// Custom registers are shown as "c" followed by the decimal number, so 5
					// becomes "c5" (2 columns). They get no hoverable.
					String reg = "c" + ((Integer) fieldValues[i]).intValue();
					
					g.setColor(CUSTOM_REGISTER_COLOR);
					g.drawString(reg, pos * charWidth, charAscent);
					pos += reg.length();
					
					break;
				}
				case CUSTOM_INSTRUCTION_NUM: {
					String num = fieldValues[i].toString();
					
					g.setColor(CUSTOM_INSTRUCTION_NUM_COLOR);
					g.drawString(num, pos * charWidth, charAscent);
					pos += num.length();
					
					break;
				}
				case IMMEDIATE: {
					long immedValue = (Long) fieldValues[i];
					// Only the low 16 bits of the magnitude are formatted, and the sign is added
					// as a separate "-". For example, 0x12345 formats 0x2345, and -5 gives "-"
					// before "0x" and the hex of 5.
					String immed = "0x" + Util.longToHex(Math.abs(immedValue) & 0xFFFF, 0);
					if (immedValue < 0)
						immed = "-" + immed;
					
					g.setColor(IMMEDIATE_COLOR);
					g.drawString(immed, pos * charWidth, charAscent);
					pos += immed.length();
					
					break;
				}
				case FULL_IMMEDIATE: {
					long immedValue = (Long) fieldValues[i];
					// Unlike IMMEDIATE, the magnitude is not masked, and the hex call is given
					// width 8 rather than 0.
					String immed = "0x" + Util.longToHex(Math.abs(immedValue), 8);
					if (immedValue < 0)
						immed = "-" + immed;
					
					g.setColor(IMMEDIATE_COLOR);
					g.drawString(immed, pos * charWidth, charAscent);
					pos += immed.length();
					
					break;
				}
				case OFFSET: {
					int offsetValue = (Integer) fieldValues[i];
					// A sign is always explicit except for zero. For example, 16 gives "+0x…", -16
					// gives "-0x…", and 0 gives "0x0"-style text with no sign.
					String offset = (offsetValue < 0 ? "-" : (offsetValue > 0 ? "+" : "")) + "0x" + Util.intToHex(Math.abs(offsetValue), 0);
					
					g.setColor(OFFSET_COLOR);
					g.drawString(offset, pos * charWidth, charAscent);
					pos += offset.length();
					
					break;
				}
				case ADDRESS_LINK: {
					long addressVal = (Long) fieldValues[i];
					// The symbol lookup goes through the global debugger on every render, and
					// computeRenderWidth repeats it. The two lookups must return the same result
					// for the widths to match. The text is "(addr)" or "(addr, symbol)".
					String symbol = Globals.gGdb.lookupSymbol(addressVal);
					String addressLink = "(" + Util.longToHex(addressVal, 8);
					if (symbol != null)
						addressLink += ", " + symbol;
					addressLink += ")";
					
					g.setColor(ADDRESS_LINK_COLOR);
					g.drawString(addressLink, pos * charWidth, charAscent);
					if (hoverables != null)
						hoverables.add(new InstructionClickable(pos * charWidth + transX, addressLink.length() * charWidth, addressVal));
					pos += addressLink.length();
					
					break;
				}
				case REGISTER_WITH_OFFSET:
				case REGISTER_WITH_OFFSET_AS_ADDRESS: {
					// The int packs three parts: bits 0–7 hold the register number, bits 8–15 hold
					// the memory size (read only for the AS_ADDRESS case), and bits 16–31 hold a
					// signed 16-bit offset. For example, 0xFFF80403 gives register 3, size 4 and
					// offset (short)0xFFF8 = -8, drawn as "-8(" + name + ")". The offset is
					// decimal here, unlike OFFSET.
					int value = (Integer) fieldValues[i];
					int regNum = value & 0xFF;
					int offsetVal = (short) ((value >> 16) & 0xFFFF);
					String reg = Instruction.getRegisterName(regNum);
					int regId = Instruction.getRegisterId(regNum);
					String offset = String.valueOf(offsetVal);
					// The start column is remembered so that the hoverable covers the whole
					// "offset(reg)" text, parentheses included, not just the register.
					int startPos = pos;
					
					g.setColor(OFFSET_COLOR);
					g.drawString(offset, pos * charWidth, charAscent);
					pos += offset.length();
					
					// Parentheses, like separators, are drawn in black rather than in a field
					// color.
					g.setColor(Color.BLACK);
					g.drawString("(", pos * charWidth, charAscent);
					pos++;
					
					g.setColor(REGISTER_COLOR);
					g.drawString(reg, pos * charWidth, charAscent);
					pos += reg.length();
					
					g.setColor(Color.BLACK);
					g.drawString(")", pos * charWidth, charAscent);
					pos++;
					
					if (hoverables != null && fieldTypes[i] == DisplayInfo.FieldTypes.REGISTER_WITH_OFFSET_AS_ADDRESS) {
						int memSize = (value >> 8) & 0xFF;
						hoverables.add(new RegisterWithOffsetAsAddressHoverable(startPos * charWidth + transX, (pos - startPos) * charWidth, regId, offsetVal, memSize));
					}
					
					break;
				}
				default: {
					break;
				}
				}
				
				// Recorded only after a real field is drawn, so the next separator is chosen from
				// the last visible field.
				prevFieldType = fieldTypes[i];
			}
		}
		
		g.setColor(cl);
		
		// The returned width is in pixels and runs from the start of the line, address included.
		return pos * charWidth;
	}
	
	/**
	 * Computes an amount of space needed to render the instruction without actually rendering it.
	 * @param charWidth Character width
	 * @param charHeight Character height
	 * @param charAscent Character ascent
	 * @param parameters List of parameters specifying how to render the instruction
	 * @return Computed width of the rendered instruction
	 */
	public int computeRenderWidth(int charWidth, int charHeight, int charAscent, Map<String, Object> parameters) {
		// Mirrors render column for column but draws nothing and collects no hoverables, so
		// callers can size the line before painting.
		int pos = 0;
		
		// address
		pos += 8;
		
		// instruction encoding
		Boolean showInstructionWord = (Boolean) parameters.get("ShowInstructionWords");
		if (showInstructionWord != null && showInstructionWord) {
			pos += 3;
			pos += 8;
		}
		
		// instruction
		pos += 6;
		
		DisplayInfo dispInfo = instruction.getDisplayInfo();
		DisplayInfo.FieldTypes[] fieldTypes = dispInfo.getFieldTypes();
		Object[] fieldValues = dispInfo.getFieldValues();
		
		DisplayInfo.FieldTypes prevFieldType = null;
		
		for (int i = 0; i < fieldTypes.length; i++) {
			if (fieldTypes[i] != DisplayInfo.FieldTypes.NON_FIELD) {
				// Uses getSeparatorCharCount instead of drawSeparators. Both must apply the same
				// rule, or this width drifts from the drawn one.
				pos += getSeparatorCharCount(parameters, prevFieldType, fieldTypes[i]);
				
				switch(fieldTypes[i]) {
				case OP_CODE: {
					// fixed width so that the operands line up
					pos += 8;
					
					break;
				}
				case INVALID_OP_CODE: {
					String opCode = (String) fieldValues[i];
					pos += opCode.length();
					
					break;
				}
				case REGISTER: {
					int regNum = (Integer) fieldValues[i];
					String reg = Instruction.getRegisterName(regNum);
					
					pos += reg.length();
					
					break;
				}
				case CONTROL_REGISTER: {
					int regNum = (Integer) fieldValues[i];
					String reg = Instruction.getControlRegisterName(regNum);
					
					pos += reg.length();
					
					break;
				}
				case CUSTOM_REGISTER: {
					String reg = "c" + ((Integer) fieldValues[i]).intValue();
					pos += reg.length();
					
					break;
				}
				case CUSTOM_INSTRUCTION_NUM: {
					String num = fieldValues[i].toString();
					pos += num.length();
					
					break;
				}
				case IMMEDIATE: {
					long immedValue = (Long) fieldValues[i];
					String immed = "0x" + Util.longToHex(Math.abs(immedValue) & 0xFFFF, 0);
					if (immedValue < 0)
						immed = "-" + immed;
					pos += immed.length();
					
					break;
				}
				case FULL_IMMEDIATE: {
					long immedValue = (Long) fieldValues[i];
					String immed = "0x" + Util.longToHex(Math.abs(immedValue), 8);
					if (immedValue < 0)
						immed = "-" + immed;
					pos += immed.length();
					
					break;
				}
				case OFFSET: {
					int offsetValue = (Integer) fieldValues[i];
					String offset = (offsetValue < 0 ? "-" : (offsetValue > 0 ? "+" : "")) + "0x" + Util.intToHex(Math.abs(offsetValue), 0);
					
					pos += offset.length();
					
					break;
				}
				case ADDRESS_LINK: {
					long addressVal = (Long) fieldValues[i];
					String symbol = Globals.gGdb.lookupSymbol(addressVal);
					String addressLink = "(" + Util.longToHex(addressVal, 8);
					if (symbol != null)
						addressLink += ", " + symbol;
					addressLink += ")";
					
					pos += addressLink.length();
					
					break;
				}
				case REGISTER_WITH_OFFSET:
				case REGISTER_WITH_OFFSET_AS_ADDRESS: {
					int value = (Integer) fieldValues[i];
					int regNum = value & 0xFF;
					int offsetVal = (short) ((value >> 16) & 0xFFFF);
					String reg = Instruction.getRegisterName(regNum);
					String offset = String.valueOf(offsetVal);
					
					// This counts offset digits, then "(", then the register name, then ")", in
					// the same order render draws them.
					pos += offset.length();
					pos++;
					pos += reg.length();
					pos++;
					
					break;
				}
				
				default: {
					break;
				}
				}
				
				prevFieldType = fieldTypes[i];
			}
		}
		
		return pos * charWidth;
	}
	
	/**
	 * @return Contained instruction
	 */
	public Instruction getInstruction() {
		return instruction;
	}
	
	/**
	 * @return Contained instruction's address
	 */
	public long getAddress() {
		return address;
	}
	
	/**
	 * Draws the separator between two fields.
	 * @param g Graphics
	 * @param charWidth Character width
	 * @param charHeight Character height
	 * @param charAscent Character ascent
	 * @param parameters List of parameters specifying how to render the instruction
	 * @param prev Type of the previous field
	 * @param next Type of the next field
	 * @param pos Drawing pos
	 * @return New pos
	 */
	private int drawSeparators(Graphics g, int charWidth, int charHeight, int charAscent, Map<String, Object> parameters, DisplayInfo.FieldTypes prev, DisplayInfo.FieldTypes next, int pos) {
		// No separator goes before the first field. After an opcode, or next to an address link on
		// either side, a single space is used; every other pair gets ", ". For example, OP_CODE,
		// REGISTER, REGISTER draws "op r1, r2".
		if (prev == null || next == null)
			return pos;
		
		String separator = null;
		if (prev == DisplayInfo.FieldTypes.OP_CODE || prev == DisplayInfo.FieldTypes.ADDRESS_LINK || next == DisplayInfo.FieldTypes.ADDRESS_LINK)
			separator = " ";
		else
			separator = ", ";
		
		g.setColor(Color.BLACK);
		g.drawString(separator, pos * charWidth, charAscent);
		pos += separator.length();
		
		return pos;
	}
	
	/**
	 * Gets the count of separator characters (" " or ", ") rendered between two fields.
	 * @param parameters List of parameters specifying how to render the instruction
	 * @param prev Type of the previous field
	 * @param next Type of the next field
	 * @return Character count
	 */
	private int getSeparatorCharCount(Map<String, Object> parameters, DisplayInfo.FieldTypes prev, DisplayInfo.FieldTypes next) {
		if (prev == null || next == null)
			return 0;
		
		// Returns 1 or 2, the lengths of " " and ", ", under the same conditions that
		// drawSeparators tests.
		return prev == DisplayInfo.FieldTypes.OP_CODE || prev == DisplayInfo.FieldTypes.ADDRESS_LINK || next == DisplayInfo.FieldTypes.ADDRESS_LINK ? 1 : 2;
	}
	
	private Instruction instruction;
	private long address;
	
	public static final Color WORD_COLOR = new Color(160, 160, 160);
	public static final Color OP_CODE_COLOR = new Color(0, 128, 0);
	public static final Color INVALID_OP_CODE_COLOR = Color.RED;
	public static final Color REGISTER_COLOR = Color.BLUE;
	/**
	 * The control and custom register colors are aliases of REGISTER_COLOR, and OFFSET_COLOR
	 * aliases IMMEDIATE_COLOR, so changing either base color recolors every field that shares it.
	 */
	public static final Color CONTROL_REGISTER_COLOR = REGISTER_COLOR;
	public static final Color CUSTOM_REGISTER_COLOR = REGISTER_COLOR;
	public static final Color CUSTOM_INSTRUCTION_NUM_COLOR = new Color(192, 64, 0);
	public static final Color IMMEDIATE_COLOR = new Color(192, 64, 0);
	public static final Color OFFSET_COLOR = IMMEDIATE_COLOR;
	public static final Color ADDRESS_LINK_COLOR = new Color(136, 0, 136);
	public static final Color ADDRESS_COLOR = new Color(0, 0, 128);
	
	public static final int MAX_OP_CODE_LENGTH = 7;
}
