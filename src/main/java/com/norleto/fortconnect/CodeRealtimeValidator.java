/*
 * Checks an access code and publishes the outcome through LiveData. decode Base64-decodes the
 * input and pulls host, port, secret and validate values from lines of the form "key: value". It
 * accepts the code only if all four are present and validate equals the SHA-256 hex of the host,
 * port text and secret joined together. start must run before decode, since it creates the model
 * that decode posts to; each decode call ends in exactly one postValue.
 */
package com.norleto.fortconnect;

import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norleto.fortconnect.data.DecodedCode;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeRealtimeValidator {

    private DecodedCodeModel decodedCodeModel;

    public void start() {
        decodedCodeModel = new DecodedCodeModel();
    }

    public DecodedCodeModel getDecodedCodeModel() {
        return decodedCodeModel;
    }

    public void decode(String input) {
        try {
            byte[] decoded = Base64.decode(input, Base64.DEFAULT);
            String decodedString = new String(decoded);
            // regex
            Pattern p_host = Pattern.compile("^\\s*host:\\s*(.+?)\\s*$", Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Pattern p_port = Pattern.compile("^\\s*port:\\s*(.+?)\\s*$", Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Pattern p_secret = Pattern.compile("^\\s*secret:\\s*(.+?)\\s*$", Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Pattern p_verify = Pattern.compile("^\\s*validate:\\s*(.+?)\\s*$", Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Matcher m_host = p_host.matcher(decodedString);
            Matcher m_port = p_port.matcher(decodedString);
            Matcher m_secret = p_secret.matcher(decodedString);
            Matcher m_verify = p_verify.matcher(decodedString);
            String host = null;
            String sport = null;
            String secret = null;
            String verify = null;
            // When a key appears on several lines, the last match wins.
            while (m_host.find()) {
                host = m_host.group(1);
            }
            while (m_port.find()) {
                sport = m_port.group(1);
            }
            int port = 6774;
            if (sport != null) {
                // A non-numeric port throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it lands in the catch and posts null.
                port = Integer.parseInt(sport);
            }
            while (m_secret.find()) {
                secret = m_secret.group(1);
            }
            while (m_verify.find()) {
                verify = m_verify.group(1);
            }
            if (host == null || sport == null || secret == null || verify == null) {
                decodedCodeModel.liveData.postValue(null);
                return;
            }
            // The hash uses the port text as written, not the parsed int: for host a, port 01 and
            // secret b the hashed input is "a01b".
            String expectedVerify = DigestUtils.sha256Hex(host + sport + secret);
            if (!expectedVerify.equals(verify)) {
                decodedCodeModel.liveData.postValue(null);
                return;
            }
            decodedCodeModel.liveData.postValue(new DecodedCode(host, port, secret));
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            decodedCodeModel.liveData.postValue(null);
        }
    }

    public static class DecodedCodeModel extends ViewModel {

        private final MutableLiveData<DecodedCode> liveData = new MutableLiveData<>();

        public LiveData<DecodedCode> getDecodedCode() {
            return liveData;
        }
    }

}
