/*
 * Reads the most recently signed-in Google account from a private preferences file through one
 * process-wide instance. getInstance creates that instance lazily under a static lock.
 * getLastSignedInAccount then makes two lookups through readString: first the default account id,
 * then the JSON stored under a key built from that id.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
    private static final Lock instanceLock = new ReentrantLock();
    private static SignInCache instance;
    private final Lock prefsLock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInCache(Context context) {
        this.prefs =
                context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static SignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The instance is built from the application context, so the singleton never holds
                // the caller's own context.
                instance = new SignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String buildKey(String prefix, String id) {
        // The capacity fits the joined key exactly: for "googleSignInAccount" and "abc" it is 19 +
        // 1 + 3 = 23, which gives "googleSignInAccount:abc".
        StringBuilder sb = new StringBuilder((prefix.length() + 1) + String.valueOf(id).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(id);
        return sb.toString();
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        String accountId = readString("defaultGoogleSignInAccount");
        // A missing or empty default id returns null without a second lookup.
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }
        String json = readString(buildKey("googleSignInAccount", accountId));
        if (json != null) {
            try {
                return GoogleSignInAccount.zab(json);
            } catch (JSONException unused) {
            }
        }
        // Reached when no entry is stored under the built key or when parsing it throws
        // JSONException.
        return null;
    }

    protected final String readString(String key) {
        // Reads on one instance are serialized by its own lock, apart from the static lock that
        // guards creation.
        this.prefsLock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
