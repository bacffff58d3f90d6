package fr.belvoto.telechat.enums;

/**
 * IN_APP pays through Google Play billing, SPG through the card / PayPal payment sheet.
 */
public enum PaymentType {
    IN_APP, SPG
}
