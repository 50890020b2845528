/*
 * The writable Message: the constructor sets title and status, setters fill media, image URL and
 * target network, and attempts starts at zero.
 */
package au.com.dalvetra.services.sn;

import au.com.dalvetra.services.sn.twitter.Tweet;

import java.io.File;

public class MessageToShare extends Message {

    public MessageToShare(String title, Tweet status) {
        this.title = title;
        this.status = status;
    }

    public void setMediaFiles(File[] mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSocialNetworkToShare(int socialNetworkToShare) {
        this.socialNetworkToShare = socialNetworkToShare;
    }
}
