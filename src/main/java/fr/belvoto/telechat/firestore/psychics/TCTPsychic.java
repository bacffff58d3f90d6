package fr.belvoto.telechat.firestore.psychics;

/**
 * A psychic as the Firestore chat knows it (the chat itself is outside this code).
 */
public class TCTPsychic {
}
