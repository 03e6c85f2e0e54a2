package AltaVia;

/** The date literal THIS_YEAR. */
class TwentyFourthDateLiteral extends LiteralHandler {

    /**
     * The literal's name is handed to LiteralHandler exactly as written here.
     */
    TwentyFourthDateLiteral(ParserContext ctx) {
        super(ctx, "THIS_YEAR");
    }
}
