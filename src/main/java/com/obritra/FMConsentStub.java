package com.obritra;

// ad consent is off in this build: there is nothing to refresh.
public class FMConsentStub implements FMConsentInterface {
    @Override public void refreshPersonalizedAdsSetting() {}
}
