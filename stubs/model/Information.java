// Stand-in for the survey SDK's user information (not served): what the survey page is filled from.
package model;

import java.io.Serializable;

public class Information implements Serializable {
    private final String domainName;
    private final String mediaId;
    private final String mediaUserId;
    private final String token;
    private final String gender;
    private final String email;
    private final String birthday;
    private final String prefecture;

    public Information(String domainName, String mediaId, String mediaUserId, String token,
                       String gender, String email, String birthday, String prefecture) {
        this.domainName = domainName;
        this.mediaId = mediaId;
        this.mediaUserId = mediaUserId;
        this.token = token;
        this.gender = gender;
        this.email = email;
        this.birthday = birthday;
        this.prefecture = prefecture;
    }

    public String getDomainName() { return domainName; }
    public String getMediaId() { return mediaId; }
    public String getMediaUserId() { return mediaUserId; }
    public String getToken() { return token; }
    public String getGender() { return gender; }
    public String getEmail() { return email; }
    public String getBirthday() { return birthday; }
    public String getPrefecture() { return prefecture; }
}
