package com.valdanor.deliver.login;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.valdanor.deliver.DeliverTestServer;
import com.valdanor.deliver.R;
import com.valdanor.deliver.login.activity.LoginActivity;
import com.valdanor.foundation.basekit.config.AppContext;
import com.valdanor.foundation.basekit.storage.UserPrefs;
import com.valdanor.foundation.uikit.KvStore;
import com.valdanor.startup.initTask.MmkvInitTask;
import com.valdanor.startup.initTask.QuickCallInitTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Password login as LoginActivity does it: the RSA key from the server, the encrypted password,
 * the stored login, the user info and then the home screen. The server (127.0.0.1:443, hosts file
 * of the test resources) keeps one account and checks what the app sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginJobTest {
    private static final String MOBILE = "13800000000";
    private static final String PASSWORD = "s3cret-pw";

    private final List<String> logins = new CopyOnWriteArrayList<>();
    private KeyPair keyPair;
    private DeliverTestServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MmkvInitTask().init(app);
        new QuickCallInitTask().init(app);
        KvStore.markNotFirstLaunch(app);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();

        server = new DeliverTestServer(this::reply);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String reply(String path, String requestBody, HttpExchange exchange) throws Exception {
        if (path.equals("/sixers/api/user/getPasswordPublicKey")) {
            return new JSONObject().put("success", true)
                    .put("result", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP)).toString();
        } else if (path.equals("/sixers/api/user/loginByMobile")) {
            JSONObject body = new JSONObject(requestBody);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String sent = new String(cipher.doFinal(Base64.decode(body.getString("encryptedPassword"), Base64.DEFAULT)),
                    StandardCharsets.UTF_8);
            logins.add(body.getString("mobile"));
            boolean ok = MOBILE.equals(body.getString("mobile")) && PASSWORD.equals(sent);
            return ok ? "{\"success\":true,\"error_code\":0,\"result\":{\"userId\":\"u-42\",\"token\":\"tok-42\"}}"
                    : "{\"success\":false,\"error_code\":1000,\"error_msg\":\"wrong password\"}";
        } else if (path.equals("/api/logistics_roubaix/user/info")) {
            boolean authorized = "tok-42".equals(exchange.getRequestHeaders().getFirst("AccessToken"));
            return authorized ? "{\"success\":true,\"error_code\":0,\"data\":{\"emp_info\":{\"emp_name\":\"Lin\",\"mobile\":\""
                    + MOBILE + "\"},\"biz_info\":{\"join_org_flag\":1}}}"
                    : "{\"success\":false,\"error_code\":40001,\"error_msg\":\"login\"}";
        }
        return null;
    }

    @Test
    public void passwordLoginStoresTheAccountAndOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mobile = activity.findViewById(R.id.et_mobile);
        EditText password = activity.findViewById(R.id.et_password);

        // A wrong password: the server refuses, nothing is stored and the screen stays.
        mobile.setText(MOBILE);
        password.setText("guess");
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(() -> logins.size() == 1);
        idle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppContext.getInstance().getAccountManager().isLoggedIn());
        assertFalse(activity.isFinishing());

        password.setText(PASSWORD);
        activity.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("com.valdanor.deliver.MainActivity", next[0].getComponent().getClassName());
        assertEquals(2, logins.size());
        assertTrue(AppContext.getInstance().getAccountManager().isLoggedIn());
        assertEquals("tok-42", UserPrefs.getAccessToken());
        assertEquals("Lin", AppContext.getInstance().getAccountManager().getUserName());
        assertTrue(activity.isFinishing());
    }

    private static void idle(long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }
}
