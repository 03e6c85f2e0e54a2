package AltaVia;

/** The date literal NEXT_N_DAYS. */
class ThirteenthDateLiteral extends LiteralHandler {

    ThirteenthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_N_DAYS");
    }
}
