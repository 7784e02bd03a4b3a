package monitor.gdb;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;

/**
 * A user-entered expression. Hex, octal and binary literals are rewritten to decimal before the
 * shared evaluator parses it, and any failure leaves parsed false.
 */
public class Expression
{
    // The expression string as entered by the user
    private String exprStr;
    // The expression string after preprocessing (e.g. converting to decimal)
    private String ppExprStr;
    // A boolean indicating whether expression string is parsable
    private boolean parsed;

    /**
     *  Constructs the expression.
     */
    public Expression() {
        // An empty expression counts as parsed; the evaluator treats an empty condition as true.
        parsed = true;
        exprStr = "";
        ppExprStr = "";
    }

    /**
     * Evaluates this expression.
     *
     * @return  an object for the result value, or null if an error occurs
     *          during evaluation.
     */
    public Object evaluate() {
        // This does not check parsed; the preprocessed string always goes to the shared parser.
        return ExpressionEvaluator.getSharedInstance().evaluate(ppExprStr);
    }

    /**
     * Evaluates the expression as a logical condition.
     *
     * @return  a boolean stating whether the condition is true or not. Returns
     *          false if the expression did not parse, and true if an error
     *          occurs during evaluation.
     */
    public boolean evaluateCondition() {
        // An expression that did not parse is false and is never handed to the evaluator.
        return parsed ? ExpressionEvaluator.getSharedInstance().evaluateCondition(ppExprStr) : false;
    }

    /**
     * Returns whether or not this expression can be successfully parsed.
     *
     * @return  a boolean stating whether or not this expression parsed.
     */
    public boolean isParsed() {
        return parsed;
    }

    /**
     * Returns the original expression string for the expression.
     *
     * @return  the original expression string
     */
    public String getExpressionString() {
        return exprStr;
    }

    /**
     * Returns the original expression string for the expression, with newline
     * characters replaced by spaces.
     *
     * @return  the original expression string with newlines replaced by spaces
     */
    public String getSingleLineExpressionString() {
        return exprStr.replace('\n', ' ');
    }

    /**
     * Sets the expression string for this expression.
     *
     * @param exprStr   the new expression string
     *
     * @return  a boolean stating whether or not this expression parsed.
     */
    public boolean setExpressionString(String exprStr) {
        // Set the expression string
        this.exprStr = exprStr;
        parsed = false;

        // Attempt to parse the expression
        parse();

        // Return the parsable status of the expression
        return parsed;
    }

    /**
     * This method attempts to parse the expression. Error messages are output
     * to the logger.
     */
    private void parse() {
        // Preprocess the expression, converting all numbers to decimal
        parsed = false;
        // Preprocessing has already logged the offending literal; parsed stays false.
        if (!preprocess()) {
            return;
        }

        // Check if the expression is parseable
        String error = ExpressionEvaluator.getSharedInstance().canParse(ppExprStr);
        // canParse returns null for an empty string, so an empty expression parses.
        if (error != null) {
            Logger.error("Error parsing expression string: ");
            // The error text may span several lines; each line is logged indented on its own.
            StringTokenizer tokens = new StringTokenizer(error, "\n");
            while (tokens.hasMoreTokens()) {
                Logger.error("    " + tokens.nextToken());
            }
        }
        else {
            parsed = true;
        }
    }

    /**
     * This method preprocesses the expression string by converting all numbers
     * to decimal format. The preprocessed expression string is stored in the
     * private member variable ppExprStr.
     *
     * @return  true if preprocessing was successful, and false if an error
     *          occurred and preprocessing was aborted.
     */
    private boolean preprocess() {
        // First, convert everything to lowercase
        ppExprStr = exprStr.toLowerCase();

        // Convert all hexadecimal numbers to decimal format
        ppExprStr = preprocessNumber(ppExprStr, HEXADECIMAL_PATTERN, 16);
        // Each step returns null only after logging the literal. The patterns are lowercase only,
        // which is why the string was lowercased first, so 0XFF matches as 0xff and becomes 255.
        if (ppExprStr == null) {
            return false;
        }

        // Convert all octal numbers to decimal format
        ppExprStr = preprocessNumber(ppExprStr, OCTAL_PATTERN, 8);
        if (ppExprStr == null) {
            return false;
        }

        // Convert all binary numbers to decimal format
        ppExprStr = preprocessNumber(ppExprStr, BINARY_PATTERN, 2);
        if (ppExprStr == null) {
            return false;
        }

        return true;
    }

    /**
     * Preprocesses a given string of numbers by replacing all occurrences of
     * numerical substrings matching the provided pattern with literal decimal
     * values.
     *
     * @param str       the string to perform preprocessing on
     * @param pattern   the pattern to match numbers for replacement against,
     *                  which must be formatted such that the number to be
     *                  converted is in parentheses as the first capturing group
     * @param radix     the number base of the numbers in the given string
     *                  (e.g. radix = 16 implies the given string contains
     *                  hexadecimal numbers)
     *
     * @return  the preprocessed string, or null if the preprocessing failed
     */
    private String preprocessNumber(String str, Pattern pattern, int radix) {
        StringBuilder strResult = new StringBuilder(str.length());
        Matcher m = pattern.matcher(str);
        // For example, with radix 16, "r1 == 0x1f" becomes "r1 == 31". The \b anchors keep digits
        // inside names such as r10 from being rewritten, and a lone "0" is not treated as octal.
        int firstToCopy = 0;

        // Process every numerical field and replace it with the decimal
        // equivalent
        while (m.find()) {
            MatchResult match = m.toMatchResult();
            String valueStr = match.group(1);
            BigInteger value;
            try {
                value = new BigInteger(valueStr, radix);
            }
            catch (NumberFormatException e) {
                // Returning null aborts the whole expression, not only this literal.
                Logger.error("Numerical value '" + match.group() + "' exceeds allowable range.");
                return null;
            }
            // Copy all characters from after the prev. match to current match
            strResult.append(str.substring(firstToCopy, match.start()));
            // Append the decimal value
            strResult.append(value.toString());
            // Set the first character to copy for the next match
            firstToCopy = match.end();
        }

        // Copy all characters after the last match
        strResult.append(str.substring(firstToCopy, str.length()));

        return strResult.toString();
    }

    // A Pattern object to match valid hexadecimal numbers of the form 0xABCD
    private static final Pattern HEXADECIMAL_PATTERN =
        Pattern.compile("\\b0x([a-f0-9]+)\\b");

    // A Pattern object to match valid octal numbers of the form 0777
    // Note: An octal number must be preceded by a zero digit. (07 is a valid 2-digit octal
    // number, but 10 is not a valid octal number.)
    private static final Pattern OCTAL_PATTERN =
        Pattern.compile("\\b0([0-7]+)\\b");

    // A Pattern object to match valid binary numbers of the form 0b0101
    private static final Pattern BINARY_PATTERN =
        Pattern.compile("\\b0b([0-1]+)\\b");
}
