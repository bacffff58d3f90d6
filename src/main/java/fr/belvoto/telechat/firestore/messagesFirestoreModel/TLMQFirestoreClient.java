/*
 * Lazily created singleton that holds the conversation list and the connected and initialize flags
 * in memory. destroyConversations empties the list and marks the client disconnected, but leaves
 * initializeConversation unchanged.
 */
package fr.belvoto.telechat.firestore.messagesFirestoreModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's conversations and connection state, held in memory (the Firestore chat itself is outside this code).
 */
public class TLMQFirestoreClient {

    private static TLMQFirestoreClient uniqueInstance = null;

    private final List<Object> conversations = new ArrayList<>();
    private boolean isConnect = false;
    private boolean initializeConversation = false;

    public static synchronized TLMQFirestoreClient getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new TLMQFirestoreClient();
        }
        return uniqueInstance;
    }

    public void destroyConversations() {
        conversations.clear();
        isConnect = false;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up here.
     */
    public List<Object> getConversations() {
        return conversations;
    }

    public void setIsConnect(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public void setInitializeConversation(boolean initializeConversation) {
        this.initializeConversation = initializeConversation;
    }
}
