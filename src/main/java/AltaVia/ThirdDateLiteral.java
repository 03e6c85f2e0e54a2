package AltaVia;

/** The date literal TOMORROW. */
class ThirdDateLiteral extends LiteralHandler {

    ThirdDateLiteral(ParserContext ctx) {
        super(ctx, "TOMORROW");
    }
}
