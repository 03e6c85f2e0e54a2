package AltaVia;

import java.util.Map;

/** Gets the events of a record reader: an error's text, and each record reached from the top. */
public interface RecordListener
{
	void exceptionInfo(String message) throws Exception;

	void nextRecordFromTop(String recordPath, int fromTop, String action0, String action1, Map<String, String> properties) throws Exception;
}
