// Stand-in for RongCloud's RongIMClient: the connection and an in-memory message store per user for this run.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();

    /** Each user's messages by conversation ("type/targetId"), oldest first; the last-used conversation comes last. */
    private final Map<String, Map<String, List<Message>>> users = new HashMap<String, Map<String, List<Message>>>();
    private final List<Runnable> observers = new CopyOnWriteArrayList<Runnable>();
    private int lastMessageId;
    private volatile String currentUserId;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /** The token stands for the user id; an empty token is refused. The callback runs on the main thread. */
    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    callback.onTokenIncorrect();
                } else {
                    // The token itself becomes the user id with no server involved, whereas the
                    // SDK's connect checks the token with RongCloud's service and reports the user
                    // id it belongs to.
                    INSTANCE.currentUserId = token;
                    callback.onSuccess(token);
                }
            }
        });
        return INSTANCE;
    }

    public void logout() {
        currentUserId = null;
    }

    /** The user id given by connect, or null when not connected. */
    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Stores a message from the current user in his conversation with the target and in the target's
     * conversation with him; null when not connected.
     */
    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
        String sender = currentUserId;
        if (sender == null) {
            return null;
        }
        Message message;
        synchronized (this) {
            // Delivery is immediate and in-process: the message goes straight into both users'
            // in-memory stores, where the SDK sends it through RongCloud's server.
            message = append(sender, type, targetId, sender, content);
            if (!targetId.equals(sender)) {
                append(targetId, type, sender, sender, content);
            }
        }
        notifyObservers();
        return message;
    }

    private Message append(String owner, Conversation.ConversationType type, String targetId, String sender,
            MessageContent content) {
        Map<String, List<Message>> conversations = conversationsOf(owner);
        String key = type.getName() + "/" + targetId;
        List<Message> list = conversations.remove(key);
        if (list == null) {
            list = new ArrayList<Message>();
        }
        conversations.put(key, list);
        Message message = new Message(++lastMessageId, type, targetId, sender, content);
        list.add(message);
        return message;
    }

    /** The user's conversations; none for a null user. */
    private Map<String, List<Message>> conversationsOf(String userId) {
        if (userId == null) {
            return new LinkedHashMap<String, List<Message>>();
        }
        Map<String, List<Message>> conversations = users.get(userId);
        if (conversations == null) {
            conversations = new LinkedHashMap<String, List<Message>>();
            users.put(userId, conversations);
        }
        return conversations;
    }

    /** The messages of the current user's conversation, oldest first. */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        List<Message> list = conversationsOf(currentUserId).get(type.getName() + "/" + targetId);
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    /** The last message of each of the current user's conversations that has one, the most recent first. */
    public synchronized List<Message> getLatestMessages() {
        List<Message> result = new ArrayList<Message>();
        for (List<Message> list : conversationsOf(currentUserId).values()) {
            if (!list.isEmpty()) {
                result.add(0, list.get(list.size() - 1));
            }
        }
        return result;
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        synchronized (this) {
            for (List<Message> list : conversationsOf(currentUserId).values()) {
                for (Iterator<Message> it = list.iterator(); it.hasNext(); ) {
                    int id = it.next().getMessageId();
                    for (int messageId : messageIds) {
                        if (id == messageId) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
        }
        notifyObservers();
        if (callback != null) {
            callback.onSuccess(true);
        }
    }

    /** Runs the observer after each change of the store, on the thread that changed it. */
    public void registerObserver(Runnable observer) {
        observers.add(observer);
    }

    public void unregisterObserver(Runnable observer) {
        observers.remove(observer);
    }

    private void notifyObservers() {
        for (Runnable observer : observers) {
            observer.run();
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public enum ErrorCode {
        UNKNOWN
    }
}
