#!/bin/sh
# Builds hello.elf and hello.srec from hello.s for the Nios II board stand-in. No Nios II
# assembler is at hand, so Debian's binutils-arm-none-eabi assembles the hand-encoded words
# (.inst) and gives the symbols and the DWARF line table; code at 0xc8000000, .data at 0xc8001000.
set -e
cd "$(dirname "$0")"
arm-none-eabi-as -g -o hello.o hello.s
arm-none-eabi-ld -e _start -Ttext=0xc8000000 -Tdata=0xc8001000 -o hello.elf hello.o
# drop the assembler's ARM mapping symbols ($a, $d), which are no Nios II symbols
arm-none-eabi-objcopy --wildcard --strip-symbol='$*' hello.elf
arm-none-eabi-objcopy -O srec --srec-forceS3 hello.elf hello.srec
rm -f hello.o
