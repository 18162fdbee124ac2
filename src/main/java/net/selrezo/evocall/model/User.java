/*
 * Holds one user as Gson reads it from JSON, with setters so code can also build or change a user.
 * Identity is the id alone: equals and hashCode look only at id. Two Users with the same id but
 * different names or status are equal, so a copy holding just the id finds the user in lists and
 * hash sets.
 */
package net.selrezo.evocall.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a user of the mandant. status: 0 offline, 1 talking, 2 free.
 */
public class User {

    @SerializedName("_id")
    private String id;

    private String displayName;

    private String firstName;

    private String lastName;

    private String username;

    private String mandant;

    private String profileImageURL;

    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMandant() {
        return mandant;
    }

    public void setMandant(String mandant) {
        this.mandant = mandant;
    }

    public String getProfileImageURL() {
        return profileImageURL;
    }

    public void setProfileImageURL(String profileImageURL) {
        this.profileImageURL = profileImageURL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Users are equal when their ids are (two users without an id too).
     */
    @Override
    public boolean equals(Object o) {
        // The same instance is equal at once, without reading the ids.
        if (this == o) {
            return true;
        }
        // A null argument or any other type is never equal.
        if (!(o instanceof User)) {
            return false;
        }
        String otherId = ((User) o).id;
        // Null-safe: two users that both have a null id are equal, while a null id never equals a
        // set one.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and equal ids give equal hashes.
        return id == null ? 0 : id.hashCode();
    }
}
