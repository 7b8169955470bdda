/*
 * STAND-IN for the cloud sign-in service (Firebase Auth), which no registry here serves and whose
 * server can't be had. The accounts live in this process's memory; no mail is ever sent. Only the
 * members that the app calls, written from its calls. Listeners and task callbacks run on the main
 * thread, as with the real service.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void signOut() {
        setCurrentUser(null);
    }

    /**
     * Failures here are plain Exceptions with the error code as message, where Firebase fails with
     * a FirebaseAuthException that carries the code. This stub also makes no weak-password check,
     * which Firebase applies to passwords under six characters.
     */
    public synchronized Task<Object> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email))
            return Tasks.forException(new Exception("ERROR_INVALID_EMAIL"));
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("ERROR_EMAIL_ALREADY_IN_USE"));
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), password);
        accounts.put(email, user);
        setCurrentUser(user);
        // The task's result is the user itself, not an AuthResult as in Firebase.
        return Tasks.forResult(user);
    }

    public synchronized Task<Object> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email))
            return Tasks.forException(new Exception("ERROR_INVALID_EMAIL"));
        FirebaseUser user = accounts.get(email);
        if (user == null)
            return Tasks.forException(new Exception("ERROR_USER_NOT_FOUND"));
        if (!user.password.equals(password))
            return Tasks.forException(new Exception("ERROR_WRONG_PASSWORD"));
        setCurrentUser(user);
        return Tasks.forResult(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email))
            return Tasks.forException(new Exception("ERROR_USER_NOT_FOUND"));
        return Tasks.forResult(null);
    }

    private static boolean isEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        return at > 0 && at < email.length() - 1;
    }

    private void setCurrentUser(FirebaseUser user) {
        boolean changed = user != currentUser;
        currentUser = user;
        if (changed)
            for (AuthStateListener listener : listeners)
                tell(listener);
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean listening;
                synchronized (FirebaseAuth.this) {
                    listening = listeners.contains(listener);
                }
                if (listening)
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
