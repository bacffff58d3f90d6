/*
 * An empty event type: receivers match on its class alone, as it carries no fields.
 */
package fr.belvoto.voyance.events;

public class InvalidLoginErrorEvent {
}
