package AltaVia;

/** The date literal THIS_MONTH. */
class EighthDateLiteral extends LiteralHandler {

    EighthDateLiteral(ParserContext ctx) {
        super(ctx, "THIS_MONTH");
    }
}
