package fr.belvoto.telechat.billing;

import android.text.TextUtils;
import android.util.Log;

import fr.belvoto.telechat.R;
import fr.belvoto.telechat.TeleChat;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play's purchase signatures (SHA1withRSA) against the app's Play public key.
 */
public class Security {

    /**
     * The Play public key (Base64 X.509) from the billing_public_key setting.
     */
    public static String getKeyTLMQ() {
        return TeleChat.getInstance().getApplication().getString(R.string.billing_public_key);
    }

    /**
     * False when the key, the data or the signature is empty, or when the signature does not
     * match the data.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.i("DEBUG", "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(base64PublicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(java.util.Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            Log.i("DEBUG", "Purchase verification failed: " + e);
            return false;
        }
    }
}
