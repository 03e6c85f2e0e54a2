package AltaVia;

/** The date literal NEXT_YEAR. */
class TwentyFifthDateLiteral extends LiteralHandler {

    TwentyFifthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_YEAR");
    }
}
