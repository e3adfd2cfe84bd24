package es.evmerix;

public final class R {
    private R() {}
}
