/*
 * One void method with no arguments; FMConsentStub implements it with an empty body.
 */
package com.obritra;

public interface FMConsentInterface {
    void refreshPersonalizedAdsSetting();
}
