package com.norroro.network.volley;

public final class R {
}
