/*
 * Checks the payment calls on the bridge. WeChat pay shows the toast 您未安装微信 when WeChat is absent,
 * and Alipay outcomes reach the page as payCallback. Results arrive asynchronously, so each check
 * polls with waitFor. The RxJava assembly hook is global and must be reset after use.
 */
package com.welrarix.push;


import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableCreate;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends PageHarness {

    /** Alipay answering as a paid or cancelled order would: set only here, among the tests, in place of payV2's answer. */
    private static void alipayAnswers(String resultStatus) {
        // From here on, every Observable.create that is assembled emits a single map holding the
        // given resultStatus. Other observables pass through unchanged.
        RxJavaPlugins.setOnObservableAssembly(observable -> observable instanceof ObservableCreate
                ? Observable.just(Collections.singletonMap("resultStatus", resultStatus)) : observable);
    }

    private boolean alipayReaches(String callback) throws InterruptedException {
        bridge.call_ali_andriod("app_id=1&biz_content=x&sign=y");
        // Polls for up to 10 s until the page's last script equals the expected callback.
        return waitFor(() -> callback.equals(shadowOf(webView).getLastEvaluatedJavascript()));
    }

    @Test
    public void weChatPayWithoutWeChatToastsEvenForMalformedOrder() throws InterruptedException {
        bridge.call_wx_andriod("{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}");
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
        // Order text that is not JSON gives the same toast.
        bridge.call_wx_andriod("not json");
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidAlipayAnswerFails() throws InterruptedException {
        // Without the hook, the real answer must map to FAIL.
        assertTrue(alipayReaches("payCallback('FAIL')"));
    }

    @Test
    public void paidAndCancelledAlipayAnswersReachThePage() throws InterruptedException {
        try {
            // 9000 must map to SUCCESS and 6001 to CANCEL.
            alipayAnswers("9000");
            assertTrue(alipayReaches("payCallback('SUCCESS')"));
            alipayAnswers("6001");
            assertTrue(alipayReaches("payCallback('CANCEL')"));
        } finally {
            // reset removes the hook, so later tests see real observables.
            RxJavaPlugins.reset();
        }
    }
}
