/*
 * Adapts a mail address and password to the AWSCredentials interface, so that ActivityClient reads
 * the mail address as the access key id and the password as the secret key.
 */
package jp.pelmetec.account;

import com.amazonaws.auth.AWSCredentials;

public class MailPassAWSCredentials implements AWSCredentials {

    private String mailAddress;
    private String password;

    public MailPassAWSCredentials(String mailAddress, String password) {
        this.mailAddress = mailAddress;
        this.password = password;
    }

    @Override
    public String getAWSAccessKeyId() {
        return this.mailAddress;
    }

    @Override
    public String getAWSSecretKey() {
        return this.password;
    }

}
