/*
 * Single-method callback taking one boolean; FloatingTouchView keeps the instance given to its
 * constructor.
 */
package app.payment;

public interface OnServiceCloseListener {
    void OnCloseService(boolean close);
}
