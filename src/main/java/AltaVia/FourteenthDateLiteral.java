package AltaVia;

/** The date literal LAST_N_WEEKS. */
class FourteenthDateLiteral extends LiteralHandler {

    FourteenthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_N_WEEKS");
    }
}
