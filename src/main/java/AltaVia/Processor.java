package AltaVia;

abstract class Processor
{
	public abstract String process(String text) throws Exception;
	public abstract boolean isReady() throws Exception;
}
