/*
 * Contact holds a shared or received business card: names, organization, phones, addresses, links,
 * avatar and sharing state, mostly as strings. A subset of the card is sent up through
 * upSyncedFields, getIcon turns the avatar URL into a loadable picture from the event database,
 * and hasChanged compares the contact with the stored row of the same oid to tell whether the
 * stored copy differs.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A contact the user shared or received in the event, with the card it carries.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends SyncObject implements IUpSyncable {

    /** Whether the user shared the contact or received it. */
    public enum SharedOrReceived {
        received,
        shared
    }

    public enum Status {
        accepted,
        requested
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        // Every card field is a string column, even the enum-backed shared_or_received and status;
        // only the two flags are booleans.
        for (String name : new String[]{"first_name", "last_name", "display_name", "organization_name", "job_title", "phone_mobile",
                "phone_work", "phone_other", "phone_other_type", "display_email", "address", "address2", "city", "state", "zipcode",
                "country", "bio", "website", "website2", "twitter_url", "facebook_url", "linkedin_url", "avatar_url", "shared_or_received",
                "status"}) {
            names.put(name, String.class);
        }
        names.put("is_public", Boolean.class);
        names.put("is_linkedin_connection", Boolean.class);
        return names;
    }

    @Override
    public String[] upSyncedFields() {
        // Only the naming and work fields and the display email go up; phones, addresses, links
        // and sharing state stay local.
        return new String[]{"oid", "first_name", "last_name", "display_name", "organization_name", "job_title", "display_email"};
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public String getDisplayEmail() {
        return getAsString("display_email");
    }

    public String getAddress() {
        return getAsString("address");
    }

    public String getAddress2() {
        return getAsString("address2");
    }

    public String getCity() {
        return getAsString("city");
    }

    public String getState() {
        return getAsString("state");
    }

    public String getZipcode() {
        return getAsString("zipcode");
    }

    public String getCountry() {
        return getAsString("country");
    }

    public String getBio() {
        return getAsString("bio");
    }

    public String getWebsite() {
        return getAsString("website");
    }

    public String getWebsite2() {
        return getAsString("website2");
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    /**
     * The contact's picture, or null.
     */
    public ILoadable getIcon() {
        // The loadable is tied to this contact and the event database context; no avatar URL means
        // no icon at all.
        return getAsString("avatar_url") != null ? new ListLoadable(this, getAsString("avatar_url"), DBContext.DBContextType.EVENT) : null;
    }

    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
        // Stores the lower-case enum name, "received" or "shared"; a null argument throws since
        // name() is called on it.
        put("shared_or_received", sharedOrReceived.name());
    }

    public void setStatus(Status status) {
        put("status", status.name());
    }

    public boolean isPublic() {
        return getAsBoolean("is_public");
    }

    /**
     * Whether the stored row with this oid, if any, differs from this contact.
     */
    public boolean hasChanged() {
        // With no stored row of this oid, the contact counts as changed.
        Contact stored = findFirstByOid(Contact.class, getOid());
        if (stored == null) {
            return true;
        }
        // Only keys this contact holds are checked, so a column present only in the stored row is
        // not seen as a change.
        for (Map.Entry<String, Object> value : values.valueSet()) {
            // Values compare by their string form, and the local row id is skipped. Example: 5
            // stored as a number and "5" held as text count as equal, and a null held here matches
            // a missing stored value, as both print as "null".
            if (!"id".equals(value.getKey()) && !String.valueOf(value.getValue()).equals(String.valueOf(stored.values.get(value.getKey())))) {
                return true;
            }
        }
        return false;
    }
}
