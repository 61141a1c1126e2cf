/*
 * Turns one Contact into a batch of ContentProviderOperations that insert a new raw contact and
 * its data rows into the Android contacts provider. The first operation inserts the RawContacts
 * row. Every later one is a Data insert whose RAW_CONTACT_ID is a back reference to that first
 * operation's result, so the list must be applied as a single batch in this order. Optional fields
 * are left out when empty, either because their builder returns null or because the caller checks
 * first. Nickname, email and postal address rows are always added.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactContentProviderBuilder {
	/**
	 * groupId is the contacts group row the contact joins, which is used only when an event is
	 * selected. account must be non-null, because isPhone reads its type field.
	 */
	ArrayList<ContentProviderOperation> generateContentProviderContactOperation(Account account, Contact contact, long groupId) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // The list is still empty, so this is 0, the index the account insert takes next and the
        // one every back reference points to.
        final int rawContactID = operationList.size();

        //do not add the account information if it is attached to the phone, since this will assign the contact to the phone
        ContentProviderOperation account1 = isPhone(account) ? buildAccount(null) : buildAccount(account);
        operationList.add(account1);

        // A null from a builder means that row has nothing to write, so it stays out of the batch.
        ContentProviderOperation fullName = buildFullName(rawContactID, contact.getFirstName(), contact.getLastName());
        if (fullName != null)
            operationList.add(fullName);
        ContentProviderOperation attendeeGroupOperation = buildGroup(rawContactID, groupId);
        if (attendeeGroupOperation != null)
            operationList.add(attendeeGroupOperation);
        // Added even when displayName is empty, which gives a row carrying only its MIME type.
        operationList.add(buildNickname(rawContactID, contact.getDisplayName()));
        ContentProviderOperation organization = buildOrganization(rawContactID, contact.getOrganizationName(), contact.getJobTitle());
        if (organization != null)
            operationList.add(organization);
        ContentProviderOperation phoneMobile = buildPhoneNumberOperation(rawContactID, contact.getPhoneMobile(), Phone.TYPE_MOBILE);
        if (phoneMobile != null)
            operationList.add(phoneMobile);
        ContentProviderOperation phoneWork = buildPhoneNumberOperation(rawContactID, contact.getPhoneWork(), Phone.TYPE_WORK);
        if (phoneWork != null)
            operationList.add(phoneWork);
        // The third number is stored as TYPE_CUSTOM, with the contact's own type string as its
        // label.
        ContentProviderOperation phoneOther = buildPhoneNumberOperation(rawContactID, contact.getPhoneOther(), Phone.TYPE_CUSTOM, contact.getPhoneOtherType());
        if (phoneOther != null)
            operationList.add(phoneOther);
        // Added without an empty check, so a null displayEmail still produces a work email row.
        operationList.add(buildDisplayEmail(rawContactID, contact.getDisplayEmail()));

        //address and address 2 can be concatenated into the entire address
        final StringBuilder addressBuilder = new StringBuilder();
        // Example: address "1 Main St" and address2 "Suite 4" give "1 Main St Suite 4". With only
        // the first, the trailing space stays; with neither, the street is empty but the postal
        // row is still added.
        if (contact.getAddress() != null) {
            addressBuilder.append(contact.getAddress());
            addressBuilder.append(" ");
        }
        if (contact.getAddress2() != null) {
            addressBuilder.append(contact.getAddress2());
        }
        operationList.add(buildAddress(rawContactID, addressBuilder.toString(), contact.getCity(), contact.getState(), contact.getZipcode(), contact.getCountry()));

        // Bio, both websites and the three social links each get a row only when non-empty; the
        // social labels come from string resources.
        if(!StringUtility.isNullOrEmpty(contact.getBio()))
            operationList.add(buildNote(rawContactID, contact.getBio()));

        if(!StringUtility.isNullOrEmpty(contact.getWebsite()))
            operationList.add(buildWebsite(rawContactID, contact.getWebsite()));

        if(!StringUtility.isNullOrEmpty(contact.getWebsite2()))
            operationList.add(buildWebsite(rawContactID, contact.getWebsite2()));

        if(!StringUtility.isNullOrEmpty(contact.getTwitterUrl()))
            operationList.add(buildSocialLink(rawContactID, contact.getTwitterUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.universal_twitter)));

        if(!StringUtility.isNullOrEmpty(contact.getFacebookUrl()))
            operationList.add(buildSocialLink(rawContactID, contact.getFacebookUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_facebook)));

        if(!StringUtility.isNullOrEmpty(contact.getLinkedinUrl()))
            operationList.add(buildSocialLink(rawContactID, contact.getLinkedinUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_linkedin)));

        // The icon's asset path is turned into photo bytes; any failure there drops only the photo
        // row, not the contact.
        ILoadable icon  = contact.getIcon();
		if(icon != null) {
			ContentProviderOperation thumbnail = buildThumbnailOperation(rawContactID, icon.getAssetPath());
			if (thumbnail != null)
				operationList.add(thumbnail);
		}
        
        return operationList;
    }

	/**
	 * Returns null, and so adds no group membership, when no event is selected; groupId itself is
	 * not checked.
	 */
	private ContentProviderOperation buildGroup(int rawContactID, long groupId) {
		Event event = Event.getSelectedEvent();
		if(event == null)
			return null;
		return ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactID)
				.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE)
				.withValue(GroupMembership.GROUP_ROW_ID, groupId)
				.build();
	}

	/**
	 * Stores the URL as a work-type website row.
	 */
	private ContentProviderOperation buildWebsite(int rawContactID, String url) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.RawContactsEntity.RAW_CONTACT_ID, rawContactID)
				.withValue(ContactsContract.RawContactsEntity.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.URL, url)
				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
				.build();

	}

	/**
	 * Same website MIME type as buildWebsite but TYPE_CUSTOM; the third parameter is the label and
	 * carries whichever of the three network names the caller passes.
	 */
	private ContentProviderOperation buildSocialLink(int rawContactID, String url, String cc_twitter) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.RawContactsEntity.RAW_CONTACT_ID, rawContactID)
				.withValue(ContactsContract.RawContactsEntity.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Website.URL, url)
				.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
				.withValue(ContactsContract.CommonDataKinds.Website.LABEL, cc_twitter)
				.build();

	}

	/**
	 * The contact's bio goes into a Note row.
	 */
	private ContentProviderOperation buildNote(int rawContactID, String bio) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.RawContactsEntity.RAW_CONTACT_ID, rawContactID)
				.withValue(ContactsContract.RawContactsEntity.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, bio)
				.build();

	}

	/**
	 * True only when account.type equals the literal "phone"; a null type gives false.
	 */
	private boolean isPhone(Account account) {
		return "phone".equals(account.type);
	}

	/**
	 * City, state, zipcode and country pass through unchecked, so a null one is written as a null
	 * value in the one StructuredPostal row.
	 */
	private ContentProviderOperation buildAddress(int rawContactID, String address, String city, String state, String zipcode, String country) {
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.STREET, address)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.CITY, city)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.REGION, state)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.POSTCODE, zipcode)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.COUNTRY, country)
                .build();
    }

    /**
     * Writes the address to Email.DATA as a work email, with no empty check.
     */
    private ContentProviderOperation buildDisplayEmail(int rawContactID, String displayEmail) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactID)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA, displayEmail)
                .withValue(Email.TYPE, Email.TYPE_WORK)
                .build();
    }

    /**
     * A null account sets ACCOUNT_NAME and ACCOUNT_TYPE to null, so the raw contact is not tied to
     * any sync account.
     */
    private ContentProviderOperation buildAccount(Account account) {
        ContentProviderOperation.Builder builder;
        if (account == null) {
            builder = ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .withValue(RawContacts.ACCOUNT_TYPE, null);
        } else {
            builder = ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(RawContacts.ACCOUNT_TYPE, account.type);
        }

        return builder.build();
    }

    /**
     * Returns null only when both are empty; otherwise just the non-empty fields are set, so a
     * title with no company gives a row with only TITLE.
     */
    private ContentProviderOperation buildOrganization(int rawContactID, String company, String title) {
        if (StringUtility.isNullOrEmpty(company) && StringUtility.isNullOrEmpty(title))
            return null;
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);

        if (!StringUtility.isNullOrEmpty(company))
            builder.withValue(Organization.COMPANY, company);
        if (!StringUtility.isNullOrEmpty(title))
            builder.withValue(Organization.TITLE, title);

        return builder.build();
    }

    /**
     * Always returns an operation; NAME is set only when the nickname is non-empty.
     */
    private ContentProviderOperation buildNickname(int rawContactID, String nickname) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

        if (!StringUtility.isNullOrEmpty(nickname))
            builder.withValue(Nickname.NAME, nickname);

        return builder.build();
    }

    /**
     * Returns null when both names are empty; otherwise GIVEN_NAME and FAMILY_NAME are each set
     * only if present, so "Ada" with no last name gives a row with only GIVEN_NAME.
     */
    private ContentProviderOperation buildFullName(int rawContactID, String firstName, String lastName) {
        if (StringUtility.isNullOrEmpty(firstName) && StringUtility.isNullOrEmpty(lastName))
            return null;

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

        if (!StringUtility.isNullOrEmpty(firstName))
            builder.withValue(StructuredName.GIVEN_NAME, firstName);
        if (!StringUtility.isNullOrEmpty(lastName))
            builder.withValue(StructuredName.FAMILY_NAME, lastName);

        return builder.build();
    }

    /**
     * Returns null for an empty number, so no blank phone row is written; phoneNumberType is
     * stored as given.
     */
    private ContentProviderOperation buildPhoneNumberOperation(int rawContactID, String number, int phoneNumberType) {
        if (StringUtility.isNullOrEmpty(number))
            return null;

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID);

        builder.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, phoneNumberType);

        return builder.build();
    }

    /**
     * Overload that also sets LABEL for custom types; an empty label is left unset while the
     * number is still written.
     */
    private ContentProviderOperation buildPhoneNumberOperation(int rawContactID, String number, int phoneNumberType, String label) {
        if (StringUtility.isNullOrEmpty(number))
            return null;

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactID);

        builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, phoneNumberType);
        if (!StringUtility.isNullOrEmpty(label))
            builder.withValue(Phone.LABEL, label);

        return builder.build();
    }

    /**
     * Loads the path as a resized bitmap through BitmapTransformer and stores its JPEG bytes as
     * the Photo row. An empty path, a null bitmap or an exception while compressing returns null,
     * so the contact is saved without a photo.
     */
    private ContentProviderOperation buildThumbnailOperation(int rawContactID, String thumbnailPath) {
        if (StringUtility.isNullOrEmpty(thumbnailPath))
            return null;

        Bitmap thumbnailBitmap = BitmapTransformer.getSizedBitmap(thumbnailPath);
        if (thumbnailBitmap == null)
            return null;

        byte[] imageBytes;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; the stream is in memory, so it needs no
            // closing.
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            imageBytes = baos.toByteArray();
        } catch (Exception e) {
            CCLogger.error("Error comparess bitmap for thumbnailPath = " + thumbnailPath);
            return null;
        }

        return ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContactID)
                .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                .withValue(Photo.PHOTO, imageBytes)
                .build();
    }
}
