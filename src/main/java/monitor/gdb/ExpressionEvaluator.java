/*
 * Wraps one JEP parser, an IntegerJEP, held by a single static instance, so every caller parses
 * and evaluates against the same variable table. Register names are declared as BigInteger
 * variables, and setRegisterValues refreshes them from a Registers snapshot. The functions mem8,
 * mem16 and mem32 read target memory through whatever Memory setMemory last stored. Each public
 * call reparses its string, which replaces the parser's current expression. Registers and memory
 * should therefore be loaded before evaluating.
 */
package monitor.gdb;

import java.math.BigInteger;
import java.util.Stack;

import monitor.Logger;
import monitor.gdb.memory.Memory;
import monitor.jep.IntegerJEP;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

public class ExpressionEvaluator
{
    /**
     * Read by the mem functions at evaluation time; stays null until setMemory is called.
     */
    private Memory memory;
    /**
     * Holds one parsed expression at a time; each parseExpression call replaces the one before.
     */
    private JEP parser;

    /**
     * Returns the parser's error text, or null when the string parses. An empty string returns
     * null without parsing, so an empty expression counts as valid.
     */
    public String canParse(String expr) {
        if (expr.equals("")) {
            return null;
        }
        // Parse the expression
        parser.parseExpression(expr);
        return parser.getErrorInfo();
    }

    /**
     * Reparses on every call, so the result uses the current variable values; yields null if
     * parsing or evaluation fails.
     */
    public Object evaluate(String expr) {
        // Parse the expression
        parser.parseExpression(expr);
        return parser.getValueAsObject();
    }

    /**
     * An empty condition is true without touching the parser.
     */
    public boolean evaluateCondition(String conditionStr) {
        if (conditionStr.equals("")) {
            return true;
        }
        // Evaluate the expression
        parser.parseExpression(conditionStr);
        Object result = parser.getValueAsObject();
        // If an error occurred, default to true
        if (result == null) {
            return true;
        }
        // If the result is a Boolean object, evaluate the result as a Boolean
        // type.  Otherwise, default to false.
        if (result instanceof Boolean) {
            return ((Boolean) result).booleanValue();
        }
        return false;
    }

    /**
     * Overwrites each mapped variable with the snapshot's value as a BigInteger. Aliases share a
     * register number, so "sp" and "r27" both receive the value at index 28.
     */
    void setRegisterValues(Registers registers) {
        // The map is read in pairs: i is a name and i + 1 its register number. For example, i = 0
        // gives "pc" and Registers.PC, and i = 2 gives "r0" and Registers.R0.
        for (int i = 0; i < REG_VAR_MAP.length; i += 2) {
            parser.addVariable(
                (String) REG_VAR_MAP[i],
                BigInteger.valueOf(
                    registers.getValue((Integer) REG_VAR_MAP[i + 1]))
            );
        }
    }

    /**
     * Must be called before any expression using mem8, mem16 or mem32 is evaluated, since those
     * functions fetch the memory through getMemory when they run.
     */
    void setMemory(Memory memory) {
        this.memory = memory;
    }

    Memory getMemory() {
        return memory;
    }

    /**
     * Expression uses only this instance, so variables and memory are shared by all expressions.
     */
    public static ExpressionEvaluator getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Private, so sharedInstance is the only instance. Every register name and alias is declared
     * as zero, so expressions naming registers parse before any snapshot is loaded. A name added
     * here but not to REG_VAR_MAP is never refreshed; a name added only there is unknown to the
     * parser until setRegisterValues runs.
     */
    private ExpressionEvaluator() {
        parser = new IntegerJEP();

        // Add registers to the parser
        parser.addVariable("pc", BigInteger.ZERO);
        parser.addVariable("r0", BigInteger.ZERO);
        parser.addVariable("zero", BigInteger.ZERO);
        parser.addVariable("r1", BigInteger.ZERO);
        parser.addVariable("r2", BigInteger.ZERO);
        parser.addVariable("r3", BigInteger.ZERO);
        parser.addVariable("r4", BigInteger.ZERO);
        parser.addVariable("r5", BigInteger.ZERO);
        parser.addVariable("r6", BigInteger.ZERO);
        parser.addVariable("r7", BigInteger.ZERO);
        parser.addVariable("r8", BigInteger.ZERO);
        parser.addVariable("r9", BigInteger.ZERO);
        parser.addVariable("r10", BigInteger.ZERO);
        parser.addVariable("r11", BigInteger.ZERO);
        parser.addVariable("r12", BigInteger.ZERO);
        parser.addVariable("r13", BigInteger.ZERO);
        parser.addVariable("r14", BigInteger.ZERO);
        parser.addVariable("r15", BigInteger.ZERO);
        parser.addVariable("r16", BigInteger.ZERO);
        parser.addVariable("r17", BigInteger.ZERO);
        parser.addVariable("r18", BigInteger.ZERO);
        parser.addVariable("r19", BigInteger.ZERO);
        parser.addVariable("r20", BigInteger.ZERO);
        parser.addVariable("r21", BigInteger.ZERO);
        parser.addVariable("r22", BigInteger.ZERO);
        parser.addVariable("r23", BigInteger.ZERO);
        parser.addVariable("r24", BigInteger.ZERO);
        parser.addVariable("et", BigInteger.ZERO);
        parser.addVariable("r25", BigInteger.ZERO);
        parser.addVariable("bt", BigInteger.ZERO);
        parser.addVariable("r26", BigInteger.ZERO);
        parser.addVariable("gp", BigInteger.ZERO);
        parser.addVariable("r27", BigInteger.ZERO);
        parser.addVariable("sp", BigInteger.ZERO);
        parser.addVariable("r28", BigInteger.ZERO);
        parser.addVariable("fp", BigInteger.ZERO);
        parser.addVariable("r29", BigInteger.ZERO);
        parser.addVariable("ea", BigInteger.ZERO);
        parser.addVariable("r30", BigInteger.ZERO);
        parser.addVariable("ba", BigInteger.ZERO);
        parser.addVariable("r31", BigInteger.ZERO);
        parser.addVariable("ra", BigInteger.ZERO);
        parser.addVariable("status", BigInteger.ZERO);
        parser.addVariable("estatus", BigInteger.ZERO);
        parser.addVariable("bstatus", BigInteger.ZERO);
        parser.addVariable("ienable", BigInteger.ZERO);
        parser.addVariable("ipending", BigInteger.ZERO);
        parser.addVariable("cpuid", BigInteger.ZERO);

        // Add special memory access functions to the parser
        parser.addFunction("mem32", new ConditionMemFunction(this, 4));
        // mem32, mem16 and mem8 each take one address and read 4, 2 and 1 bytes respectively.
        parser.addFunction("mem16", new ConditionMemFunction(this, 2));
        parser.addFunction("mem8", new ConditionMemFunction(this, 1));
    }

    /**
     * Initialised before REG_VAR_MAP in textual order, so that array is still null while the
     * constructor runs; the constructor therefore lists the names inline.
     */
    private static ExpressionEvaluator sharedInstance =
        new ExpressionEvaluator();

    // An array mapping register names to register numbers. The elements of the
    // array are register names (String) followed by register numbers (Integer).
    private static final Object[] REG_VAR_MAP = {
        "pc", Registers.PC,
        "r0", Registers.R0,     "zero", Registers.ZERO,
        "r1", Registers.R1,     "r2", Registers.R2,     "r3", Registers.R3,
        "r4", Registers.R4,     "r5", Registers.R5,     "r6", Registers.R6,
        "r7", Registers.R7,     "r8", Registers.R8,     "r9", Registers.R9,
        "r10", Registers.R10,   "r11", Registers.R11,   "r12", Registers.R12,
        "r13", Registers.R13,   "r14", Registers.R14,   "r15", Registers.R15,
        "r16", Registers.R16,   "r17", Registers.R17,   "r18", Registers.R18,
        "r19", Registers.R19,   "r20", Registers.R20,   "r21", Registers.R21,
        "r22", Registers.R22,   "r23", Registers.R23,   "r24", Registers.R24,
        "et", Registers.ET,     "r25", Registers.R25,   "bt", Registers.BT,
        "r26", Registers.R26,   "gp", Registers.GP,     "r27", Registers.R27,
        "sp", Registers.SP,     "r28", Registers.R28,   "fp", Registers.FP,
        "r29", Registers.R29,   "ea", Registers.EA,     "r30", Registers.R30,
        "ba", Registers.BA,     "r31", Registers.R31,   "ra", Registers.RA,
        "status", Registers.STATUS,     "estatus", Registers.ESTATUS,
        "bstatus", Registers.BSTATUS,   "ienable", Registers.IENABLE,
        "ipending", Registers.IPENDING, "cpuid", Registers.CPUID
    };

    /**
     * JEP function that reads an nBytes-wide value at its address argument. A failed or busy read
     * yields -1 instead of an error, so the surrounding expression still gets a value.
     */
    private class ConditionMemFunction extends PostfixMathCommand
    {
        private int nBytes;
        private ExpressionEvaluator eval;

        public ConditionMemFunction(ExpressionEvaluator eval, int nBytes) {
            // Declares the function as taking exactly one argument, the address.
            numberOfParameters = 1;
            this.nBytes = nBytes;
            this.eval = eval;
        }

        public void run(Stack inStack) throws ParseException {
            // check the stack
            checkStack(inStack);

            // get the parameter from the stack
            Object addressParam = inStack.pop();

            // check the value type
            if (addressParam instanceof BigInteger) {
                Memory memory = eval.getMemory();
                // longValue keeps only the low 64 bits, so an address outside the long range wraps
                // instead of failing.
                long address = ((BigInteger) addressParam).longValue();
                // Stays -1 when no read succeeds, including after an IllegalArgumentException or
                // an unsupported width, neither of which assigns it.
                long value = -1;

                // Attempt to read the memory location
                try {
                    // Only the constructor calls above create this class, so nBytes is always 1, 2
                    // or 4 here.
                    switch (nBytes) {
                        case 1:
                            value = memory.getContent8Quick(address);
                            break;
                        case 2:
                            value = memory.getContent16Quick(address);
                            break;
                        case 4:
                            value = memory.getContent32Quick(address);
                            break;
                        default:
                            Logger.error("ERROR: Invalid number of bytes to query in mem##() function.");
                    }
                }
                catch (IllegalArgumentException e) {
                    // The memory location could not be read - report the
                    // value as -1
                }
                catch (ConnectionBusyException e) {
                    // The connection is busy - report the value as -1
                    value = -1;
                }

                // push the result on the inStack
                inStack.push(BigInteger.valueOf(value));
            }
            else {
                // Any argument that is not a BigInteger, such as a Boolean, is rejected as a parse
                // error.
                throw new ParseException("Invalid parameter type");
            }
        }
    }
}
