package com.daldator.jcms.i18n;

import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Represents a phone number with methods to access or render its <code>String</code> representation
 * in specific format.
 */
public class PhoneNumber {

	public static final String REVISION = "$Revision: 61478 $";
	
	/**
	 * The {@link Phonenumber.PhoneNumber} wrapped by this class
	 */
	final Phonenumber.PhoneNumber phoneNumber;
	
	/**
	 * Construct a new instance to hold a specified {@code phoneNumber}
	 * @param phoneNumber a {@link Phonenumber.PhoneNumber} instance (can't be {@code null})
	 */
	PhoneNumber(Phonenumber.PhoneNumber phoneNumber) {
		// The check runs after the assignment but still throws, so no instance is ever built
		// around null.
		this.phoneNumber = phoneNumber;
		if ( this.phoneNumber == null ) {
			throw new IllegalArgumentException("valid phoneNumber must be specified");
		}		
	}
	
	/**
	 * get an access to the wrapped {@link Phonenumber.PhoneNumber} instance.
	 * @return the {@link Phonenumber.PhoneNumber} instance
	 */
	Phonenumber.PhoneNumber getPhoneNumber() {
		return this.phoneNumber;
	}
	
    /**
     * Get a RFC 3966 formatted representation of the phone number
     * @return the RFC 3966 formatted <code>String</code> representation of this phone number
     */
    public String toRFC3966String () {
    	// The RFC 3966 form is a "tel:" URI, which is why the HTML generator uses it as the link
    	// target.
    	return com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().format(this.phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.RFC3966);    	
    }

    /**
     * Get an international formatted representation of the phone number
     * @return the international formatted <code>String</code> representation of this phone number
     */
    public String toInternationalString () {
    	return com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().format(this.phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);    	
    }
    
    /**
     * Get an international formatted representation of the phone number (E164)
     * @return the E164 formatted <code>String</code> representation of this phone number
     */
    public String toE164String () {
    	// E.164 is a leading "+" followed by digits only, with no spaces or separators.
    	return com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().format(this.phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);    	
    }

    @Override
    public String toString() {
    	// This returns the library object's own text, not a formatted number; use the to...String
    	// methods for display.
    	return this.phoneNumber.toString();
    }

}
