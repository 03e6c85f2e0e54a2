package AltaVia;

/** The date literal NEXT_N_WEEKS. */
class FifteenthDateLiteral extends LiteralHandler {

    /**
     * Only the parser context is supplied; the keyword is fixed to NEXT_N_WEEKS.
     */
    FifteenthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_N_WEEKS");
    }
}
