// Stand-in for Google Play services' Wallet Address (not served): a postal address value.
package com.google.android.gms.wallet;

public final class Address {

    private final String name;
    private final String address1;
    private final String city;
    private final String postalCode;
    private final String countryCode;

    public Address(String name, String address1, String city, String postalCode, String countryCode) {
        this.name = name;
        this.address1 = address1;
        this.city = city;
        this.postalCode = postalCode;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
