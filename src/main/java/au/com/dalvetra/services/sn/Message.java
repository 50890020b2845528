package au.com.dalvetra.services.sn;

import au.com.dalvetra.services.sn.twitter.Tweet;

import java.io.File;

/**
 * A queued share request: the status, its optional media, the target network and how often it
 * has been tried.
 */
public class Message {

    protected String title;
    protected Tweet status;
    protected int socialNetworkToShare;
    protected String imageUrl;
    protected File[] mediaFiles;
    private int attempts;

    public String getTitle() {
        return title;
    }

    public Tweet getStatus() {
        return status;
    }

    public int getSocialNetworkToShare() {
        return socialNetworkToShare;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void removeImageUrl() {
        imageUrl = null;
    }

    public File[] getMediaFiles() {
        return mediaFiles;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
