package fr.belvoto.voyance.events;

/**
 * The update popup was put off (or no update is offered): the splash goes on.
 */
public class OnDismissUpdatePopupEvent {
}
