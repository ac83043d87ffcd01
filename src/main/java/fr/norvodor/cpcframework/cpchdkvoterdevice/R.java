package fr.norvodor.cpcframework.cpchdkvoterdevice;

public final class R {
    private R() {
    }
}
