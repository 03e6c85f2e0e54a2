package AltaVia;

/**
 * The class the framework takes a connection's embedded OAuth credentials from.
 */
public class EmbeddedCredentialSource {
}
