package AltaVia;

/**
 * A provider the framework reads and writes a service's data through (see ProcedureRegistry.createProvider).
 */
public interface DataSource {
}
