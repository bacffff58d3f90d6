package fr.belvoto.telechat.firestore.tools;

import fr.belvoto.telechat.tools.DataStorage;

import java.util.ArrayList;

/**
 * Messages sent but not yet answered, each holding the credits it will cost (the Firestore chat itself is outside
 * this code).
 */
public class PendingMessagesManager {

    private static PendingMessagesManager uniqueInstance = null;

    private final ArrayList<Integer> pendingMessageArray = new ArrayList<>();

    public static synchronized PendingMessagesManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new PendingMessagesManager();
        }
        return uniqueInstance;
    }

    public void removePendingListener() {
        // No Firestore listener runs in this code: the chat itself is outside it.
    }

    public ArrayList<Integer> getPendingMessageArray() {
        return pendingMessageArray;
    }

    /**
     * The user's credits less those its pending messages hold.
     */
    public int getCreditBalanceWithPendingMessage() {
        int balance = DataStorage.getInstance().getCurrentUser() != null ? DataStorage.getInstance().getCurrentUser().getCredits() : 0;
        for (Integer held : pendingMessageArray) {
            balance -= held;
        }
        return balance;
    }
}
