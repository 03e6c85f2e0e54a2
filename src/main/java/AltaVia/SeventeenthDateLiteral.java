package AltaVia;

/** The date literal NEXT_N_MONTHS. */
class SeventeenthDateLiteral extends LiteralHandler {

    SeventeenthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_N_MONTHS");
    }
}
