/*
 * Holds a player's name, phone number, birth date and shipping address as plain mutable fields.
 * The address is a nested class with its own getters and setters. Every field except the birth
 * date has a setter, so edits change the object in place before it is sent back.
 */
package com.lanravo.model;

/**
 * The player's personal details. Loaded, changed in place and sent back whole.
 */
public class UserPersonalInfo {
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String birthDate;
    /**
     * Null until it is set or filled in from data. Code that edits it when none exists must build
     * an Address and pass it to setShippingAddress.
     */
    private Address shippingAddress;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The birth date as the server sends it, or null when the player never gave one.
     */
    public String getBirthDate() {
        return birthDate;
    }

    public Address getShippingAddress() {
        // Returns the stored instance itself, so changes made through its setters change this info
        // as well.
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Every field is free text, and nothing here validates or formats any of them. A field that
     * was never given stays null.
     */
    public static class Address {
        private String addressLineOne;
        private String addressLineTwo;
        private String city;
        private String state;
        private String zip;
        // Two-letter ISO code, for example "US".
        private String country;

        public String getAddressLineOne() {
            return addressLineOne;
        }

        public void setAddressLineOne(String addressLineOne) {
            this.addressLineOne = addressLineOne;
        }

        public String getAddressLineTwo() {
            return addressLineTwo;
        }

        public void setAddressLineTwo(String addressLineTwo) {
            this.addressLineTwo = addressLineTwo;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
