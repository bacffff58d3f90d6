package fr.belvoto.telechat.firestore.users;

/**
 * The current user as the Firestore chat knows it (the chat itself is outside this code).
 */
public class TCTUser {
}
