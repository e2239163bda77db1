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
    private String id;
    private String fullName;
    private String firstName;
    private String lastName;
    private String[] phoneNumbers;
    private String[] emails;

    /**
     * Null phone or email arrays mean the contact has none.
     */
    public static Contact createContact(String fullName, String firstName, String lastName,
                                        String[] phoneNumbers, String[] emails, String id) {
        Contact contact = new Contact();
        contact.fullName = fullName;
        contact.firstName = firstName;
        contact.lastName = lastName;
        contact.phoneNumbers = phoneNumbers;
        contact.emails = emails;
        contact.id = id;
        return contact;
    }

    /**
     * One map per contact with the keys id, fullName, firstName, lastName, phoneNumbers and
     * emails. Missing phones or emails become empty arrays.
     */
    public static WritableArray asWritableArray(List<Contact> contacts) {
        WritableArray array = Arguments.createArray();
        for (Contact contact : contacts) {
            array.pushMap(contact.asWritableMap());
        }
        return array;
    }

    private WritableMap asWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("id", id);
        map.putString("fullName", fullName);
        map.putString("firstName", firstName);
        map.putString("lastName", lastName);
        map.putArray("phoneNumbers", asWritableArray(phoneNumbers));
        map.putArray("emails", asWritableArray(emails));
        return map;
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
