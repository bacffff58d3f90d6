package fr.belvoto.telechat.billing;

/**
 * Base64 with the standard alphabet and no line breaks.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
