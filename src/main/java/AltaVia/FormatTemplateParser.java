/*
 * Parses template text in which bracketed formatters such as [item.attribute | evaluator(args)]
 * sit among literal text, and evaluates it against a request record. parse runs a character state
 * machine that splits the text into literal strings and FormatterSpec entries, kept in order in
 * parts. Item names, attribute names and arguments are each handed to a nested parser, so they may
 * contain formatters themselves. finish checks that the machine ended outside any formatter and
 * flushes the trailing literal. evaluate then joins the literals with each spec's value, and text
 * without formatters returns its literal value even when there is no record.
 */
package AltaVia;

import java.util.Vector;

public class FormatTemplateParser {
    /**
     * Every chunk passed to parse is added here; error messages and toString use it.
     */
    private String originalText = "";
    /**
     * The spec being filled between '[' and ']'; it is replaced by a fresh spec each time one is
     * added to parts.
     */
    private FormatterSpec currentFormatter = null;
    /**
     * Name of the evaluator whose argument list is still open; it is FUNC when '(' directly
     * follows the item or attribute name.
     */
    private String functionName = "";
    /**
     * Nested parsers for the arguments of the evaluator being read; a new Vector replaces it after
     * each evaluator takes it, so evaluators never share one list.
     */
    private Vector arguments = new Vector();
    /**
     * Set by the first unescaped '[' in literal text; it decides whether evaluate needs a record.
     */
    private boolean hasFormatters;
    /**
     * Ordered mix of literal String pieces and FormatterSpec entries that evaluate joins together.
     */
    private Vector parts;
    /**
     * The whole text with escapes resolved, set by finish only when there are no formatters.
     */
    private String literalValue = "";
    /**
     * Counts '[' nested inside a name so that its matching ']' stays in the name; [a[b]] gives the
     * name a[b], which its own nested parser treats as a formatter.
     */
    private int bracketDepth = 0;
    private ScriptElement context;
    /**
     * State to resume after an escape: 1 for an escape in literal text, 6 or 9 for one inside a
     * quoted argument.
     */
    private int previousState = 1;
    /**
     * State codes: 1 literal text, 2 after a backslash in literal text, 8 just after '[' reading
     * an item or attribute name, 3 reading the attribute after '.', 7 reading an evaluator name
     * after '|' or a closed argument list, 5 inside an argument list, 6 and 9 inside a single- or
     * double-quoted argument, 4 after a closing quote, 10 after a backslash inside quotes.
     */
    private int state = 1;
    /**
     * Collects the characters of the current piece; finish sets it to null, and evaluate uses that
     * to tell whether finishing is still due.
     */
    private StringBuffer buffer = null;
    /**
     * Counts '(' nested inside an argument so that only the outermost ')' closes the list.
     */
    private int parenDepth = 0;

    public FormatTemplateParser(String text, ScriptElement context) throws FormatException {
        this(text, context, false);
    }

    /**
     * With pending true the parser stays open, so more text can be fed through parse; finish then
     * runs on the first evaluate.
     */
    public FormatTemplateParser(String text, ScriptElement context, boolean pending)
            throws FormatException {
        this.parts = new Vector();
        this.hasFormatters = false;

        this.context = context;
        this.literalValue = "";
        this.buffer = new StringBuffer(text.length() + 32);

        parse(text);

        if (!pending) {
            finish();
        }
    }

    public void parse(String text)
            throws FormatException {
        // Appended before the empty check so that toString and error messages cover every chunk.
        this.originalText += text;

        if (text.length() == 0) {
            return;
        }

        // Trace of "Hi [u.name|upper]": "Hi " is pushed at '[' (state 8), '.' makes item u (state
        // 3), '|' makes name "name" (state 7), and ']' adds evaluator upper and pushes the spec,
        // back in state 1.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
                case '[':
                    if (this.state == 1) {
                        this.hasFormatters = true;
                        // Literal text gathered so far becomes its own part before the formatter
                        // starts, such as "Hi " in "Hi [x]".
                        if (this.buffer.length() > 0) {
                            this.parts.addElement(this.buffer.toString());
                        }
                        this.currentFormatter = new FormatterSpec();

                        this.buffer.setLength(0);
                        this.state = 8;
                        continue;
                    } else if (this.state == 2 && this.previousState == 1) {
                        this.buffer.append('[');
                        this.state = this.previousState;
                        continue;
                    } else if ((this.state == 3) || (this.state == 8)) {
                        // A bracket nested inside a name is kept in the buffer and counted.
                        this.buffer.append('[');
                        this.bracketDepth += 1;
                        continue;
                    } else if (this.state == 7) {
                        throw new FormatException("rsb:format", "Malformed formatter, formatter name must be specified. Evaluating " + this.originalText, this.context);
                    }
                    // In any other state, such as inside a quoted argument, the bracket falls
                    // through and is kept as a plain character.
                    break;
                case ']':
                    if (this.state == 3 || this.state == 8) {
                        if (this.bracketDepth == 0) {
                            // An attribute-only formatter such as [name] needs a non-blank name,
                            // so [] is rejected.
                            if (this.buffer.length() == 0) {
                                throw new FormatException("rsb:format", "Invalid formatter, attribute name must be specified.", this.context);
                            }

                            this.currentFormatter.name = new FormatTemplateParser(this.buffer.toString().trim(), this.context, false);
                            // An attribute-only formatter gets the default evaluator built from
                            // the context, which receives the whole text given to this parse call.
                            this.currentFormatter.evaluators.addElement(new FormatEvaluator(this.context, text));
                            this.parts.addElement(this.currentFormatter);
                            this.currentFormatter = new FormatterSpec();

                            this.buffer.setLength(0);
                            this.state = 1;
                            continue;
                        } else {
                            // Closes a nested bracket; the ']' stays part of the name.
                            this.bracketDepth -= 1;
                            this.buffer.append(']');
                            continue;
                        }
                    } else if (this.state == 7) {
                        // A pending evaluator name, if any, is added with its arguments; after a
                        // closed argument list the buffer is empty, so nothing more is added.
                        String f = this.buffer.toString().trim();
                        if (f.length() > 0) {
                            this.currentFormatter.evaluators.addElement(new FormatEvaluator(f, this.arguments, text, this.context));
                        }
                        this.parts.addElement(this.currentFormatter);
                        this.currentFormatter = new FormatterSpec();
                        this.arguments = new Vector();

                        this.buffer.setLength(0);
                        this.state = 1;
                        continue;
                    } else if (this.state == 2 && this.previousState == 1) {
                        this.buffer.append(']');
                        this.state = this.previousState;
                        continue;
                    }
                    break;
                case '.':
                    // Only the first '.' at bracket depth 0 splits the item from the attribute;
                    // later dots in state 3 stay in the name, so [a.b.c] gives item a and name
                    // b.c.
                    if ((this.state == 8) && (this.bracketDepth == 0)) {
                        if (this.buffer.length() == 0) {
                            throw new FormatException("rsb:format", "Invalid formatter, the item name is empty.", this.context);
                        }
                        if (this.currentFormatter.item != null) {
                            throw new FormatException("rsb:format", "Invalid formatter", this.context);
                        }
                        this.currentFormatter.item = new FormatTemplateParser(this.buffer.toString().trim(), this.context, false);

                        this.buffer.setLength(0);
                        this.state = 3;
                        continue;
                    }
                    break;
                case '|':
                    // '|' ends the name and starts the evaluator chain; at a depth above 0 it
                    // falls through and stays in the nested name.
                    if (this.state == 3 || this.state == 8) {
                        if (this.bracketDepth == 0) {
                            if (this.buffer.length() == 0) {
                                throw new FormatException("rsb:format", "Invalid formatter, attribute name must be specified.", this.context);
                            }
                            String f = this.buffer.toString().trim();
                            this.currentFormatter.name = new FormatTemplateParser(f, this.context, false);
                            this.buffer.setLength(0);
                            this.state = 7;
                            continue;
                        }
                    } else if (this.state == 7) {
                        // Each further '|' closes the current evaluator, so [x | a | b] adds
                        // evaluator a, then b.
                        String f = this.buffer.toString().trim();
                        if (f.length() > 0) {
                            this.currentFormatter.evaluators.addElement(new FormatEvaluator(f, this.arguments, text, this.context));
                        }
                        this.arguments = new Vector();
                        this.buffer.setLength(0);
                        this.state = 7;
                        continue;
                    }
                    break;
                case '\\':
                    // A backslash in literal text starts an escape; inside quotes it moves to
                    // state 10 and remembers which quote state to return to.
                    if (this.state == 1) {
                        this.previousState = this.state;
                        this.state = 2;
                        continue;
                    } else if (this.state == 6 || this.state == 9) {
                        this.previousState = this.state;
                        this.state = 10;
                        continue;
                    } else if (this.state == 2) {
                        // A doubled backslash yields one literal backslash.
                        this.state = this.previousState;
                        this.buffer.append('\\');
                        continue;
                    }
                    break;
                case '(':
                    if (this.state == 5) {
                        // Parentheses nested inside an argument are kept as text and counted.
                        this.buffer.append('(');
                        this.parenDepth += 1;
                        continue;
                    } else if (((this.state == 3) || (this.state == 8)) &&
                            (this.bracketDepth == 0)) {
                        // '(' right after the name makes a function-style formatter (kind 1) whose
                        // evaluator is named FUNC, as in [x(1)].
                        if (this.buffer.length() == 0) {
                            throw new FormatException("rsb:format", "Invalid formatter, class and function name must be specified.", this.context);
                        }

                        String f = this.buffer.toString().trim();
                        this.currentFormatter.kind = 1;
                        this.currentFormatter.name =
                                new FormatTemplateParser(f, this.context, false);

                        this.buffer.setLength(0);
                        this.functionName = "FUNC";
                        this.state = 5;
                        continue;
                    } else if (this.state == 7) {
                        // After '|' the buffer holds the evaluator name, such as " fmt" in [x |
                        // fmt(1)], which is trimmed to fmt.
                        this.functionName = this.buffer.toString().trim();
                        this.buffer.setLength(0);
                        this.state = 5;
                        continue;
                    }
                    break;
                case ')':
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            // The outermost ')' adds the last unquoted argument only when it is
                            // non-blank, so fmt() has no arguments, while ',' adds even a blank
                            // one.
                            String f = this.buffer.toString().trim();
                            if (f.trim().length() > 0) {
                                this.arguments.addElement(new FormatTemplateParser(f, this.context, false));
                            }
                            this.currentFormatter.evaluators.addElement(new FormatEvaluator(this.functionName, this.arguments, text, this.context));

                            this.functionName = "";
                            this.arguments = new Vector();
                            this.buffer.setLength(0);
                            this.state = 7;
                            continue;
                        } else {
                            this.parenDepth -= 1;
                            this.buffer.append(')');
                            continue;
                        }
                    } else if (this.state == 4) {
                        // For ')' after a quoted argument, the evaluator is added first, and then
                        // any non-blank text between the closing quote and ')' is rejected.
                        this.currentFormatter.evaluators.addElement(new FormatEvaluator(this.functionName, this.arguments, text, this.context));

                        this.functionName = "";
                        this.arguments = new Vector();

                        if (this.buffer.toString().trim().length() > 0) {
                            throw new FormatException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + this.originalText, this.context);
                        }
                        this.buffer.setLength(0);
                        this.state = 7;
                        continue;
                    }
                    break;
                case '\'':
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            // An opening quote at depth 0 clears the buffer, so any whitespace
                            // before it is dropped; inside nested parentheses quotes are plain
                            // text.
                            this.buffer.setLength(0);
                            this.state = 6;
                            continue;
                        } else {
                            this.buffer.append('\'');
                            continue;
                        }
                    } else if (this.state == 10) {
                        // An escaped quote inside a quoted argument stays in the value.
                        this.buffer.append('\'');
                        this.state = this.previousState;
                        continue;
                    } else if (this.state == 6) {
                        // The quoted value is not trimmed, so ' a ' keeps its spaces, and it is
                        // itself parsed as a template.
                        this.arguments.addElement(new FormatTemplateParser(this.buffer.toString(), this.context, false));

                        this.buffer.setLength(0);

                        this.state = 4;
                        continue;
                    }
                    break;
                case '"':
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            this.buffer.setLength(0);
                            this.state = 9;
                            continue;
                        } else {
                            this.buffer.append('"');
                            continue;
                        }
                    } else if (this.state == 10) {
                        this.buffer.append('"');
                        this.state = this.previousState;
                        continue;
                    } else if (this.state == 9) {
                        this.arguments.addElement(new FormatTemplateParser(this.buffer.toString(), this.context, false));

                        this.buffer.setLength(0);
                        this.state = 4;
                        continue;
                    }
                    break;
                case ',':
                    if (this.state == 5) {
                        if (this.parenDepth == 0) {
                            // Unquoted arguments are trimmed, and a blank one is still added, so
                            // fmt(a,,b) has three arguments.
                            this.arguments.addElement(new FormatTemplateParser(this.buffer.toString().trim(), this.context, false));

                            this.buffer.setLength(0);
                            this.state = 5;
                            continue;
                        } else {
                            this.buffer.append(',');
                            continue;
                        }
                    } else if (this.state == 4) {
                        // Only whitespace may sit between a closing quote and the following comma.
                        if (this.buffer.toString().trim().length() > 0) {
                            throw new FormatException("rsb:format", "Parameter to an evaluator if quoted, should not have any other characters following it. Evaluating " + this.originalText, this.context);
                        }
                        this.buffer.setLength(0);
                        this.state = 5;
                        continue;
                    }
                    break;
                case 'n':
                    // In literal text \n, \r and \t become control characters; after a backslash
                    // inside quotes (state 10) they fall through and stay a backslash plus a
                    // letter.
                    if (this.state == 2) {
                        this.buffer.append('\n');
                        this.state = this.previousState;
                        continue;
                    }
                    break;
                case 'r':
                    if (this.state == 2) {
                        this.buffer.append('\r');
                        this.state = this.previousState;
                        continue;
                    }
                    break;
                case 't':
                    if (this.state == 2) {
                        this.buffer.append('\t');
                        this.state = this.previousState;
                        continue;
                    }
                    break;
                default:
                    break;
            }

            // characters not consumed above are taken literally
            if ((this.state == 2) || (this.state == 10)) {
                // An escape that matched nothing keeps both characters, so \x stays \x, and the
                // parser returns to the saved state.
                this.buffer.append("\\" + c);
                this.state = this.previousState;
            } else {
                this.buffer.append(c);
            }
        }
    }

    public String evaluate(RequestContext record)
            throws MetadataException {
        String returnValue = "";

        if (this.buffer != null) { // a parser made pending ends with the text it was given so far
            finish();
        }
        // Formatters need a record, but a plain-text template may be evaluated with null.
        if ((record == null) && (this.hasFormatters)) {
            throw new FormatException("rsb:format", "Strings with formatters can only be evaluated at runtime.", this.context);
        }
        if (!this.hasFormatters) {
            // The literal value already has its escapes resolved, so parts are not needed here.
            return this.literalValue;
        }

        for (int i = 0; i < this.parts.size(); i++) {
            Object part = this.parts.elementAt(i);
            if (part instanceof String) {
                returnValue = returnValue + part;
            } else {
                FormatterSpec f = (FormatterSpec) part;

                String innerValue = f.evaluate(record, this.context);
                // A template that is a single formatter returns that value unchanged, null
                // included; in a mix, null formatter values are skipped, so "Hi " plus null gives
                // "Hi ".
                if (this.parts.size() == 1) returnValue = innerValue;
                else if (innerValue != null)
                    returnValue = returnValue + innerValue;
            }
        }
        return returnValue;
    }

    private void finish()
            throws FormatException {
        // Ending in any state other than literal text or a pending escape means an unclosed
        // formatter, quote or argument list; "Hi [x" fails here.
        if (this.state != 1 && this.state != 2) {
            throw new FormatException("rsb:format", "Malformed formatter. Evaluating " + this.originalText, this.context);
        }
        if (this.state == 2) {
            // A trailing lone backslash is kept as text.
            this.buffer.append('\\');
        }
        if (!this.hasFormatters) {
            this.literalValue = this.buffer.toString();
        }
        if (this.buffer.length() > 0) {
            this.parts.addElement(this.buffer.toString());
        }
        // Setting the buffer to null marks the parser finished, so evaluate runs finish only once.
        this.buffer = null;
    }

    public boolean isFormatted() {
        return this.hasFormatters;
    }

    @Override
    public String toString() {
        return this.originalText;
    }
}
