package monitor.gdb.instruction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import monitor.Logger;
import monitor.misc.UniqueArrayCollection;

/**
 * Represents J-instruction type.
 *
 */
public class JType extends Instruction {
    // Masks and offsets
    public final static int IMM_OFFSET = 6;
    /**
     * Bits 6 to 31 of the word form a 26-bit field, so getImmValue ranges from 0 to 0x3FFFFFF.
     */
    public final static long IMM_MASK = 0xFFFFFFC0L;

    
    /**
     * These are the field kinds a J-type instruction can display. Every kind used in a field list
     * needs an entry in fieldTypesMap.
     */
    private enum Fields {
        OP_CODE, 
        UNSIGNED_IMM,
        ADDRESS_LINK_X4
    }
    private static final HashMap<Fields, DisplayInfo.FieldTypes> fieldTypesMap = new HashMap<Fields, DisplayInfo.FieldTypes>();
    
    static {
        fieldTypesMap.put(Fields.OP_CODE, DisplayInfo.FieldTypes.OP_CODE);
        fieldTypesMap.put(Fields.UNSIGNED_IMM, DisplayInfo.FieldTypes.FULL_IMMEDIATE);
        fieldTypesMap.put(Fields.ADDRESS_LINK_X4, DisplayInfo.FieldTypes.ADDRESS_LINK);
    }

    
    /**
     * A list of opcodes.
     */
    public final static int OP_CALL = 0;

    
    // Used to map opcodes to display information.
    private static final HashMap<Integer, InternalDisplayInfo<Fields>> opCodeDispInfoMap;
    
    static {
        // Static blocks run in textual order, so fieldTypesMap is already filled when the loop
        // below reads it.
        opCodeDispInfoMap = new HashMap<Integer, InternalDisplayInfo<Fields>>();
        UniqueArrayCollection<Fields> fieldsArrays = new UniqueArrayCollection<Fields>();

        // Array order is display order. OP_CALL is the only opcode given an entry.
        opCodeDispInfoMap.put(OP_CALL, new InternalDisplayInfo<Fields>("call", fieldsArrays.getArray(new Fields[] {
            Fields.OP_CODE, Fields.UNSIGNED_IMM, Fields.ADDRESS_LINK_X4
        })));        
        
        // Initialize the fieldTypes array for all display info objects.
        UniqueArrayCollection<DisplayInfo.FieldTypes> fieldTypesArrays = new UniqueArrayCollection<DisplayInfo.FieldTypes>();
        // Each type array is built in the same index order as its fields, so in getDisplayInfo
        // type i always describes value i. A field kind missing from fieldTypesMap would leave a
        // null type in its slot.
        Collection<InternalDisplayInfo<Fields>> dispInfos = opCodeDispInfoMap.values();
        Iterator<InternalDisplayInfo<Fields>> iter = dispInfos.iterator();
        while (iter.hasNext()) {
            InternalDisplayInfo<Fields> dispInfo = iter.next();
            Fields[] fields = dispInfo.getFields();
            DisplayInfo.FieldTypes[] fieldTypes = new DisplayInfo.FieldTypes[fields.length];
            for (int fieldIndex = 0; fieldIndex < fields.length; ++fieldIndex) {
                fieldTypes[fieldIndex] = fieldTypesMap.get(fields[fieldIndex]);
            }
            dispInfo.setFieldTypes(fieldTypesArrays.getArray(fieldTypes));
        }
    }

    
    /**
     * Creates a new J Instruction
     * 
     * @param instructionAddress The address of this instruction.
     * @param encoding The encoding for this instruction.
     */
    public JType(long instructionAddress, long encoding) {
        super(instructionAddress, encoding);
    }
    

    /**
     * Gets the opcode as a string.
     * 
     * @return The opcode as a string
     */
    @Override
    public String getOpCodeAsString() {
        // Expects opcode OP_CALL, the only key in opCodeDispInfoMap.
        return opCodeDispInfoMap.get(getOpCode()).getOpCodeString();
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
        switch (getOpCode()) {
        case OP_CALL:
            // call matches both flow control and unconditional branch. Any other opcode matches no
            // type.
            return ((type == Type.FLOW_CONTROL) || (type == Type.UNCONDITIONAL_BRANCH));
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
        // Expects opcode OP_CALL, like getOpCodeAsString.
        InternalDisplayInfo<Fields> info = opCodeDispInfoMap.get(getOpCode());
        Fields[] fields = info.getFields();
        Object[] fieldValues = new Object[fields.length];
        
        for (int i = 0; i < fieldValues.length; ++i) {
            switch (fields[i]) {
            case OP_CODE:
                fieldValues[i] = info.getOpCodeString();
                break;

            case UNSIGNED_IMM:
                fieldValues[i] = (long) getImmValue();
                break;

            case ADDRESS_LINK_X4:
                // The immediate times 4 replaces the low 28 bits of this instruction's address.
                // For example, immediate 0x100 at 0xC8000000 displays as link 0xC0000400.
                fieldValues[i] = (getAddress() & 0xF0000000L) | (long) getImmValue() * BYTE_SIZE;
                break;
                
            default:
                Logger.error("ERROR: Invalid field.");
            }
        }
        
        return new DisplayInfo(info.getFieldTypes(), fieldValues);
    }


    /**
     * Gets the 26 bit immediate value for this instruction as an int.
     * 
     * @return The immediate value for this instruction as an int.  This
     * value is zero extended.
     */
    public int getImmValue() {
        // The low 6 bits are dropped. For example, word 0x00000400 gives 0x400 >> 6 = 0x10.
        return (int) ((getWord() & IMM_MASK) >> IMM_OFFSET);
    }
}
