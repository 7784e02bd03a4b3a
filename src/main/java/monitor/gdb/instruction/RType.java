/*
 * Decodes an R-type instruction word into its 6-bit opcode extension ID, three 5-bit register
 * fields and a 5-bit immediate, and turns it into display info. Two static blocks, run once at
 * class load, first map each operand kind to a display field type, then fill a table keyed by
 * extension ID with a mnemonic and an ordered operand list, and resolve each list into a matching
 * array of field types. getDisplayInfo looks up that table by getOpCodeExtId and reads each listed
 * operand through the bit-field accessors, keeping the table's operand order. Extension IDs that
 * are not in the table get a single "?" entry from getDisplayInfo.
 */
package monitor.gdb.instruction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import monitor.Logger;
import monitor.misc.UniqueArrayCollection;

/**
 * Represents R-instruction type.
 *
 */
public class RType extends Instruction {
    // Masks and offsets
    public final static int OP_CODE_EXT_ID_OFFSET = 11;
    /**
     * Bits 11 to 16 hold the extension ID: 0x01F800 shifted right by 11 gives 0x3F, so IDs range
     * from 0x00 to 0x3F. The fields in this class do not overlap, and none of them reads bits 0 to
     * 5.
     */
    public final static long OP_CODE_EXT_ID_MASK = 0x01F800L;
    
    public final static int OP_CODE_EXT_IMM_OFFSET = 6;
    /**
     * Bits 6 to 10 hold the 5-bit immediate, 0 to 31, because 0x7C0 shifted right by 6 gives 0x1F.
     */
    public final static long OP_CODE_EXT_IMM_MASK = 0x0007C0L;
    
    public final static int REG_A_OFFSET = 27;
    /**
     * Bits 27 to 31 hold register A. The mask is a positive long, so the AND clears any sign bits
     * before the shift and the result stays between 0 and 31.
     */
    public final static long REG_A_MASK = 0xF8000000L;

    public final static int REG_B_OFFSET = 22;
    /**
     * Bits 22 to 26 hold register B: 0x07C00000 shifted right by 22 gives 0x1F.
     */
    public final static long REG_B_MASK = 0x07C00000L;

    public final static int REG_C_OFFSET = 17;
    /**
     * Bits 17 to 21 hold register C: 0x003E0000 shifted right by 17 gives 0x1F.
     */
    public final static long REG_C_MASK = 0x003E0000L;


    /**
     * These are the operand kinds a table entry can list. Their order in each entry's array is the
     * order in which the operands are displayed.
     */
    private enum Fields {
        OP_CODE, 
        REGISTER_A,
        REGISTER_B,
        REGISTER_C,
        CONTROL_REGISTER,
        IMM
    }
    /**
     * All three register kinds map to the same REGISTER type, so entries that list different
     * registers can still have equal type arrays. Every Fields value needs an entry here, or the
     * resolving loop stores null into a type array.
     */
    private static final HashMap<Fields, DisplayInfo.FieldTypes> fieldTypesMap = new HashMap<Fields, DisplayInfo.FieldTypes>();
    
    static {
        fieldTypesMap.put(Fields.OP_CODE, DisplayInfo.FieldTypes.OP_CODE);
        fieldTypesMap.put(Fields.REGISTER_A, DisplayInfo.FieldTypes.REGISTER);
        fieldTypesMap.put(Fields.REGISTER_B, DisplayInfo.FieldTypes.REGISTER);
        fieldTypesMap.put(Fields.REGISTER_C, DisplayInfo.FieldTypes.REGISTER);
        fieldTypesMap.put(Fields.CONTROL_REGISTER, DisplayInfo.FieldTypes.CONTROL_REGISTER);    
        fieldTypesMap.put(Fields.IMM, DisplayInfo.FieldTypes.IMMEDIATE);
    }

    
    
    /**
     * This list of opcode extension IDs.
     */
    public final static int OP_EXT_ADD = 0x31;
    /**
     * Each ID is the 6-bit value returned by getOpCodeExtId. All the listed values differ, so
     * every put in the table block adds its own key and none overwrites another.
     */
    public final static int OP_EXT_AND = 0x0E;
    public final static int OP_EXT_BREAK = 0x34;
    public final static int OP_EXT_BRET = 0x09;
    public final static int OP_EXT_CALLR = 0x1D;
    public final static int OP_EXT_CMPEQ = 0x20;
    public final static int OP_EXT_CMPGE = 0x08;
    public final static int OP_EXT_CMPGEU = 0x28;
    public final static int OP_EXT_CMPLT = 0x10;
    public final static int OP_EXT_CMPLTU = 0x30;
    public final static int OP_EXT_CMPNE = 0x18;
    public final static int OP_EXT_DIV = 0x25;
    public final static int OP_EXT_DIVU = 0x24;
    public final static int OP_EXT_ERET = 0x01;
    public final static int OP_EXT_FLUSHI = 0x0C;
    public final static int OP_EXT_FLUSHP = 0x04;
    public final static int OP_EXT_INITI = 0x29;
    public final static int OP_EXT_JMP = 0x0D;
    public final static int OP_EXT_MUL = 0x27;
    public final static int OP_EXT_MULXSS = 0x1F;
    public final static int OP_EXT_MULXSU = 0x17;
    public final static int OP_EXT_MULXUU = 0x07;
    public final static int OP_EXT_NEXTPC = 0x1C;
    public final static int OP_EXT_NOR = 0x06;
    public final static int OP_EXT_OR = 0x16;
    public final static int OP_EXT_RDCTL = 0x26;
    public final static int OP_EXT_RET = 0x05;
    public final static int OP_EXT_ROL = 0x03;
    public final static int OP_EXT_ROLI = 0x02;
    public final static int OP_EXT_ROR = 0x0B;
    public final static int OP_EXT_SLL = 0x13;
    public final static int OP_EXT_SLLI = 0x12;
    public final static int OP_EXT_SRA = 0x3B;
    public final static int OP_EXT_SRAI = 0x3A;
    public final static int OP_EXT_SRL = 0x1B;
    public final static int OP_EXT_SRLI = 0x1A;
    public final static int OP_EXT_SUB = 0x39;
    public final static int OP_EXT_SYNC = 0x36;
    public final static int OP_EXT_TRAP = 0x2D;
    public final static int OP_EXT_WRCTL = 0x2E;
    public final static int OP_EXT_XOR = 0x1E;

    
    /**
     * This one shared instance is returned for every unknown extension ID. It holds one
     * INVALID_OP_CODE field whose value is "?".
     */
    private final static DisplayInfo INVALID_INSTRUCTION_DISPLAY_INFO = new DisplayInfo(new DisplayInfo.FieldTypes[]{
            DisplayInfo.FieldTypes.INVALID_OP_CODE
        }, new String[]{"?"});

    
    // Used to map opcodes to display information.
    private static final HashMap<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap;
    
    static {
        // Static blocks run in the order they appear in the source, so fieldTypesMap is already
        // filled when the loop at the end of this block reads it.
        opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
        UniqueArrayCollection<Fields> fieldsArrays = new UniqueArrayCollection<Fields>();

        // Three-register entries list C first, then A, then B. For example, add displays as
        // ["add", regC, regA, regB].
        opCodeDispInfoMap.put(OP_EXT_ADD, new InternalDisplayInfo<Fields>("add", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_AND, new InternalDisplayInfo<Fields>("and", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // break shows only the 5-bit immediate from bits 6 to 10.
        opCodeDispInfoMap.put(OP_EXT_BREAK, new InternalDisplayInfo<Fields>("break", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.IMM
        })));        
        opCodeDispInfoMap.put(OP_EXT_BRET, new InternalDisplayInfo<Fields>("bret", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE
        })));           
        opCodeDispInfoMap.put(OP_EXT_CALLR, new InternalDisplayInfo<Fields>("callr", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_A
        })));    
        opCodeDispInfoMap.put(OP_EXT_CMPEQ, new InternalDisplayInfo<Fields>("cmpeq", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));    
        opCodeDispInfoMap.put(OP_EXT_CMPGE, new InternalDisplayInfo<Fields>("cmpge", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        opCodeDispInfoMap.put(OP_EXT_CMPGEU, new InternalDisplayInfo<Fields>("cmpgeu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));   
        opCodeDispInfoMap.put(OP_EXT_CMPLT, new InternalDisplayInfo<Fields>("cmplt", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));          
        opCodeDispInfoMap.put(OP_EXT_CMPLTU, new InternalDisplayInfo<Fields>("cmpltu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));          
        opCodeDispInfoMap.put(OP_EXT_CMPNE, new InternalDisplayInfo<Fields>("cmpne", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));      
        opCodeDispInfoMap.put(OP_EXT_DIV, new InternalDisplayInfo<Fields>("div", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));        
        opCodeDispInfoMap.put(OP_EXT_DIVU, new InternalDisplayInfo<Fields>("divu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));   
        opCodeDispInfoMap.put(OP_EXT_ERET, new InternalDisplayInfo<Fields>("eret", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE
        })));   
        opCodeDispInfoMap.put(OP_EXT_FLUSHI, new InternalDisplayInfo<Fields>("flushi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_A
        })));   
        opCodeDispInfoMap.put(OP_EXT_FLUSHP, new InternalDisplayInfo<Fields>("flushp", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE
        })));           
        opCodeDispInfoMap.put(OP_EXT_INITI, new InternalDisplayInfo<Fields>("initi", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_A
        })));      
        opCodeDispInfoMap.put(OP_EXT_JMP, new InternalDisplayInfo<Fields>("jmp", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_A
        })));               
        opCodeDispInfoMap.put(OP_EXT_MUL, new InternalDisplayInfo<Fields>("mul", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));        
        opCodeDispInfoMap.put(OP_EXT_MULXSS, new InternalDisplayInfo<Fields>("mulxss", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));  
        opCodeDispInfoMap.put(OP_EXT_MULXSU, new InternalDisplayInfo<Fields>("mulxsu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));  
        opCodeDispInfoMap.put(OP_EXT_MULXUU, new InternalDisplayInfo<Fields>("mulxuu", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));                          
        opCodeDispInfoMap.put(OP_EXT_NEXTPC, new InternalDisplayInfo<Fields>("nextpc", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C
        })));                
        opCodeDispInfoMap.put(OP_EXT_NOR, new InternalDisplayInfo<Fields>("nor", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));        
        opCodeDispInfoMap.put(OP_EXT_OR, new InternalDisplayInfo<Fields>("or", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));  
        // CONTROL_REGISTER is read from the same bits 6 to 10 as IMM, but getDisplayInfo stores it
        // as an Integer instead of a Long.
        opCodeDispInfoMap.put(OP_EXT_RDCTL, new InternalDisplayInfo<Fields>("rdctl", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.CONTROL_REGISTER
        })));       
        opCodeDispInfoMap.put(OP_EXT_RET, new InternalDisplayInfo<Fields>("ret", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE
        })));  
        opCodeDispInfoMap.put(OP_EXT_ROL, new InternalDisplayInfo<Fields>("rol", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // The immediate forms (roli, slli, srai, srli) replace register B with the 5-bit IMM
        // value, 0 to 31.
        opCodeDispInfoMap.put(OP_EXT_ROLI, new InternalDisplayInfo<Fields>("roli", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));    
        opCodeDispInfoMap.put(OP_EXT_ROR, new InternalDisplayInfo<Fields>("ror", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));                          
        opCodeDispInfoMap.put(OP_EXT_SLL, new InternalDisplayInfo<Fields>("sll", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));          
        opCodeDispInfoMap.put(OP_EXT_SLLI, new InternalDisplayInfo<Fields>("slli", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));               
        opCodeDispInfoMap.put(OP_EXT_SRA, new InternalDisplayInfo<Fields>("sra", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));        
        opCodeDispInfoMap.put(OP_EXT_SRAI, new InternalDisplayInfo<Fields>("srai", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));  
        opCodeDispInfoMap.put(OP_EXT_SRL, new InternalDisplayInfo<Fields>("srl", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));                    
        opCodeDispInfoMap.put(OP_EXT_SRLI, new InternalDisplayInfo<Fields>("srli", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.IMM
        })));           
        opCodeDispInfoMap.put(OP_EXT_SUB, new InternalDisplayInfo<Fields>("sub", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));
        // sync lists REGISTER_C as its only operand.
        opCodeDispInfoMap.put(OP_EXT_SYNC, new InternalDisplayInfo<Fields>("sync", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C
        })));
        opCodeDispInfoMap.put(OP_EXT_TRAP, new InternalDisplayInfo<Fields>("trap", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE
        })));
        // wrctl is the only entry that lists the control register before register A.
        opCodeDispInfoMap.put(OP_EXT_WRCTL, new InternalDisplayInfo<Fields>("wrctl", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.CONTROL_REGISTER, Fields.REGISTER_A
        })));
        opCodeDispInfoMap.put(OP_EXT_XOR, new InternalDisplayInfo<Fields>("xor", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.REGISTER_C, Fields.REGISTER_A, Fields.REGISTER_B
        })));

        
        
        // Initialize the fieldTypes array for all display info objects.
        UniqueArrayCollection<DisplayInfo.FieldTypes> fieldTypesArrays = new UniqueArrayCollection<DisplayInfo.FieldTypes>();
        // setFieldTypes changes each entry in place and does not change the map's structure, so
        // walking the values view while updating the entries is fine.
        Collection<InternalDisplayInfo<Fields>> dispInfos = opCodeDispInfoMap.values();
        Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
        while (iter.hasNext()) {
            InternalDisplayInfo<Fields> dispInfo = iter.next();
            Fields[] fields = dispInfo.getFields();
            // The type array runs parallel to the field list: index i describes fields[i].
            // getDisplayInfo depends on this, because it fills fieldValues at the same indices.
            DisplayInfo.FieldTypes[] fieldTypes = new DisplayInfo.FieldTypes[fields.length];
            for (int fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
                fieldTypes[fieldIndex] = fieldTypesMap.get(fields[fieldIndex]);
            }
            // Entries with the same kinds get equal arrays. For example, every three-register
            // entry resolves to [OP_CODE, REGISTER, REGISTER, REGISTER].
            dispInfo.setFieldTypes(fieldTypesArrays.getArray(fieldTypes));
        }
    }

    
    /**
     * Creates a new R Instruction
     * 
     * @param instructionAddress The address of this instruction.
     * @param encoding The encoding for this instruction.
     */
    public RType(long instructionAddress, long encoding) {
        // This class adds no checks on the encoding here. An extension ID that is not in the table
        // is only caught later, in getDisplayInfo.
        super(instructionAddress, encoding);
    }
    

    /**
     * Gets the opcode as a string.
     * 
     * @return The opcode as a string
     */
    @Override
    public String getOpCodeAsString() {
        // The key is the extension ID from bits 11 to 16, not getOpCode, because the table holds
        // R-type entries under their extension IDs.
        return opCodeDispInfoMap.get(getOpCodeExtId()).getOpCodeString();
    }

    
    /**
     * Checks to see if this instruction is of a certain type
     * 
     * @param type The instruction type.
     * @return True if this instruction is the passed in type or false if
     * it is not.
     */
    @Override
    public boolean isType(Type type) {
        // Only callr, jmp, ret and eret match any type, and each of them matches exactly
        // FLOW_CONTROL and INDIRECT_BRANCH. For example, add returns false for every type.
        switch (getOpCodeExtId()) {
        case OP_EXT_CALLR:
        case OP_EXT_JMP:
            return ((type == Type.FLOW_CONTROL) || (type == Type.INDIRECT_BRANCH));
        // This group returns the same answer as the callr and jmp group above.
        case OP_EXT_RET:
        case OP_EXT_ERET:
            return ((type == Type.FLOW_CONTROL) || (type == Type.INDIRECT_BRANCH));    
        default:
            return false;
        }
    }
    
    
    /**
     * Gets the display info for this instruction.  
     * 
     * @return An object containing information about this instruction.
     */
    @Override
    public DisplayInfo getDisplayInfo() {
        InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCodeExtId());
        // This happens when the ID is not one of the 41 entries, for example 0x00 or 0x3F.
        if (info == null) {
            return INVALID_INSTRUCTION_DISPLAY_INFO;
        }
        Fields[] fields = info.getFields();
        Object[] fieldValues = new Object[fields.length];
        
        for (int i = 0; i < fieldValues.length; ++i) {
            // Values are filled in table order, so fieldValues[i] pairs with the field type at the
            // same index.
            switch (fields[i]) {
            case OP_CODE:
                fieldValues[i] = info.getOpCodeString();
                break;

            case IMM:
                // The value is boxed as a Long. It is only 0 to 31, so the mask leaves the number
                // unchanged: 0x1F becomes 31L.
                fieldValues[i] = getImmValue() & 0xFFFFFFFFL;
                break;
                
            case CONTROL_REGISTER:
                // The same bits as IMM, left as a boxed Integer.
                fieldValues[i] = getImmValue();
                break;

            case REGISTER_A:
                // Each register value is between 0 and 31.
                fieldValues[i] = getRegisterA();
                break;

            case REGISTER_B:
                fieldValues[i] = getRegisterB();
                break;

            case REGISTER_C:
                fieldValues[i] = getRegisterC();
                break;

            default:
                // The cases above cover all six Fields values, so this branch is not reached with
                // the current enum. If it were, the slot would stay null.
                Logger.error("ERROR: Invalid field.");
                break;
            }
        }
        
        // The returned field types array is the one resolved for this entry in the static block,
        // paired with fresh values decoded from this word.
        return new DisplayInfo(info.getFieldTypes(), fieldValues);
    }

    
    /**
     * Gets the 6 bit opcode extension ID.
     * 
     * @return The opcode extension ID for this instruction as an int.  This
     * value is zero extended.
     */
    public int getOpCodeExtId() {
        // For example, a word of 0x00018800 ANDed with 0x1F800 gives 0x18800, and shifting right
        // by 11 gives 0x31, which is add.
        return (int) ((getWord() & OP_CODE_EXT_ID_MASK) >> OP_CODE_EXT_ID_OFFSET);
    }
    
    
    /**
     * Gets the 5 bit immediate value for this instruction as an int.
     * 
     * @return The immediate value for this instruction as an int.  This
     * value is zero extended.
     */
    public int getImmValue() {
        // For example, a word of 0x000007C0 gives 31. Both IMM and CONTROL_REGISTER display this
        // value.
        return (int) ((getWord() & OP_CODE_EXT_IMM_MASK) >> OP_CODE_EXT_IMM_OFFSET);
    }
    
    
    /**
     * Gets the register A for this instruction as an int.
     *
     * @return The register A as an int.
     */
    public int getRegisterA() {
        // For example, a word of 0xF8000000 gives 31. Masking with a long before the shift keeps
        // the result in the range 0 to 31.
        return (int) ((getWord() & REG_A_MASK) >> REG_A_OFFSET);
    }

    
    /**
     * Gets the register B for this instruction as an int.
     *
     * @return The register B as an int.
     */
    public int getRegisterB() {
        // For example, a word of 0x07C00000 gives 31, and 0x00400000 gives 1.
        return (int) ((getWord() & REG_B_MASK) >> REG_B_OFFSET);
    }


    /**
     * Gets the register C for this instruction as an int.
     *
     * @return The register C as an int.
     */
    public int getRegisterC() {
        // For example, a word of 0x00020000 gives 1, and 0x003E0000 gives 31.
        return (int) ((getWord() & REG_C_MASK) >> REG_C_OFFSET);
    }
}
