/*
 * Holds app-wide session state in one lazily created shared instance: device info, the selected
 * psychic and its id, products, offers, chat resources, the Firestore user, consents and payment
 * type. The current user is not kept here but is read from and written to UserManagement's own
 * instance. Chat resources and the Firestore user are built on first read when absent, and
 * consents are filled only by the network response in getConsent. Only getInstance is
 * synchronized; the fields themselves have no locking.
 */
package fr.belvoto.telechat.tools;

import fr.belvoto.telechat.enums.PaymentType;
import fr.belvoto.telechat.firestore.psychics.TCTPsychic;
import fr.belvoto.telechat.firestore.users.TCTUser;
import fr.belvoto.telechat.model.Offer;
import fr.belvoto.telechat.model.Product;
import fr.belvoto.telechat.model.response.ChatResources;
import fr.belvoto.telechat.model.response.ConsentObject;
import fr.belvoto.telechat.model.response.ConsentResponse;
import fr.belvoto.telechat.network.NetworkHelper;
import fr.belvoto.telenet.model.ActivityCallback;
import fr.belvoto.telenet.model.response.ApiCallback;
import fr.belvoto.toolbox.DeviceInfo;
import fr.belvoto.usermanagement.UserManagement;
import fr.belvoto.usermanagement.model.TLMQUser;

import java.util.List;

import okhttp3.Response;

public class DataStorage {

    private static DataStorage uniqueInstance = null;
    private DeviceInfo deviceInfo;
    private String selectedPsychicId;
    private TCTPsychic selectedPsychic;

    private ChatResources chatResources = null;

    private TCTUser currentFirestoreUser = null;

    private List<Product> products = null;
    private List<Offer> listOffers = null;

    private ConsentObject consents = null;

    private PaymentType paymentType = null;

    // Constructor
    private DataStorage() {
        // The selected psychic and its id start empty and are set independently, so neither setter
        // keeps the other in step.
        selectedPsychicId = null;
        selectedPsychic  = null;
    }

    /**
     * Synchronized so that two threads making the first call together still get a single instance;
     * every later call also takes the lock.
     */
    public synchronized static DataStorage getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new DataStorage();
        }
        return uniqueInstance;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Delegates to UserManagement so both singletons always see the same current user.
     */
    public void setCurrentUser(TLMQUser currentUser) {
        UserManagement.getInstance().setCurrentUser(currentUser);
    }

    public TLMQUser getCurrentUser() {
        return UserManagement.getInstance().getCurrentUser();
    }

    public String getSelectedPsychicId() {
        return selectedPsychicId;
    }

    public void setSelectedPsychicId(String selectedPsychicId) {
        this.selectedPsychicId = selectedPsychicId;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {this.products = products;}

    public List<Offer> getListOffers() {
        return listOffers;
    }

    public void setListOffers(List<Offer> listOffers) {this.listOffers = listOffers;}

    public TCTPsychic getSelectedPsychic() {
        return selectedPsychic;
    }

    public void setSelectedPsychic(TCTPsychic selectedPsychic) {
        this.selectedPsychic = selectedPsychic;
    }

    /**
     * Never returns null: if no resources were set, or null was set, a fresh empty ChatResources
     * is stored and returned.
     */
    public ChatResources getChatResources() {
        if (chatResources == null) {
            setChatResources(new ChatResources());
        }
        return chatResources;
    }

    public void setChatResources(ChatResources chatResources) {
        this.chatResources = chatResources;
    }

    /**
     * Can still return null: a new TCTUser is created only when UserManagement has a current user.
     * Once created it is kept even if that user is later cleared.
     */
    public TCTUser getCurrentFirestoreUser() {
        if (currentFirestoreUser == null && DataStorage.getInstance().getCurrentUser() != null) {
            DataStorage.getInstance().setCurrentFirestoreUser(new TCTUser());
        }
        return currentFirestoreUser;
    }

    public void setCurrentFirestoreUser(TCTUser currentFirestoreUser) {
        this.currentFirestoreUser = currentFirestoreUser;
    }

    //Consents URL
    public void getConsent(ActivityCallback<ConsentResponse> listener) {
        // On success the consents are stored before the listener runs, so the listener can already
        // read them through getConsents; on failure the previously stored consents stay unchanged.
        ApiCallback<ConsentResponse> apiCallback =
                new ApiCallback<ConsentResponse>() {
                    @Override
                    public void onSuccess(Response response, ConsentResponse consentObject) {
                        DataStorage.getInstance().setConsents(consentObject.consent);
                        listener.onResponse(consentObject);
                    }

                    @Override
                    public void onFailed(fr.belvoto.telenet.model.Error error, ConsentResponse consentObject) {
                        listener.onError(error);
                    }
                };
        NetworkHelper.getInstance().getConsentUrl(apiCallback);
    }

    /**
     * Private, so stored consents change only through a successful getConsent response.
     */
    private void setConsents(ConsentObject consents) {
        this.consents = consents;
    }

    public ConsentObject getConsents() {
        return consents;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }
}
