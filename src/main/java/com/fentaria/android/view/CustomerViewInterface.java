/*
 * Groups the app's small callback interfaces as nested types of a class with no other members;
 * every callback passes the position of the tapped row or page except the image-touch one, which
 * passes nothing.
 */
package com.fentaria.android.view;

/**
 * Listener interfaces through which the app's adapters and views report taps.
 */
public class CustomerViewInterface {

    /** A bound bank card row was chosen. */
    public interface OnSelectBankCardListener {
        void OnSelectBankCard(int position);
    }

    /** The delete button of a bound bank card row was pressed. */
    public interface OnBindBankCardDeleteListener {
        void OnBindBankCardDelete(int position);
    }

    /** A bank that a card can be added for was chosen. */
    public interface OnCanAddBankSelectListener {
        void OnCanAddBankSelect(int position);
    }

    /** A banner page image was tapped. */
    public interface PagerImageViewListener {
        void onImageClick(int position);
    }

    /** A ZoomableImageView was tapped once. */
    public interface OnImageTouchedListener {
        void onImageTouched();
    }
}
