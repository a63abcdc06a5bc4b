package com.pribezo.models;

import java.util.Arrays;

/**
 * One phone number of a device contact. Two models are equal when name and number both match, so a
 * selection kept in a set survives the list being rebuilt.
 */
public class ContactModel {
    private String _name;
    private String _number;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getNumber() {
        return _number;
    }

    public void setNumber(String number) {
        _number = number;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ContactModel
                && Arrays.equals(new Object[] {_name, _number}, new Object[] {((ContactModel) other)._name, ((ContactModel) other)._number});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {_name, _number});
    }
}
