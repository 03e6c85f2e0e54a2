package AltaVia;

/** The date literal LAST_QUARTER. */
class EighteenthDateLiteral extends LiteralHandler {

    EighteenthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_QUARTER");
    }
}
