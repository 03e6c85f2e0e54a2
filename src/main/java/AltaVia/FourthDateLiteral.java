package AltaVia;

/** The date literal LAST_WEEK. */
class FourthDateLiteral extends LiteralHandler {

    FourthDateLiteral(ParserContext ctx) {
        super(ctx, "LAST_WEEK");
    }
}
