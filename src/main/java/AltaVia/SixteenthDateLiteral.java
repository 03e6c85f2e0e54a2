package AltaVia;

/** The date literal LAST_N_MONTHS. */
class SixteenthDateLiteral extends LiteralHandler {

    SixteenthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_N_MONTHS");
    }
}
