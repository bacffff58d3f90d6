/*
 * Immutable event carrying a payment's id, numeric status and optional message; ErrorBS shows the
 * message when it is not null.
 */
package fr.belvoto.telechat.events;

/**
 * Outcome of an SPG payment, sent by the payment service: status 1 success, 2 error.
 */
public class OnPaymentResponse {

    private final String id;
    private final int status;
    private final String message;

    public OnPaymentResponse(String id, int status, String message) {
        this.id = id;
        this.status = status;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Quotes id and message, so an empty value still shows as ''.
        return "OnPaymentResponse{" +
                "id='" + id + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                '}';
    }
}
