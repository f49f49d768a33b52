/*
 * Loads a contact's photo through the contacts provider, building the contact's content URI from
 * the stored id on each call.
 */
package com.lanvatec.engelsmartimageview;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

// the photo of a contact of the address book, null when it has none
public class ContactImage implements SmartImage {
	private long contactId;

	public ContactImage(long contactId) {
		this.contactId = contactId;
	}

	@Override
	public Bitmap getBitmap(Context context) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		// openContactPhotoInputStream returns null when the contact has no photo. decodeStream
		// also returns null for data it can't decode.
		return input == null ? null : BitmapFactory.decodeStream(input);
	}
}
