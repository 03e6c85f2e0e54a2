package AltaVia;

/**
 * A lock that one holder at a time takes (acquire, waiting up to a timeout) and gives back (release).
 */
abstract class ExclusiveLock {

	/** Takes the lock, waiting at most timeout milliseconds; throws when it stays held by another. */
	public abstract void acquire(int timeout) throws Exception;

	public abstract void release() throws Exception;
}
