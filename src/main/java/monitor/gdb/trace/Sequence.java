package monitor.gdb.trace;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import monitor.Logger;
import monitor.Util;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.instruction.IType;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.instruction.JType;
import monitor.misc.NodeLinkedList;
import monitor.misc.OffsetVector;

/**
 * Builds a trace of executed code as a list of blocks and compresses it batch by batch.
 * Instruction blocks are shared by key in instrBlockMap and groups in blockGroups, both reference
 * counted. IDs come from nextBlockId and grow until clear().
 */
public class Sequence {
	
	private HashMap<Long,InstructionBlock> instrBlockMap;
	private HashMap<BlockGroup,BlockGroup> blockGroups;
	private HashSet<Long> pastBranchDestAddresses;
	private NodeLinkedList<Block> traceSeq;
	private long exceptionAddress;
	private int nextBlockId;
	private long lastPC;
	private final String debugName;
	
	private static final int FIRST_BLOCK_ID = 0;
	
	/**
	 * 2-bit branch codes packed into the data of a branch message.
	 */
	private static final int BRANCH_NOP = 0;
	private static final int BRANCH_UNCONDITIONAL_JUMP = 1;
	private static final int BRANCH_CONDITIONAL_NOT_TAKEN = 2;
	private static final int BRANCH_CONDITIONAL_TAKEN = 3;
	
	Sequence(String debugName) {
		this.debugName = debugName;
		instrBlockMap = new HashMap<Long,InstructionBlock>();
		blockGroups = new HashMap<BlockGroup,BlockGroup>();
		traceSeq = new NodeLinkedList<Block>();
		pastBranchDestAddresses = new HashSet<Long>();
		clear();
	}

	/**
	 * Returns the live list.
	 */
	public NodeLinkedList<Block> getList() {
		return traceSeq;
	}

	public void setExceptionAddress(long exceptionAddress) {
		this.exceptionAddress = exceptionAddress;
	}
	
	NodeLinkedList.Node<Block> addBlock(Block block) {
		return traceSeq.addToTail(block);
	}
	
	void clear() {
		instrBlockMap.clear();
		blockGroups.clear();
		traceSeq.clear();
		pastBranchDestAddresses.clear();
		// -1 means no stop PC is recorded yet. The gap check only compares it once the list is
		// non-empty.
		lastPC = -1;
		nextBlockId = FIRST_BLOCK_ID;
	}
	
	public static class ProcessingException extends Exception {
		public ProcessingException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Appends the blocks for one batch of trace messages that ends with the target stopped at
	 * curPCStop. Messages before the first sync point are dropped. A ProcessingException is thrown
	 * if there is no sync point, or if a flow control instruction does not match the message.
	 */
	void processTraceMessages(GDB gdb, LinkedList<Message> msgs, long curPCStop)
			throws ProcessingException
			{
		Iterator<Message> msgIter = msgs.iterator();
		
		if(!msgIter.hasNext()) return;
		
		// Get first message.
		Message msg = msgIter.next();
		
		// Check whether there's a sequencing gap.
		boolean synced = true;
		// Compared against the previous batch's stop PC before it is overwritten below. A batch
		// continues the trace only if its first message is a sync point at that PC.
		if(traceSeq.size() > 0 && (!msg.isSyncPoint() || msg.getData() != lastPC)) {
			addBlock(MarkerBlock.GAP_MARKER);
			synced = false;
		} else if(traceSeq.size() == 0) {
			synced = false;
		}
		
		// Skip messages until reach a sync point.
		while(!msg.isSyncPoint() && msgIter.hasNext()) {
			msg = msgIter.next();
		}
		if(!msg.isSyncPoint()) {
			processingError("Could not find a synchronization point.");
			return;
		}
		
		lastPC = curPCStop;
		long curPC = msg.getData();
		
		InstructionBlock curInstrBlock;
		if(synced && traceSeq.getTail().value.getType() == BlockType.INSTRUCTION) {
			// Merge last and new runs. Last run may be allocated a new block,
			// so get last block. Remove and see how many references to it
			// there are outstanding. If only one (which will be from us), merge
			// runs and delete last block. Otherwise, start a new block for
			// the new run.
			curInstrBlock = (InstructionBlock)traceSeq.getTail().value;
			// Zero means the tail held the only reference. The count is restored for
			// checkoutInstrBlock, which removes the block from the map so it can grow and be
			// recommitted under its new key. A block referenced elsewhere gets its count back and is
			// left as it is.
			if(curInstrBlock.decrRefCount() == 0) {
				curInstrBlock.incrRefCount();
				traceSeq.removeTail();
				checkoutInstrBlock(curInstrBlock);
			} else {
				curInstrBlock.incrRefCount();
				curInstrBlock = new InstructionBlock(curPC, curPC + 4);
			}
		} else {
			// Start a new run from the branch destination.
			curInstrBlock = new InstructionBlock(curPC, curPC + 4);
		}
		
		HashSet<Long> branchDestAddresses = new HashSet<Long>();
		// IDs of at least newIdsStart are issued during this call. Lower IDs mark blocks that
		// existed before, which are recompression candidates.
		int newIdsStart = nextBlockId;
		HashSet<Block> recmprCandidates = new HashSet<Block>();
		// The old tail, or the members of a tail group, become candidates so compression can reach
		// across the batch boundary.
		NodeLinkedList.Node<Block> lastOldNode = traceSeq.getTail();
		if(lastOldNode != null) {
			// Expand last block if it contains blocks.
			Block lastOldBlock = lastOldNode.value;
			if(lastOldBlock instanceof BlockGroup) {
				Iterator<Block> blockIter = ((BlockGroup)lastOldBlock).expandIterator();
				while(blockIter.hasNext()) {
					recmprCandidates.add(blockIter.next());
				}
			} else if(!(lastOldBlock instanceof MarkerBlock)) { 
				recmprCandidates.add(lastOldBlock);
			}
		}
		
		while(msgIter.hasNext()) {
			msg = msgIter.next();
			
			switch(msg.getType()) {
				case Message.TYPE_BR:
					// There was a branch.
					int data = (int)msg.getData();
					// The data packs 2-bit branch codes, lowest bits first. The loop stops when
					// the remaining bits are zero, so trailing NOP codes end it, while a NOP
					// between codes is skipped. Example: 0b1101 gives code 1, then code 3.
					while(true) {
						if(data == 0) break;
						int brType = data & 0x3;
						if(brType != BRANCH_NOP) {
							// Advance to next branch/jump instruction.
							Instruction.Type instrType;
							switch(brType) {
								case BRANCH_UNCONDITIONAL_JUMP:
									instrType = Instruction.Type.UNCONDITIONAL_BRANCH;
									break;
								case BRANCH_CONDITIONAL_TAKEN:
								case BRANCH_CONDITIONAL_NOT_TAKEN:
									instrType = Instruction.Type.CONDITIONAL_BRANCH;
									break;
								// After the NOP check brType is 1 to 3, so this case is not
								// reached.
								default:
									instrType = null;
									break;
							}
							Instruction brInstr = advanceToFlowControlInstr(gdb, curPC,	instrType);
							
							// Advance to branch instruction.
							curPC = brInstr.getAddress();
							
							// Extend current block to end at branch instruction.
							curInstrBlock = extendInstrBlock(curInstrBlock,
									curPC + 4, newIdsStart, recmprCandidates);
							// Add to list and map.
							addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
							
							// Determine where the branch goes and record it.
							switch(brType) {
								case BRANCH_UNCONDITIONAL_JUMP:
								case BRANCH_CONDITIONAL_TAKEN:
									// Jumping or branching -- get destination.
									curPC = resolveBranchTakenAddress(brInstr);
									// Record address. Will be used to split
									// instruction blocks.
									branchDestAddresses.add(curPC);
									break;
								case BRANCH_CONDITIONAL_NOT_TAKEN:
									// Not branching -- go to next instruction.
									curPC += 4;
									break;
							}
							
							// Start new block from curPC.
							curInstrBlock = new InstructionBlock(curPC, curPC);
						}
						data = data >>> 2;
					}
					break;
				case Message.TYPE_INTERRUPT:
					// There was an exception.
					curPC = msg.getData() - 4;
					
					// End current block.
					curInstrBlock = extendInstrBlock(curInstrBlock, curPC + 4, newIdsStart, recmprCandidates);
					// Add to list and map.
					addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
					
					// Start new block at exception address.
					curInstrBlock = new InstructionBlock(exceptionAddress, exceptionAddress);
					curPC = exceptionAddress;
					break;
				case Message.TYPE_SYNC:
					// Sync point at a flow control instruction.
					long msgAddr = msg.getData();
					
					// Advance to the next flow control instruction.
					Instruction brInstr = advanceToFlowControlInstr(gdb, curPC,
							Instruction.Type.FLOW_CONTROL); 
					// Accepted sync addresses are the fall-through after the instruction or, for a
					// direct branch, its target.
					if(msgAddr == brInstr.getAddress() + 4) {
						synced = true;
					} else if((brInstr.isType(Instruction.Type.CONDITIONAL_BRANCH) ||
							   brInstr.isType(Instruction.Type.UNCONDITIONAL_BRANCH)) &&
							  msgAddr == resolveBranchTakenAddress(brInstr)) {
						synced = true;
					} else {
						processingError("Unable to synchronize with synchronization point. " +
								"(" + msg + ")");
						return;
					}
					
					// End current block after the flow control instruction.
					curInstrBlock = extendInstrBlock(curInstrBlock, brInstr.getAddress() + 4,
							newIdsStart, recmprCandidates);
					// Add to list and map.
					addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
					
					// Start new block from msgAddr.
					curPC = msgAddr;
					curInstrBlock = new InstructionBlock(curPC, curPC);
					break;
				case Message.TYPE_JUMP:
					// There was an indirect branch.
					
					// Advance to the indirect branch instruction.
					brInstr = advanceToFlowControlInstr(gdb, curPC, 
							Instruction.Type.INDIRECT_BRANCH);
					curPC = brInstr.getAddress();
					
					// End current block after the indirect branch instruction.
					curInstrBlock = extendInstrBlock(curInstrBlock, curPC + 4,
							newIdsStart, recmprCandidates);
					// Add to list and map.
					addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
					
					// Start new block at destination.
					curPC = msg.getData();
					curInstrBlock = new InstructionBlock(curPC, curPC);
					break;
				case Message.TYPE_GAP:
					// Synced; but check data.
					msgAddr = msg.getData();
					// Example: curPC 0x100 and message 0x104 extend the block to end at 0x108.
					if(msgAddr == curPC + 4) {
						// Good; go to next instruction.
						curPC = msgAddr;
						curInstrBlock = extendInstrBlock(curInstrBlock, curPC + 4,
								newIdsStart, recmprCandidates); 
					} else if(msgAddr == curPC) {
						// Good; just continue on current instruction.
					} else {
						// Not synced. Start a new run.
						addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
						
						// Add a gap marker to the list.
						addBlock(MarkerBlock.GAP_MARKER);
						
						// Start new run.
						curPC = msgAddr;
						curInstrBlock = new InstructionBlock(curPC, curPC + 4);
					}
					break;
			}
		}
		
		// Advance to last PC. Sometimes misses the last instruction.
		if(curPC != lastPC) {
			curInstrBlock = extendInstrBlock(curInstrBlock, lastPC, newIdsStart, recmprCandidates);
		}
		// Add last working instruction block if length is non-zero.
		if(curInstrBlock.getStartAddress() != curInstrBlock.getEndAddress()) {
			addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
		}
		
		// Process recorded branch destination addresses to see if they
		// splice existing blocks.
		processBranchDestAddresses(branchDestAddresses, recmprCandidates);
		// Recorded after splitting so later extensions also stop at these addresses.
		pastBranchDestAddresses.addAll(branchDestAddresses);
		
		// Recompress the modified part of the trace.
		RecompressInfo recmprInfo = getRecompressInfo(traceSeq, recmprCandidates, newIdsStart);
		NodeLinkedList.Node<Block> firstNodeToCompress;
		int firstNodeToCompressIndex;
		// With no candidate in the old part, the whole trace is recompressed from the head.
		if(recmprInfo.firstNode != null) {
			firstNodeToCompress = expand(traceSeq, recmprInfo.firstNode,
					recmprInfo.lastNode, recmprCandidates);
			firstNodeToCompressIndex = recmprInfo.firstNodeIndex;
		} else {
			firstNodeToCompress = traceSeq.getHead();
			firstNodeToCompressIndex = 0;
		}
		compress(firstNodeToCompress, firstNodeToCompressIndex);
		
		// Still have an instruction block that didn't get added?
		if(curInstrBlock.getStartAddress() == curInstrBlock.getEndAddress()) {
			addInstrBlock(curInstrBlock, newIdsStart, recmprCandidates);
		}
	}
	
	/**
	 * Forces a block to be deleted from the instruction block map.
	 * @param instrBlock the block to delete.
	 */
	private void checkoutInstrBlock(InstructionBlock instrBlock) {
		if(instrBlock.decrRefCount() != 0) {
			throw new RuntimeException("Checking out InstructionBlock with more than one reference!");
		}
		instrBlockMap.remove(instrBlock.getKey());
	}
	
	/**
	 * Tries to commit an instruction block to the map. If a block with the
	 * same key is already in the map, that block is used instead. The
	 * reference count of the returned block is incremented.
	 * @param instrBlock the block to be (potentially) committed.
	 * @return a reference to the block in the map.
	 */
	private InstructionBlock commitInstrBlock(InstructionBlock instrBlock) {
		// Find block in map.
		InstructionBlock block = instrBlockMap.get(instrBlock.getKey());
		// Block from the map found?
		if(block == null) {
			// No. Try to commit passed block.
			instrBlockMap.put(instrBlock.getKey(), instrBlock);
			block = instrBlock;
			// Assign an ID.
			if(block.getId() < 0) block.setId(nextBlockId++);
		}
		// Check ID in given block is same as ID in mapped block
		// and not already used.
		if(instrBlock.getId() != block.getId() &&
				instrBlock.getId() == nextBlockId - 1) {
			// Failed. Unused ID in given block; deallocate and use block ID.
			nextBlockId--;
		}
		// Increment reference count of the block in the map.
		block.incrRefCount();
		// If the given block carried the most recently issued ID but another mapped block was
		// used, that ID was handed back: nextBlockId 8 with a given ID of 7 leaves nextBlockId at
		// 7.
		return block;
	}
	
	/**
	 * Returns the mapped block, which may be a different object from instrBlock. Only blocks that
	 * existed before this batch become candidates.
	 */
	private InstructionBlock addInstrBlock(InstructionBlock instrBlock,
			int newIdsStart, HashSet<Block> recmprCandidates) {
		// Commit block.
		InstructionBlock block = commitInstrBlock(instrBlock);
		// Add block.
		addBlock(block);
		// Mark pre-existing block for recompression.
		if(block.getId() < newIdsStart) {
			// Block was already in map.
			recmprCandidates.add(block);
		}
		return block;
	}
	
	private InstructionBlock extendInstrBlock(InstructionBlock instrBlock, long extendTo,
			int newIdsStart, HashSet<Block> recmprCandidates) {
		// Only addresses from start + 4, or the current end if that is later, up to before
		// extendTo - 4 are checked. A block [0x100,0x104) extended to 0x114 checks 0x104, 0x108
		// and 0x10c. A hit at 0x108 commits [0x100,0x108) and recurses from 0x108, one level per
		// split.
		for(long address = Math.max(instrBlock.getStartAddress() + 4, instrBlock.getEndAddress());
				address < extendTo - 4; address += 4) {
			// Is this address a past branch destination?
			if(pastBranchDestAddresses.contains(address)) {
				// Yes. Extend and add what we got.
				instrBlock.extendBlock(address);
				addInstrBlock(instrBlock, newIdsStart, recmprCandidates);
				// Start a new block at the destination.
				InstructionBlock block = new InstructionBlock(address, address);
				// Try to extend again.
				return extendInstrBlock(block, extendTo, newIdsStart, recmprCandidates);
			}
		}
		// Nope. Extend and return.
		instrBlock.extendBlock(extendTo);
		return instrBlock;
	}
	
	/**
	 * Retries every 10 ms with no limit while the connection is busy. An interrupt during the
	 * sleep is ignored, and retrying continues.
	 */
	private Instruction disassembleAddress(GDB gdb, long address) {
		while(true) {
			try {
				return gdb.disassembleAddress(address);
			} catch (ConnectionBusyException e) {
				try {
					// Sleep 10 ms, hopefully the GDB server will process
					// the message.
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					// Shouldn't happen.
				}
			}
		}
	}
	
	/**
	 * Scans forward in 4-byte steps from curPC, inclusive, with no upper bound. A non-matching
	 * instruction type always throws, so null is never returned.
	 */
	private Instruction advanceToFlowControlInstr(GDB gdb, long curPC, Instruction.Type instrType)
			throws ProcessingException
			{
		Instruction instr = disassembleAddress(gdb, curPC);
		while(!instr.isType(Instruction.Type.FLOW_CONTROL)) {
			curPC += 4;
			instr = disassembleAddress(gdb, curPC);
		}
		if(instr.isType(instrType)) {
			return instr;
		} else {
			processingError("Unexpected flow control instruction " +
					"(at " + Util.longToHex(instr.getAddress(), 8) +
					"); expecting " + instrType.toString());
			return null;
		}
	}
	
	/**
	 * An IType target is relative to the next instruction: address 0x1000 with immediate 0x20
	 * gives 0x1024. A JType immediate times 4 replaces the low 28 bits of the instruction's own
	 * address: 0x400 at 0xC8000000 gives 0xC0001000. Other instruction kinds throw.
	 */
	private long resolveBranchTakenAddress(Instruction brInstr) {
		if(brInstr instanceof IType) {
			return brInstr.getAddress() + 4 + ((IType)brInstr).getImmValue();
		} else if(brInstr instanceof JType) {
			return (brInstr.getAddress() & 0xF0000000L) | ((JType)brInstr).getImmValue() * 4L;
		} else {
			throw new IllegalArgumentException("Cannot resolve branch taken address!");
		}
	}
	
	/**
	 * Splits every mapped block that strictly contains a destination: [0x100,0x110) with 0x108
	 * gives [0x100,0x108) and [0x108,0x110). A destination equal to a block start needs no split.
	 */
	private void processBranchDestAddresses(HashSet<Long> branchDestAddresses,
			HashSet<Block> recmprCandidates) {
		// Splits are collected as triples (old block, first half, second half) and applied
		// afterwards. Changing the map while iterating values() would throw
		// ConcurrentModificationException.
		Vector<InstructionBlock> blockMods = new Vector<InstructionBlock>();
		Iterator<Long> addrIter = branchDestAddresses.iterator();
		while(addrIter.hasNext()) {
			// Get branch destination address.
			long splitAddr = addrIter.next();
			
			blockMods.clear();
			
			// Go through blocks in the instruction block map.
			Collection<InstructionBlock> blocks = instrBlockMap.values();
			Iterator<InstructionBlock> blockIter = blocks.iterator();
			while(blockIter.hasNext()) {
				InstructionBlock block = blockIter.next();
				// Would the block need to be split?
				if(splitAddr > block.getStartAddress() &&
						splitAddr < block.getEndAddress()) {
					// Yes; split block into two (reused for helper blocks).
					InstructionBlock rblock1 = new InstructionBlock(block.getStartAddress(), splitAddr);
					InstructionBlock rblock2 = new InstructionBlock(splitAddr, block.getEndAddress());
					// Add blocks to replace list.
					blockMods.add(block);
					blockMods.add(rblock1);
					blockMods.add(rblock2);
				}
			}
			
			// Merge new blocks in the trace sequence.
			Iterator<InstructionBlock> blockModIter = blockMods.iterator();
			while(blockModIter.hasNext()) {
				InstructionBlock blockToRemove = blockModIter.next();
				InstructionBlock rblock1 = blockModIter.next();
				InstructionBlock rblock2 = blockModIter.next();
				
				// Remove original block from the map.
				instrBlockMap.remove(blockToRemove.getKey());
				// Commit the first replacement block to the map.
				rblock1.setId(blockToRemove.getId());
				rblock1 = commitInstrBlock(rblock1);
				// Commit the second replacement block.
				rblock2 = commitInstrBlock(rblock2);
				
				// Go through trace sequence.
				NodeLinkedList.Node<Block> curBlock = traceSeq.getHead();
				// Every occurrence is replaced. Scanning resumes after node2 so the inserted nodes
				// are not visited.
				while(curBlock != null) {
					Block traceBlock = curBlock.value;
					if(blockToRemove == traceBlock) {
						// Replace reference to blockToRemove with block1, block2.
						NodeLinkedList.Node<Block> nodeToRemove = curBlock;
						NodeLinkedList.Node<Block> node1 = traceSeq.addAfter(curBlock, rblock1);
						NodeLinkedList.Node<Block> node2 = traceSeq.addAfter(node1, rblock2);
						rblock1.incrRefCount();
						rblock2.incrRefCount();
						// Set the next node for the next iteration.
						curBlock = node2.getNext();
						// Remove the old block.
						traceSeq.unlink(nodeToRemove);
					} else {
						// Try the next block.
						curBlock = curBlock.getNext();
					}
				}
				// The commits counted one reference each; the occurrences are counted above.
				rblock1.decrRefCount();
				rblock2.decrRefCount();
				// Remove original block from recompress candidates.
				recmprCandidates.remove(blockToRemove);
				// Remove the old block from the instruction block map.
				instrBlockMap.remove(blockToRemove);
			}
		}
	}
	
	private void processingError(String errMsg) throws ProcessingException {
		throw new ProcessingException(errMsg);
	}
	
	private static class RecompressInfo {
		
		public final NodeLinkedList.Node<Block> firstNode, lastNode;
		public final int firstNodeIndex;
		
		public RecompressInfo(NodeLinkedList.Node<Block> firstNode,
				NodeLinkedList.Node<Block> lastNode, int firstNodeIndex) {
			this.firstNode = firstNode;
			this.lastNode = lastNode;
			this.firstNodeIndex = firstNodeIndex;
		}
		
	}
	
	/**
	 * Scans the part of the trace that existed before this batch, stopping at the first block with
	 * an ID of at least newIdsStart. firstNode is the first node that is, or contains, a
	 * candidate; lastNode is the last node scanned. firstNodeIndex counts expanded blocks before
	 * firstNode: a group of 3, then an instruction, then the candidate gives 4. firstNode is null
	 * when no candidate is found.
	 */
	private RecompressInfo getRecompressInfo(NodeLinkedList<Block> traceSeq,
			HashSet<Block> recmprCandidates, int newIdsStart) {
		NodeLinkedList.Node<Block> firstNode = null, lastNode = null;
		NodeLinkedList.Node<Block> curNode = traceSeq.getHead();
		int firstNodeIndex = 0;
		boolean firstNodeFound = false;
		while(curNode != null) {
			Block block = curNode.value;
			if(block.getId() >= newIdsStart) break;
			
			// If not first node yet, check if this is it.
			if(!firstNodeFound) {
				if(block instanceof BlockGroup) {
					BlockGroup blockGroup = (BlockGroup)block;
					if(blockGroup.containsOneOf(recmprCandidates)) {
						firstNode = curNode;
						firstNodeFound = true;
					}
				} else if(recmprCandidates.contains(block)) {
					firstNode = curNode;
					firstNodeFound = true;
				}
			}
			
			lastNode = curNode;
			
			if(!firstNodeFound) {
				if(block instanceof BlockGroup) {
					firstNodeIndex += ((BlockGroup)block).getExpandedLength();
				} else {
					firstNodeIndex++;
				}
			}
			
			curNode = curNode.getNext();
		}
		return new RecompressInfo(firstNodeFound ? firstNode : null, lastNode, firstNodeIndex);
	}
	
	/**
	 * Detaches startNode through the tail into a list of its own. Both passes repeat until neither
	 * reports a change, and the result is reattached at the tail. Nodes before startNode are not
	 * touched.
	 */
	private void compress(NodeLinkedList.Node<Block> startNode, int startNodeIndex) {
		NodeLinkedList.Node<Block> endNode = traceSeq.getTail();
		traceSeq.unlink(startNode, endNode);
		NodeLinkedList<Block> cmprList = new NodeLinkedList<Block>(startNode, endNode);
		while(true) {
			boolean changed = false;
			changed |= compressRepeatingBlocks(cmprList); 
			changed |= compressRepeatingSequences(cmprList, startNodeIndex);
			if(changed == false) break;
		}
		traceSeq.addToTail(cmprList);
	}
	
	/**
	 * endNode is inclusive, and atEnd is taken before curNode can be unlinked. Only groups holding
	 * a candidate are expanded. Only the expansion of the very first node changes the returned
	 * start.
	 */
	private NodeLinkedList.Node<Block> expand(NodeLinkedList<Block> list,
			NodeLinkedList.Node<Block> startNode, NodeLinkedList.Node<Block> endNode,
			HashSet<Block> recmprCandidates) {
		NodeLinkedList.Node<Block> curNode = startNode;
		boolean atEnd = false, firstNode = true;
		do {
			atEnd = curNode == endNode;
			Block block = curNode.value;
			if(block instanceof BlockGroup) {
				BlockGroup blockGroup = (BlockGroup)block;
				if(blockGroup.containsOneOf(recmprCandidates)) {
					Iterator<Block> blockIter = blockGroup.expandIterator();
					while(blockIter.hasNext()) {
						NodeLinkedList.Node<Block> node = list.addBefore(curNode, blockIter.next());
						if(firstNode) {
							startNode = node;
							firstNode = false;
						}
					}
					curNode = list.unlink(curNode);
				} else {
					curNode = curNode.getNext();
				}
			} else {
				curNode = curNode.getNext();
			}
			firstNode = false;
		} while(!atEnd);
		return startNode;
	}
	
	/**
	 * Start positions are kept ascending without duplicates; the binarySearch calls depend on that
	 * order.
	 */
	private static class RepeatSequenceInfo {
		
		private final Vector<Integer> startPos;
		private final int length;
		private final SequenceBlock seqBlock;
		
		public RepeatSequenceInfo(SequenceBlock seqBlock, int length, int firstStartPos) {
			this.seqBlock = seqBlock;
			this.length = length;
			startPos = new Vector<Integer>();
			addStartPosition(firstStartPos);
		}
		
		public SequenceBlock getSequenceBlock() {
			return seqBlock;
		}
		
		public void addStartPosition(int startPosToAdd) {
			int index = Collections.binarySearch(startPos, startPosToAdd);
			if(index < 0) {
				startPos.add(-index - 1, startPosToAdd);
			}
		}
		
		public void removeStartPosition(int startPosToRemove) {
			int index = Collections.binarySearch(startPos, startPosToRemove);
			if(index >= 0) {
				startPos.removeElementAt(index);
			}
		}
		
		public boolean hasStartPosition(int startPosToCheck) {
			return Collections.binarySearch(startPos, startPosToCheck) >= 0;
		}
		
		public Vector<Integer> getStartPositions() {
			return startPos;
		}
		
		public int getInstanceCount() {
			return startPos.size();
		}
		
		public int getLength() {
			return length;
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("length=");
			str.append(length);
			str.append(",starting positions=[");
			Iterator<Integer> iter = startPos.iterator();
			while(iter.hasNext()) {
				str.append(iter.next());
				if(iter.hasNext()) str.append(", ");
			}
			str.append("]");
			return str.toString();
		}
	}
	
	/**
	 * One entry per block of an occurrence: the occurrence's start and the block's offset within
	 * it.
	 */
	private static class RepeatSequenceBlockInfo {
		
		private final int startPos, posInSeq;
		private final RepeatSequenceInfo seqInfo;
		
		public RepeatSequenceBlockInfo(int startPos, int posInSeq,
				RepeatSequenceInfo seqInfo) {
			this.startPos = startPos;
			this.posInSeq = posInSeq;
			this.seqInfo = seqInfo;
		}
		
		public int getStartPosition() {
			return startPos;
		}
		
		public int getPosInSequence() {
			return posInSeq;
		}
		
		public RepeatSequenceInfo getSequenceInfo() {
			return seqInfo;
		}
		
		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append("startPos=");
			str.append(startPos);
			str.append(",posInSeq=");
			str.append(posInSeq);
			str.append(",");
			str.append(seqInfo.toString());
			return str.toString();
		}
	}
	
	/**
	 * Reports a change whenever enumeration found at least one repeating sequence.
	 */
	private boolean compressRepeatingSequences(NodeLinkedList<Block> list, int firstIndex) {
		boolean changed = false;
		
		if(list.size() == 0) return changed;
		
		// Positions from here on start at firstIndex for the list head. The list and the block
		// info vector are both given the offset -firstIndex so those positions index them
		// directly.
		list.setIndexOffset(-firstIndex);
		
		// Enumerate repeating sequences.
		RepeatingSequencesInfo allSeqInfo = enumerateRepeatingSequences(list, firstIndex);
		changed = allSeqInfo.seqMap.size() > 0;
		
		// Process all segregated repeat sequences.
		int index = firstIndex;
		while(index < allSeqInfo.allBlockInfo.size()) {
			index = processRepeatingSequenceBlock(allSeqInfo, index);
		}
		
		// Remove redundant sequences.
		pruneRedundantRepeatSequences(allSeqInfo);
		
		// Substitute with block groups.
		doRepeatingSequencesCompression(allSeqInfo);
		
		return changed;
	}
	
	private static final class RepeatingSequencesInfo {
		
		public final Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo;
		public final HashMap<SequenceBlock,RepeatSequenceInfo> seqMap;
		public final NodeLinkedList<Block> traceSeq;
		public final int firstIndex;
		
		public RepeatingSequencesInfo(Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
				HashMap<SequenceBlock,RepeatSequenceInfo> seqMap,
				NodeLinkedList<Block> traceSeq, int firstIndex) {
			this.allBlockInfo = allBlockInfo;
			this.seqMap = seqMap;
			this.traceSeq = traceSeq;
			this.firstIndex = firstIndex;
		}
		
		public void _debugDump() {
			Logger.logToFile("COMPRESSION BLOCK INFO:");
			int indexOffset = ((OffsetVector)allBlockInfo).getIndexOffset();
			((OffsetVector)allBlockInfo).setIndexOffset(0);
			for(int i = 0;i < allBlockInfo.size();i++) {
				NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.elementAt(i);
				if(blockInfo == null) continue;
				Logger.logToFile("block info @ index " + i);
				NodeLinkedList.Node<RepeatSequenceBlockInfo> curNode = blockInfo.getHead();
				while(curNode != null) {
					Logger.logToFile("    " + curNode.value.toString());
					curNode = curNode.getNext();
				}
			}
			((OffsetVector)allBlockInfo).setIndexOffset(indexOffset);
			Logger.logToFile("SEQUENCE INFO:");
			Iterator<Map.Entry<SequenceBlock,RepeatSequenceInfo>> iter =
				seqMap.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<SequenceBlock,RepeatSequenceInfo> entry = iter.next();
				Logger.logToFile(entry.getKey().toShortString() + ": " + entry.getValue());
			}
		}
	}
	
	private RepeatingSequencesInfo enumerateRepeatingSequences(NodeLinkedList<Block> traceSeq,
			int firstIndex) {
		// The last three nodes of the list; sequence starts stop at the
		// third-to-last node.
		NodeLinkedList.Node[] lastNodes = new NodeLinkedList.Node[3];
		lastNodes[0] = traceSeq.getTail();
		for(int i = 1;i < lastNodes.length;i++) {
			NodeLinkedList.Node prev = lastNodes[i - 1].getPrev();
			lastNodes[i] = prev != null ? prev : lastNodes[i - 1];
		}
		
		// Setup block info vector (to be returned).
		Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo =
			new OffsetVector<NodeLinkedList<RepeatSequenceBlockInfo>>(
				-firstIndex, traceSeq.size());
		for(int i = 0;i < traceSeq.size();i++) {
			allBlockInfo.add(null);
		}
		
		// Setup sequence map.
		HashMap<SequenceBlock,RepeatSequenceInfo> seqMap =
			new HashMap<SequenceBlock,RepeatSequenceInfo>();
		
		// Enumerate all repeating sequences and store block of repeating sequences
		// only.
		NodeLinkedList.Node<Block> seqStart = traceSeq.getHead();
		int seqStartIndex = firstIndex;		
		Vector<SequenceBlock> sequences = new Vector<SequenceBlock>();
		while(seqStart != lastNodes[2]) {
			// Repeating sequence must start with an instruction or group
			// of instructions.
			if(seqStart.value.getType() != BlockType.INSTRUCTION &&
					seqStart.value.getType() != BlockType.INSTRUCTION_GROUP) {
				seqStart = seqStart.getNext();
				seqStartIndex++;
				continue;
			}
			
			sequences.clear();
			
			// skip first block in next search group because first
			// block is excluded as first block in repeat sequence.
			NodeLinkedList.Node<Block> seqStart2 = seqStart.getNext().getNext();
			int seqStart2Index = seqStartIndex + 2;
			Vector<RepeatSequenceInfo> seqInfos = new Vector<RepeatSequenceInfo>();
			NodeLinkedList.Node<Block> startOfFirstMatch = null; 
			// A copy starting at the tail could match only one block, so the tail is never tried.
			while(seqStart2 != null && seqStart2 != lastNodes[0]) {
				// Search next bank of trace blocks.
				if(seqStart.value == seqStart2.value) {
					// Found a possible repeat sequence.
					// Enumerate until no more match.
					int matchLength = matchMaximalRepeatingSequence(seqStart,
							seqStart2, startOfFirstMatch);
					if(matchLength > 1) {
						// Later copies for this seqStart stop matching before this first copy, so
						// a recorded sequence never runs into its own first repetition.
						if(startOfFirstMatch == null) startOfFirstMatch = seqStart2;
						RepeatSequenceInfo seqInfo;
						
						// Slot k holds the sequence of length k + 2 starting at seqStart. It is
						// filled on the first copy of that length and reused for later ones.
						seqInfos.ensureCapacity(matchLength - 2 + 1);
						while((matchLength - 2) >= seqInfos.size()) {
							seqInfos.add(null);
						}
						seqInfo = seqInfos.elementAt(matchLength - 2);
						if(seqInfo == null) {
							// Construct the block group for the instruction sequence.
							Block[] seqBlocks = new Block[matchLength];
							NodeLinkedList.Node<Block> curNode = seqStart;
							for(int i = 0;i < matchLength;i++) {
								seqBlocks[i] = curNode.value;
								curNode = curNode.getNext();
							}
							SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
							
							// See if the repeat sequence has been found before.
							seqInfo = seqMap.get(seqBlock);
							if(seqInfo == null) {
								// New repeat sequence; add to map. 
								seqInfo = new RepeatSequenceInfo(seqBlock,
										matchLength, seqStartIndex);
								seqMap.put(seqBlock, seqInfo);
							} else {
								// Add to list of known occurrences of sequence.
								seqInfo.addStartPosition(seqStartIndex);
							}
						}
						
						seqInfos.set(matchLength - 2, seqInfo);
						seqInfo.addStartPosition(seqStart2Index);
					}
				}
				seqStart2 = seqStart2.getNext();
				seqStart2Index++;
			}
			
			// Add repeat sequences that were found starting with the
			// shortest blocks.
			for(int seqInfoIndex = 0;seqInfoIndex < seqInfos.size();seqInfoIndex++) {
				RepeatSequenceInfo seqInfo = seqInfos.elementAt(seqInfoIndex);
				if(seqInfo != null) {
					Iterator<Integer> startPosIter =
						seqInfo.getStartPositions().iterator();
					while(startPosIter.hasNext()) {
						// Get start position.
						int startPos = startPosIter.next();
						// Add this sequence potentially overlapping others.
						if(findRepeatingSequence(allBlockInfo, startPos,
								seqInfo.getLength()) == null) {
							fillInRepeatingSequenceBlockInfo(allBlockInfo,
								startPos, seqInfo);
						}
						// Allow shorter sequences to override this one.
						for(int shorterSeqIndex = 0;
								shorterSeqIndex < seqInfoIndex;shorterSeqIndex++) {
							RepeatSequenceInfo shorterSeqInfo =
								seqInfos.elementAt(shorterSeqIndex);
							if(shorterSeqInfo != null) {
								// See if the shorter sequence doesn't exist.
								if(findRepeatingSequence(allBlockInfo, startPos,
										shorterSeqInfo.getLength()) == null) {
									// Shorter sequence doesn't already exist; add it.
									fillInRepeatingSequenceBlockInfo(allBlockInfo,
										startPos, shorterSeqInfo);
								}
								// Add a reference to this position.
								shorterSeqInfo.addStartPosition(startPos);
							}
						}
					}
				}
			}
			
			seqStart = seqStart.getNext();
			seqStartIndex++;
		}
		return new RepeatingSequencesInfo(allBlockInfo, seqMap, traceSeq, firstIndex);
	}
	
	/**
	 * Counts how many blocks from seqStart1 equal the blocks from seqStart2; the result is at
	 * least 1. Matching stops at seqStart2 or startOfFirstMatch so copies never overlap. It also
	 * stops at a block equal to its predecessor, which is left for RepeatBlock, and at any
	 * non-instruction block. Example: A B C A B D with starts at the two As gives 2.
	 */
	private int matchMaximalRepeatingSequence(NodeLinkedList.Node<Block> seqStart1,
			NodeLinkedList.Node<Block> seqStart2, NodeLinkedList.Node<Block> startOfFirstMatch) {
		int matchLength = 1;
		NodeLinkedList.Node<Block> seq1 = seqStart1.getNext();
		NodeLinkedList.Node<Block> seq2 = seqStart2.getNext();
		Block prevBlock = seqStart1.value;
		while(seq1 != seqStart2 &&
				seq1 != startOfFirstMatch &&
				seq2 != null && seq1.value == seq2.value &&
				seq1.value != prevBlock &&
				(seq1.value.getType() == BlockType.INSTRUCTION ||
						seq1.value.getType() == BlockType.INSTRUCTION_GROUP)) {
			matchLength++;
			prevBlock = seq1.value;
			seq1 = seq1.getNext();
			seq2 = seq2.getNext();
		}
		return matchLength;
	}
	
	private void fillInRepeatingSequenceBlockInfo(
			Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			int startIndex, RepeatSequenceInfo seqInfo) {
		int endIndex = startIndex + seqInfo.getLength();
		for(int index = startIndex, pos = 0;index < endIndex;index++, pos++) {
			// Record the segregated sequence into the big array.
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo =
				allBlockInfo.elementAt(index);
			if(blockInfo == null) {
				blockInfo = new NodeLinkedList<RepeatSequenceBlockInfo>();
				allBlockInfo.set(index, blockInfo);
			}
			// Store the info.
			blockInfo.addToTail(new RepeatSequenceBlockInfo(startIndex,
					pos, seqInfo));
		}
	}
	
	/**
	 * Returns the next absolute index to process. It moves back to the earliest withdrawn start
	 * position, so occurrences freed by a split are examined again. Only entries at offset 0, the
	 * starts of occurrences, trigger overlap checks.
	 */
	private int processRepeatingSequenceBlock(RepeatingSequencesInfo allSeqInfo,
			int startIndex) {
		int nextIndex = startIndex + 1;
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList;
		try {
			seqBlockInfoList = allSeqInfo.allBlockInfo.elementAt(startIndex);
		} catch(ArrayIndexOutOfBoundsException e) {
			Logger.debug("startIndex=" + startIndex +
					" offset=" + ((OffsetVector)allSeqInfo.allBlockInfo).getIndexOffset());
			throw e;
		}
		if(seqBlockInfoList != null) {
			NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfo =
				seqBlockInfoList.getHead();
			while(seqBlockInfo != null) {
				if(seqBlockInfo.value.getPosInSequence() == 0) {
					// Check for overlaps and process.
					Vector<Integer> splitStartPositions =
						checkRepeatingSequenceOverlaps(allSeqInfo, seqBlockInfo.value);
					// See if splitting sequences added ones to process before next.
					Iterator<Integer> iter = splitStartPositions.iterator();
					while(iter.hasNext()) {
						int startPos = iter.next();
						if(startPos < nextIndex) nextIndex = startPos;
					}
				}
				seqBlockInfo = seqBlockInfo.getNext();
			}
		}
		return nextIndex;
	}
	
	/**
	 * Head pass: a sequence that starts before this one and ends before it is cut where this one
	 * starts (its posInSequence). Tail pass: a sequence that starts inside this one and runs past
	 * its end is cut right after it (posInSequence + 1). That cut happens only if the other has
	 * fewer occurrences, or as many and is no longer. Otherwise the overlap stays.
	 */
	private Vector<Integer> checkRepeatingSequenceOverlaps(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceBlockInfo seqBlockToCheckInfo) {
		RepeatSequenceInfo seqToCheckInfo = seqBlockToCheckInfo.getSequenceInfo();
		Vector<Integer> splitStartPositions = new Vector<Integer>();
		NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList;
		NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode;
		
		// Check for first head overlaps.
		seqBlockInfoList = allSeqInfo.allBlockInfo.elementAt(
				seqBlockToCheckInfo.getStartPosition());
		seqBlockInfoNode = seqBlockInfoList.getHead();
		while(seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			
			if(seqToCheckInfo != seqInfo) {
				// Does the one to check start right before this one
				// and end in-between?
				if(seqBlockInfo.getStartPosition() < seqBlockToCheckInfo.getStartPosition()
						&& seqBlockInfo.getStartPosition() + seqInfo.getLength() <
						seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()) {
					// The next node is taken before splitting, because splitting can unlink
					// entries from this list.
					NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode =
						seqBlockInfoNode.getNext();
					Vector<Integer> thisSplitStartPositions = splitRepeatingSequence(
							allSeqInfo, seqToCheckInfo, seqBlockInfo,
							seqBlockInfo.getPosInSequence());
					splitStartPositions.addAll(thisSplitStartPositions);
					
					// If there are no other sequence block entries at this
					// index, then proceed to the tail of the list.
					seqBlockInfoNode = nextNode != null ? nextNode :
						thisSplitStartPositions.size() > 0 ?
						seqBlockInfoList.getTail() : null;
				} else {
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			} else {
				seqBlockInfoNode = seqBlockInfoNode.getNext();
			}
		}
		
		// Check for last head overlaps.
		seqBlockInfoList = allSeqInfo.allBlockInfo.elementAt(
				seqBlockToCheckInfo.getStartPosition() +
				seqBlockToCheckInfo.getSequenceInfo().getLength() - 1);
		seqBlockInfoNode = seqBlockInfoList.getHead();
		while(seqBlockInfoNode != null) {
			RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
			RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
			if(seqInfo == seqToCheckInfo) {
				seqBlockInfoNode = seqBlockInfoNode.getNext();
				continue;
			}
			
			// Does the one to check end right after this one
			// and start in-between?
			if(seqBlockInfo.getStartPosition() > seqBlockToCheckInfo.getStartPosition()
					&& seqBlockInfo.getStartPosition() + seqInfo.getLength() >
					seqBlockToCheckInfo.getStartPosition() + seqToCheckInfo.getLength()) {
				// If check sequence scheduled is more bankable than this one,
				// then this one loses.
				if(seqInfo.getInstanceCount() < seqToCheckInfo.getInstanceCount() ||
						(seqInfo.getInstanceCount() == seqToCheckInfo.getInstanceCount() &&
						seqInfo.getLength() <= seqToCheckInfo.getLength())) {
					NodeLinkedList.Node<RepeatSequenceBlockInfo> nextNode =
							seqBlockInfoNode.getNext();
					Vector<Integer> thisSplitStartPositions = splitRepeatingSequence(
							allSeqInfo, seqToCheckInfo, seqBlockInfo,
							seqBlockInfo.getPosInSequence() + 1);
					splitStartPositions.addAll(thisSplitStartPositions);
					
					// If there are no other sequence block entries at this
					// index, then proceed to the tail of the list.
					seqBlockInfoNode = nextNode != null ? nextNode :
						thisSplitStartPositions.size() > 0 ? 
						seqBlockInfoList.getTail() : null;
				} else {
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			} else {
				seqBlockInfoNode = seqBlockInfoNode.getNext();
			}
		}
		
		return splitStartPositions;
	}
	
	/**
	 * Cuts one sequence at offset splitIndex into a head of splitIndex blocks and a tail holding
	 * the rest. A fragment shorter than two blocks is dropped: a length 5 sequence cut at 2 gives
	 * fragments of 2 and 3, and cut at 1 gives only the 4-block tail. Fragments are registered at
	 * every occurrence. An occurrence itself is withdrawn only where it straddles an occurrence of
	 * seqCausingSplitInfo. Returns the withdrawn start positions so the caller can process them
	 * again.
	 */
	private Vector<Integer> splitRepeatingSequence(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceInfo seqCausingSplitInfo, RepeatSequenceBlockInfo seqBlockToSplitInfo,
			int splitIndex) {
		RepeatSequenceInfo seqToSplitInfo = seqBlockToSplitInfo.getSequenceInfo();
		boolean splitFirst = splitIndex >= 2;
		boolean splitSecond = seqToSplitInfo.getLength() - splitIndex >= 2;
		Vector<Integer> seqStartPositions = seqToSplitInfo.getStartPositions();
		Vector<Integer> splitStartPositions = new Vector<Integer>();
		
		// Go through list of all start positions of sequence to be split
		// and segregate. Also checks to make sure that sequence blocks
		// that caused the split also split in the start positions of the
		// half segregated and the split point.
		Iterator<Integer> startPosIter = seqStartPositions.iterator();
		while(startPosIter.hasNext()) {
			// Get start position.
			int seqToSplitStartIndex = startPosIter.next();
			
			// Segregate fragments of the sequence not yet segregated.
			if(splitFirst) {
				int seqStartIndex = seqToSplitStartIndex, seqLength = splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqBlockInfoNode =
					findRepeatingSequence(allSeqInfo.allBlockInfo, seqStartIndex, seqLength);
				if(splitSeqBlockInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo, seqStartIndex,
							seqLength);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex,
							seqInfo);
				}
			}
			if(splitSecond) {
				int seqStartIndex = seqToSplitStartIndex + splitIndex,
						seqLength = seqToSplitInfo.getLength() - splitIndex;
				NodeLinkedList.Node<RepeatSequenceBlockInfo> splitSeqInfoNode =
					findRepeatingSequence(allSeqInfo.allBlockInfo, seqStartIndex, seqLength);
				if(splitSeqInfoNode == null) {
					RepeatSequenceInfo seqInfo = getRepeatSequenceInfo(allSeqInfo, seqStartIndex,
							seqLength);
					fillInRepeatingSequenceBlockInfo(allSeqInfo.allBlockInfo, seqStartIndex,
							seqInfo);
				}
			}
			
			// Check to see if the start position of the sequence to be split
			// splits the match for the sequence that caused the original split.
			// Do this by checking that the start and end positions of the sequence
			// to be split start and/or end within the segragated part of the first
			// sequence.
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allSeqInfo.allBlockInfo
				.elementAt(seqToSplitStartIndex);
			NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
			boolean split = false;
			// The !split guard here and in the next loop withdraws each occurrence at most once,
			// so startPosIter.remove() never runs twice for one element.
			while(curSeqBlockInfoNode != null && !split) {
				if(curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					
					// Check to see if sequence start is in.
					boolean startIn = seqToSplitStartIndex >= seqBlockInfo.getStartPosition() &&
						seqToSplitStartIndex < seqBlockInfo.getStartPosition() +
						seqCausingSplitInfo.getLength();
					
					// Check to see if sequence end is in.
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = seqToSplitEnd >= seqBlockInfo.getStartPosition() &&
						seqToSplitEnd < seqBlockInfo.getStartPosition() +
						seqCausingSplitInfo.getLength();
					
					// Do start and end splice?
					if(startIn != endIn) {
						// Split first match of starting position of sequence to split.
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo,
								seqToSplitInfo, seqToSplitStartIndex);
						startPosIter.remove();
						splitStartPositions.add(seqToSplitStartIndex);
						split = true;
					}
				}
				curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
			
			// Check to see if the end position of the sequence to be split
			// splits the match for the sequence that caused the original split.
			// Do this by checking that the start and end positions of the sequence
			// to be split start and/or end withing the segregated part of the first
			// sequence.
			blockInfo = allSeqInfo.allBlockInfo
				.elementAt(seqToSplitStartIndex + seqToSplitInfo.getLength() - 1);
			curSeqBlockInfoNode = blockInfo.getHead();
			while(curSeqBlockInfoNode != null && !split) {
				if(curSeqBlockInfoNode.value.getSequenceInfo() == seqCausingSplitInfo) {
					RepeatSequenceBlockInfo seqBlockInfo = curSeqBlockInfoNode.value;
					
					// Check to see if sequence start is in.
					boolean startIn = seqToSplitStartIndex >= seqBlockInfo.getStartPosition() &&
						seqToSplitStartIndex < seqBlockInfo.getStartPosition() +
						seqCausingSplitInfo.getLength();
					
					// Check to see if sequence end is in.
					int seqToSplitEnd = seqToSplitStartIndex + seqToSplitInfo.getLength() - 1;
					boolean endIn = seqToSplitEnd >= seqBlockInfo.getStartPosition() &&
						seqToSplitEnd < seqBlockInfo.getStartPosition() +
						seqCausingSplitInfo.getLength();
					
					// Do start and end splice?
					if(startIn != endIn) {
						// Split first match of starting position of sequence to split.
						removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo,
								seqToSplitInfo, seqToSplitStartIndex);
						startPosIter.remove();
						splitStartPositions.add(seqToSplitStartIndex);
						split = true;
					}
				}
				curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
			}
		}
		
		// Make sure that at least one bank is left for a seq. Otherwise will
		// not be put in the compression map.
		if(seqStartPositions.size() == 1) {
			int startPos = seqStartPositions.get(0);
			removeRepeatingSequenceInstance(allSeqInfo.allBlockInfo, seqToSplitInfo,
					startPos);
			seqStartPositions.removeElementAt(0);
			// Processing split on this guy causes reprocessing in result.
			splitStartPositions.add(startPos);
		}
		
		return splitStartPositions;
	}
	
	/**
	 * Precondition: startPos is a known start, else IllegalStateException. One entry is unlinked
	 * per offset. The start position itself stays in the vector for the caller to remove.
	 */
	private void removeRepeatingSequenceInstance(
			Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			RepeatSequenceInfo seqInfo, int startPos) {
		// Check if sequence start is in list.
		if(!seqInfo.getStartPositions().contains(startPos)) {
			throw new IllegalStateException("Start position of sequence not found " +
					"in the sequence information vector. (" + seqInfo + ")");
		}
		
		// Remove the block info entry at each position to make sure
		// block info does not exist.
		for(int i = 0;i < seqInfo.getLength();i++) {
			// Get block info list at index of sequence start to get correct block info.
			NodeLinkedList<RepeatSequenceBlockInfo> blockInfo = allBlockInfo.elementAt(startPos + i);
			// Go through block info entries to find the block info for the sequence.
			NodeLinkedList.Node<RepeatSequenceBlockInfo> curSeqBlockInfoNode = blockInfo.getHead();
			while(curSeqBlockInfoNode != null) {
				// Check to see if the block info is for the sequence to remove based.
				if(curSeqBlockInfoNode.value.getSequenceInfo() == seqInfo &&
						curSeqBlockInfoNode.value.getPosInSequence() == i) {
					// For the given sequence and position, remove and try next index.
					blockInfo.unlink(curSeqBlockInfoNode);
					break;
				} else {
					// Block info is not for the sequence to remove; try the next one.
					curSeqBlockInfoNode = curSeqBlockInfoNode.getNext();
				}
			}
		}
	}
	
	/**
	 * Matches only on offset 0 and length. Returns null when nothing is recorded at the index.
	 */
	private NodeLinkedList.Node<RepeatSequenceBlockInfo> findRepeatingSequence(
			Vector<NodeLinkedList<RepeatSequenceBlockInfo>> allBlockInfo,
			int index, int length) {
		NodeLinkedList<RepeatSequenceBlockInfo> blockSeqInfoList =
			allBlockInfo.elementAt(index);
		if(blockSeqInfoList != null) {
			NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
				blockSeqInfoList.getHead();
			while(seqBlockInfoNode != null) {
				// Only match the first position in the sequence.
				// If the sequence it's found in this position, then
				// it should be the same sequence.
				if(seqBlockInfoNode.value.getPosInSequence() == 0 &&
						seqBlockInfoNode.value.getSequenceInfo().getLength() == length) {
					return seqBlockInfoNode;
				} else {
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			}
		}
		return null;
	}
	
	/**
	 * The key is built from the blocks at the given positions. An existing sequence gets the
	 * position added to its start list in order.
	 */
	private RepeatSequenceInfo getRepeatSequenceInfo(RepeatingSequencesInfo allSeqInfo,
			int seqStartIndex, int seqLength) {
		Block[] seqBlocks = new Block[seqLength];
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(seqStartIndex);
		for(int i = 0;i < seqBlocks.length;i++) {
			seqBlocks[i] = curBlock.value;
			curBlock = curBlock.getNext();
		}
		SequenceBlock seqBlock = new SequenceBlock(seqBlocks);
		RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlock);
		if(seqInfo == null) {
			seqInfo = new RepeatSequenceInfo(seqBlock, seqLength, seqStartIndex);
			allSeqInfo.seqMap.put(seqBlock, seqInfo);
		} else {
			seqInfo.addStartPosition(seqStartIndex);
		}
		return seqInfo;
	}
	
	/**
	 * Drops every sequence with no occurrences left. Also drops every sequence whose occurrences
	 * all lie inside occurrences of another sequence at the same relative offset, since the
	 * covering sequence already includes it.
	 */
	private void pruneRedundantRepeatSequences(RepeatingSequencesInfo allSeqInfo) {
		Iterator<RepeatSequenceInfo> seqIter = allSeqInfo.seqMap.values()
			.iterator();
		while(seqIter.hasNext()) {
			RepeatSequenceInfo seqToCheckInfo = seqIter.next();
			Vector<Integer> seqToCheckStartPositions =
				seqToCheckInfo.getStartPositions();
			
			// Special case: if no start positions, remove always.
			boolean removeSeq = true;
			if(seqToCheckStartPositions.size() > 0) {
				removeSeq = false;
				int firstStartPos = seqToCheckStartPositions.elementAt(0);
				NodeLinkedList<RepeatSequenceBlockInfo> seqBlockInfoList =
					allSeqInfo.allBlockInfo.elementAt(firstStartPos);
				NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
					seqBlockInfoList.getHead();
				while(!removeSeq && seqBlockInfoNode != null) {
					RepeatSequenceBlockInfo seqBlockInfo = seqBlockInfoNode.value;
					RepeatSequenceInfo seqInfo = seqBlockInfo.getSequenceInfo();
					// Entries at the first start position belong to occurrences starting at or
					// before it. The sum test keeps only those that also reach this sequence's
					// end.
					if(seqBlockInfo.getSequenceInfo() != seqToCheckInfo &&
							firstStartPos + seqToCheckInfo.getLength() <=
							seqBlockInfo.getStartPosition() + seqInfo.getLength()) {
						// Does the sequence to check totally overlay sequence to
						// check against?
						if(isRepeatSequenceRedundantWith(allSeqInfo, seqToCheckInfo,
							seqInfo, seqBlockInfo.getStartPosition() - firstStartPos)) {
							removeSeq = true;
						}
					}
					seqBlockInfoNode = seqBlockInfoNode.getNext();
				}
			}
			
			if(removeSeq) {
				Iterator<Integer> startPosIter = seqToCheckStartPositions
					.iterator();
				// Only the offset-0 entry at each start is unlinked; entries for later offsets
				// stay in their lists.
				while(startPosIter.hasNext()) {
					int startPos = startPosIter.next();
					NodeLinkedList.Node<RepeatSequenceBlockInfo> seqBlockInfoNode =
						findRepeatingSequence(allSeqInfo.allBlockInfo, startPos,
								seqToCheckInfo.getLength());
					allSeqInfo.allBlockInfo.elementAt(startPos).unlink(seqBlockInfoNode);
				}
				seqIter.remove();
			}
		}
	}
	
	private boolean isRepeatSequenceRedundantWith(RepeatingSequencesInfo allSeqInfo,
			RepeatSequenceInfo seqInfo1, RepeatSequenceInfo seqInfo2,
			int startPosOffset) {
		// The first start position is skipped because the caller already found seqInfo2 covering
		// it. Example: seqInfo1 at 10 and 30, seqInfo2 at 8 and 28, offset -2. 30 - 2 = 28 is
		// present, so seqInfo1 is redundant. The caller only calls this with at least one start
		// position; next() would throw NoSuchElementException otherwise.
		Vector<Integer> startPositions1 = seqInfo1.getStartPositions();
		Iterator<Integer> startPos1Iter = startPositions1.iterator();
		int startPos1 = startPos1Iter.next();
		while(startPos1Iter.hasNext()) {
			startPos1 = startPos1Iter.next();
			int startPos2 = startPos1 + startPosOffset;
			if(!seqInfo2.hasStartPosition(startPos2)) return false;
		}
		return true;
	}
	
	/**
	 * Shorter sequences are grouped first, so a longer sequence can be composed from groups
	 * already built. Subtracting lengths cannot overflow for these small non-negative lengths.
	 */
	private void doRepeatingSequencesCompression(RepeatingSequencesInfo allSeqInfo) {
		// Sort the sequence blocks by size in ascending order. Smaller blocks
		// processed first so greater ones can be composed.
		Vector<SequenceBlock> seqBlocks = new Vector<SequenceBlock>(allSeqInfo.seqMap.keySet());
		Collections.sort(seqBlocks, new Comparator<SequenceBlock>() {
			public int compare(SequenceBlock seqBlock1, SequenceBlock seqBlock2) {
				return seqBlock1.getLength() - seqBlock2.getLength();
			}
		});
		
		// The array of block groups stored to be merged in after all
		// sequences found.
		BlockGroup[] newBlockGroups = new BlockGroup[allSeqInfo.traceSeq.size()];
		// Holds the number of instruction blocks that a block group represents.
		int[] newBlockGroupsLength = new int[allSeqInfo.traceSeq.size()];
			
		// Generate block groups for all repeat sequences.
		Iterator<SequenceBlock> seqBlockIter = seqBlocks.iterator();
		while(seqBlockIter.hasNext()) {
			// Get sequence block.
			SequenceBlock seqBlockKey = seqBlockIter.next();
			
			// Get sequence info for it.
			RepeatSequenceInfo seqInfo = allSeqInfo.seqMap.get(seqBlockKey);
			
			// Get the first block group representing this sequence.
			BlockGroup blockGroup = composeSequenceBlock(allSeqInfo, newBlockGroups,
					newBlockGroupsLength, seqInfo.getStartPositions().elementAt(0),
					seqBlockKey.getLength());
			if(blockGroup != null) {
				// Decrement reference count because it starts out with 1.
				blockGroup.decrRefCount();
				
				// Store new block group to all sequence occurrences.
				Iterator<Integer> startPosIter = seqInfo.getStartPositions().iterator();
				while(startPosIter.hasNext()) {
					int startPos = startPosIter.next();
					// A longer sequence handled later overwrites a shorter one starting at the
					// same position; the longer group is built from it.
					newBlockGroups[startPos - allSeqInfo.firstIndex] = blockGroup;
					newBlockGroupsLength[startPos - allSeqInfo.firstIndex] =
						seqBlockKey.getLength();
				}
			}
		}
		
		// Now substitute all block groups on the trace sequence.
		NodeLinkedList.Node<Block> curTraceSeqNode = allSeqInfo.traceSeq.getHead();
		int index = 0;
		while(index < newBlockGroups.length) {
			if(newBlockGroups[index] == null) {
				curTraceSeqNode = curTraceSeqNode.getNext();
				index++;
				continue;
			}
			// Increment reference count for new block group reference.
			newBlockGroups[index].incrRefCount();
			allSeqInfo.traceSeq.addBefore(curTraceSeqNode,
					newBlockGroups[index]);
			// Unlinks the seqLength nodes the group replaces, starting at the current node. The
			// index advances by the same count, so newBlockGroups stays aligned with the list.
			int seqLength = newBlockGroupsLength[index];
			curTraceSeqNode = allSeqInfo.traceSeq.unlink(curTraceSeqNode,
					seqLength);
			index += seqLength;
		}
	}
	
	/**
	 * Builds the contents of one sequence from startIndex. Where a group was already built at a
	 * position and ends within the sequence, the group is used and the nodes it covers are
	 * skipped. Runs are then collapsed. If a single block remains, it is a RepeatBlock or an
	 * earlier group and is interned as it is.
	 */
	private BlockGroup composeSequenceBlock(RepeatingSequencesInfo allSeqInfo,
			BlockGroup[] newBlockGroups, int[] newSeqBlocksLength, int startIndex,
			int length) {
		NodeLinkedList<Block> blocks = new NodeLinkedList<Block>();
		NodeLinkedList.Node<Block> curBlock = allSeqInfo.traceSeq.getNodeAt(startIndex);
		int endIndex = startIndex + length;
		for(int index = startIndex;index < endIndex;) {
			Block blockToAdd;
			int arrayIndex = index - allSeqInfo.firstIndex;
			if(newBlockGroups[arrayIndex] != null && index + newSeqBlocksLength[arrayIndex] <= endIndex) {
				blockToAdd = newBlockGroups[arrayIndex];
				int seqLength = newSeqBlocksLength[arrayIndex];
				for(int i = 0;i < seqLength;i++) curBlock = curBlock.getNext();
				index += seqLength;
			} else {
				blockToAdd = curBlock.value;
				index++;
				curBlock = curBlock.getNext();
			}
			blocks.addToTail(blockToAdd);
		}
		
		// Repeat optimize block group.
		compressRepeatingBlocks(blocks);
		if(blocks.size() != 1) {
			Block[] blocksArray = new Block[blocks.size()];
			NodeLinkedList.Node<Block> curNode = blocks.getHead();
			for(int i = 0;i < blocksArray.length;i++) {
				blocksArray[i] = curNode.value;
				curNode = curNode.getNext();
			}
			return getBlockGroup(new SequenceBlock(blocksArray));
		} else {
			// Single block repeat encoding.
			return getBlockGroup((BlockGroup)blocks.getHead().value);
		}
	}
	
	/**
	 * Keeps one instance per equal group. An ID is issued only on first insertion. Every call adds
	 * a reference, so a caller that does not keep the result must decrement it.
	 */
	private BlockGroup getBlockGroup(BlockGroup blockGroup) {
		// Check if block already exists in block map.
		BlockGroup existingBlockGroup = blockGroups.get(blockGroup);
		if(existingBlockGroup != null) {
			blockGroup = existingBlockGroup;
		} else {
			// New block group; add to map.
			blockGroups.put(blockGroup, blockGroup);
			// Assign block an ID.
			if(blockGroup.getId() < 0) blockGroup.setId(nextBlockId++);
		}
		// Increment reference count.
		blockGroup.incrRefCount();
		return blockGroup;
	}
	
	/**
	 * A run of two or more equal plain blocks becomes one interned RepeatBlock and sets changed: A
	 * A A B gives R(A,3) B. An existing RepeatBlock absorbs plain copies before it, and plain
	 * copies or RepeatBlocks of the same block after it: A R(A,3) A R(A,2) gives R(A,7), also
	 * interned. This merge does not set changed.
	 */
	private boolean compressRepeatingBlocks(NodeLinkedList<Block> list) {
		boolean changed = false;
		NodeLinkedList.Node<Block> curNode = list.getHead();
		Block prevBlock = null;
		while(curNode != null) {
			// Is this a repeat block?
			if(curNode.value instanceof RepeatBlock) {
				// Is block being repeated equal to other block or block
				// being repeated?
				Block blockToRepeat = ((RepeatBlock)curNode.value).getBlock();
				int repeatCount = ((RepeatBlock)curNode.value).getRepeatCount();
				NodeLinkedList.Node<Block> firstNode = curNode.getPrev();
				while(firstNode != null && firstNode.value == blockToRepeat) {
					// Found a repeat block before the one to repeat; consume it.
					firstNode = firstNode.getPrev();
					repeatCount++;
				}
				firstNode = firstNode != null ?
						firstNode.getNext() : list.getHead();
				NodeLinkedList.Node<Block> lastNode = curNode.getNext();
				while(lastNode != null) {
					if(lastNode.value == blockToRepeat) {
						repeatCount++;
					} else if(lastNode.value instanceof RepeatBlock &&
							((RepeatBlock)lastNode.value).getBlock() == blockToRepeat) {
						repeatCount += ((RepeatBlock)lastNode.value).getRepeatCount();
					} else {
						break;
					}
					lastNode = lastNode.getNext();
				}
				lastNode = lastNode != null ? lastNode.getPrev() : list.getTail();
				curNode = lastNode.getNext();
				
				// Equal first and last nodes mean nothing was absorbed, and the node stays as it
				// is.
				if(firstNode != lastNode) {
					RepeatBlock repeatBlock = new RepeatBlock(blockToRepeat, repeatCount);
					repeatBlock = (RepeatBlock)getBlockGroup(repeatBlock);
					list.unlink(firstNode, lastNode);
					list.addBefore(curNode, repeatBlock);
				}
				prevBlock = (curNode != null ? curNode.getPrev() : list.getTail()).value;
				continue;
			}
			
			// Is current block same as last block?
			if(curNode.value == prevBlock) {
				changed = true;
				
				// Remove block and put in repeat block.
				NodeLinkedList.Node<Block> repeatStartNode = curNode.getPrev();
				int repeatCount = 2;
				curNode = curNode.getNext();
				while(curNode != null && curNode.value == prevBlock) {
					repeatCount++;
					curNode = curNode.getNext();
				}
				RepeatBlock repeatBlock = new RepeatBlock(prevBlock, repeatCount);
				// Get unique copy stored in map.
				repeatBlock = (RepeatBlock)getBlockGroup(repeatBlock);
				list.addBefore(repeatStartNode, repeatBlock);
				list.unlink(repeatStartNode, curNode != null ?
						curNode.getPrev() : list.getTail());
				
				continue;
			}
			
			prevBlock = curNode.value;
			curNode = curNode.getNext();
		}
		return changed;
	}
	
	void _debugDump() {
		Logger.logToFile("TRACE SEQUENCE " + debugName + ":");
		NodeLinkedList.Node<Block> curBlock = traceSeq.getHead();
		int index = 0;
		while(curBlock != null) {
			Logger.logToFile("    " + index++ + ": " + curBlock.value);
			curBlock = curBlock.getNext();
		}
		Logger.logToFile("    last PC = " + Util.longToHex(lastPC, 8));
	}
}
