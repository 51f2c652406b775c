// Stand-in for RongCloud's RongIMClient: the connection and an in-memory message store for this run.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();

    /** Messages by conversation ("type/targetId"), oldest first; the last-used conversation comes last. */
    private final Map<String, List<Message>> conversations = new LinkedHashMap<String, List<Message>>();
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

    /** Stores a message from the current user; null when not connected. */
    public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
        String sender = currentUserId;
        if (sender == null) {
            return null;
        }
        Message message;
        synchronized (this) {
            String key = type.getName() + "/" + targetId;
            List<Message> list = conversations.remove(key);
            if (list == null) {
                list = new ArrayList<Message>();
            }
            conversations.put(key, list);
            message = new Message(++lastMessageId, type, targetId, sender, content);
            list.add(message);
        }
        notifyObservers();
        return message;
    }

    /** The messages of a conversation, oldest first. */
    public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        List<Message> list = conversations.get(type.getName() + "/" + targetId);
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    /** The last message of each conversation that has one, the most recent conversation first. */
    public synchronized List<Message> getLatestMessages() {
        List<Message> result = new ArrayList<Message>();
        for (List<Message> list : conversations.values()) {
            if (!list.isEmpty()) {
                result.add(0, list.get(list.size() - 1));
            }
        }
        return result;
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        synchronized (this) {
            for (List<Message> list : conversations.values()) {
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
