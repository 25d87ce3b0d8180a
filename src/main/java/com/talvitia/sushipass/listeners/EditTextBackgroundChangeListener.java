/*
 * TextWatcher that colours a text field's border by whether it is empty and, depending on how it
 * was set up, switches one submit button image in the parent activity between enabled and
 * disabled. The constructor used, or setupRemoveAccountListener, decides which fields are
 * non-null. onTextChanged then picks one mode in a fixed order: password change, password reset,
 * then account removal. Without a parent activity only the border changes. Only onTextChanged has
 * a body; the other two callbacks do nothing.
 */
package com.talvitia.sushipass.listeners;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;


/**
 * TextWatcher that switches the input background and enables the submit buttons
 * 
 */
public class EditTextBackgroundChangeListener implements TextWatcher{
    
    /**
     * The field whose border is recoloured on every change; it is never reassigned after
     * construction.
     */
    private final EditText textField;
    /**
     * A null parent turns off all submit-button handling; only the two- and four-argument
     * constructors and setupRemoveAccountListener set it.
     */
    private Activity parent = null;
    private EditText passwordE = null;
    private final EditText confirmedPasswordE;
    private final EditText resetField;
    private EditText emailE;
    /**
     * Set only by setupRemoveAccountListener; together with a non-null emailE it selects the
     * remove-account mode.
     */
    private boolean isRemoveAccount = false;

    public EditTextBackgroundChangeListener () {
        textField = null;
        confirmedPasswordE = null;
        resetField = null;
    }

    public EditTextBackgroundChangeListener (final EditText textField) {
        resetField = null;
        confirmedPasswordE = null;
        this.textField = textField;
    }

    public EditTextBackgroundChangeListener (final EditText textField, final Activity parent) {
        confirmedPasswordE = null;
        this.parent = parent;
        this.textField = textField;
        // The reset mode validates the same field that gets the border, so typing into it also
        // re-checks the email.
        resetField = textField;
    }

    public EditTextBackgroundChangeListener (final EditText textField, final Activity parent,
            final EditText passE, final EditText confirmed) {
        resetField = null;
        this.parent = parent;
        this.textField = textField;
        this.passwordE = passE;
        this.confirmedPasswordE = confirmed;
    }

    /**
     * Does not change textField, resetField or confirmedPasswordE. A listener built with the
     * four-argument constructor therefore keeps the password-change mode, which is checked first.
     */
    public void setupRemoveAccountListener(final Activity parent, final EditText passwordE,
                                           final EditText emailE) {
        this.parent = parent;
        this.passwordE = passwordE;
        this.emailE = emailE;
        this.isRemoveAccount = true;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Do nothing
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        // For example, typing the first character turns the border white, and deleting the last
        // one turns it back to yellow.
        if (s.length() != 0) {
            this.textField.setBackgroundResource(R.drawable.text_input_border_white);
        } else {
            this.textField.setBackgroundResource(R.drawable.text_input_border_yellow);
        }

        if (this.parent != null) {
            if (passwordE != null
                    && confirmedPasswordE != null) {
                final ImageView submitBtn = (ImageView) parent
                        .findViewById(R.id.password_chg_btn);
                // Enabled only when both fields match and are non-empty: "abc" and "abc" enable
                // the button, while "abc" and "ab", or two empty fields, disable it.
                if (passwordE.getText().toString()
                        .equals(confirmedPasswordE.getText().toString())
                        && passwordE.getText().length() > 0
                        && confirmedPasswordE.getText().length() > 0) {
                    submitBtn.setImageResource(R.drawable.btn_password_enabled);
                } else {
                    submitBtn.setImageResource(R.drawable.btn_password_disabled);
                }
            } else if (resetField != null) {
                final ImageView submitBtn = (ImageView) parent
                        .findViewById(R.id.password_rst_btn);
                // Rechecked on every keystroke, so the reset button follows the current contents
                // of the field.
                if (checkValidEmail(resetField.getText().toString())) {
                    submitBtn.setImageResource(R.drawable.btn_password_reset_enabled);
                } else {
                    submitBtn.setImageResource(R.drawable.btn_password_reset_disabled);
                }
            } else if (emailE != null && isRemoveAccount) {
                ImageView submitBtn = (ImageView) parent
                        .findViewById(R.id.remove_account_btn);
                // Unlike checkValidEmail, the email is validated here without trimming; both
                // checks must pass to enable the button.
                if (QuarotiaUtil.isPasswordValid(passwordE.getText().toString()) &&
                        QuarotiaUtil.isEmailValid(emailE.getText().toString())) {
                    submitBtn.setImageResource(R.drawable.remove_account_button_enabled);
                } else {
                    submitBtn.setImageResource(R.drawable.remove_account_button_disabled);
                }
            }
        }
    }

    public boolean checkValidEmail(String email) {
        if (email != null) {
            email = email.trim();
        }
        return QuarotiaUtil.isEmailValid(email);
       }
}
