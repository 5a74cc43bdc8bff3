// Stand-in for Firebase messaging's InstanceIdResult: the result of the stand-in
// FirebaseInstanceId (no Google Play services here), holding its token.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
