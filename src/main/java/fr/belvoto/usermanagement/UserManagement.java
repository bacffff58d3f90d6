/*
 * Keeps one holder of the current user for the whole process. It stays null until setCurrentUser
 * is called, and setting null clears it.
 */
package fr.belvoto.usermanagement;

import fr.belvoto.usermanagement.model.TLMQUser;

/**
 * Holds the signed-in user for every module.
 */
public class UserManagement {

    private static UserManagement uniqueInstance = null;

    private TLMQUser currentUser = null;

    public static synchronized UserManagement getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new UserManagement();
        }
        return uniqueInstance;
    }

    public TLMQUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(TLMQUser currentUser) {
        this.currentUser = currentUser;
    }
}
