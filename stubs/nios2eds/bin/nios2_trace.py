"""Stand-in for the instruction trace buffer of the Nios II debug core (used by the board
stand-in nios2-gdb-server): turns the instructions a step or continue executed into the trace
messages the debugger decodes. Written from the debugger's own decoder (monitor.gdb.trace:
Trace.readTraceData, Message, Sequence.processTraceMessages; monitor.gdb.instruction for what
counts as a branch), not from any vendor description.

Layout, as readTraceData reads it: 9-byte message pairs. Read as one little-endian 72-bit
number, a pair is data1 (bits 0-31) | type1 (32-35) | data2 (36-67) | type2 (68-71).
readTraceData queues the messages in reverse (message one before two, pair 0 first, each put at
the head of the list), so the buffer holds them newest first: its last message is the oldest.
Types 0 (nop) pad an odd count. Messages, oldest first:
  8  sync, data = PC of the first executed instruction;
  1  branch, data = 2-bit codes, first one lowest: 1 br/call, 2 conditional not taken,
     3 conditional taken (up to 16 per message);
  9  jump, data = target of callr/jmp/ret/eret;
  2  exception, data = the address after the last instruction before it (a trap, an interrupt,
     or anything else the decoder cannot follow, such as jmpi), followed, unless it is the last
     thing and went to the exception address, by
  10 gap, data = the address execution went on at (it puts the decoder there).
The decoder finds each branch by scanning from the last known PC to the next flow-control
instruction in memory and extends the last block up to the stop PC, so straight-line code needs
no message.
"""

EXC_ADDR = 0xC8000120                                 # exception address of the stand-in board
M32 = 0xFFFFFFFF
COND = {0x26, 0x0E, 0x2E, 0x16, 0x36, 0x1E}           # beq bge bgeu blt bltu bne (IType)
BR, RTYPE = 0x06, 0x3A
JTYPE = {0x00}    # call; jmpi (0x01) goes here too once monitor.gdb.instruction counts it as a branch
INDIRECT = {0x1D, 0x0D, 0x05, 0x01}                   # callr jmp ret eret (RType OPX)
NOP, BRANCH, EXC, SYNC, JUMP, GAP = 0, 1, 2, 8, 9, 10


def encode(records, end_pc):
    """records: [(pc, word)] executed in order; end_pc: the PC after the last one. Returns the
    trace buffer."""
    if not records:
        return b''
    n = len(records)
    msgs = [[SYNC, records[0][0] & M32]]      # [type, data]
    ncodes = 16                               # codes in msgs[-1] if it is a branch message

    def add(t, d):
        msgs.append([t, d & M32])

    for i, (pc, w) in enumerate(records):
        nxt = (records[i + 1][0] if i + 1 < n else end_pc) & M32
        op, exp, code = w & 0x3F, (pc + 4) & M32, 0
        if op in COND or op == BR:
            tgt = (pc + 4 + (((w >> 6) & 0xFFFF) ^ 0x8000) - 0x8000) & M32
            code, exp = (1, tgt) if op == BR else (3, tgt) if nxt == tgt else (2, exp)
        elif op in JTYPE:                     # target: imm26 * 4 in the PC's segment
            code, exp = 1, (pc & 0xF0000000) | (w >> 6 << 2 & 0x0FFFFFFF)
        elif op == RTYPE and (w >> 11) & 0x3F in INDIRECT:
            add(JUMP, nxt)
            exp = nxt
        if code:
            if msgs[-1][0] != BRANCH or ncodes == 16:
                add(BRANCH, 0)
                ncodes = 0
            msgs[-1][1] |= code << 2 * ncodes
            ncodes += 1
        if nxt != exp:                        # trap, other exception, interrupt, jmpi
            add(EXC, exp)
            if i + 1 < n or nxt != EXC_ADDR:
                add(GAP, nxt)
    rev = msgs[::-1] + [[NOP, 0]] * (len(msgs) & 1)
    out = bytearray()
    for (t1, d1), (t2, d2) in zip(rev[0::2], rev[1::2]):
        out += (d1 | t1 << 32 | d2 << 36 | t2 << 68).to_bytes(9, 'little')
    return bytes(out)
