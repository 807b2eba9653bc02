package quatezo.android.service;

import java.util.ArrayList;

import quatezo.android.datamodel.Contact;

/**
 * The contacts of one address book answer.
 */
public class ResponseDataList extends ArrayList<Contact> {
}
