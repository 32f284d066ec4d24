/*
 * Opens the signature editor on the current user's signature, types a new one and confirms, then
 * opens a second editor and cancels. Confirming returns the text in the result's value extra with
 * result code 1. It leaves the current UserInfo unchanged, so saving is up to the caller.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.ui.activities.UserChangeSignatureActivity;
import com.zaltador.helper.customview.SubTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The signature editor starts from the current one, counts what is left, and returns the text. */
public class NameSignatureEditorTest extends UserTestCase {

    @Test
    public void signatureEditor() {
        UserInfo.getCurrentUserInfo().mMeta.signature = "旧签名";
        UserChangeSignatureActivity a = Robolectric.buildActivity(UserChangeSignatureActivity.class).setup().get();
        assertEquals("旧签名", ((TextView) a.findViewById(R.id.input)).getText().toString());
        type(a, R.id.input, "喜欢数学和物理");
        // Seven characters typed leave 53 in the counter, which is the limit less the typed
        // length; setText updates it at once.
        assertEquals("53", ((TextView) a.findViewById(R.id.count)).getText().toString());
        ((SubTitleBar) a.findViewById(R.id.sub_title_bar)).mTitleRightTextButton.performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("喜欢数学和物理", shadowOf(a).getResultIntent().getStringExtra("value"));
        assertEquals("旧签名", UserInfo.getCurrentUserInfo().mMeta.signature);

        // A second editor checks the cancel path on its own.
        UserChangeSignatureActivity b = Robolectric.buildActivity(UserChangeSignatureActivity.class).setup().get();
        ((SubTitleBar) b.findViewById(R.id.sub_title_bar)).mTitleLeftTextButton.performClick();
        // Cancelling gives the framework's canceled code rather than 1.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
