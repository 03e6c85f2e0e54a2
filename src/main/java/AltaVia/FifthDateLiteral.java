package AltaVia;

/** The date literal THIS_WEEK. */
class FifthDateLiteral extends LiteralHandler {

    /**
     * Only the parser context is supplied; the keyword is fixed to THIS_WEEK.
     */
    FifthDateLiteral(ParserContext ctx) {
        super(ctx, "THIS_WEEK");
    }
}
