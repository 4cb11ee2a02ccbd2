// Stand-in for Google Play services' Api key (see GoogleApiClient.java): names an API, with its options type.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
