package AltaVia;

/** The date literal NEXT_MONTH. */
class NinthDateLiteral extends LiteralHandler {

    NinthDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_MONTH");
    }
}
