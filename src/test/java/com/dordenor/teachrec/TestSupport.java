package com.dordenor.teachrec;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dordenor.teachrec.net.http.entity.req.ReqLoginEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqNewGroupEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqRegisterEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqUploadEntity;
import com.dordenor.teachrec.net.http.entity.res.GroupEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGroupListEntity;
import com.dordenor.teachrec.net.http.entity.res.ResLoginResultEntity;
import com.dordenor.teachrec.net.http.entity.res.ResUploadResultEntity;
import com.dordenor.teachrec.net.http.request.GetGroupsRequest;
import com.dordenor.teachrec.net.http.request.LoginRequest;
import com.dordenor.teachrec.net.http.request.NewGroupRequest;
import com.dordenor.teachrec.net.http.request.RegisterRequest;
import com.dordenor.teachrec.ui.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;
import standin.ClassroomHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the tests: the stand-in servers on this machine, the
 * main looper, and the binders of the services the screens bind.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; background threads (Volley, MINA, services)
     * go on meanwhile. Fails after 20 seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The API stand-in on the port named by teachrec.api.prefix (set by the build).
     */
    public static ApiServer startApi() throws Exception {
        ApiServer server = new ApiServer(URI.create(System.getProperty("teachrec.api.prefix")).getPort());
        server.start();
        return server;
    }

    /**
     * The classroom host stand-in on the ports the app uses.
     */
    public static ClassroomHost startHost() throws Exception {
        ClassroomHost host = new ClassroomHost("Room 101", 18567, 59527);
        host.start();
        return host;
    }

    /**
     * Registers and logs in through the app's request classes and stores what LoginActivity stores.
     */
    public static ResLoginResultEntity login(String email, String pwd) {
        ReqRegisterEntity register = new ReqRegisterEntity();
        register.setEmail(email);
        register.setPwd(pwd);
        final AtomicReference<Boolean> registered = new AtomicReference<>();
        new RegisterRequest(res -> registered.set(true), "test").httpPost(register);
        waitFor("register", () -> registered.get() != null);

        ReqLoginEntity login = new ReqLoginEntity();
        login.setEmail(email);
        login.setPwd(pwd);
        final AtomicReference<ResLoginResultEntity> result = new AtomicReference<>();
        final AtomicReference<Boolean> answered = new AtomicReference<>();
        new LoginRequest(res -> {
            result.set(res);
            answered.set(true);
        }, "test").httpPost(login);
        waitFor("login", () -> answered.get() != null);
        ResLoginResultEntity res = result.get();
        assertNotNull("login refused", res);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("token", res.getToken())
                .putString("nickName", res.getNickName())
                .putLong("userId", res.getUserId())
                .putString("headImg", res.getHeadImg()).commit();
        return res;
    }

    /**
     * Waits for the app's next startService (Robolectric only records it) and returns its intent.
     */
    public static Intent nextStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> intent = new AtomicReference<>();
        waitFor("startService", () -> {
            if (intent.get() == null) {
                intent.set(shadowOf(app).getNextStartedService());
            }
            return intent.get() != null;
        });
        return intent.get();
    }

    /**
     * Creates the service and hands its binder to every bindService for it, as the system would.
     */
    public static <T extends Service> ServiceController<T> bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), controller.get().onBind(null));
        return controller;
    }

    /**
     * Creates a group through the app's request classes and returns its id.
     */
    public static long newGroup(String name) {
        ReqNewGroupEntity entity = new ReqNewGroupEntity();
        entity.setName(name);
        final AtomicReference<Boolean> created = new AtomicReference<>();
        new NewGroupRequest(res -> created.set(res != null), "test").httpPost(entity);
        waitFor("new group", () -> created.get() != null);
        final AtomicReference<List<GroupEntity>> groups = new AtomicReference<>();
        new GetGroupsRequest(new GetGroupsRequest.GetGroupsCallback() {
            @Override
            public void onGetGroupsResponse(ResGroupListEntity res) {
                groups.set(res.getList());
            }

            @Override
            public void onGetGroupsError(int errCode, String msg) {
                fail(msg);
            }
        }, "test").httpPost();
        waitFor("groups", () -> groups.get() != null);
        return groups.get().get(groups.get().size() - 1).getGroupId();
    }

    /**
     * Uploads a file through UploadService with the stored token and the fields (name, value, ...);
     * returns the final report.
     */
    public static ResUploadResultEntity upload(String url, File file, String... fields) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        Map<String, String> header = new HashMap<>();
        header.put("token", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("token", null));
        ReqUploadEntity entity = new ReqUploadEntity();
        entity.setUrl(url);
        entity.setFileName(file.getName());
        entity.setFilePath(file.getPath());
        entity.setHeader(header);
        entity.setParams(params);
        final AtomicReference<ResUploadResultEntity> done = new AtomicReference<>();
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        service.setHandlerMessageListener(res -> {
            if (res.getStatus() == UploadService.STATUS_FINISH) {
                done.set(res);
            }
        });
        service.uploadFile(entity, false);
        waitFor("upload", () -> done.get() != null);
        return done.get();
    }

    /**
     * A microphone that another app holds, as a device reports it: prepare fails, and stop then
     * throws, as nothing was started.
     */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("microphone busy");
        }

        @Implementation
        protected void stop() {
            throw new IllegalStateException("not started");
        }
    }

    /**
     * Waits until the activity starts another one, checks that it is the given screen and gives its intent.
     */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        final AtomicReference<Intent> intent = new AtomicReference<>();
        waitFor("an activity started", () -> {
            intent.set(shadowOf(activity).getNextStartedActivity());
            return intent.get() != null;
        });
        assertEquals(type.getName(), intent.get().getComponent().getClassName());
        return intent.get();
    }
}
