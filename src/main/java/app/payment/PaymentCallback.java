package app.payment;

// The Google Play purchase screen (IngamePayment), as PurchaseAlertDialog holds it
public interface PaymentCallback {
}
