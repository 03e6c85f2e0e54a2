package AltaVia;

/**
 * A source of connections that ConnectionFactory pools: opened once, closed when the pool is.
 */
public interface ConnectionSource extends SourceBase {
    void open() throws Exception;
}
