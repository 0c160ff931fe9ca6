/*
 * Declares an empty public class with no fields or methods.
 */
package com.garsaza.SecondPhoneTextFbl;

public class SmsTextMessage {
}
