package app;

/**
 * What a bottom sheet reports: onConfirm for its button without input, onInput for the text
 * entered.
 */
public interface ConfirmCallback {
    void onConfirm();

    void onInput(String text);
}
