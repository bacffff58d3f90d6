package fr.belvoto.telechat.firestore.psychics;

/**
 * The chat's psychics (the Firestore chat itself is outside this code).
 */
public class PsychicsManager {

    private static PsychicsManager uniqueInstance = null;

    public static synchronized PsychicsManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new PsychicsManager();
        }
        return uniqueInstance;
    }

    public void destroyPsychicListener() {
        // No Firestore listener runs in this code: the chat itself is outside it.
    }
}
