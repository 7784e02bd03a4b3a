/*
 * Turns memory contents into decoded instructions on demand and caches them. A lookup first asks
 * the collection which fixed-size blocks in the range have gaps. It then reads each such block
 * whole from memory, decodes every word through the shared factory, and stores the result. Finally
 * it answers from the collection.
 */
package monitor.gdb.instruction;

import monitor.gdb.ConnectionBusyException;
import monitor.gdb.memory.Memory;

public class Disassembler {
  public Disassembler(Memory memory) {
    this.memory = memory;
    this.instructions = new InstructionCollection(
        InstructionCollection.DEFAULT_MAX_BLOCKS);
  }

  public Instruction disassemble(long address) throws ConnectionBusyException {

    // Maps exactly one instruction slot; the address must be 4-byte aligned, or checkAddress
    // throws.
    mapAddressRange(address, address + Instruction.BYTE_SIZE);
    return this.instructions.getInstruction(address);
  }

  public Instruction[] disassemble(long startAddress, long endAddress)
      throws ConnectionBusyException {

    mapAddressRange(startAddress, endAddress);
    return this.instructions.getInstructions(startAddress, endAddress);
  }

  public void mapAddressRange(long startAddress, long endAddress)
      throws ConnectionBusyException {
    Instruction.checkAddress(startAddress, endAddress);

    // A null result means every slot in the range is already cached, so no memory is read.
    long[] unmappedBlocks = this.instructions.findBlocksWithUnmappedAddresses(
        startAddress, endAddress);
    if (unmappedBlocks != null) {
      // fill in all instructions in each of the unmapped blocks
      for (int block = 0; block < unmappedBlocks.length; block++) {
        // The whole block is re-read and rewritten even when only one slot was missing, so slots
        // past endAddress are filled as well.
        long[] values = this.memory.getContents32(unmappedBlocks[block],
            unmappedBlocks[block]
                + (InstructionCollection.INSTRS_BYTES_PER_BLOCK));
        long instrAddress = unmappedBlocks[block];
        for (int index = 0; index < values.length; index++) {

          // Negative words from memory are stored as invalid instructions instead of being
          // decoded.
          if (values[index] >= 0) {
            this.instructions.addInstruction(instrAddress, InstructionFactory
                .getSharedInstance().createInstruction(instrAddress,
                    values[index]));
          } else {
            this.instructions.addInstruction(instrAddress,
                new InvalidInstruction(instrAddress));
          }

          // The address advances in step with the value index, so values[i] is stored at the block
          // base plus 4 * i.
          instrAddress += Instruction.BYTE_SIZE;

        }

      }
    }
  }

  private Memory memory;
  private InstructionCollection instructions;
}
