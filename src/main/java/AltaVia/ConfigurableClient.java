package AltaVia;

/**
 * A client component that owns a secure transport.
 */
interface ConfigurableClient {

    /** Whether the server certificate handed to the prompt carries the rest of its chain */
    boolean shouldAppendChain();
}
