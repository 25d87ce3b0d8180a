// Stand-in for Firebase instance id's result (the token comes from Google's server, which can't be
// had here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
