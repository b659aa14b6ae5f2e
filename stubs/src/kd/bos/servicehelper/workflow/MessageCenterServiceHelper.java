// Stand-in for the kd.bos platform class, which can't be had here: the message center, keeping sent messages in memory.
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends platform messages. Here a message is only recorded under a new id.
 */
public class MessageCenterServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Map<Long, MessageInfo> SENT = Collections.synchronizedMap(new LinkedHashMap<Long, MessageInfo>());

    /** Records the message and answers its new id. */
    public static Long sendMessage(MessageInfo message) {
        Long id = NEXT_ID.getAndIncrement();
        SENT.put(id, message);
        return id;
    }

    /** The messages sent so far, id to message in sending order. Tests may clear it. */
    public static Map<Long, MessageInfo> getSentMessages() {
        return SENT;
    }
}
