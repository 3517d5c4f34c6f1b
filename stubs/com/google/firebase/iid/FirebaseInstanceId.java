/*
 * Stand-in for the Firebase instance id service, which no registry here serves: the id of this
 * install is a random id made once, then the same every time.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String id = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This install's id. */
    public String getId() {
        return id;
    }
}
