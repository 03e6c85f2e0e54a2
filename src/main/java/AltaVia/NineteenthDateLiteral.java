package AltaVia;

/** The date literal THIS_QUARTER. */
class NineteenthDateLiteral extends LiteralHandler {

    NineteenthDateLiteral(ParserContext ctx) {
        super(ctx, "THIS_QUARTER");
    }
}
