package cz.dorvezo.module.settings.account.ui;

/**
 * The encryption (SRTP) pane of an account: a child pane of the account form.
 */
public class AccountFormActivitySecure extends AccountFormActivity {
}
