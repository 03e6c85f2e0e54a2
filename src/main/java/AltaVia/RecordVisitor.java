package AltaVia;

import java.util.Map;

/**
 * Dispatching visitor implementation.
 */
public class RecordVisitor extends MethodDispatcher implements RecordListener {
	/**
	 * Creates a visitor with the given target object.
	 *
	 * @param visitorTarget target object to be visited.
	 * @throws Exception if the dispatching visitor could not be created,
	 *         for example when a visitor method was not found.
	 */
	public RecordVisitor(Object visitorTarget) throws Exception {
		super(visitorTarget, 2);
		registerVisitorMethod(0, "exceptionInfo", String.class);
		registerVisitorMethod(1, "nextRecordFromTop", String.class, Integer.TYPE, String.class, String.class, Map.class);
	}

	private void registerVisitorMethod(int index, String methodName, Class<?>... methodParams) throws Exception {
		try {
			registerMethod(index, methodName, methodParams);
		} catch (NoSuchMethodException nsme) {
			throw new Exception("Visitor method '" + methodName + "' not defined.", nsme);
		} catch (SecurityException se) {
			throw new Exception("Visitor method '" + methodName + "' not accessible.", se);
		} catch (Exception e) {
			throw new Exception("Error registering visitor method '" + methodName + "'.", e);
		}
	}

	@Override
	public void exceptionInfo(String message) throws Exception {
		invoke(0, new Object[] { message });
	}

	@Override
	public void nextRecordFromTop(String recordPath, int fromTop, String action0, String action1, Map<String, String> properties) throws Exception {
		invoke(1, recordPath, Integer.valueOf(fromTop), action0, action1, properties);
	}
}
