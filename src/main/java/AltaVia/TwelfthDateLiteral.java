package AltaVia;

/** The date literal LAST_N_DAYS. */
class TwelfthDateLiteral extends LiteralHandler {

    TwelfthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_N_DAYS");
    }
}
