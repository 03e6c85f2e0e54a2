package AltaVia;

/**
 * What the ResponseTasks run for (an ItemSender), handed to each task.
 */
public interface ResponseWriter {
}
