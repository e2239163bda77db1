package com.lanravo.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * A contact from the device address book, handed to the React side when the player invites
 * friends.
 */
public class Contact {
    private final WritableMap mMap = Arguments.createMap();

    /**
     * Null phone or email arrays mean the contact has none; they become empty arrays.
     */
    public static Contact createContact(String fullName, String firstName, String lastName,
                                        String[] phoneNumbers, String[] emails, String id) {
        Contact contact = new Contact();
        contact.mMap.putString("id", id);
        contact.mMap.putString("fullName", fullName);
        contact.mMap.putString("firstName", firstName);
        contact.mMap.putString("lastName", lastName);
        contact.mMap.putArray("phoneNumbers", asWritableArray(phoneNumbers));
        contact.mMap.putArray("emails", asWritableArray(emails));
        return contact;
    }

    /**
     * One map per contact with the keys id, fullName, firstName, lastName, phoneNumbers and
     * emails.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        WritableArray array = Arguments.createArray();
        for (Contact contact : contacts) {
            array.pushMap(contact.mMap);
        }
        return array;
    }

    private static WritableArray asWritableArray(String[] values) {
        WritableArray array = Arguments.createArray();
        if (values != null) {
            for (String value : values) {
                array.pushString(value);
            }
        }
        return array;
    }
}
