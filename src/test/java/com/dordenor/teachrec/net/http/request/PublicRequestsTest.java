/*
 * Logs in through TestSupport against an ApiServer shared by the class, then sends each request
 * type in turn with got as its callback and waits in await for the answer. A success yields a
 * non-null entity. An error yields null and shows the server's message as a toast, checked through
 * ShadowToast.
 */
package com.dordenor.teachrec.net.http.request;

import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The request classes that no screen calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicRequestsTest {
    /**
     * Marks a null answer, since a null in mGot means no answer has arrived yet.
     */
    private static final Object NONE = new Object();
    private static ApiServer sApi;
    /**
     * Holds the latest answer; await clears it so the next request's answer cannot be mistaken for
     * this one.
     */
    private final AtomicReference<Object> mGot = new AtomicReference<>();

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    private void got(Object res) {
        mGot.set(res == null ? NONE : res);
    }

    private Object await() {
        TestSupport.waitFor("answer", () -> mGot.get() != null);
        // getAndSet resets to null in one step, ready for the next request.
        Object res = mGot.getAndSet(null);
        return res == NONE ? null : res;
    }

    private static Object map(String key, String value) {
        return Collections.singletonMap(key, value);
    }

    @Test
    public void eachReportsTheAnswerOrTheError() {
        TestSupport.login("eve@school.org", "pw");
        ReqIDEntity unknown = new ReqIDEntity();
        // An id the server does not know, so both lookups below fail.
        unknown.setId(999);

        new ValidPwdRequest(this::got, "t").httpPost(map("pwd", "pw"));
        assertNotNull(await());
        new ValidPwdRequest(this::got, "t").httpPost(map("pwd", "bad"));
        assertNull(await());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        new ModUserRequest(this::got, "t").httpPost(map("nickName", "Evie"));
        assertNotNull(await());
        new NewAdviseRequest(this::got, "t").httpPost(map("content", "More colours"));
        assertNotNull(await());
        new NewSurveyRequest(this::got, "t").httpPost(map("title", "Quiz"));
        assertNotNull(await());
        new GetSurveyRequest(this::got, "t").httpPost(unknown);
        assertNull(await());
        assertEquals("no such survey", ShadowToast.getTextOfLatestToast());
        new GetAnswerRequest(this::got, "t").httpPost(unknown);
        assertNull(await());
        assertEquals("No such question", ShadowToast.getTextOfLatestToast());
    }
}
