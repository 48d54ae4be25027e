/*
 * Stand-in for Firebase Cloud Messaging's client (the served one can't start here: it needs the
 * resources that Google's Gradle plugins produce, and Play services on the device). It hands out a
 * registration token made once per process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging()
    {
    }

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(token);
    }
}
