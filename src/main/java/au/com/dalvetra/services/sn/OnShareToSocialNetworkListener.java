/*
 * Reports how a share ended; only success carries a title.
 */
package au.com.dalvetra.services.sn;

public interface OnShareToSocialNetworkListener {

    void onShareToSocialNetworkError();

    void onShareToSocialNetworkSuccessfully(String title);
}
