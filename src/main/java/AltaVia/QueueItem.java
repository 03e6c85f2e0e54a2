package AltaVia;

/** One update waiting for a BackgroundWorker: its state number and the name of what changed. */
public class QueueItem
{
	private final int number;
	private final String name;

	public QueueItem(int number, String name)
	{
		this.number = number;
		this.name = name;
	}

	public int getNumber()
	{
		return number;
	}

	public String getName()
	{
		return name;
	}
}
