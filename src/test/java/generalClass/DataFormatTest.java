/*
 * Checks DataFormat's input rules for registering and for changing a password. Each failing check
 * returns false and shows a toast naming the problem, which the test reads back through
 * ShadowToast. The parameters are handed over with setValidParam before isFormatValid runs: the
 * register form uses the no-argument check, and the change form uses the two-argument check with
 * the new password and its repeat.
 */
package generalClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataFormatTest {

    @Test
    public void registerChecksRepeatPasswordAndTheValidParamRegexes() throws Exception {
        DataFormat format = format();

        // A mismatched repeat is refused on its own, before any format check.
        assertFalse(format.isPasswordEqualRepeatPassword("secret12", "secret13"));
        assertEquals("兩次輸入的密碼不一致", ShadowToast.getTextOfLatestToast());

        // A two-letter account fails the account rule; the toast says an account must be 6 to 20
        // letters or digits.
        format.setValidParam(params("account", "ab", "password", "secret12"));
        assertFalse(format.isFormatValid());
        assertEquals("帳號須為6至20個英文字母或數字", ShadowToast.getTextOfLatestToast());

        // A password containing ! fails the password rule even though the account is valid.
        format.setValidParam(params("account", "player01", "password", "secret!"));
        assertFalse(format.isFormatValid());
        assertEquals("密碼須為6至20個英文字母或數字", ShadowToast.getTextOfLatestToast());

        format.setValidParam(params("account", "player01", "password", "secret12"));
        assertTrue(format.isFormatValid());
    }

    @Test
    public void changePasswordRejectsAMismatchTheSamePasswordAndABadNewPassword() throws Exception {
        DataFormat format = format();

        format.setValidParam(params("account", "player01", "oldPassword", "secret12", "newPassword", "secret34", "repeatNewPassword", "secret35"));
        // With the repeat mismatched, the mismatch toast is shown rather than any format message.
        assertFalse(format.isFormatValid("secret34", "secret35"));
        assertEquals("兩次輸入的密碼不一致", ShadowToast.getTextOfLatestToast());

        format.setValidParam(params("account", "player01", "oldPassword", "secret12", "newPassword", "secret12", "repeatNewPassword", "secret12"));
        // A new password equal to the old one is refused with its own toast.
        assertFalse(format.isFormatValid("secret12", "secret12"));
        assertEquals("新密碼不可與舊密碼相同", ShadowToast.getTextOfLatestToast());

        format.setValidParam(params("account", "player01", "oldPassword", "secret12", "newPassword", "new!", "repeatNewPassword", "new!"));
        // new! fails the new-password rule; it is both shorter than six characters and contains !.
        assertFalse(format.isFormatValid("new!", "new!"));
        assertEquals("新密碼須為6至20個英文字母或數字", ShadowToast.getTextOfLatestToast());

        format.setValidParam(params("account", "player01", "oldPassword", "secret12", "newPassword", "secret34", "repeatNewPassword", "secret34"));
        // Valid when the repeat matches, the new password differs from the old one and both fit
        // the rule.
        assertTrue(format.isFormatValid("secret34", "secret34"));
    }

    private static DataFormat format() {
        // The GameSDK singleton gets the application context first, and is then handed to the new
        // DataFormat.
        GameSDK.getInstance().setContext(RuntimeEnvironment.getApplication());
        DataFormat format = new DataFormat();
        format.setGameSDK(GameSDK.getInstance());
        return format;
    }

    private static HashMap<String, String> params(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }
}
