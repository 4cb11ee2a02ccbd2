// Stand-in for Stripe's card entry view (see Stripe.java): a plain row of number, expiry (MM/YY)
// and CVC fields that gives a Card once all three are complete.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

/**
 * A horizontal row of three text fields (number, MM/YY expiry, CVC) that tells one listener which
 * field took focus, by passing its hint, and when a field's text looks complete. getCard turns the
 * expiry "07/27" into month 7 and year 2027, and gives the Card only when its validateCard check
 * passes.
 */
public class CardInputWidget extends LinearLayout {

    public interface CardInputListener {
        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = field(context, "Card number", 3f, InputType.TYPE_CLASS_NUMBER);
        expiryField = field(context, "MM/YY", 1.3f, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        cvcField = field(context, "CVC", 1f, InputType.TYPE_CLASS_NUMBER);
    }

    private EditText field(Context context, String hint, float weight, int inputType) {
        final EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        field.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && cardInputListener != null) {
                cardInputListener.onFocusChange(hint);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (cardInputListener == null) {
                    return;
                }
                if (field == numberField && s.length() >= 15) {
                    cardInputListener.onCardComplete();
                } else if (field == expiryField && s.toString().matches("\\d{2}/\\d{2}")) {
                    cardInputListener.onExpirationComplete();
                } else if (field == cvcField && s.length() >= 3) {
                    cardInputListener.onCvcComplete();
                }
            }
        });
        return field;
    }

    public void setCardInputListener(CardInputListener listener) {
        cardInputListener = listener;
    }

    /** The card typed in, or null while a field is incomplete. */
    public Card getCard() {
        String number = numberField.getText().toString();
        String expiry = expiryField.getText().toString();
        String cvc = cvcField.getText().toString();
        if (number.length() < 12 || !expiry.matches("\\d{2}/\\d{2}") || cvc.length() < 3) {
            return null;
        }
        Card card = new Card(number, Integer.valueOf(expiry.substring(0, 2)), 2000 + Integer.valueOf(expiry.substring(3)), cvc);
        return card.validateCard() ? card : null;
    }
}
