/*
 * Escapes text through StringUtils.appendEscaped into one reused buffer. The finally block empties
 * the buffer so that each call starts fresh.
 */
package AltaVia;

public class EscapingBuilder {

    private StringBuilder buffer = new StringBuilder();

    public EscapingBuilder() {
    }

    public String escape(String s) {
        // Uses the non-Oracle form.
        return escape(s, false);
    }

    public String escape(String s, boolean isOracle) {
        try {
            if(!StringUtils.isNullOrEmpty(s)) StringUtils.appendEscaped(s, isOracle, buffer);
            return buffer.toString();
        }
        finally {
            buffer.setLength(0);
        }
    }

}
