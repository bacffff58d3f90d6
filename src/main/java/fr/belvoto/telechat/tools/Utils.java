package fr.belvoto.telechat.tools;

import android.preference.PreferenceManager;

import fr.belvoto.telechat.TeleChat;

/**
 * Offers already shown to a user, kept in the app's preferences under "userId_offerId".
 */
public class Utils {

    public static boolean getOfferSeen(String key) {
        return PreferenceManager.getDefaultSharedPreferences(TeleChat.getInstance().getApplication()).getBoolean(key, false);
    }

    public static void saveOfferSeen(String key) {
        PreferenceManager.getDefaultSharedPreferences(TeleChat.getInstance().getApplication()).edit().putBoolean(key, true).apply();
    }
}
