/*
 * Empty event class whose only information is its type.
 */
package fr.belvoto.telechat.events;

public class OnSendUserToChat {
}
