package com.spotify.webapi.android;

public final class R {
}
