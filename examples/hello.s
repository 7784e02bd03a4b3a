@ hello.s - example program for the Nios II board stand-in (qemu-system-nios2 -M 10m50-ghrd).
@ No Nios II assembler is at hand: each instruction is one hand-encoded word (.inst) with the
@ Nios II instruction in the comment; examples/build.sh assembles it with arm-none-eabi-as -g
@ (for the symbols and the DWARF line table) and links code at 0xc8000000, .data at 0xc8001000.
@ Encodings: I-type A<<27|B<<22|IMM16<<6|OP, R-type A<<27|B<<22|C<<17|OPX<<11|IMM5<<6|0x3a,
@ J-type (call) (target>>2)<<6. Branch offsets are target - (pc + 4). If you change the data
@ below, recompute the %hi/%lo words of the orhi/ori pairs (data addresses are fixed).
@ UART (16550) at 0xf8001600: THR/RBR at +0, LSR at +0x14 (bit 0 data ready, bit 5 THR empty).

        .text
        .global _start

_start:
        .inst 0x06f20434   @ orhi sp, zero, 0xc810        @ stack pointer = 0xc8100000
        .inst 0x02be0034   @ orhi r10, zero, 0xf800       @ r10 = UART base 0xf8001600
        .inst 0x52858014   @ ori r10, r10, 0x1600
        .inst 0x01320034   @ orhi r4, zero, %hi(greeting) @ r4 = greeting
        .inst 0x21040114   @ ori r4, r4, %lo(greeting)
        .inst 0x80000600   @ call puts                    @ print the greeting
        .inst 0x02320034   @ orhi r8, zero, %hi(counter)  @ r8 = &counter
        .inst 0x42040014   @ ori r8, r8, %lo(counter)
        .inst 0x0021883a   @ add r16, zero, zero          @ r16 = 0 (the loop counter)
        .inst 0x02400284   @ addi r9, zero, 10            @ r9 = 10 (the limit)

count_loop:
        .inst 0x84000044   @ addi r16, r16, 1             @ r16 = r16 + 1
        .inst 0x44000015   @ stw r16, 0(r8)               @ counter = r16 (store: write watchpoint)
        .inst 0x44400017   @ ldw r17, 0(r8)               @ r17 = counter (load: read watchpoint)
        .inst 0x827ffc16   @ blt r16, r9, count_loop      @ again while r16 < 10
        .inst 0x01320034   @ orhi r4, zero, %hi(done_msg) @ r4 = done_msg
        .inst 0x21040f54   @ ori r4, r4, %lo(done_msg)
        .inst 0x80000600   @ call puts

stop_here:
        .inst 0x003da03a   @ break                        @ the debugger stops here

echo_loop:
        .inst 0x50800537   @ ldwio r2, 0x14(r10)          @ r2 = UART line status
        .inst 0x1080004c   @ andi r2, r2, 1               @ data ready?
        .inst 0x103ffd26   @ beq r2, zero, echo_loop      @ no: wait
        .inst 0x51000037   @ ldwio r4, 0(r10)             @ r4 = received character
        .inst 0x80000940   @ call putc                    @ echo it
        .inst 0x003ffa06   @ br echo_loop

puts:
        .inst 0xdefffe04   @ addi sp, sp, -8              @ puts: print the string at r4
        .inst 0xdfc00115   @ stw ra, 4(sp)
        .inst 0xdc000015   @ stw r16, 0(sp)
        .inst 0x2021883a   @ add r16, r4, zero            @ r16 = string pointer

puts_next:
        .inst 0x81000003   @ ldbu r4, 0(r16)              @ r4 = next character
        .inst 0x20000326   @ beq r4, zero, puts_done      @ end of string?
        .inst 0x80000940   @ call putc
        .inst 0x84000044   @ addi r16, r16, 1
        .inst 0x003ffb06   @ br puts_next

puts_done:
        .inst 0xdc000017   @ ldw r16, 0(sp)
        .inst 0xdfc00117   @ ldw ra, 4(sp)
        .inst 0xdec00204   @ addi sp, sp, 8
        .inst 0xf800283a   @ ret

putc:
        .inst 0x50800537   @ ldwio r2, 0x14(r10)          @ putc: send the character in r4
        .inst 0x1080080c   @ andi r2, r2, 0x20            @ transmitter empty?
        .inst 0x103ffd26   @ beq r2, zero, putc           @ no: wait
        .inst 0x51000035   @ stwio r4, 0(r10)             @ send it
        .inst 0xf800283a   @ ret

        .rept 30                    @ fill up to the exception address
        .inst 0x0001883a   @ nop (add zero, zero, zero)
        .endr

exception_handler:                  @ 0xc8000120: exceptions and interrupts land here
        .inst 0x003fff06   @ br exception_handler          @ stay here

        .data                       @ linked at 0xc8001000
counter:         .word 0
greeting:        .asciz "Hello, world! This program runs on the board stand-in.\r\n"
done_msg:        .asciz "Counted to 10 (r16). Type characters, they are echoed:\r\n"
