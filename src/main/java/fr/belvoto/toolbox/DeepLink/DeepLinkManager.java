package fr.belvoto.toolbox.DeepLink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.belvoto.telechat.TeleChat;
import fr.belvoto.telechat.views.StoreActivity;

/**
 * Keeps the last dynamic link until a screen can open what it names. A store link
 * (".../store?offers=ID" or ".../store?products=ID") opens the store on that offer or product.
 */
public class DeepLinkManager {

    private static DeepLinkManager uniqueInstance = null;

    private Uri lastDeepLinkUri = null;

    public static synchronized DeepLinkManager getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new DeepLinkManager();
        }
        return uniqueInstance;
    }

    public void setLastDeepLinkUri(Uri lastDeepLinkUri) {
        this.lastDeepLinkUri = lastDeepLinkUri;
    }

    public void executeLastDeepLink() {
        Uri uri = lastDeepLinkUri;
        lastDeepLinkUri = null;
        if (uri == null || !uri.isHierarchical() || !("store".equals(uri.getHost()) || uri.getPathSegments().contains("store"))) {
            return;
        }
        Context context = TeleChat.getInstance().getApplication();
        Intent intent = new Intent(context, StoreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("offers", uri.getQueryParameter("offers"));
        intent.putExtra("products", uri.getQueryParameter("products"));
        context.startActivity(intent);
    }
}
