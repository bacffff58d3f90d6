/*
 * Receives an answer or its Error; Update.getUpdate feeds it.
 */
package fr.belvoto.telenet.model;

public interface ActivityCallback<T> {
    void onResponse(T response);

    void onError(Error error);
}
