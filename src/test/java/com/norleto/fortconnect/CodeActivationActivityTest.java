package com.norleto.fortconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CodeActivationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void validCodeIsStoredAndOpensProbe() {
        CodeActivationActivity activity = enter(encode("host: example.org\nport: 7001\nsecret: s3cret\nvalidate: "
                + DigestUtils.sha256Hex("example.org7001s3cret")));

        DecodedCode code = ConfigAccess.retrieveCode(app);
        assertEquals("example.org", code.endpoint);
        assertEquals(7001, code.port);
        assertEquals("s3cret", code.tlsExchangeCode);
        assertEquals(ProbeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidCodesKeepTheUserOnCodeEntry() {
        String[] codes = {
                "not base64 @",
                encode("host: a\nport: 1\nsecret: b\n"),
                encode("host: a\nport: 1\nsecret: b\nvalidate: " + DigestUtils.sha256Hex("a1c")),
                encode("host: a\nport: x\nsecret: b\nvalidate: " + DigestUtils.sha256Hex("axb")),
        };
        for (String code : codes) {
            CodeActivationActivity activity = enter(code);
            assertNull(code, ConfigAccess.retrieveCode(app));
            assertNull(code, shadowOf(activity).getNextStartedActivity());
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Types the code and waits long enough for the screen to decode it.
     */
    private static CodeActivationActivity enter(String code) {
        CodeActivationActivity activity = Robolectric.buildActivity(CodeActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_access_code)).setText(code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return activity;
    }
}
