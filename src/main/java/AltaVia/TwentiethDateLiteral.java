package AltaVia;

/** The date literal NEXT_QUARTER. */
class TwentiethDateLiteral extends LiteralHandler {

    TwentiethDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_QUARTER");
    }
}
