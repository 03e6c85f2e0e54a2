package AltaVia;

/** The date literal NEXT_90_DAYS. */
class EleventhDateLiteral extends LiteralHandler {

    EleventhDateLiteral(ParserContext ctx) {
        super(ctx, "NEXT_90_DAYS");
    }
}
