// Stand-in for the platform's message center: sent messages are kept in a list for the runner to print.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
	private static final List<MessageInfo> SENT = new ArrayList<>();

	public static Long sendMessage(MessageInfo message) {
		SENT.add(message);
		return Store.get().nextId();
	}

	public static List<MessageInfo> sent() {
		return SENT;
	}
}
