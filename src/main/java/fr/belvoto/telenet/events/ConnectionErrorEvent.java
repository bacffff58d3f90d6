package fr.belvoto.telenet.events;

/**
 * Posted on EventBus when a request could not reach the API.
 */
public class ConnectionErrorEvent {
}
